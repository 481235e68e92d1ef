package org.peltevia.views;

import android.content.Context;
import android.support.v7.widget.ListPopupWindow;
import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.peltevia.R;
import org.peltevia.handwrite.pen.PenType;

/**
 * The pen type list: pencil, brush and dashed, in PenType's order.
 */
public class PenTypePopup implements AdapterView.OnItemClickListener {

  public interface OnPenTypeSelectedListener {
    void onPenTypeSelected(PenType type);
  }

  /** Built by the caller on first use, with items as its adapter data. */
  public ListPopupWindow popup;
  public final Context context;
  public final List<Map<String, String>> items = new ArrayList<>();
  private final OnPenTypeSelectedListener listener;

  public PenTypePopup(Context context, OnPenTypeSelectedListener listener) {
    this.context = context;
    this.listener = listener;
    addItem(R.string.pen_pencil);
    addItem(R.string.pen_brush);
    addItem(R.string.pen_dashed);
  }

  private void addItem(int labelRes) {
    Map<String, String> item = new HashMap<>();
    item.put("label", context.getString(labelRes));
    items.add(item);
  }

  /**
   * Item positions follow PenType's order: 0 pencil, 1 brush, 2 dashed.
   */
  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    if (popup != null) {
      popup.dismiss();
    }
    listener.onPenTypeSelected(PenType.values()[position]);
  }
}
