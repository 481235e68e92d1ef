/*
 * Holds LineLayout output: item, line and page counts, and page break indexes.
 */
package org.peltevia.handwrite.item;

import java.util.List;

/**
 * 排版结果
 */
public final class LayoutResult {
    public int itemCount;
    int lineCount;
    public int pageCount;
    public List<Integer> pageStarts;
}
