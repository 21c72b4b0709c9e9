package app.transform;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Size;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;
import androidx.camera.view.TransformExperimental;

/**
 * Holds a transform {@link Matrix} together with a {@link Size}.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
@TransformExperimental
public class RectMatrix {

    /**
     * Source rect for every mapping. It is only read here, never modified.
     */
    private static final RectF UNIT_RECT = new RectF(0, 0, 1, 1);

    @NonNull
    final Size size;
    @NonNull
    final Matrix matrix;

    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    public RectMatrix(@NonNull Matrix matrix, @NonNull Size size) {
        this.matrix = matrix;
        this.size = size;
    }

    /**
     * Generates a {@link Matrix} that maps a 1x1 rect to the given {@link Rect}.
     */
    @NonNull
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    public static Matrix fromRect(@NonNull Rect rect) {
        return unitToRectMatrix(new RectF(rect));
    }

    /**
     * Generates a {@link Matrix} that maps a 1x1 rect to the given {@link RectF}.
     */
    @NonNull
    static Matrix unitToRectMatrix(@NonNull RectF rectF) {
        Matrix matrix = new Matrix();
        // FILL scales x and y independently, so the unit square lands exactly on rectF. For
        // example, (10, 20, 110, 70) gives scale 100 by 50 and translate (10, 20).
        matrix.setRectToRect(UNIT_RECT, rectF, Matrix.ScaleToFit.FILL);
        return matrix;
    }
}
