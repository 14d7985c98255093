// Stand-in for the vendor smooth-corner path (com.oplus.graphics.OplusPath): plain Android has no
// continuous-curvature corners, so it adds an ordinary rounded rectangle to the wrapped Path.
package com.oplus.graphics;

import android.graphics.Path;
import android.graphics.RectF;

public class OplusPath {
    private final Path mPath;

    public OplusPath(Path path) {
        mPath = path;
    }

    public void addSmoothRoundRect(RectF rect, float rx, float ry, float smoothness, Path.Direction dir) {
        mPath.addRoundRect(rect, rx, ry, dir);
    }
}
