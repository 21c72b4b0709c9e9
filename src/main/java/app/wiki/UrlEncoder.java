/*
 * Turns a page title into an encoded path segment for a wiki URL.
 */
package app.wiki;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Encodes a wiki page title as the last segment of its URL: spaces become underscores, as the
 * wiki names its pages, and the rest is percent-encoded in UTF-8.
 */
public class UrlEncoder {

    public static String encode(String title) {
        try {
            // Replacing spaces first keeps URLEncoder from turning them into '+'. For example,
            // "Red Beet" becomes "Red_Beet".
            return URLEncoder.encode(title.replace(' ', '_'), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Java guarantees UTF-8 support, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
    }
}
