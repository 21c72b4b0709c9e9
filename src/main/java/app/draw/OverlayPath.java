package app.draw;

import android.graphics.Path;

/**
 * A path drawn over the map.
 */
public class OverlayPath extends Path {
}
