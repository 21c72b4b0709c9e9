package com.motorola.mod;

import android.os.RemoteException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Stand-in mod: plays the Moto mod service with one nitrates and radiation tester mod attached,
 * and answers the frames that MotoModEngine speaks. A frame is a command byte, a payload length
 * byte and the payload; numbers go little-endian. Bind it in place of the mod service. Frames to the
 * app go through a queue, so they arrive whichever thread sends them.
 */
public class StandInMod extends IModManager.Stub {
    public static final int VENDOR_ID = 1198679397;
    public static final int PRODUCT_ID = 257;

    // probe positions as the mod reports them in frame 8
    static final byte UNCERTAIN = 0, OUT = 1, IN = 2, MOVING_OUT = 3, MOVING_IN = 4;

    private final ModDevice device = new ModDevice(VENDOR_ID, PRODUCT_ID, 2, 7);
    private final String serial;
    private byte probe = IN;
    private byte power = 1;
    private long nitrates;
    private BlockingQueue<Integer> toApp;

    public StandInMod(String serial) {
        this.serial = serial;
    }

    /**
     * What the probe reads at the next measurement.
     */
    public void setNitrates(long value) {
        nitrates = value;
    }

    /**
     * The radiation sensor's count goes out as soon as it is taken.
     */
    public synchronized void measureRadiation(int count) {
        reply(4, new byte[]{(byte) count, (byte) (count >> 8)});
    }

    @Override
    public List<ModDevice> getModList(boolean includeHidden) {
        return Collections.singletonList(device);
    }

    @Override
    public synchronized ModRawChannel openRawDevice(ModDevice d) throws RemoteException {
        // The device argument is ignored and every call opens a new channel whose queue takes all
        // later replies, so an earlier channel gets no more frames; the SDK opens the channel of
        // the device it is given.
        final BlockingQueue<Integer> queue = toApp = new LinkedBlockingQueue<>();
        final InputStream in = new InputStream() {
            @Override
            public int read() throws IOException {
                try {
                    return queue.take();
                } catch (InterruptedException e) {
                    throw new InterruptedIOException();
                }
            }
        };
        final OutputStream out = new FrameReader();
        return new ModRawChannel() {
            public InputStream getInputStream() {
                return in;
            }

            public OutputStream getOutputStream() {
                return out;
            }

            public void close() {
                queue.add(-1); // the end of the stream
            }
        };
    }

    private synchronized void handle(int command, byte[] payload) {
        switch (command) {
            case 1: // version: type, reserved, the name up to a zero byte, two trailing bytes
                byte[] name = "Greentest Mod".getBytes(StandardCharsets.US_ASCII);
                byte[] version = new byte[name.length + 5];
                version[0] = 1;
                System.arraycopy(name, 0, version, 2, name.length);
                reply(1, version);
                break;
            case 2: // status: power and probe position
                reply(2, new byte[]{power, probe});
                break;
            case 3: // power off
                power = 0;
                break;
            case 5: // id
            case 10: // ping
                reply(10, serial.getBytes(StandardCharsets.US_ASCII));
                break;
            case 6: // reset starts a nitrates measurement
                power = 1;
                reply(7, new byte[]{(byte) nitrates, (byte) (nitrates >> 8), (byte) (nitrates >> 16), (byte) (nitrates >> 24)});
                break;
            case 8: // probe position
                reply(8, new byte[]{probe});
                break;
            case 9: // move the probe: 1 out, 2 in; the high bit forces a retry
                boolean out = (payload[0] & 0x7F) == 1;
                reply(8, new byte[]{out ? MOVING_OUT : MOVING_IN});
                probe = out ? OUT : IN;
                reply(8, new byte[]{probe});
                break;
        }
    }

    private void reply(int command, byte[] payload) {
        toApp.add(command);
        toApp.add(payload.length);
        for (byte b : payload) toApp.add(b & 0xFF);
    }

    // Collects what the app writes and handles each whole frame.
    private class FrameReader extends OutputStream {
        private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

        @Override
        public void write(int b) {
            pending.write(b);
            byte[] bytes = pending.toByteArray();
            if (bytes.length >= 2 && bytes.length == 2 + bytes[1]) {
                pending.reset();
                byte[] payload = new byte[bytes[1]];
                System.arraycopy(bytes, 2, payload, 0, payload.length);
                handle(bytes[0] & 0x7F, payload);
            }
        }
    }
}
