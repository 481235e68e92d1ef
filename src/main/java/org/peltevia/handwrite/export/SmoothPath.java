/*
 * Turns a flat array of x,y pairs into a smoothed Path, using quadratic curves through the
 * midpoints between kept points.
 */
package org.peltevia.handwrite.export;

import android.graphics.Path;

public final class SmoothPath {

    public static Path toSmoothPath(float[] pointArray) {
        // A null or empty array is rejected, and the length must be even because each x is read
        // with the y after it.
        if (pointArray == null || pointArray.length == 0)
            throw new IllegalArgumentException("Array Points must not be empty!");

        Path smoothPath = null;
        float lastX = 0, lastY = 0;
        int length = pointArray.length;
        for (int i = 0; i < length; i += 2) {
            float x = pointArray[i];
            float y = pointArray[i + 1];
            if (null == smoothPath) {
                smoothPath = new Path();
                smoothPath.moveTo(x, y);
            } else {
                // A point counts only if it moves at least 3 in x or in y; the previous kept point
                // is the curve's control point, and the curve ends at the midpoint.
                boolean wFar = Math.abs(x - lastX) >= 3;//滑动距离判断
                boolean hFar = Math.abs(y - lastY) >= 3;
                if (wFar || hFar) {
                    smoothPath.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
                } else {
                    // too close: keep the previous point as the anchor
                    x = lastX;
                    y = lastY;
                }
            }
            lastX = x;
            lastY = y;
        }
        if (length > 1) {
            int lastIndex = length - 1;
            // Moves the path's end to the last input pair. For (0,0),(10,0), the curve to (5,0) is
            // made to end at (10,0).
            smoothPath.setLastPoint(pointArray[lastIndex - 1], pointArray[lastIndex]);
        }
        return smoothPath;
    }
}
