package app.norrevel;

/**
 * Command byte arrays are public and shared, so writing into one changes it for every later
 * sender.
 */
public class ModCommands {
    public static byte[] CMD_GET_ID;
    public static byte[] CMD_GET_MODE;
    public static byte[] CMD_GET_STATUS;
    public static byte[] CMD_GET_VERSION;
    public static byte[] CMD_PING;
    public static byte[] CMD_QUERY_DATA;
    public static byte[] CMD_QUERY_INFO;
    public static byte[] CMD_RESET;
    public static byte[] CMD_SET_POWER;
    public static byte[] CMD_SUBSCRIBE;
    public static byte[] CMD_UNSUBSCRIBE;
    public static int pendingCount;
    /**
     * Evaluates to resultCode 1, typeEvent 2 and typeAck 2; typeEvent must stay declared after
     * resultCode, which it reads.
     */
    public static int resultCode = 0 + 1;
    public static int typeEvent = resultCode + 1;
    public static int typeAck = 1 + 1;

    static {
        // Two-byte commands carry only the first byte; Java leaves the second byte at 0.
        byte[] versionCmd = new byte[2];
        versionCmd[0] = 1;
        CMD_GET_VERSION = versionCmd;
        byte[] statusCmd = new byte[2];
        statusCmd[0] = 2;
        CMD_GET_STATUS = statusCmd;
        byte[] powerCmd = new byte[2];
        powerCmd[0] = 3;
        CMD_SET_POWER = powerCmd;
        byte[] idCmd = new byte[2];
        idCmd[0] = 5;
        CMD_GET_ID = idCmd;
        byte[] resetCmd = new byte[2];
        resetCmd[0] = 6;
        CMD_RESET = resetCmd;
        byte[] modeCmd = new byte[2];
        modeCmd[0] = 8;
        CMD_GET_MODE = modeCmd;
        // The query and subscribe commands share the prefix 9, 1 and differ only in the last byte.
        byte[] queryDataCmd = new byte[3];
        queryDataCmd[0] = 9;
        queryDataCmd[1] = 1;
        queryDataCmd[2] = 2;
        CMD_QUERY_DATA = queryDataCmd;
        byte[] queryInfoCmd = new byte[3];
        queryInfoCmd[0] = 9;
        queryInfoCmd[1] = 1;
        queryInfoCmd[2] = 0x1;
        CMD_QUERY_INFO = queryInfoCmd;
        byte[] pingCmd = new byte[2];
        pingCmd[0] = 10;
        CMD_PING = pingCmd;
        byte[] subscribeCmd = new byte[3];
        subscribeCmd[0] = 9;
        subscribeCmd[1] = 1;
        // As a signed byte, -126 is 0x82 on the wire, and -127 below is 0x81.
        subscribeCmd[2] = -126;
        CMD_SUBSCRIBE = subscribeCmd;
        byte[] unsubscribeCmd = new byte[3];
        unsubscribeCmd[0] = 9;
        unsubscribeCmd[1] = 1;
        unsubscribeCmd[2] = -127;
        CMD_UNSUBSCRIBE = unsubscribeCmd;
    }
}
