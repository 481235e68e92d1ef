/*
 * Turns a drawn gesture into handwritten words: one per mask rectangle, or with autoSplit on, one
 * per piece of a rectangle split at horizontal gaps. For each region it gathers the stroke points
 * inside it into a Path and scales that Path to the requested word size. It then records the Path
 * into a Picture and samples points from it for storage; at NORMAL level or above it also wraps
 * the Picture in a span string. The Paint and Matrix are static and reset before each use, so
 * every instance shares them.
 */
package org.peltevia.handwrite.parser;

import android.gesture.Gesture;
import android.gesture.GestureStroke;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Picture;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.PictureDrawable;
import android.text.SpannableString;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.peltevia.handwrite.MyGesture;
import org.peltevia.handwrite.richword.HandWriteWord;
import org.peltevia.handwrite.richword.IWord;
import org.peltevia.handwrite.utils.ParseUtil;
import org.peltevia.handwrite.utils.PathUtil;

public class GestureParseTask extends AGestureParseTask {
    private static final String TAG = GestureParseTask.class.getSimpleName();
    private static final Paint paint = new Paint();
    private static final Matrix matrix = new Matrix();
    private static final float IGNORE_LENGTH = 10;
    private static final float DEFAULT_MARGIN = 10;
    private static final float AUTO_SPLIT_WIDTH = 20;
    private static final float SAMPLE_RATE = 3;
    private boolean autoSplit = true;

    @Override
    protected List<IWord> parse(MyGesture myGes, float reqWidth, float reqHeight) {
        Gesture ges = myGes.getGes();
        List<RectF> mask = myGes.getMask();

        List<IWord> result;
        // A single stroke shorter than IGNORE_LENGTH counts as a dot and yields null, which the
        // worker thread does not deliver.
        if ((ges.getStrokesCount() == 1) && (ges.getLength() < IGNORE_LENGTH)) {
            //笔画长度太短,认为是一个点
            result = null;
        } else {
            paint.reset();
            paint.setAntiAlias(true);
            paint.setColor(Color.parseColor(stroke_color));
            paint.setStrokeWidth(2);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            result = new ArrayList<>();
            for (RectF m : mask) {
                Path subPath = getPathByMask(m, ges);
                if (subPath == null) {
                    continue;
                }

                if (autoSplit) {
                    // subPath only serves to find the cut points; each sub-mask rebuilds its own
                    // path from the whole gesture, so each word holds only the points inside its
                    // piece.
                    List<RectF> subMasks = getSubMask(m, subPath);
                    for (RectF sm : subMasks) {
                        Path splitSubPath = getPathByMask(sm, ges);
                        IWord w = parseWord(sm, splitSubPath);
                        result.add(w);
                    }
                } else {
                    IWord w = parseWord(m, subPath);
                    result.add(w);
                }
            }
        }

        return result;
    }


    /**
     * Scales the path into a box sized from reqWidth and reqHeight, trims the width to the ink
     * plus DEFAULT_MARGIN, and records the drawing. The path argument is changed in place.
     */
    private IWord parseWord(RectF mask, Path path) {
        HandWriteWord word = new HandWriteWord(Color.parseColor(stroke_color));
        RectF scaledRectF = ParseUtil.calScaledSize(mask.width(), mask.height(), reqWidth, reqHeight);
        //将 笔画移动到 以原点为左上角的位置
        matrix.reset();
        matrix.preTranslate(-mask.left, -mask.top);
        // ScaleToFit.CENTER scales uniformly and centres the mask inside scaledRectF, so the
        // strokes keep their aspect ratio.
        matrix.setRectToRect(mask, scaledRectF, Matrix.ScaleToFit.CENTER);
        path.transform(matrix);

        RectF bounds = new RectF();
        path.computeBounds(bounds, false);
        // intValue truncates: ink 37.6 wide plus the margin of 10 gives 47.6, so drawWidth is 47.
        // The height keeps the full scaled box height, not the ink height.
        int drawWidth = Float.valueOf(bounds.width() + DEFAULT_MARGIN).intValue();
        int drawHeight = Float.valueOf(scaledRectF.height()).intValue();
        // 将偏离原点的 path 重新定位到 原点
        matrix.reset();
        // Moves the ink's left edge to x 5 (DEFAULT_MARGIN / 2), leaving about 5 on each side
        // inside drawWidth; y keeps its scaled position.
        matrix.setTranslate(-bounds.left + DEFAULT_MARGIN / 2, 0);
        path.transform(matrix);
        // 绘制
        Picture picture = new Picture();
        Canvas canvas = picture.beginRecording(drawWidth, drawHeight);
        canvas.drawPath(path, paint);
        picture.endRecording();
        // 构造Word对象
        word.setPoints(PathUtil.pathToPoints(path, SAMPLE_RATE));
        word.setPic(picture);
        word.setDrawWidth(drawWidth);
        word.setDrawHeight(drawHeight);
        // 生成SpannableString对象
        if (parseLevel.val() >= AParseTask.Level.NORMAL.val()) {
            PictureDrawable drawable = new PictureDrawable(picture);
            drawable.setBounds(0, 0, drawWidth, drawHeight);
            SpannableString ss = ParseUtil.getSpannableString(spannableType, drawable, null, getFmi());
            word.setSpanStr(ss);
        }

        return word;
    }

    /**
     * Sorts the x values and cuts wherever two neighbours are more than AUTO_SPLIT_WIDTH apart,
     * DEFAULT_MARGIN past the left one. For example, xs 30, 45, 80 cut once at 55. The first
     * sub-rectangle starts at the left edge of m. The list always has at least one entry.
     */
    private List<RectF> getSubMask(RectF m, Path p) {
        List<RectF> result = new ArrayList<>();
        Collection<Float> xCollection = PathUtil.getPoints(p, 0, IGNORE_LENGTH, false);
        Float[] xPoints = new Float[xCollection.size()];
        xCollection.toArray(xPoints);
        Arrays.sort(xPoints);
        float lastSplit = m.left;
        for (int i = 0; i < xPoints.length; i++) {
            // The last x has no neighbour to compare with, so the scan ends there.
            if (i + 1 == xPoints.length) {
                break;
            } else if (xPoints[i + 1] > m.right) {
                break;
            } else if (xPoints[i] < m.left) {
                continue;
            } else if (xPoints[i + 1] - xPoints[i] > AUTO_SPLIT_WIDTH) {
                float xs = xPoints[i] + DEFAULT_MARGIN;
                // Each piece runs from the previous cut to this cut and spans the mask's full
                // height.
                result.add(new RectF(lastSplit, m.top, xs, m.bottom));
                lastSplit = xs;
            }
        }
        result.add(new RectF(lastSplit, m.top, m.right, m.bottom));
        return result;
    }

    /**
     * Keeps only the points of each stroke that fall inside m and adds them as one subpath per
     * stroke; strokes with no points inside are skipped. It always returns a Path, which is empty
     * when no point falls inside.
     */
    private Path getPathByMask(RectF m, Gesture ges) {
        ArrayList<GestureStroke> strokes = ges.getStrokes();
        Path result = new Path();
        for (GestureStroke gs : strokes) {
            List<PointF> smPoints = getMaskedPoints(m, gs.points);
            if (smPoints.size() == 0) {
                //empty
                continue;
            }
            Path smPath = PathUtil.pointsToPath(smPoints);
            result.addPath(smPath);
        }
        return result;
    }

    /**
     * points holds x,y pairs in a flat array. RectF.contains excludes the right and bottom edges,
     * so a point on a shared edge goes only to the mask on its right or below.
     */
    private List<PointF> getMaskedPoints(RectF mask, float[] points) {
        List<PointF> pointList = new ArrayList<>();
        for (int i = 0; i < points.length; i += 2) {
            float x = points[i];
            float y = points[i + 1];
            if (mask.contains(x, y)) {
                pointList.add(new PointF(x, y));
            }
        }
        return pointList;
    }
}
