/*
 * Callback for a task's start, cancellation, and finish with its result.
 */
package org.peltevia.handwrite.file;

public interface MyProgressListener {
    void onFinish(Object result);

    void onStart();

    void onCancel();
}
