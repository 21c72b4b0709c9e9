// Stands in for Flutter's DartExecutor (io.flutter.embedding.engine.dart), a host engine that no
// registry serves. No Dart runs: the latest arguments sent on any channel are what the attached
// FlutterView shows.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;

public class DartExecutor implements BinaryMessenger {
    private Object shown;
    private Runnable onChange;

    @Override
    public void send(String channel, String method, Object arguments) {
        shown = arguments;
        if (onChange != null) {
            onChange.run();
        }
    }

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    /** What the stand-in Dart side shows: the arguments of the latest call. */
    public Object getShown() {
        return shown;
    }

    /** The one view shown at a time; a newly attached view replaces the earlier one. */
    public void setOnChange(Runnable onChange) {
        this.onChange = onChange;
    }

    public void removeOnChange(Runnable onChange) {
        if (this.onChange == onChange) {
            this.onChange = null;
        }
    }
}
