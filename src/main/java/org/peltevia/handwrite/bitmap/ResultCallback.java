/*
 * A one-method callback that the bitmap loader and saver use to deliver their result.
 */
package org.peltevia.handwrite.bitmap;

public interface ResultCallback<D> {
    void onResult(D data);
}
