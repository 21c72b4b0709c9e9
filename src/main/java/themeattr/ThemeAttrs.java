/*
 * Thin wrappers over MaterialAttributes that read an attribute from a context's or a view's theme.
 * One of them falls back to a colour parsed from a string when the theme leaves the attribute
 * unset.
 */
package themeattr;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;

import androidx.annotation.AttrRes;
import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.resources.MaterialAttributes;

/**
 * Reads theme attributes, through material's MaterialAttributes.
 */
public final class ThemeAttrs {

	private ThemeAttrs() {
	}

	/**
	 * The attribute's value in the context's theme, or null when the theme does not set it.
	 */
	@Nullable
	public static TypedValue resolveAttr(@NonNull Context context, @AttrRes int attr) {
		return MaterialAttributes.resolve(context, attr);
	}

	/**
	 * The attribute's colour, or the colour that fallbackColorStr names (such as "#FF0000" or "red").
	 */
	@ColorInt
	public static int resolveColorOrName(@NonNull Context context, @AttrRes int attr, String fallbackColorStr) {
		TypedValue value = resolveAttr(context, attr);
		// The fallback string is parsed only when the attribute is missing, and Color.parseColor
		// throws IllegalArgumentException for a string it cannot read. Otherwise the attribute's
		// raw data field is returned as the colour.
		return value != null ? value.data : Color.parseColor(fallbackColorStr);
	}

	/**
	 * The attribute's colour in the view's theme; throws IllegalArgumentException when it is not set.
	 */
	@ColorInt
	public static int resolveViewColor(@NonNull View view, @AttrRes int attr) {
		// The view's own context theme is used, and it can differ from the theme of the enclosing
		// screen.
		return MaterialAttributes.resolveOrThrow(view, attr);
	}
}
