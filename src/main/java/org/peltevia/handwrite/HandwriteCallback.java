package org.peltevia.handwrite;

/**
 * Receives editor events: a point added to the scrawl, and the word count and page position.
 */
public interface HandwriteCallback {
    void onScrawlPoint();

    void onPageStatus(int wordCount, int totalPages, int currentPage);
}
