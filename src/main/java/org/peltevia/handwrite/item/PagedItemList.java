/*
 * Keeps the ordered list of write items with a cursor position and works out which page the cursor
 * is on. Each edit (insert, insertAll, undo, clear) ends in seekTo, which clamps the cursor,
 * re-runs LineLayout over all items to refresh pageStarts, picks the page and sends a PageStatus
 * to observers. previousPage and nextPage reuse the last pageStarts without laying out again.
 * lineWidth and pageHeight are public and are read on every findPage.
 */
package org.peltevia.handwrite.item;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Observable;

import org.peltevia.AnotherWriter;

/**
 * 单元集合与分页管理，位置变化时通知观察者
 */
public class PagedItemList extends Observable {
    private final static String TAG = PagedItemList.class.getSimpleName();

    // 页高
    public float  pageHeight;

    // 行高
    private float lineHeight = AnotherWriter.fortyDp;

    // 行数量
    private int   lineCount;

    // 每页的分页位置，页首为其后一个单元（首页除外）
    public List<Integer> pageStarts;

    // 当前位置
    public  int position;
    // 当前页码
    public  int pageIndex;

    // 显示开始，结束
    private int drawStart;
    private int drawEnd;

    // 项目离散数据
    protected List<WriteItem> items;

    // 行宽度
    public float lineWidth;

    public PagedItemList() {
        pageStarts = new ArrayList<>();
        items = new ArrayList<>();
    }

    // 删除当前位置前的一个单元
    public final void undo() {
        if (position == 0) { // 已在开头
            return;
        }
        // 减一
        position--;
        // 校正范围
        position = clampPosition(position);
        // 移除数据
        items.remove(position);
        // 更新位置，以重新加载
        seekTo(position);
    }

    // 移动到新的位置并通知观察者
    public final void seekTo(final int newPosition) {
        // 校准
        position = clampPosition(newPosition);
        // 获取当前页码
        int curpage = findPage(position);

        // setChanged must come before notifyObservers, otherwise Observable delivers nothing.
        setChanged();
        // 根据当前的position更新起始和结束位置
        drawStart = pageStart(curpage);
        // drawEnd is always the total count, so observers get a range from the page start to the
        // end of the list.
        drawEnd = items.size();

        notifyObservers(new PageStatus(drawStart, drawEnd, position, drawEnd, curpage, pageStarts.size()));

        Log.d(TAG, String.format("curNewPosition %d curPage %d drawStart %d drawEnd(total size) %d pageSize %d ", position, curpage, drawStart, drawEnd, pageStarts.size()));
    }

    // 在指定位置插入单元，位置超出范围时校正
    public final void insert(final int newPosition, WriteItem p) {
        // 校准
        int newpos = newPosition;
        if (newpos < 0) {
            newpos = 0;
        } else if (newpos > items.size()) {
            newpos = items.size();
        }

        // 在collection中插入
        items.add(newpos, p);

        // seek的位置一定是在插入的位置+1
        seekTo(newpos + 1);
    }


    /**
     * Copies into the owned list without layout or notification; the caller's list itself is not
     * kept.
     */
    public final void setItems(List<WriteItem> items) {
        this.items.clear();
        this.items.addAll(items);
    }

    /**
     * 把位置限制在0到单元总数之间
     */
    private int clampPosition(int position) {
        int r = position;
        int last = items.size();
        if (r < 0) {
            r = 0;
        } else if (r > last) {
            r = last;
        }

        return r;
    }

    /**
     * 把一组单元插入到指定的位置
     */
    public final boolean insertAll(final int curpos, List<WriteItem> newItems) {
        // Inserting backwards at one index keeps the original order: adding [a, b] at 3 puts b at
        // 3, then a at 3, giving a, b. A failed add is printed and skipped, yet the cursor still
        // moves by the full count and true is returned.
        for (int i = newItems.size() - 1; i >= 0; i--) {
            try {
                WriteItem c = newItems.get(i);
                items.add(curpos, c);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        seekTo(curpos + newItems.size());
        return true;
    }

    // 单元总数
    public final int getItemCount() {
        return items.size();
    }

    // 计算指定位置所在的页码
    public final int findPage(final int position) {
        // Lays out every item on each call and replaces pageStarts and lineCount with the fresh
        // result.
        LayoutResult r = LineLayout.layout(items, lineWidth, pageHeight, lineHeight);

        lineCount = r.lineCount;
        pageStarts = r.pageStarts;
        pageIndex = 0;
        // Picks the last page whose recorded index is strictly below position; with pageStarts [0,
        // 14], position 15 gives page 1, position 14 gives page 0, and position 0 matches nothing
        // and stays on page 0.
        for (int i = pageStarts.size() - 1; i >= 0; i--) {
            if (position > pageStarts.get(i)) {
                pageIndex = i;
                break;
            }
        }

        Integer[] pta = new Integer[pageStarts.size()];
        Log.d(TAG, String.format("curPage %d pages %s ", pageIndex, Arrays.toString(pageStarts.toArray(pta))));

        return pageIndex;
    }


    public static Float getDefaultLineHeight() {
        return AnotherWriter.fortyDp;
    }

    public static int getDefaultWordWidth() {
        return AnotherWriter.CURSOR_WIDTH.intValue();
    }

    public static Float getDefaultLineSpace() {
        return AnotherWriter.oneDp * 5.0F;
    }

    private Integer pageStart(int page) {
        int curpage = page;
        int lastIndex = pageStarts.size() - 1;
        // An empty table, or page 0 or below, starts at item 0; a page past the last entry uses
        // the last one, and the stored index is incremented, so pageStarts [0, 14, 30] gives 15
        // for page 1 and 31 for page 5.
        if (lastIndex < 0 || page <= 0) {
            return 0;
        }
        if (page >= lastIndex) {
            curpage = lastIndex;
        }

        return pageStarts.get(curpage) + 1;
    }

    // 清空
    public final void clear() {
        items.clear();
        seekTo(0);
    }

    public final List<WriteItem> getItems() {
        return items;
    }

    /**
     * Steps from the pageIndex of the last findPage without laying out again, and moves the cursor
     * to the new page's first item.
     */
    public final void previousPage() {
        pageIndex--;
        pageIndex = pageIndex < 0 ? 0 : pageIndex;

        drawStart = pageStart(pageIndex);
        drawEnd = items.size();
        position = drawStart;
        setChanged();
        notifyObservers(new PageStatus(drawStart, drawEnd, position, drawEnd, pageIndex, pageStarts.size()));
    }

    public final void nextPage() {
        // With n recorded page starts, the index stops at n - 1.
        int count = pageStarts.size() - 1;

        pageIndex++;
        pageIndex = pageIndex <= count ? pageIndex : count;

        drawStart = pageStart(pageIndex);
        drawEnd = items.size();
        position = drawStart;

        setChanged();
        notifyObservers(new PageStatus(drawStart, drawEnd, position, drawEnd, pageIndex, pageStarts.size()));
    }

    /**
     * 按当前位置重新刷新一次，如setItems()后
     */
    public final void refresh() {
        seekTo(position);
    }

    public final class PageStatus {
        public int drawStart;
        public int drawEnd;
        public int position;
        public int totalSize;
        public int page;
        public int pageCount;

        public PageStatus(int drawStart, int drawEnd, int curPosition, int totalSize, int curPage, int pageSize) {
            this.drawStart = drawStart;
            this.drawEnd = drawEnd;
            this.position = curPosition;
            this.totalSize = totalSize;
            // Reported page numbers are one-based, while pageIndex is zero-based.
            this.page = curPage + 1;
            this.pageCount = pageSize;
        }
    }
}
