/*
 * Shows one page of rich words on a SurfaceView and turns edit, page and tap commands into calls
 * on its RichWordHelper, which holds the words, the cursor and the paging. The view observes the
 * helper. Each notification carries the draw range, the cursor position and the page and word
 * counts. update() hands these to DrawTaskRunnable, runs the draw at once on the calling thread,
 * and passes the counts to the OnPageListener when one is set. A size change gives the new width
 * and height to both the draw task and the helper, then refreshes at the current cursor so the
 * pages are laid out again for that size.
 */
package org.peltevia.handwrite.mode;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.peltevia.AnotherWriter;
import org.peltevia.R;
import org.peltevia.handwrite.draw.DrawTaskRunnable;
import org.peltevia.handwrite.richword.IWord;
import org.peltevia.handwrite.richword.RichWordHelper;
import org.peltevia.handwrite.richword.RichWordType;
import org.peltevia.handwrite.richword.SimpleWordParser;

/**
 * Page view of the earlier editor (fragment/SFEditor). It observes its RichWordHelper and has
 * DrawTaskRunnable draw the current page, from the helper's drawStart, with the cursor at
 * curPosition.
 */
public class EditorSurfaceView extends SurfaceView implements SurfaceHolder.Callback, Observer {
    /**
     * The constructor reads this helper's line height and cursor width and hands its word list to
     * the draw task, so the two stay tied to this one instance; nothing in this class assigns
     * another helper.
     */
    private RichWordHelper richWordHelper = new RichWordHelper();
    private OnPageListener onPageListener;
    private DrawTaskRunnable drawTask;

    public EditorSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
        // Registering here, before any edit can be made, means every notification the helper sends
        // reaches update(), which is the only place this class draws after an edit.
        richWordHelper.addObserver(this);
        int lineHeight = richWordHelper.getLineHeight().intValue();
        // The draw task gets the helper's word list and the surface holder once, here; after this,
        // only its boundary, size and cursor are changed.
        drawTask = new DrawTaskRunnable(richWordHelper.getWords(), getHolder(), lineHeight, AnotherWriter.oneDp);
        // One cursor wide and one line tall at the origin; DrawTaskRunnable moves it to the cursor.
        Drawable cursor = context.getResources().getDrawable(R.drawable.color_cursor);
        cursor.setBounds(0, 0, richWordHelper.getCursorWidth().intValue(), lineHeight);
        drawTask.setCursorDrawable(cursor);
    }

    public RichWordHelper getRichWordHelper() {
        return richWordHelper;
    }

    public void setOnPageListener(OnPageListener onPageListener) {
        this.onPageListener = onPageListener;
    }

    public void insertWords(List<IWord> words) {
        // Insertion goes at the helper's own cursor; this method draws nothing itself, and the
        // page is redrawn only through update().
        richWordHelper.insertWords(richWordHelper.getCursorPostion(), words);
    }

    public void delWord() {
        richWordHelper.delWord();
    }

    public void insertSpace() {
        richWordHelper.insertWord(richWordHelper.getCursorPostion(), SimpleWordParser.getSymbolWord(RichWordType.SPACE));
    }

    public void insertEnter() {
        richWordHelper.insertWord(richWordHelper.getCursorPostion(), SimpleWordParser.getSymbolWord(RichWordType.BREAKLINE));
    }

    public void prevPage() {
        richWordHelper.prevPage();
    }

    public void nextPage() {
        richWordHelper.nextPage();
    }

    /** Puts the cursor where DrawTaskRunnable.scanCursorPos places the tap. */
    public void singleClick(MotionEvent e) {
        // scanCursorPos maps the touch to a word position, and refreshing the helper at that
        // position moves the cursor there.
        richWordHelper.refresh(drawTask.scanCursorPos(e));
    }

    @Override
    public void update(Observable observable, Object data) {
        // The argument is cast without a check, so update() expects each notification from the
        // helper to carry a RichWordHelper.NotifyObject; any other value throws
        // ClassCastException.
        RichWordHelper.NotifyObject status = (RichWordHelper.NotifyObject) data;
        drawTask.updateDrawBoundary(status.drawStart, status.drawEnd, status.curPosition);
        drawTask.run();
        // The listener is optional; without one the page is still drawn, but no page or word
        // counters are told.
        if (onPageListener != null) {
            onPageListener.onPageChanged(status.curPage, status.totalPage);
            onPageListener.onWordsChanged(status.totalWords, status.curPosition);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Both sides need the new size: the draw task to place and bound what it paints, and the
        // helper to split the words into pages.
        drawTask.updateViewWidth(w);
        drawTask.updateViewHeight(h);
        richWordHelper.setViewWidth(w);
        richWordHelper.setViewHeight(h);
        // Refreshing at the unchanged cursor makes the helper lay out the pages again for the new
        // size, and its notification redraws the page.
        richWordHelper.refresh(richWordHelper.getCursorPostion());
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // A new or resized surface starts without the page, so the last boundary is drawn again
        // here, without waiting for an edit.
        drawTask.run();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }
}
