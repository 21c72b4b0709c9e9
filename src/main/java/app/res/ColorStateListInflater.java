/*
 * A static pass-through to androidx.core's ColorStateListInflaterCompat, which reads a color
 * selector from XML and resolves its theme attributes against the given theme.
 */
package app.res;

import android.content.res.ColorStateList;
import android.content.res.Resources;

import androidx.core.content.res.ColorStateListInflaterCompat;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * Inflates a {@link ColorStateList} from XML, with theme attributes, through androidx.core.
 */
public final class ColorStateListInflater {

    /**
     * The private constructor leaves the static method as the only use.
     */
    private ColorStateListInflater() {
    }

    public static ColorStateList createFromXml(Resources r, XmlPullParser parser, Resources.Theme theme)
            throws XmlPullParserException, IOException {
        return ColorStateListInflaterCompat.createFromXml(r, parser, theme);
    }
}
