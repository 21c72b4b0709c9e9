/*
 * Data binding conversion that lets layouts assign an int color where a ColorStateList is
 * expected.
 */
package app.binding;

import android.content.res.ColorStateList;

import androidx.databinding.BindingConversion;

public class ColorConverter {
    @BindingConversion
    public static ColorStateList toColorStateList(int color) {
        return ColorStateList.valueOf(color);
    }
}
