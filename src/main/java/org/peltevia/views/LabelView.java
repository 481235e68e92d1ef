package org.peltevia.views;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The label chip of a note: the label name on a rounded background of the label colour.
 */
public class LabelView extends TextView {

    private final GradientDrawable background = new GradientDrawable();

    public LabelView(Context context) {
        this(context, null);
    }

    public LabelView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LabelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        background.setCornerRadius(4 * context.getResources().getDisplayMetrics().density);
        setBackgroundDrawable(background);
    }

    public void setBgColor(int color) {
        background.setColor(color);
        invalidate();
    }
}
