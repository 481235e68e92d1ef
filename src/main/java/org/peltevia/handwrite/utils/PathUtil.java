/*
 * Converts between Paths and point data. pathToPoints and getPoints walk every contour with a
 * PathMeasure and sample a point at fixed distances along it, always adding the contour's end
 * point. The pointsToPath overloads go the other way: they smooth points into quadratic curves and
 * skip points that moved under 3 units on both axes. The string overload splits the text, parses
 * each piece as a float, and passes the array to the float[] overload. The array form expects
 * alternating x and y values.
 */
package org.peltevia.handwrite.utils;

import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PointF;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

public class PathUtil {
    public enum Direction {
        X, Y
    }

    public static List<float[]> pathToPoints(Path path) {
        return pathToPoints(path, 10f);
    }

    public static List<float[]> pathToPoints(Path path, float sampleRate) {
        if (sampleRate == 0) {
            throw new ArithmeticException("sampleRate must not be zero!");
        }
        PathMeasure pm = new PathMeasure(path, false);
        List<float[]> result = new ArrayList<>();
        // The measure starts on the first contour; nextContour moves on to the next one.
        do {
            float length = pm.getLength();
            // Samples fall at 0, rate, 2*rate and so on, plus the end. A contour of length 25 at
            // rate 10 gives size = round(2.5) = 3. That means points at 0, 10 and 20 plus the end
            // at 25, in an array of 8 floats.
            int size = Math.round(length / sampleRate);
            float points[] = new float[size * 2 + 2];
            float pos[] = new float[2];
            for (int i = 0, j = 0; i < size; i++, j += 2) {
                pm.getPosTan(i * sampleRate, pos, null);
                points[j] = pos[0];
                points[j + 1] = pos[1];
            }
            pm.getPosTan(length, pos, null);
            points[points.length - 2] = pos[0];
            points[points.length - 1] = pos[1];

            result.add(points);
        } while (pm.nextContour());

        return result;
    }

    public static Collection<Float> getPoints(Path path, int r, float sampleRate, boolean filter) {
        if (sampleRate == 0) {
            throw new ArithmeticException("sampleRate must not be zero!");
        }
        if (r != 0 && r != 1)
            throw new IllegalArgumentException("r must be 1 or 0 !");
        PathMeasure pm = new PathMeasure(path, false);
        Collection<Float> result = new ArrayList<>();
        do {
            float length = pm.getLength();// 获得当前路径的长度
            // The same sampling as pathToPoints, but x and y go into separate arrays and only the
            // one chosen by r is kept.
            int distance = Math.round(length / sampleRate); // 将路径分成distance段
            Float pX[] = new Float[distance + 1];
            Float pY[] = new Float[distance + 1];
            float pos[] = new float[2];
            for (int i = 0; i < distance; i++) {
                pm.getPosTan(i * sampleRate, pos, null);// 获取相应点的坐标
                pX[i] = pos[0];
                pY[i] = pos[1];
            }
            pm.getPosTan(length, pos, null);
            pX[pX.length - 1] = pos[0];
            pY[pY.length - 1] = pos[1];

            result.addAll(Arrays.asList(r == 0 ? pX : pY));
        } while (pm.nextContour());
        // With filter, a HashSet drops repeated coordinates and also loses their order.
        return filter ? new HashSet<>(result) : result;
    }

    /**
     * 手势转换为Path
     * @param pointList 点集合
     * @return Path path
     */
    public static Path pointsToPath(List<PointF> pointList) {
        if (pointList == null || pointList.size() == 0) {
            throw new IllegalArgumentException("Points List must not be empty!");
        }

        int count = pointList.size();
        float x, y;
        float mX = 0, mY = 0;
        Path p = null;
        for (PointF pointF : pointList) {
            x = pointF.x;
            y = pointF.y;
            if (p == null) {
                p = new Path();
                p.moveTo(x, y);
                mX = x;
                mY = y;
                continue;
            }

            float dx = Math.abs(x - mX);
            float dy = Math.abs(y - mY);
            if (dx >= 3f || dy >= 3f) {
                // The previous kept point is the control point and the midpoint to the new point
                // is the end. This gives a smooth curve through the midpoints, with no sharp
                // corners.
                p.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
                mX = x;
                mY = y;
            }
        }
        PointF lp = pointList.get(count - 1);
        // The smoothing stops at the last midpoint, so the path's final point is moved to the true
        // last input point. For a single point, it lands on the moveTo position.
        p.setLastPoint(lp.x, lp.y);

        return p;
    }

    public static Path pointsToPath(float[] points) {
        if (points == null || points.length == 0) {
            throw new IllegalArgumentException("Array Points must not be empty!");
        }

        int count = points.length;
        float x, y;
        float mX = 0, mY = 0;
        Path p = null;
        for (int i = 0; i < count; i = i + 2) {
            x = points[i];
            y = points[i + 1];
            if (p == null) {
                p = new Path();
                p.moveTo(x, y);
                mX = x;
                mY = y;
                continue;
            }

            float dx = Math.abs(x - mX);
            float dy = Math.abs(y - mY);
            if (dx >= 3f || dy >= 3f) {
                p.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
                mX = x;
                mY = y;
            }
        }

        if (count > 1) {
            // Same ending as the list version. The last x and y sit at count - 2 and count - 1.
            p.setLastPoint(points[count - 2], points[count - 1]);
        }

        return p;
    }

    public static Path pointsToPath(String points, String token) {
        // split treats token as a regular expression, so characters such as "." or "|" need
        // escaping.
        String[] strPoints = points.split(token);
        float[] fPoints = new float[strPoints.length];
        int i = 0;
        for (String p : strPoints) {
            fPoints[i++] = Float.valueOf(p);
        }
        return pointsToPath(fPoints);
    }
}
