/*
 * Draws a handwriting board split into a grid of equal cells, sized from a requested cell size
 * that defaults to 160 dp. onSizeChanged stores the view size and rebuilds the grid, and the
 * public recalPatchSize reuses that stored size when given new cell sizes. A rebuild fills the
 * inherited regions array with one rectangle per cell, lineCoords with grid line endpoints, and
 * ruleCoords with translucent lines drawn a little above each horizontal grid line, then
 * invalidates the view.
 */
package org.peltevia.handwrite.mode;

import android.content.Context;
import android.graphics.Color;
import android.graphics.RectF;
import android.util.AttributeSet;

import org.peltevia.handwrite.parser.AGestureParseTask;
import org.peltevia.utils.DimenUtils;

/**
 *<br>================================================
 *<br> 自定义小格尺寸 的手寫板
 *<br>================================================
 */
public class CustomPatchSizeWriter extends AFixedPatchWriter {

	private static final String TAG = CustomPatchSizeWriter.class.getSimpleName();
    /**
     * 默认象素大小，以dip为单位
     */
    private static final float DEFAULT_SIZE = 160f;

    /**
     * 格子的像素大小
     */
    private float patchWidth;
    /**
     * patchWidth and patchHeight keep the last requested cell size, not the drawn size, which
     * recalPatchSize derives by dividing the view evenly.
     */
    private float patchHeight;
    /**
     * Both stay 0 until onSizeChanged runs, so an earlier recalPatchSize call stores the sizes but
     * builds one zero-size cell.
     */
    private int viewWidth = 0;
    private int viewHeight = 0;
    /**
     * 破线 超出横格线的百分比
     */
    private float overPsersent = 0.15f;

    public CustomPatchSizeWriter(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CustomPatchSizeWriter(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public CustomPatchSizeWriter(Context context,
                                 Class<? extends AGestureParseTask> parser) {
        super(context, parser);
        init(context);
    }

    private void init(Context context) {
        // Width and height start equal, so the default grid has square cells.
        patchHeight = patchWidth = DimenUtils.dpToPx(context, DEFAULT_SIZE);
    }

    /* (non-Javadoc)
     * @see android.gesture.GestureOverlayView#onSizeChanged(int, int, int, int)
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = w;
        viewHeight = h;
        // Passing the stored sizes again refits the same requested cell size to the new view size.
        recalPatchSize(patchWidth, patchHeight);
    }

    /**
     * @return the patchWidth
     */
    public float getPatchWidth() {
        return patchWidth;
    }

    public float getPatchHeight() {
        return patchHeight;
    }

    /**
     * 重新计算格板大小, 只设定了最大的格子范围,实际格子大小会有所偏移,注意如果格子过大会导致 写字区尺寸变化
     */
    public void recalPatchSize(float patchWidth, float patchHeight) {
        recalPatchSize(viewWidth, viewHeight, patchWidth, patchHeight);
    }

    /**
     * 重新计算格板大小, 只设定了最大的格子范围,实际格子大小会有所偏移
     */
    private void recalPatchSize(int width, int height, float patchMaxWidth, float patchMaxHeight) {
        // Sizes below 0.01 are ignored, leaving the previous grid and stored sizes untouched and
        // keeping the divisions below away from zero.
        if (patchMaxWidth < 0.01) {
            return;
        }
        if (patchMaxHeight < 0.01) {
            return;
        }
        this.patchWidth = patchMaxWidth;
        this.patchHeight = patchMaxHeight;

        // Number of whole requested cells that fit, at least 1: width 1080 with 480 gives
        // floor(2.25) = 2, and a cell wider than the view gives 0, clamped to 1.
        int xNums = Double.valueOf(Math.floor(width / patchMaxWidth)).intValue();
        int yNums = Double.valueOf(Math.floor(height / patchMaxHeight)).intValue();
        if (xNums == 0) {
            xNums = 1;
        }
        if (yNums == 0) {
            yNums = 1;
        }

        // These locals hide the fields and hold the drawn cell size; 1080 / 2 = 540 px, which is
        // not smaller than 480 whenever at least one cell fits, and integer division leaves any
        // remainder pixels outside every cell.
        int patchWidth = width / xNums;
        int patchHeight = height / yNums;

        int index = 0;
        // Cells are stored column by column, so cell (x, y) is at index x * yNums + y.
        regions = new RectF[xNums * yNums];

        // 计算每个方框的坐标
        for (int x = 0; x < xNums; x++) {
            for (int y = 0; y < yNums; y++) {
                regions[index] = new RectF(x * patchWidth, y * patchHeight,
                        (x + 1) * patchWidth, (y + 1) * patchHeight);
                index++;
            }
        }
        index = -1;
        // Four floats (x0, y0, x1, y1) per line: first xNums + 1 vertical lines, then yNums + 1
        // horizontal ones; index starts at -1 because every write pre-increments.
        lineCoords = new float[(xNums + 1 + yNums + 1) * 4];
        // 格子竖线
        for (int x = 0; x < xNums + 1; x++) {
            lineCoords[++index] = x * patchWidth;
            lineCoords[++index] = 0;
            lineCoords[++index] = x * patchWidth;
            lineCoords[++index] = height;
        }
        rulePaint.setStrokeWidth(DimenUtils.dpToPx(getContext(), 1f));
        rulePaint.setColor(Color.parseColor("#33ff0000"));
        int rc = -1;
        ruleCoords = new float[(yNums + 1) * 4];
        for (int y = 0; y < yNums + 1; y++) {
            lineCoords[++index] = 0;
            lineCoords[++index] = y * patchHeight;
            lineCoords[++index] = width;
            lineCoords[++index] = y * patchHeight;

            ruleCoords[++rc] = 0;
            // For y = 0 this gives a negative y, so the first rule line lies above the top of the
            // view.
            ruleCoords[++rc] = (y - overPsersent) * patchHeight;
            ruleCoords[++rc] = width;
            ruleCoords[++rc] = (y - overPsersent) * patchHeight;
        }
        invalidate();
    }

}
