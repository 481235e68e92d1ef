/*
 * Keeps the ordered list of words, a cursor position and a page layout, and notifies Observers
 * after each change. Every edit goes through refresh, which clamps the cursor and rebuilds the
 * page start indices by laying words out in lines of lineHeight within viewWidth and viewHeight.
 * refresh then picks the page that shows the cursor and sends a NotifyObject with the draw range,
 * cursor and page counts. prevPage and nextPage move between pages and put the cursor at the
 * page's first word. The view size starts at 0, so the layout follows whatever size was last set.
 */
package org.peltevia.handwrite.richword;

import android.text.SpannableString;
import android.text.SpannableStringBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

import org.peltevia.AnotherWriter;

/**
 * Word对象辅助类,提供如下能力:
 * 1. 维护字列表
 * 2. 字添加和删除
 * 3. 分页相关操作
 * 4. 计算指定页面中要绘制的字串的开始位置
 */
public class RichWordHelper extends Observable {
    private static final String TAG = RichWordHelper.class.getSimpleName();
    protected List<IWord> words;
    /**
     * Index of the first word on each page; after calPages it always begins with 0.
     */
    private List<Integer> pages;
    private int curPage;
    /**
     * Insertion point in words, kept within 0..words.size() by refresh.
     */
    private int curPosition;
    private int drawStart;
    private int drawEnd;
    private float viewHeight;
    private float viewWidth;
    private float lineHeight = AnotherWriter.fortyDp;

    public RichWordHelper() {
        words = new ArrayList<>();
        pages = new ArrayList<>();
    }

    /**
     * Copies into this helper's own list and puts the cursor after the last word.
     */
    public void setWords(List<IWord> words) {
        this.words.clear();
        this.words.addAll(words);
        refresh(words.size());
    }

    /**
     * Out-of-range positions are clamped, e.g. position 9 with 3 words inserts at 3, and the
     * cursor lands just after the new word.
     */
    public void insertWord(int position, IWord word) {
        if (position < 0) {
            position = 0;
        } else if (position > words.size()) {
            position = words.size();
        }
        words.add(position, word);
        refresh(position + 1);
    }

    public void add(IWord word) {
        words.add(word);
        refresh(words.size());
    }

    /**
     * The cursor goes to position - 1, so deleting index 0 gives -1, which refresh clamps to 0.
     */
    public void delWord(int position) {
        if (position >= words.size() || position < 0) {
            return;
        }
        words.remove(position);
        refresh(position - 1);
    }

    /**
     * 从后往前删除
     */
    public void delWord() {
        // Works like backspace: it removes the word just before the cursor. After each refresh the
        // cursor is at most words.size(), so the decremented value indexes an existing word.
        if (curPosition == 0) {
            return;
        }
        curPosition--;
        curPosition = checkCurPosition(curPosition);
        words.remove(curPosition);
        refresh(curPosition);
    }

    public int wordCount() {
        return words.size();
    }


    /**
     * Words whose toSpanString is null are left out rather than appended.
     */
    public SpannableStringBuilder getSpanStr() {
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        for (int i = 0; i < words.size(); i++) {
            IWord word = words.get(i);
            SpannableString ss = word.toSpanString();
            if (ss == null) {
                continue;
            }
            ssb.append(ss);
        }
        return ssb;
    }

    /**
     * Joins with no separator; a BreakLineWord adds its type name here.
     */
    public String getPlainText() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < words.size(); i++) {
            IWord word = words.get(i);
            sb.append(word.toPainText());
        }
        return sb.toString();
    }

    public void clear() {
        this.words.clear();
        refresh(0);
    }

    /**
     * Returns the live list, so changes made through it skip refresh and reach no Observer.
     */
    public List<IWord> getWords() {
        return words;
    }

    /**
     * The range includes en and is capped at the last index; e.g. with 5 words, st 3 and en 10
     * give indices 3 and 4. The result is empty when st is past the end.
     */
    public ArrayList<IWord> getWords(int st, int en) {
        ArrayList<IWord> tmp = new ArrayList<>();
        int min = Math.min(en, words.size() - 1);
        for (int i = st; i <= min; i++) {
            tmp.add(words.get(i));
        }

        return tmp;
    }

    /**
     * Removes st up to but not including en, going backwards so lower indices stay valid. An index
     * that fails is printed and skipped; the cursor moves to st and the result is always true.
     */
    public boolean removeWords(int st, int en) {
        for (int i = en - 1; i >= st; i--) {
            try {
                words.remove(i);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        refresh(st);
        return true;
    }

    /**
     * Each insert at pos pushes the earlier ones right, so going from last to first keeps wds in
     * order, e.g. [a, b] becomes b then a before it, giving a, b. The cursor ends after the block.
     */
    public boolean insertWords(int pos, List<IWord> wds) {
        int size = wds.size();
        for (int i = size - 1; i >= 0; i--) { /*逆序的方式插入*/
            try {
                IWord word = wds.get(i);
                words.add(pos, word);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        refresh(wds.size() + pos);
        return true;
    }

    /**
     * setChanged must come before notifyObservers, or Observable sends nothing. drawEnd and
     * totalWords both equal words.size().
     */
    public void refresh(int curNewPosition) {
        curPosition = checkCurPosition(curNewPosition);
        int curPage = calPages(curPosition);
        setChanged();
        drawStart = getDrawStart(curPage);
        drawEnd = words.size();
        notifyObservers(new NotifyObject(drawStart, drawEnd, curPosition, drawEnd, curPage, pages.size()));
    }

    /**
     * Negative values become 0, and anything above words.size() becomes words.size().
     */
    private int checkCurPosition(int curPosition) {
        int clamped = words.size();
        if (curPosition < 0) {
            clamped = 0;
        } else if (curPosition <= clamped) {
            clamped = curPosition;
        }
        return clamped;
    }

    public Float getLineHeight() {
        return AnotherWriter.fortyDp;
    }

    public Float getCursorWidth() {
        return AnotherWriter.CURSOR_WIDTH;
    }

    public void setViewWidth(int viewWidth) {
        this.viewWidth = viewWidth;
    }

    public void setViewHeight(int viewHeight) {
        this.viewHeight = viewHeight;
    }

    /**
     * 更新页面中字符信息
     */
    private int calPages(int curNewPosition) {
        // A line breaks at a BREAKLINE word or at a word that would overflow viewWidth, and that
        // word opens the new line. Take view height 200, line height 80 and top offset 10: the
        // first break puts y at 90, and 170 fits. The second break puts y at 170, and 250 does not
        // fit, so a page starts at that word and y resets.
        float xPos = 0;
        float yPos = AnotherWriter.fiveDp;

        int size = words.size();
        pages.clear();
        pages.add(0);
        for (int i = 0; i < size; i++) {
            IWord w = words.get(i);
            if (RichWordType.BREAKLINE == w.getType() || (xPos + w.getDrawWidth()) > viewWidth) {
                xPos = 0;
                yPos += lineHeight;
                if (yPos + lineHeight > viewHeight) {
                    pages.add(i);
                    yPos = AnotherWriter.fiveDp;
                }
            }
            xPos += w.getDrawWidth();
        }
        for (int i = pages.size() - 1; i >= 0; i--) {
            // Picks the last page starting strictly before the cursor. A cursor on a page start
            // shows the previous page; a cursor at 0 shows the first page.
            if (curNewPosition > pages.get(i) || i == 0) {
                curPage = i;
                break;
            }
        }
        return curPage;
    }

    /**
     * page 索引 从 0 开始
     *
     * @param page 待显示页的页码
     */
    public Integer getDrawStart(int page) {
        int last = pages.size() - 1;
        if (last < 0) {
            return 0;
        }
        return pages.get(page <= 0 ? 0 : (page < last ? page : last));
    }

    public int getCursorPostion() {
        return curPosition;
    }

    /**
     * Steps back one page, stopping at 0, and moves the cursor to that page's first word.
     */
    public void prevPage() {
        curPage = --curPage < 0 ? 0 : curPage;
        drawStart = getDrawStart(curPage);
        drawEnd = words.size();
        curPosition = drawStart;
        setChanged();
        notifyObservers(new NotifyObject(drawStart, drawEnd, curPosition, drawEnd, curPage, pages.size()));
    }

    /**
     * Steps forward one page, stopping at the last page, and moves the cursor to that page's first
     * word.
     */
    public void nextPage() {
        int limit = pages.size() - 1;
        curPage = ++curPage > limit ? limit : curPage;
        drawStart = getDrawStart(curPage);
        drawEnd = words.size();
        curPosition = drawStart;
        setChanged();
        notifyObservers(new NotifyObject(drawStart, drawEnd, curPosition, drawEnd, curPage, pages.size()));
    }

    public class NotifyObject {
        public int drawStart;
        public int drawEnd;
        public int curPosition;
        public int totalWords;
        public int curPage;
        public int totalPage;

        public NotifyObject(int drawStart, int drawEnd, int curPosition, int totalWords, int curPage, int totalPage) {
            this.drawStart = drawStart;
            this.drawEnd = drawEnd;
            this.curPosition = curPosition;
            this.totalWords = totalWords;
            // Stored one-based for display, while totalPage is a count of pages.
            this.curPage = curPage + 1;
            this.totalPage = totalPage;
        }
    }
}
