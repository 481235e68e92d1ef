/*
 * Runs a background Looper thread that turns targets into WriteItem lists and posts the results
 * back through a shared static handler. run builds workerHandler and hands it over through a
 * one-slot queue; getHandler blocks until that hand-off, so the thread must be started before
 * getHandler is called. A RENDER_START message runs buildResults on the worker and, when the
 * result is non-null, posts RENDER_FINISH, which makes CallbackHandler call callback.onResult. A
 * RENDER_STOP message posts RENDER_QUIT, which makes CallbackHandler quit the worker's looper.
 */
package org.peltevia.handwrite.render;

import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;

import org.peltevia.handwrite.item.WriteItem;

public abstract class RenderThread<Target> extends Thread {
    public static final class CallbackHandler extends Handler {
        @Override public final void handleMessage(Message msg) {
            // Messages that carry no RenderMessage fall back to the default Handler handling.
            if (msg == null || !(msg.obj instanceof RenderMessage)) {
                super.handleMessage(msg);
                return;
            }
            RenderMessage m = (RenderMessage) msg.obj;
            switch (msg.what) {
                case RENDER_FINISH: {
                    Log.d(TAG, "process finished and ready call UI method!");
                    // With no callback set, a finished result is dropped.
                    if (m.renderer.callback != null) {
                        m.renderer.callback.onResult(m.result);
                    }
                    break;
                }
                case RENDER_QUIT: {
                    // This runs on the result handler's thread and ends Looper.loop on the worker,
                    // which lets run return.
                    m.renderer.quitLooper();
                    break;
                }

            }
        }
    }
    protected static final int RENDER_START = 101, RENDER_STOP = 102, RENDER_FINISH = 100, RENDER_QUIT = 103;
    private static final String TAG = RenderThread.class.getSimpleName();
    /**
     * Built with the no-argument Handler constructor when the class loads, so results are
     * delivered on the looper of the thread that first loads RenderThread, and that thread must
     * already have a looper.
     */
    private static Handler resultHandler = new CallbackHandler();
    public ResultCallback callback;
    public enum RenderSpeed {
        /**
         * PictureRenderer compares these by value, so their order matters: FATEST is 0 and NORMAL
         * is 1.
         */
        FATEST(0),NORMAL(1);
        public int value;
        RenderSpeed(int value) {
            this.value = value;
        }
    }

    protected float width, height;
    public Paint.FontMetricsInt fontMetrics;
    protected abstract List<WriteItem> buildResults(Target target);

    private Handler workerHandler;
    /**
     * Capacity one is enough, because run puts exactly one handler here.
     */
    private ArrayBlockingQueue<Handler> handlerQueue  = new ArrayBlockingQueue<Handler>(1);




    protected RenderThread() {
        setName(RenderThread.class.getSimpleName());
        setSpeed(RenderSpeed.FATEST);
    }

    public final Handler getHandler(){
        // After the first successful take the handler is cached; an interrupted wait leaves it
        // null, so the next call waits again.
        if (workerHandler != null) return workerHandler;
        try {
            workerHandler = handlerQueue.take();
        } catch (InterruptedException e) {
            e.printStackTrace();
            workerHandler = null;
        }
        return workerHandler;
    }


    private static final class RenderMessage {
        final RenderThread<?> renderer;
        final List<WriteItem> result;

        RenderMessage(RenderThread<?> renderer) {
            this.renderer = renderer;
            this.result = null;
        }

        RenderMessage(RenderThread<?> renderer, List<WriteItem> result) {
            this.renderer = renderer;
            this.result = result;
        }
    }



    public interface ResultCallback {
        void onResult(List<WriteItem> result);
    }

    public final void setSize(float height) {
        // Width is forced to zero so that renderers derive width from height.
        this.width = 0;
        this.height = height;
    }

    public abstract void setSpeed(RenderSpeed speed);

    public final void quitLooper() {
        // Before run has built the handler there is no looper to quit, so this call then does
        // nothing.
        if (workerHandler != null) {
            workerHandler.getLooper().quit();
        }
    }


    public final RectF getBounds() {
        return new RectF(0, 0, width, height);
    }



    @Override
    public void run() {
        // Background priority keeps rendering from competing with the UI thread.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        Log.d(TAG, String.format("Thread ID %d , priority %d", Thread.currentThread().getId(), android.os.Process.getThreadPriority(android.os.Process.myTid())));
        Looper.prepare();
        // Created after Looper.prepare, so this handler is bound to the worker's own looper and
        // all rendering runs on this thread.
        workerHandler = new Handler() {
            @Override
            public final void handleMessage(Message msg) {
                if (msg == null) {
                    super.handleMessage(msg);
                    return;
                }

                // Senders of RENDER_START must put a Target in msg.obj; the cast is unchecked, so
                // a wrong type fails only when buildResults uses it.
                Target target = (Target) msg.obj;
                switch (msg.what) {
                    case RENDER_START:{
                        Log.d(TAG,"set an Object to Word!");
                        final List<WriteItem> result = buildResults(target);
                        // A null result, such as PictureRenderer's ignored tap, produces no
                        // callback at all.
                        if (result != null) {

                            resultHandler.obtainMessage(RENDER_FINISH, new RenderMessage(RenderThread.this, result)).sendToTarget();
                        }
                        break;
                    }
                    case RENDER_STOP:
                        // Quitting goes through the result handler rather than stopping the looper
                        // here.
                        resultHandler.obtainMessage(RENDER_QUIT, new RenderMessage(RenderThread.this)).sendToTarget();

                }

            }
        };
        try {
            // Publishing the handler only after it is built is what unblocks getHandler.
            handlerQueue.put(workerHandler);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Blocks processing messages until quitLooper stops the looper.
        Looper.loop();
    }
}
