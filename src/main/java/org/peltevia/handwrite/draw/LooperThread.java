/*
 * Runs an Android message loop on a dedicated thread and exposes its Handler, so other threads can
 * queue Runnables, such as page draws, to run there one after another. getHandler blocks until
 * run() has prepared the looper and published the handler.
 */
package org.peltevia.handwrite.draw;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

public class LooperThread extends Thread {
    static final String TAG = LooperThread.class.getSimpleName();
    private Handler handler;

    public LooperThread() {
        setName(TAG);
    }

    /**
     * Returns null if the thread was never started or has ended; otherwise it waits on this
     * thread's monitor until run() publishes the handler or the thread dies.
     */
    public final Handler getHandler() {
        Handler handler;
        if (!isAlive()) {
            Log.e(TAG, "Make sure thread has been started!");
            handler = null;
        } else {
            synchronized (this) {
                while (isAlive() && this.handler == null) {
                    try {
                        wait();
                    } catch (InterruptedException interruptedException) {
                        interruptedException.printStackTrace();
                    }
                }
            }
            handler = this.handler;
        }
        return handler;
    }

    public final void post(Runnable runnable) {
        getHandler().post(runnable);
    }

    @Override
    public void run() {
        // The looper must be prepared first, so the Handler built next is bound to this thread.
        Looper.prepare();

        synchronized (this) {
            this.handler = new Handler() {
                @Override
                public final void handleMessage(Message msg) {
                    super.handleMessage(msg);
                }
            };
            // Wakes the threads waiting in getHandler.
            notifyAll();
        }

        // Processes queued messages until the looper is quit.
        Looper.loop();
    }
}
