package org.peltevia.utils;

/**
 * Bezier curve.
 *
 */
public final class BezierCurve {
    public Point start;
    public Point control1;
    public Point control2;
    public Point end;
    public BezierCurve() {
    }

    /**
     * Creates an instance of BezierCurve with the given properties.
     * @param start the start of the curve.
     * @param control1 the first control point.
     * @param control2 the second control point.
     * @param end the end of the curve.
     */
    public BezierCurve(Point start, Point control1, Point control2, Point end) {
        this.start = start;
        this.control1 = control1;
        this.control2 = control2;
        this.end = end;
    }
    
    /**
     * Gets the length of the line approximating the curve. The curve is split into 10 (0.1 steps) line segments and 
     * the solution is then a sum of the length of those segments.  
     * @return the length of the line approximating the curve.
     */
    public final float approximateLength() {
        double currentX = 0.0D;
        double currentY = 0.0D;
        float result = 0.0F;
        for (int n = 0;n <= 10;n++) {
            float t = n / 10.0F;
            double _rev = 1.0D - t;
            double x = start.x * _rev * _rev * _rev + 
                        3.0D * control1.x * _rev * _rev * t + 
                        3.0D * control2.x * _rev * t * t + 
                                end.x * t * t * t;
            double y = start.y * _rev * _rev * _rev + 
                        3.0D * control1.y * _rev * _rev * t + 
                        3.0D * control2.y * _rev * t * t + 
                                end.y * t * t * t;
            // The first sample only sets the starting point. There is no chord before it.
            if (n > 0) {
                double dx = x - currentX;
                double dy = y - currentY;
                result = (float)(result + Math.sqrt(dx * dx + dy * dy));
            }
            currentX = x;
            currentY = y;
        }
        return result;
    }
}
