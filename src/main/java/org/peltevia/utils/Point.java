package org.peltevia.utils;

/**
 * A touch point for the stroke smoothing. GestureView reuses instances and stamps {@code time} on
 * each reuse.
 */
public final class Point {
    public float x;
    public float y;
    public long time;

    public Point() {
    }

    public Point(float x, float y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Straight-line distance between this point and the other.
     */
    public float distanceTo(Point other) {
        float dx = other.x - x;
        float dy = other.y - y;
        return (float) Math.sqrt(dx * dx + dy * dy);
    }
}
