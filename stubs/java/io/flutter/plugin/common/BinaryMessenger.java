// Stands in for Flutter's BinaryMessenger (io.flutter.plugin.common), a host engine that no registry
// serves: what a MethodChannel sends its calls through.
package io.flutter.plugin.common;

/**
 * The real send takes an encoded ByteBuffer message, not method and arguments.
 */
public interface BinaryMessenger {
    /** Delivers one method call of the channel to the Dart side. */
    void send(String channel, String method, Object arguments);
}
