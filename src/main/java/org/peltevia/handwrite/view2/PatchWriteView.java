/*
 * Splits the view into a grid of equal cells sized from a patch width and height. It fills the
 * cells array used for cell tracking and builds the grid and rule lines drawn over the strokes.
 * Patch height, line count and finish delay come from the "settings" shared preferences. The patch
 * width starts at Float.MAX_VALUE, which gives a single column. The grid is rebuilt from the
 * stored patch size on every size change, and an optional BGFrameLayout receives the cell rows and
 * the line count.
 */
package org.peltevia.handwrite.view2;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

import org.peltevia.handwrite.render.BaseRenderer;
import org.peltevia.handwrite.view.BGFrameLayout;
import org.peltevia.utils.DimenUtils;

public class PatchWriteView extends MaskedHandwriteView {
    
    private static final String TAG = PatchWriteView.class.getSimpleName();

    private Context appContext;
    private float patchHeight;
    private float patchWidth;
    private BGFrameLayout bgLayout;
    private int viewWidth = 0;
    private int viewHeight = 0;
    private float patchRatio = 0.15F;

    public PatchWriteView(Context context,Class<? extends BaseRenderer> clz ) {
        super(context,clz);
        appContext = context;
        SharedPreferences pref = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        try{
            // A key stored with another type throws ClassCastException; keys read before it keep
            // their values and the rest keep their defaults. If the first key fails, patchHeight
            // stays 0, so rebuilds from onSizeChanged are skipped.
            patchHeight = pref.getFloat("patch_height", DimenUtils.dpToPx(context,200F));
            patchLines = pref.getInt("patch_lines", 3);
            writeFinishTime = pref.getInt("adjust_time", 500);
        }catch(ClassCastException e){
            e.printStackTrace();
        }

        // Float.MAX_VALUE makes floor(width / patchWidth) 0, which recalPatchSize raises to 1, so
        // each cell spans the full width.
        patchWidth = Float.MAX_VALUE;
    }

    // 按给定的格子宽高重新划分格子，并生成网格线与参考线
    public final void recalPatchSize(float width, float height) {
        final int totalWidth = viewWidth;
        final int totalHeight = viewHeight;
        // Sizes below one pixel are ignored and leave the previous grid in place.
        if (!(width < 1.0F) && !(height < 1.0F)) {
            patchWidth = width;
            patchHeight = height;
            // Example: a 1080 by 650 view with patch width 300 and height 200 gives 3 columns of
            // 360 and 3 rows of 216; integer division can leave a strip at the right or bottom
            // that lies in no cell.
            int columns = Double.valueOf(Math.floor(totalWidth / width)).intValue();
            int rows = Double.valueOf(Math.floor(totalHeight / height)).intValue();
            if (columns == 0) {
                columns = 1;
            }
            if (rows == 0) {
                rows = 1;
            }

            int cellWidth = totalWidth / columns;
            int cellHeight = totalHeight / rows;
            List<List<RectF>> rects = new ArrayList<>();
            int cellIndex = 0;
            cells = new RectF[columns * rows];

            for (int row = 0; row < rows; ++row) {
                List<RectF> rectList = new ArrayList<>();
                for (int col = 0; col < columns; ++col) {
                    // Cells are numbered row by row, so the index is row * columns + col; rects
                    // keeps the same rects grouped by row for the background layout.
                    cells[cellIndex] = new RectF(col * cellWidth, row * cellHeight, (col + 1) * cellWidth, (row + 1) * cellHeight);
                    rectList.add(cells[cellIndex]);
                    ++cellIndex;
                }
                rects.add(rectList);
            }

            int lineIndex = -1;
            gridLines = new float[4 * (columns + 1 + rows + 1)];

            // Only the interior vertical lines are added, from col 1 to columns - 1; the
            // horizontal loop below adds a line under every row, including the last.
            for (int col = 1; col < columns; ++col) {
                gridLines[++lineIndex] = col * cellWidth;
                gridLines[++lineIndex] = 0.0F;
                gridLines[++lineIndex] = col * cellWidth;
                gridLines[++lineIndex] = totalHeight;
            }

            rulePaint.setStrokeWidth(DimenUtils.dpToPx(getContext(), 1F));
            // Translucent red at 1 dp; the dash effect set in HandwriteView stays on rulePaint.
            rulePaint.setColor(Color.parseColor("#33ff0000"));
            ruleLines = new float[4 * (rows + 1)];
            int ruleIndex = -1;

            for (int row = 1; row < rows + 1; ++row) {
                gridLines[++lineIndex] = 0.0F;
                gridLines[++lineIndex] = row * cellHeight;
                gridLines[++lineIndex] = totalWidth;
                gridLines[++lineIndex] = row * cellHeight;
                ruleLines[++ruleIndex] = 0.0F;
                // Each rule line sits patchRatio of a cell above the row's bottom edge; with
                // cellHeight 200 the lines fall at y 170, 370 and 570.
                ruleLines[++ruleIndex] = (row - patchRatio) * cellHeight;
                ruleLines[++ruleIndex] = totalWidth;
                ruleLines[++ruleIndex] = (row - patchRatio) * cellHeight;
            }

            if (bgLayout != null) {
                bgLayout.setBGRects(rects);
            }

            invalidate();
        }

    }

    public final void setPatchLines(int patchLines) {
        this.patchLines = patchLines;
        // The layout gets the real line count only when multiple lines are enabled, otherwise -1.
        if (multiLinesEnabled && bgLayout != null) {
            bgLayout.setPatchLines(patchLines);
        } else if (bgLayout != null) {
            bgLayout.setPatchLines(-1);
        }

    }

    public float getPatchHeight() {
        return patchHeight;
    }

    public int getPatchLines() {
        return patchLines;
    }

    public float getPatchWidth() {
        return patchWidth;
    }

    @Override
    protected void onSizeChanged(int w,int h,int oldW,int oldH){
        super.onSizeChanged(w, h, oldW, oldH);
        viewWidth = w;
        viewHeight = h;
        // viewWidth and viewHeight are set first because recalPatchSize reads them; before the
        // first size change both are 0, so a rebuild then would make one empty cell that contains
        // no point.
        this.recalPatchSize(patchWidth, patchHeight);
    }


    public void setBGFrameLayout(BGFrameLayout bgLayout) {
        this.bgLayout = bgLayout;
    }

    public void setMultiLinesEnabled(boolean multiLinesEnabled) {
        this.multiLinesEnabled = multiLinesEnabled;
        // Re-applies the line count, so the background layout switches between that count and -1.
        setPatchLines(patchLines);
    }

}
