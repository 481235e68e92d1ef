/*
 * Builds a PopupWindow holding a grid of colour swatches the first time it is needed, then toggles
 * that one window open or closed below an anchor view. A tap on a swatch first dismisses the popup
 * and then reports that swatch's colour to the listener given at construction. The window's width
 * and height are computed from the same cell and gap sizes that set the swatch margins, so the
 * grid fills the window exactly.
 */
package org.peltevia.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import org.peltevia.R;
import org.peltevia.utils.DimenUtils;

/**
 * The colour palette: a grid of swatches below the button; a tap reports its colour and closes.
 */
public class ColorPalettePopup {

  public interface OnColorSelectedListener {
    void onColorSelected(int color);
  }

  /**
   * Array order is screen order, six to a row, left to right and then top to bottom; index 2 is
   * the third swatch of the first row.
   */
  private static final int[] COLORS = {
      Color.BLACK, 0xFF616161, 0xFFD32F2F, 0xFFF57C00, 0xFFFBC02D, 0xFF388E3C,
      0xFF00897B, 0xFF1976D2, 0xFF303F9F, 0xFF7B1FA2, 0xFFC2185B, 0xFF5D4037
  };
  private static final int COLUMNS = 6;

  private final Context context;
  private final OnColorSelectedListener listener;
  private PopupWindow popup;

  public ColorPalettePopup(Context context, OnColorSelectedListener listener) {
    this.context = context;
    this.listener = listener;
  }

  /**
   * Shows the palette below the anchor, or closes it when it is already showing.
   */
  public void show(View anchor) {
    // The window is built on first use and kept, so each later call toggles the same window.
    if (popup == null) {
      popup = build();
    }
    if (popup.isShowing()) {
      popup.dismiss();
    } else {
      popup.showAsDropDown(anchor);
    }
  }

  private PopupWindow build() {
    int cell = (int) DimenUtils.dpToPx(context, 40.f);
    int gap = (int) DimenUtils.dpToPx(context, 4.f);
    LinearLayout grid = new LinearLayout(context);
    grid.setOrientation(LinearLayout.VERTICAL);
    grid.setPadding(gap, gap, gap, gap);
    grid.setBackgroundColor(context.getResources().getColor(R.color.colorPrimary));
    LinearLayout row = null;
    for (int i = 0; i < COLORS.length; i++) {
      if (i % COLUMNS == 0) {
        row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        grid.addView(row);
      }
      final int color = COLORS[i];
      View swatch = new View(context);
      swatch.setBackgroundColor(color);
      swatch.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // The popup closes before the listener runs, so the listener is called with the palette
          // already dismissed.
          popup.dismiss();
          listener.onColorSelected(color);
        }
      });
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(cell, cell);
      params.setMargins(gap, gap, gap, gap);
      row.addView(swatch, params);
    }
    // Rounds up: (12 + 6 - 1) / 6 = 2 rows for twelve colours; a thirteenth colour would give 3
    // rows.
    int rows = (COLORS.length + COLUMNS - 1) / COLUMNS;
    // Each cell spans its size plus a margin on both sides, and the grid adds padding on both
    // sides. With a 40 dp cell and a 4 dp gap, that is 6 * 48 + 8 = 296 dp wide and 2 * 48 + 8 =
    // 104 dp high.
    int width = COLUMNS * (cell + 2 * gap) + 2 * gap;
    int height = rows * (cell + 2 * gap) + 2 * gap;
    // The last argument makes the window focusable; together with the transparent background and
    // outside-touchable, this lets a touch outside the grid close the popup.
    PopupWindow window = new PopupWindow(grid, width, height, true);
    window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    window.setOutsideTouchable(true);
    return window;
  }
}
