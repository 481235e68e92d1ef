package org.peltevia.utils;

/**
 * Both points stay null when built with the no-argument constructor.
 */
public final class Segment {
    public Point start;
    public Point end;

    public Segment() {
    }

    /**
     * Creates a segment with the given properties.
     *
     * @param p0 the segment's start point.
     * @param p1 the segment's end point.
     */
    public Segment(Point p0, Point p1) {
        start = p0;
        end = p1;
    }
}
