// Stands in for Flutter's FlutterView (io.flutter.embedding.android), a host engine that no registry
// serves. It renders no Dart UI: it lists what the engine's Dart side was handed as plain text views,
// a map's values in order and each element of a list value on its own row.
package io.flutter.embedding.android;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * The real FlutterView extends FrameLayout and draws the frames the engine renders; here a
 * vertical LinearLayout is refilled with TextViews after every send on the executor.
 */
public class FlutterView extends LinearLayout {
    private final Runnable renderer = this::render;
    private FlutterEngine engine;

    public FlutterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void attachToFlutterEngine(FlutterEngine flutterEngine) {
        engine = flutterEngine;
        engine.getDartExecutor().setOnChange(renderer);
        render();
    }

    public void detachFromFlutterEngine() {
        if (engine != null) {
            engine.getDartExecutor().removeOnChange(renderer);
            engine = null;
        }
        removeAllViews();
    }

    private void render() {
        removeAllViews();
        Object shown = engine.getDartExecutor().getShown();
        if (!(shown instanceof Map)) {
            return;
        }
        for (Object value : ((Map<?, ?>) shown).values()) {
            if (value instanceof List) {
                for (Object element : (List<?>) value) {
                    addRow(element instanceof Map ? ((Map<?, ?>) element).values() : Collections.singletonList(element));
                }
            } else {
                addRow(Collections.singletonList(value));
            }
        }
    }

    private void addRow(Iterable<?> values) {
        List<String> texts = new ArrayList<>();
        for (Object value : values) {
            texts.add(String.valueOf(value));
        }
        TextView row = new TextView(getContext());
        row.setText(String.join("  ", texts));
        addView(row);
    }
}
