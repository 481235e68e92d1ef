package org.peltevia.handwrite;

/**
 * Receives handwriting events: a reset, and points by index.
 */
public interface HandwriteCallback {
    void onReset();

    void onPoint(int index, int tag, int kind);
}
