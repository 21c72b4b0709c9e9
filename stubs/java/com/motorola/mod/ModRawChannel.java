package com.motorola.mod;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for the Moto Mods SDK's raw protocol channel: the byte streams to and from one mod.
 */
public interface ModRawChannel {
    InputStream getInputStream();

    OutputStream getOutputStream();

    void close();
}
