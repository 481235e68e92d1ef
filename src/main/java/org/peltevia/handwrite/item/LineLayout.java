package org.peltevia.handwrite.item;

import java.util.ArrayList;
import java.util.List;

import org.peltevia.AnotherWriter;

/**
 * 行分页管理组件
 */
public final class LineLayout {

	public static final LayoutResult layout(List<WriteItem> items, float lineWidth, float pageHeight, float lineHeight) {
		// 每页的分页位置
		List<Integer> pageStarts = new ArrayList<Integer>();

		float lineSpace = AnotherWriter.fiveDp;
		float width = 0;
		// 总单元数量
		int totalSize = items.size();
		int lineCount = 0;
		float curpageheight = lineSpace;
		pageStarts.clear();
		pageStarts.add(0);
		for (int i = 0; i < totalSize; i++) {
			// ---------------------
			// 排版
			// ---------------------
			
			WriteItem item = items.get(i);
			// A new line starts after a BREAKLINE (drawn at the end of its line, so it takes no
			// width), or when this item would reach or pass the line width; that item opens it.
			if(ItemType.BREAKLINE == item.getType() || width + item.getWidth() >= lineWidth){
				width = 0;
				lineCount++;
				curpageheight += lineHeight;

				// Breaks the page when less than three quarters of a line is left; e.g. pageHeight
				// 400 and lineHeight 40 break once curpageheight reaches 370.
				if(curpageheight + lineHeight*3/4 >= pageHeight){
					// The stored entry is one before the page's first item (pageStart adds 1), so
					// a BREAKLINE stays on the previous page.
					if(ItemType.BREAKLINE == item.getType()){
						pageStarts.add(i);
					} else {
						pageStarts.add(i - 1);
					}
					width = 0;
					curpageheight=lineSpace;
				}
			}
			width += ItemType.BREAKLINE == item.getType() ? 0 : item.getWidth();
		}
		
		LayoutResult r = new LayoutResult();
		r.itemCount = items.size();
		r.lineCount = lineCount;
		// pageStarts always holds 0, so the count is at least 1.
		r.pageCount = pageStarts.size() > 0? pageStarts.size() : 1;
		r.pageStarts = pageStarts;
		return r;
	}
}
