/*
 * Keeps one raw channel to the mod whose vendor and product ids were given, and relays its frames
 * to the registered handlers. The base class calls setModDevice: a matching device opens the
 * Transport, a null device closes it, and release closes it after the base connection has been
 * released. Transport guards its channel with its own lock for open, send and close. A thread
 * started on each successful open reads frames from that open's stream until the stream ends or
 * fails.
 */
package app.norrevel;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;

import com.motorola.mod.ModDevice;
import com.motorola.mod.ModManager;
import com.motorola.mod.ModRawChannel;

import java.io.IOException;
import java.io.InputStream;

import util.Logger;

/**
 * One mod, found by ModConnection, and its raw frames. The handler gets 1 when the device
 * changes, 7 when the raw channel opens, 8 for each frame received (obj the frame, arg1 its
 * length) and 10 when the mod service connects. The channel opens when the mod of this vendor
 * and product attaches, or on getTransport().open().
 */
public class DeviceConnection extends ModConnection {
    /**
     * The ids a device must match before its attachment opens the channel.
     */
    private final int vendorId;
    private final int productId;
    private final Transport transport = new Transport();

    public DeviceConnection(Context context, int vendorId, int productId) {
        super(context);
        this.vendorId = vendorId;
        this.productId = productId;
    }

    public void setHandler(Handler handler) {
        addListener(handler);
    }

    public ModDevice getDevice() {
        return getModDevice();
    }

    public ModManager getSession() {
        return getModSession();
    }

    public Transport getTransport() {
        return transport;
    }

    @Override
    public void release() {
        // The base connection is released first, then the channel is closed, so a release with no
        // channel open does only the first step.
        super.release();
        transport.close();
    }

    @Override
    public void setModDevice(ModDevice modDevice) {
        super.setModDevice(modDevice);
        // Detaching closes the channel. A device with other ids leaves the channel as it is.
        if (modDevice == null) {
            transport.close();
        } else if (modDevice.getVendorId() == vendorId && modDevice.getProductId() == productId) {
            transport.open();
        }
    }

    public class Transport {
        private ModRawChannel channel;

        /**
         * Does nothing while the session or the device is missing, or once open.
         */
        public synchronized void open() {
            ModManager session = getSession();
            ModDevice device = getDevice();
            // The channel check stops a second open from starting a second reader thread on the
            // same channel.
            if (channel != null || session == null || device == null) {
                return;
            }
            try {
                // On a RemoteException the channel stays null, so a later attach or open call can
                // try again.
                channel = session.openRawDevice(device);
            } catch (RemoteException e) {
                Logger.error("Can't open the mod's raw channel");
                return;
            }
            // The stream is taken under the lock and given to the thread. The reader keeps using
            // it even after close sets channel to null.
            final InputStream in = channel.getInputStream();
            new Thread(() -> readFrames(in)).start();
            // Message 7 is sent only after the reader thread has started, so frames may arrive
            // around the same time.
            dispatchEmptyMessage(7);
        }

        /**
         * A command sent while the channel is closed is dropped.
         */
        public synchronized void send(byte[] command) {
            if (channel == null) {
                return;
            }
            try {
                channel.getOutputStream().write(command);
            } catch (IOException e) {
                Logger.error("Can't send to the mod: " + e.getMessage());
            }
        }

        /**
         * Calling close twice does nothing more, because the first call leaves channel null.
         */
        synchronized void close() {
            if (channel != null) {
                channel.close();
                channel = null;
            }
        }

        // Each frame is a command byte, a length byte and that many payload bytes.
        private void readFrames(InputStream in) {
            try {
                while (true) {
                    // InputStream.read returns -1 at end of stream. A missing command byte or
                    // length byte ends the thread with nothing dispatched.
                    int command = in.read();
                    int length = in.read();
                    if (command < 0 || length < 0) {
                        return;
                    }
                    // The frame keeps its two header bytes. For example, command 5 with length 3
                    // gives a 5-byte array, and message 8 carries 5 in arg1. The length is one
                    // byte, so a frame holds at most 257 bytes.
                    byte[] frame = new byte[length + 2];
                    frame[0] = (byte) command;
                    frame[1] = (byte) length;
                    for (int read = 2; read < frame.length; ) {
                        // A read may return fewer bytes than asked for, so the loop runs until the
                        // payload is full. A zero-length frame skips the loop, and a stream that
                        // ends partway drops the partial frame.
                        int n = in.read(frame, read, frame.length - read);
                        if (n < 0) {
                            return;
                        }
                        read += n;
                    }
                    // Each frame is dispatched from this reader thread, not from the thread that
                    // opened the channel.
                    dispatchMessage(Message.obtain(null, 8, frame.length, 0, frame));
                }
            } catch (IOException e) {
                // the channel was closed
            }
        }
    }
}
