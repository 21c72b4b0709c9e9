// Stands in for Flutter's MethodChannel (io.flutter.plugin.common), a host engine that no registry
// serves: a named channel of method calls to the Dart side.
package io.flutter.plugin.common;

public class MethodChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void invokeMethod(String method, Object arguments) {
        // The real channel first encodes the call with a MethodCodec.
        messenger.send(name, method, arguments);
    }
}
