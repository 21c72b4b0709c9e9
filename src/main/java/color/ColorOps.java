/*
 * Static colour helpers over packed ARGB ints; the class cannot be instantiated.
 */
package color;

import androidx.annotation.ColorInt;
import androidx.core.graphics.ColorUtils;

/**
 * Colour arithmetic on ARGB ints, through androidx.core's ColorUtils.
 */
public final class ColorOps {

	private ColorOps() {
	}

	/**
	 * The colour with its alpha replaced by alpha (0 to 255).
	 */
	@ColorInt
	public static int setAlpha(@ColorInt int color, int alpha) {
		// ColorUtils throws IllegalArgumentException for an alpha outside 0 to 255.
		return ColorUtils.setAlphaComponent(color, alpha);
	}

	/**
	 * The foreground composited over the background.
	 */
	@ColorInt
	public static int blend(@ColorInt int foreground, @ColorInt int background) {
		// An opaque foreground simply wins; a translucent one mixes with the background by its
		// alpha.
		return ColorUtils.compositeColors(foreground, background);
	}
}
