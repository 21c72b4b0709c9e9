/*
 * Defines the fixed request byte arrays sent to the mod, built once in the static initializer,
 * plus a few index constants. Two-byte commands carry a distinct first byte and leave the second
 * byte at its default zero, while the probe commands are three bytes long. The arrays are shared
 * rather than copied per use, so a change to an element is seen by every later reader.
 */
package app.norrevel;

public class ModCommands {
    public static byte[] CMD_GET_ID;
    public static byte[] CMD_GET_PROBE_STATE;
    public static byte[] CMD_GET_STATUS;
    public static byte[] CMD_GET_VERSION;
    public static byte[] CMD_PING;
    public static byte[] CMD_PROBE_IN;
    public static byte[] CMD_PROBE_OUT;
    public static byte[] CMD_RESET;
    public static byte[] CMD_SET_POWER;
    public static byte[] CMD_PROBE_IN_RETRY;
    public static byte[] CMD_PROBE_OUT_RETRY;
    /**
     * Nothing in this class assigns it, so it reads 0.
     */
    public static int versionTypeIndex;
    /**
     * Evaluates to reservedIndex 1, nameIndex 2 and trailerLength 2; nameIndex must stay
     * declared after reservedIndex, which it reads.
     */
    public static int reservedIndex = 0 + 1;
    public static int nameIndex = reservedIndex + 1;
    public static int trailerLength = 1 + 1;

    static {
        // Only element 0 is written and element 1 stays 0, so CMD_GET_VERSION ends up as {1, 0}.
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
        byte[] probeStateCmd = new byte[2];
        probeStateCmd[0] = 8;
        CMD_GET_PROBE_STATE = probeStateCmd;
        // The probe commands share the prefix 9, 1 and differ only in the last byte.
        byte[] probeInCmd = new byte[3];
        probeInCmd[0] = 9;
        probeInCmd[1] = 1;
        probeInCmd[2] = 2;
        CMD_PROBE_IN = probeInCmd;
        byte[] probeOutCmd = new byte[3];
        probeOutCmd[0] = 9;
        probeOutCmd[1] = 1;
        probeOutCmd[2] = 0x1;
        CMD_PROBE_OUT = probeOutCmd;
        byte[] pingCmd = new byte[2];
        pingCmd[0] = 10;
        CMD_PING = pingCmd;
        // Each retry variant sets the top bit of the plain command's last byte: 2 becomes -126
        // (0x82) and 1 becomes -127 (0x81) as signed Java bytes.
        byte[] probeInRetryCmd = new byte[3];
        probeInRetryCmd[0] = 9;
        probeInRetryCmd[1] = 1;
        probeInRetryCmd[2] = -126;
        CMD_PROBE_IN_RETRY = probeInRetryCmd;
        byte[] probeOutRetryCmd = new byte[3];
        probeOutRetryCmd[0] = 9;
        probeOutRetryCmd[1] = 1;
        probeOutRetryCmd[2] = -127;
        CMD_PROBE_OUT_RETRY = probeOutRetryCmd;
    }
}
