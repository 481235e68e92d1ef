/*
 * Callbacks for a page position with page count, and for two character counts.
 */
package org.peltevia.handwrite.mode;

public interface OnPageListener {
	void onPageChanged(int position, int pageCount);
	void onWordsChanged(int chnCharSize, int engCharSize);
}
