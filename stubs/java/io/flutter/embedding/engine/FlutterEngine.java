// Stands in for Flutter's FlutterEngine (io.flutter.embedding.engine), a host engine that no registry
// serves: it holds the stand-in Dart side, whose data an attached FlutterView shows as plain views.
package io.flutter.embedding.engine;

import android.content.Context;

import io.flutter.embedding.engine.dart.DartExecutor;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();

    /**
     * The context is ignored; the real constructor starts a native engine.
     */
    public FlutterEngine(Context context) {
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }
}
