/*
 * Ranks sizes by pixel count as -1, 0 or 1; sizes of equal area but different shape, such as 4x3
 * and 6x2, compare as equal.
 */
package app.ui.ids.sizes;

import android.util.Size;

import java.util.Comparator;

/**
 * Orders sizes by area. The product is taken as a long, so large sizes do not overflow.
 */
public final class CompareSizesByArea implements Comparator<Size> {

    @Override
    public int compare(Size lhs, Size rhs) {
        return Long.signum((long) lhs.getWidth() * lhs.getHeight() - (long) rhs.getWidth() * rhs.getHeight());
    }
}
