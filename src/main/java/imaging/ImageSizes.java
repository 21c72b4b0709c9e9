/*
 * Exposes the saved photo size under the name size for image code.
 */
package imaging;

import config.Constants;

public final class ImageSizes {
    /** Side of the square image that is shared for a measurement. */
    public static final int size = Constants.PHOTO_SIZE;

    private ImageSizes() {
    }
}
