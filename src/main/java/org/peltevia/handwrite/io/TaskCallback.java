/*
 * Start, result and cancel hooks the load and save tasks call from their UI-thread methods.
 */
package org.peltevia.handwrite.io;

public interface TaskCallback {

    public void onStart();

    public void onResult(Object result);

    public void onCancel();
}
