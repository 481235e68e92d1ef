// Stand-in for the swipe-menu RecyclerView library (not served by a registry); own small
// replacement: a RecyclerView whose SwipeHorizontalMenuLayout items reveal their menu when swiped
// horizontally, with at most one menu open. In action mode (selection) items do not swipe.
package com.tubb.smrv;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class SwipeMenuRecyclerView extends RecyclerView {

    private boolean actionMode;

    public SwipeMenuRecyclerView(Context context) {
        super(context);
    }

    public SwipeMenuRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SwipeMenuRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setActionMode(boolean actionMode) {
        this.actionMode = actionMode;
        if (actionMode) {
            closeMenus(null);
        }
    }

    public boolean isActionMode() {
        return actionMode;
    }

    private void closeMenus(View except) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != except && child instanceof SwipeHorizontalMenuLayout
                    && ((SwipeHorizontalMenuLayout) child).isMenuOpen()) {
                ((SwipeHorizontalMenuLayout) child).smoothCloseMenu();
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
            closeMenus(findChildViewUnder(e.getX(), e.getY()));
        }
        return super.onInterceptTouchEvent(e);
    }
}
