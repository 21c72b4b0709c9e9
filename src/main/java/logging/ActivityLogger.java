/*
 * Creates a Flutter engine per instance and a method channel named components on its messenger.
 * setProduct flattens a product into maps and lists, then invokes setProduct on that channel.
 */
package logging;

import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;
import model.Product;
import model.ProductComponent;

/**
 * Holds the app's one Flutter engine, which the components screen shows, and hands it the product
 * to show.
 */
public class ActivityLogger {

    private final FlutterEngine engine;
    private final MethodChannel productChannel;

    public ActivityLogger(Context context) {
        engine = new FlutterEngine(context);
        // The Dart side must listen on this same channel name, or setProduct calls go unanswered.
        productChannel = new MethodChannel(engine.getDartExecutor().getBinaryMessenger(), "components");
    }

    public FlutterEngine getEngine() {
        return engine;
    }

    /** Sends the product's name and its components to the Flutter side. */
    public void setProduct(Product product) {
        List<Map<String, Object>> components = new ArrayList<>();
        for (ProductComponent component : product.getComponents()) {
            // LinkedHashMap keeps the keys in insertion order. Every value must be a type the
            // standard message codec can encode, such as strings, numbers, lists or maps.
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("name", component.getName());
            item.put("value", component.getValue());
            item.put("unit", component.getUnit());
            item.put("color", component.getColor());
            item.put("max_value", component.getMaxValue());
            components.add(item);
        }
        Map<String, Object> arguments = new LinkedHashMap<>();
        arguments.put("name", product.getName());
        arguments.put("components", components);
        // Sent without a result callback, so replies or errors from Dart are not seen here. Like
        // other channel calls, it must run on the main thread.
        productChannel.invokeMethod("setProduct", arguments);
    }
}
