package org.peltevia.handwrite.mode;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.peltevia.AnotherWriter;
import org.peltevia.R;
import org.peltevia.handwrite.richword.IWord;
import org.peltevia.handwrite.richword.RichWordHelper;
import org.peltevia.handwrite.richword.RichWordType;
import org.peltevia.handwrite.richword.SimpleWordParser;

/**
 * Page view of the earlier editor (fragment/SFEditor). It observes its RichWordHelper and draws
 * the IWords of the current page line by line, wrapping and breaking as RichWordHelper.calPages
 * does, with the cursor after the word before curPosition.
 */
public class EditorSurfaceView extends SurfaceView implements SurfaceHolder.Callback, Observer {
    private RichWordHelper richWordHelper = new RichWordHelper();
    private OnPageListener onPageListener;
    private Drawable cursor;
    /** Page shown, from 0. */
    private int curPage;
    private int curPosition;

    public EditorSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
        richWordHelper.addObserver(this);
        cursor = context.getResources().getDrawable(R.drawable.color_cursor);
    }

    public RichWordHelper getRichWordHelper() {
        return richWordHelper;
    }

    public void setOnPageListener(OnPageListener onPageListener) {
        this.onPageListener = onPageListener;
    }

    public void insertWords(List<IWord> words) {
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

    /**
     * Puts the cursor before the word tapped; right of a line's words, at that line's end; below
     * the page's lines, at the page's end.
     */
    public void singleClick(MotionEvent e) {
        List<RectF> places = new ArrayList<>();
        int start = layoutPage(places);
        int position = start + places.size();
        for (int i = 0; i < places.size(); i++) {
            RectF place = places.get(i);
            if (e.getY() < place.top || e.getY() >= place.bottom) {
                continue;
            }
            position = start + i + 1;
            if (e.getX() < place.right) {
                position = start + i;
                break;
            }
        }
        richWordHelper.refresh(position);
    }

    /**
     * Places the words of the shown page, by the same rules as RichWordHelper.calPages: a line
     * break or a word past the width starts a line, and a line past the height starts a page.
     * Returns the index of the page's first word.
     */
    private int layoutPage(List<RectF> places) {
        List<IWord> words = richWordHelper.getWords();
        float lineHeight = richWordHelper.getLineHeight();
        float x = 0;
        float y = AnotherWriter.fiveDp;
        int page = 0;
        int start = words.size();
        for (int i = 0; i < words.size() && page <= curPage; i++) {
            IWord w = words.get(i);
            if (RichWordType.BREAKLINE == w.getType() || x + w.getDrawWidth() > getWidth()) {
                x = 0;
                y += lineHeight;
                if (y + lineHeight > getHeight()) {
                    page++;
                    y = AnotherWriter.fiveDp;
                }
            }
            if (page == curPage) {
                start = Math.min(start, i);
                places.add(new RectF(x, y, x + w.getDrawWidth(), y + lineHeight));
            }
            x += w.getDrawWidth();
        }
        return start;
    }

    private void drawPage() {
        Canvas canvas = getHolder().lockCanvas();
        if (canvas == null) {
            return;
        }
        canvas.drawColor(Color.WHITE);
        List<RectF> places = new ArrayList<>();
        int start = layoutPage(places);
        for (int i = 0; i < places.size(); i++) {
            IWord word = richWordHelper.getWords().get(start + i);
            canvas.save();
            // words stand on the bottom of their line
            canvas.translate(places.get(i).left, places.get(i).bottom - word.getDrawHeight());
            word.draw(canvas);
            canvas.restore();
        }
        // A cursor whose word before is on another page stands at the page's top left.
        float x = 0;
        float y = AnotherWriter.fiveDp;
        int before = curPosition - 1 - start;
        if (before >= 0 && before < places.size()) {
            x = places.get(before).right;
            y = places.get(before).top;
        }
        cursor.setBounds((int) x, (int) y, (int) (x + richWordHelper.getCursorWidth()), (int) (y + richWordHelper.getLineHeight()));
        cursor.draw(canvas);
        getHolder().unlockCanvasAndPost(canvas);
    }

    @Override
    public void update(Observable observable, Object data) {
        RichWordHelper.NotifyObject status = (RichWordHelper.NotifyObject) data;
        curPage = status.curPage - 1;
        curPosition = status.curPosition;
        drawPage();
        if (onPageListener != null) {
            onPageListener.onPageChanged(status.curPage, status.totalPage);
            onPageListener.onWordsChanged(status.totalWords, status.curPosition);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        richWordHelper.setViewWidth(w);
        richWordHelper.setViewHeight(h);
        richWordHelper.refresh(richWordHelper.getCursorPostion());
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        drawPage();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }
}
