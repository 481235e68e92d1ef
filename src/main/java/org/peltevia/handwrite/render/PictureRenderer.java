/*
 * Turns a handwritten gesture into picture items, one for each target rectangle or, with
 * splitStrokes on, one for each horizontal piece of a rectangle. buildResults clips the gesture to
 * each rectangle. splitRanges groups the x extents of strokes that overlap, through groupStrokes,
 * and cuts the rectangle at gaps wider than gap. renderStroke scales each clipped piece to a
 * fitted size, records it into a Picture, and stores the points, size and transform values in a
 * HandwriteWordA6Item. The static paint and matrix are shared by all instances and reset before
 * each use.
 */
package org.peltevia.handwrite.render;

import android.gesture.Gesture;
import android.gesture.GesturePoint;
import android.gesture.GestureStroke;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Picture;
import android.graphics.RectF;
import android.graphics.drawable.PictureDrawable;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.peltevia.AnotherWriter;
import org.peltevia.handwrite.StrokeState;
import org.peltevia.handwrite.item.HandwriteWordA6Item;
import org.peltevia.handwrite.item.WriteItem;
import org.peltevia.handwrite.export.HandwriteFileIo;

/**
 * Render picture drawable
 */
public class PictureRenderer extends BaseRenderer {
    private static final String TAG = PictureRenderer.class.getSimpleName();
    private static final Paint paint = new Paint();
    private static final Matrix matrix = new Matrix();
    private boolean splitStrokes = true;
    /**
     * These are computed once, when the class loads, so they use whatever oneDp holds at that
     * moment.
     */
    private static float minLength = 5 * AnotherWriter.oneDp, padding = 5 * AnotherWriter.oneDp, gap = 10 * AnotherWriter.oneDp;

    /**
     * Filter out points outside bounds
     *
     * @param bounds Bounds to filter
     * @param points Points to filter
     * @return Points on bounds
     */
    private static ArrayList<GesturePoint> filterPoints(RectF bounds, float[] points) {
        ArrayList<GesturePoint> result = new ArrayList<>();
        // Reads the flat array as x,y pairs by stepping two entries at a time.
        for (int i = 0; i < points.length; i += 2) {
            final float x = points[i];
            final float y = points[i + 1];
            if (bounds.contains(x, y)) {
                // Each kept point gets the current time as its timestamp, not the time it was
                // recorded with.
                result.add(new GesturePoint(x, y, System.nanoTime()));
            }
        }
        return result;
    }

    /**
     * Group strokes horizontally
     *
     * @param gesture Target gesture
     * @return Groups of strokes
     */
   private List<XRange> groupStrokes(Gesture gesture) {
        // Only each stroke's bounding-box x extent is used, so strokes are grouped by horizontal
        // overlap alone.
        ArrayList<GestureStroke> strokes = gesture.getStrokes();
        List<XRange> ranges = new ArrayList<>();
        for (GestureStroke stroke : strokes) {
            RectF bounds = stroke.boundingBox;
            XRange range = new XRange(bounds.left, bounds.right);
            boolean mark = false;
            for (XRange existed : ranges) {
                // Ends are inclusive, so ranges that only touch count as overlapping; for example,
                // [10,20] and [20,30] intersect because 20 <= 20.
                boolean intersect = (range.min >= existed.min && range.min <= existed.max) || (range.max >= existed.min && range.max <= existed.max) || (existed.min >= range.min && existed.min <= range.max) || (existed.max >= range.min && existed.max <= range.max);
                if (intersect) {
                    mark = true;
                    existed.min = Math.min(existed.min, range.min);
                    existed.max = Math.max(existed.max, range.max);
                }
            }
            // A stroke that meets no existing group starts a new one.
            if (!mark) {
                ranges.add(range);
            }
        }
        // Sorting by left edge lets splitRanges walk the groups from left to right.
        Collections.sort(ranges, new Comparator<XRange>() {
            @Override
            public int compare(XRange lhs, XRange rhs) {
                return lhs.min < rhs.min ? -1 : (lhs.min > rhs.min ? 1 : 0);
            }
        });
        return ranges;
    }

    // Split the region at wide horizontal gaps between stroke groups
    private List<RectF> splitRanges(RectF region, Gesture gesture) {
        List<RectF> ranges = new ArrayList<>();
        List<XRange> groups = groupStrokes(gesture);

        // The first piece starts at region.left.
        float x = region.left;
        XRange previous = null;

        for (XRange range : groups) {

            if (previous != null) {
                // Horizontal space between the right edge of the last group and the left edge of
                // this one.
                float delta = range.min - previous.max;
                if (delta > gap) {
                    // The cut falls gap/2 past the previous group, not midway through the space;
                    // with oneDp 1, previous.max 100 and range.min 130, delta 30 > 10 and the cut
                    // is at 105, where the next piece starts.
                    final float max = previous.max + gap / 2;
                    RectF rect = new RectF(x, region.top, max, region.bottom);
                    ranges.add(rect);

                    x = max;
                }
            }
            previous = range;
        }
        // The last piece always runs to region.right, so with no groups or no wide gaps the whole
        // region comes back as a single piece.
        RectF last = new RectF(x, region.top, region.right, region.bottom);
        ranges.add(last);
        return ranges;
    }

    /**
     * Render strokes into a picture item
     *
     * @param dst           Region to place drawing
     * @param src           Strokes to draw
     * @param ratio         Height multiplier, used when greater than 1
     * @param keepXY        Scale factor applied after fitting
     * @param strokeSize    Stroke width in dp, or -1 for the default width
     * @return Rendered item
     */
    private HandwriteWordA6Item renderStroke(RectF dst, Gesture src, int ratio, float keepXY, int strokeSize) {
    	// Stroke paint
        paint.reset();
        paint.setAntiAlias(true);

        paint.setColor(Color.parseColor(this.color));
        // -1 selects oneDpRef as the width; any other value is taken as a width in dp.
        paint.setStrokeWidth(strokeSize == -1 ? AnotherWriter.oneDpRef : AnotherWriter.oneDp * strokeSize);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);

        // Size restriction
        Float expectedHeight = ratio > 1 ? AnotherWriter.fortyDp * ratio : this.height;
        // setSize leaves width at zero, so in that case expectedWidth is zero and the first branch
        // below applies.
        Float expectedWidth = this.width / this.height * expectedHeight;

        Float scaledWidth = dst.width(), scaledHeight = dst.height();

        if (expectedWidth == 0 && expectedHeight > 0) {
            // Keeps dst's aspect ratio at the expected height; dst 200x50 with expectedHeight 40
            // gives 160x40.
            scaledWidth = expectedHeight / scaledHeight * scaledWidth;
            scaledHeight = expectedHeight;

        } else if (expectedWidth > 0 && expectedHeight == 0) {
            scaledHeight = expectedWidth / scaledWidth * scaledHeight;
            scaledWidth = expectedWidth;

        } else if (expectedWidth > 0 && expectedHeight > 0) {
            // When both sizes are known, the side that overshoots more is fitted and the other
            // follows the aspect ratio, so the result fits inside both.
            if (scaledWidth / expectedWidth > scaledHeight / expectedHeight) {
                scaledWidth = scaledHeight / expectedHeight * expectedWidth;
                scaledHeight = expectedHeight;
            } else {
                scaledHeight = scaledWidth / expectedWidth * expectedHeight;
                scaledWidth = expectedWidth;
            }
        } else if (expectedWidth == 0 && expectedHeight == 0) {

        }

    	// Clamp size to the expected range
        final float oEW = Math.max(expectedWidth, expectedHeight);
        // A size more than five times, or less than half, the larger expected side becomes a
        // square of that side; with expected 40 and dst 400x40, 400 > 200 gives 40x40, while
        // 160x40 stays.
        if (scaledWidth > oEW * 5 || scaledHeight > oEW * 5 || scaledWidth < oEW / 2 || scaledHeight < oEW / 2) {
            scaledWidth = oEW;
            scaledHeight = oEW;
        }

        RectF rect = new RectF(0, 0, scaledWidth, scaledHeight);

        // Map strokes into the target rect and scale them

        matrix.reset();
        matrix.preTranslate(-dst.left, -dst.top);
        // setRectToRect replaces the matrix with one that scales dst uniformly into rect and
        // centres it there.
        matrix.setRectToRect(dst, rect, Matrix.ScaleToFit.CENTER);

         matrix.postScale(keepXY, keepXY);
         // After shrinking by keepXY, this shifts the drawing down so it rests on rect's bottom
         // edge; keepXY 0.5 with bottom 40 moves it 20 down.
         matrix.postTranslate(0, rect.bottom * (1 - keepXY));

        Path path = src.toPath();
        path.transform(matrix);

        RectF bounds = new RectF();
        path.computeBounds(bounds, false);
        // Width comes from the drawn stroke bounds plus padding, while height keeps the full
        // fitted rect height, so vertical placement is preserved.
        int width = Float.valueOf(bounds.width() + padding).intValue();
        int height = Float.valueOf(rect.height()).intValue();

        // Shift to the left edge with padding
        matrix.reset();
        // Moves the path so it starts padding/2 from the left, leaving padding/2 of space on each
        // side inside width.
        matrix.setTranslate(-bounds.left + padding / 2, 0);
        path.transform(matrix);

        // Rebuild the full transform to store it
        matrix.reset();
        // The same transform is rebuilt with the left shift appended, so matrixValues maps the
        // gesture's original coordinates to where they are drawn in the picture.
        matrix.preTranslate(-dst.left, -dst.top);
        matrix.setRectToRect(dst, rect, Matrix.ScaleToFit.CENTER);

        matrix.postScale(keepXY, keepXY);
        matrix.postTranslate(0, rect.bottom * (1 - keepXY));

        matrix.postTranslate(-bounds.left + padding / 2, 0);
        float[] values = new float[9];
        // Matrix.getValues fills the nine entries in row-major order.
        matrix.getValues(values);

        Picture picture = new Picture();
        picture.beginRecording(width, height).drawPath(path, paint);
        picture.endRecording();


        // The stored strokes are the clipped gesture's raw coordinates, before any transform.
        List<float[]> strokes = extractPoints(src);
        HandwriteWordA6Item item =new HandwriteWordA6Item();
        item.strokes = strokes;
        item.picture = picture;
        item.width = width;
        item.height = height;
        item.matrixValues = values;
        item.originalWidth = width;
        item.originalHeight = height;
        item.ratio = ratio;
        item.strokeWidth = strokeSize;
        // The color is stored as the int parsed from the hex string, not as the string.
        item.color = paint.getColor();

        // The text span and drawable are built only at NORMAL speed or above; at FATEST, the
        // default set by the constructor, item.text is not set here.
        if(this.speed.value >= RenderSpeed.NORMAL.value ) {
            PictureDrawable drawable = new PictureDrawable(picture);
            drawable.setBounds(0, 0, width, height);
            item.text = HandwriteFileIo.buildNameSpan(this.quality, drawable, fontMetrics);
        }
        return item;
    }

    /**
     * Remove points outside bounds
     *
     * @param dst Target bounds
     * @param src Source gesture
     * @return Gesture contains stroke inside bounds
     */
    private static Gesture clipGesture(RectF dst, Gesture src) {
        ArrayList<GestureStroke> strokes = src.getStrokes();

        Gesture result = new Gesture();
        for (GestureStroke stroke : strokes) {
            ArrayList<GesturePoint> points = filterPoints(dst, stroke.points);
            // Strokes with no points inside are dropped. A stroke that leaves the bounds and comes
            // back keeps only its inside points, joined into one stroke.
            if (points.size() != 0) {
                GestureStroke s = new GestureStroke(points);
                result.addStroke(s);
            }
        }
        return result;
    }

    private static List<float[]> extractPoints(Gesture gesture) {
        List<float[]> list = new ArrayList<>();
        ArrayList<GestureStroke> gestureStrokes = gesture.getStrokes();
        for (GestureStroke stroke : gestureStrokes) {
            // Each entry is the stroke's own points array, in x,y pair layout.
            list.add(stroke.points);
        }
        return list;
    }

    @Override
    protected final List<WriteItem> buildResults(StrokeState src) {
        Gesture gesture = src.gesture;
        List<RectF> rects = src.rects;
        // In multi-line mode, the patch line count becomes the height multiplier; otherwise the
        // multiplier is 1.
        int ratio = src.isMultiLines() ? src.getPatchLines(): 1;

        float keepXY = src.getScale();
        int strokeSize = src.getStrokeSize();

        List<WriteItem> dataBundels = null;

        // A single stroke shorter than minLength is treated as a tap; dataBundels stays null, and
        // RenderThread then posts no result.
        if (gesture.getStrokesCount() == 1 && gesture.getLength() < minLength) {
            Log.d(TAG, String.format("only one stroke and length %f too short, we ignore it!", gesture.getLength()));
        } else {
            dataBundels = new ArrayList<>();
            for (RectF rect : rects) {
                Gesture renderGesture = clipGesture(rect, gesture);

                if (splitStrokes) {
                    // Groups are found from the gesture clipped to rect, so strokes outside rect
                    // do not affect where the cuts fall.
                    List<RectF> ranges = splitRanges(rect, renderGesture);

                    for (RectF region : ranges) {
                        // Each piece lies inside rect with the same top and bottom, so clipping
                        // the full gesture gives the same points as clipping renderGesture.
                        Gesture g = clipGesture(region, gesture);

                        HandwriteWordA6Item data = renderStroke(region, g, ratio, keepXY, strokeSize);
                        dataBundels.add(data);
                    }

                } else {

                    HandwriteWordA6Item data = renderStroke(rect, renderGesture, ratio, keepXY, strokeSize);
                    dataBundels.add(data);
                }
            }

        }
        // Null for an ignored tap; otherwise one item per piece, or an empty list when there are
        // no rects.
        return dataBundels;
    }   
    
    private final class XRange {
        float min, max;

        public XRange(float min, float max) {
            // Orders the ends, so min <= max holds whichever way the bounds are passed.
            this.min = Math.min(min, max);
            this.max = Math.max(min, max);
        }
    }

}
