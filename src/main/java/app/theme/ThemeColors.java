/*
 * Static helpers that resolve theme attributes to colors and scale or blend alpha, delegating
 * channel math to ColorOps and attribute lookups to ThemeAttrs.
 */
package app.theme;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;

import androidx.annotation.AttrRes;
import androidx.annotation.ColorInt;
import androidx.annotation.FloatRange;
import androidx.annotation.IntRange;
import androidx.annotation.NonNull;

import color.ColorOps;

import themeattr.ThemeAttrs;

public class ThemeColors {

	@ColorInt
	public static int withAlpha(@ColorInt int color, @IntRange(from = 0, to = 255) int alpha) {
		// Scales the existing alpha instead of replacing it: alpha 128 on an opaque color gives
		// 255 * 128 / 255 = 128, and on an alpha of 128 gives 64.
		return ColorOps.setAlpha(color, (Color.alpha(color) * alpha / 255));
	}

	@ColorInt
	public static int resolveColor(@NonNull Context context, @AttrRes int attr, @ColorInt int fallbackColor) {
		TypedValue value = ThemeAttrs.resolveAttr(context, attr);
		// Uses the resolved attribute's raw data as the color, or the fallback when the attribute
		// does not resolve.
		return value != null ? value.data : fallbackColor;
	}

	@ColorInt
	public static int resolveColorOrName(Context context, @AttrRes int attr, String fallbackColorStr) {
		return ThemeAttrs.resolveColorOrName(context, attr, fallbackColorStr);
	}

	@ColorInt
	public static int resolveViewColor(@NonNull View view, @AttrRes int attr) {
		return ThemeAttrs.resolveViewColor(view, attr);
	}

	@ColorInt
	public static int resolveViewColorOr(@NonNull View view, @AttrRes int attr, @ColorInt int fallbackColor) {
		return resolveColor(view.getContext(), attr, fallbackColor);
	}

	@ColorInt
	public static int blendColors(@ColorInt int color1, @ColorInt int color2) {
		// The arguments reach ColorOps.blend in swapped order, color2 first.
		return ColorOps.blend(color2, color1);
	}

	@ColorInt
	public static int blendColorsAlpha(@ColorInt int color1, @ColorInt int color2, @FloatRange(from = 0.0, to = 1.0) float ratio1) {
		// Only color2's alpha is scaled, rounded, before blending, so an alpha of 200 with ratio1
		// 0.5 becomes 100.
		return blendColors(color1, ColorOps.setAlpha(color2, Math.round(Color.alpha(color2) * ratio1)));
	}

	@ColorInt
	public static int blendThemeColors(@NonNull View view, @AttrRes int color1, @AttrRes int color2, @FloatRange(from = 0.0, to = 1.0) float ratio2) {
		// ratio2 scales the alpha of the second resolved color.
		return blendColorsAlpha(resolveViewColor(view, color1), resolveViewColor(view, color2), ratio2);
	}
}
