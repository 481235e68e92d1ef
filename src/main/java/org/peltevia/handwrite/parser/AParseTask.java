/*
 * Runs parsing on its own background thread with a Looper, and hands results back through one
 * static Handler. Callers start the thread, then call parseAnObj for each target and parseFinish
 * at the end. Each call posts a message to the worker's Handler, which run() passes over through a
 * one-slot blocking queue, so the first caller waits until that Handler exists. The worker calls
 * parse and posts each non-null word list, and then a finish notice, to sHandler. Its InnerHandler
 * then calls onPostExecute or onFinished on the right task, and onFinished also quits the worker's
 * Looper.
 */
package org.peltevia.handwrite.parser;

import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;

import org.peltevia.handwrite.richword.IWord;

public abstract class AParseTask<Target> extends Thread {
    public enum Level {
        FATEST(0),
        NORMAL(1),
        ;
        private int val;

        Level(int val) {
            this.val = val;
        }

        public int val() {
            return this.val;
        }
    }

    private static final String TAG = AParseTask.class.getSimpleName();
    public static final int PARSER_AN_OBJ = 101;
    public static final int PARSER_FINISHED = 102;
    protected static final int MESSAGE_FINISHED = 103;
    private static final int MESSAGE_POST_RESULT = 100;
    /**
     * Built with the no-argument Handler constructor during class initialisation, so it is bound
     * to the Looper of the thread that first loads AParseTask; listener callbacks run on that
     * thread.
     */
    private static Handler sHandler = new InnerHandler();
    private Handler workThreadHandler;
    private ParseFinishListener parseFinishListener;
    /**
     * Capacity 1: it carries the worker Handler once, from run() to the first caller of
     * getHandler.
     */
    private ArrayBlockingQueue<Handler> blockingQueue = new ArrayBlockingQueue<>(1);
    private Paint.FontMetricsInt fmi;

    protected float reqWidth;
    protected float reqHeight;

    /**
     * Every task thread gets the same name. setParseLevel is abstract, so the subclass override
     * runs here, before the subclass's own field initializers.
     */
    protected AParseTask() {
        setName(AParseTask.class.getSimpleName());
        setParseLevel(Level.FATEST);
    }

    /**
     * Blocks on the queue only until the first handoff; after that the cached handler is returned
     * at once. If the wait is interrupted, it returns null.
     */
    private Handler getHandler() {
        Handler handler = null;
        if (workThreadHandler != null) {
            handler = workThreadHandler;
        } else {
            try {
                workThreadHandler = blockingQueue.take();
            } catch (InterruptedException e) {
                e.printStackTrace();
                return handler;
            }
            handler = workThreadHandler;
        }
        return handler;
    }

    @Override
    public void run() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        // prepare must come before the Handler is created, because the Handler binds to this
        // thread's Looper.
        Looper.prepare();
        // handleMessage runs on this worker thread, so parse never runs on the calling thread.
        workThreadHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg == null) {
                    super.handleMessage(msg);
                    return;
                }

                // For PARSER_FINISHED obj is null, and target goes unused.
                Target target = (Target) msg.obj;
                switch (msg.what) {
                    case PARSER_AN_OBJ:
                        List<IWord> words = parse(target);
                        // A null list, such as the one GestureParseTask returns for a dot-sized
                        // gesture, sends nothing to the listener.
                        if (words != null) {
                            Message m = sHandler.obtainMessage(MESSAGE_POST_RESULT, new Result(AParseTask.this, words));
                            m.sendToTarget();
                        }
                        break;
                    case PARSER_FINISHED:
                        sHandler.obtainMessage(MESSAGE_FINISHED, new Result(AParseTask.this)).sendToTarget();
                        break;
                    default:
                        break;
                }
            }
        };
        try {
            // Published only after the Handler exists; callers of getHandler block until this put
            // happens.
            blockingQueue.put(workThreadHandler);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Processes messages until finish() quits this Looper, at which point run() returns and
        // the thread ends.
        Looper.loop();
    }

    /**
     * Looper.quit drops messages that have not been handled yet, so any parseAnObj still queued is
     * lost.
     */
    public void finish() {
        if (workThreadHandler != null) {
            workThreadHandler.getLooper().quit();
        }
    }

    /**
     * Pairs the task with its words so that the one shared static handler knows which task to call
     * back; mData is null for the finish notice.
     */
    private static class Result {
        final AParseTask<?> mTask;
        final List<IWord> mData;

        Result(AParseTask<?> task, List<IWord> words) {
            mTask = task;
            mData = words;
        }

        Result(AParseTask<?> task) {
            mTask = task;
            mData = null;
        }
    }

    protected void onPostExecute(List<IWord> words) {
        if (parseFinishListener != null) {
            parseFinishListener.onParseFinish(words);
        }
    }

    /**
     * Runs on sHandler's thread after all earlier results have been delivered, because the worker
     * posts them to sHandler in order.
     */
    public void onFinished() {
        if (parseFinishListener != null) {
            parseFinishListener.onFinished();
        }
        finish();
    }

    /**
     * Touching sHandler forces class initialisation, so calling this from the main thread first
     * binds sHandler to that thread's Looper.
     */
    public static void init() {
        sHandler.getLooper();
    }

    public void setOnParseFinishListener(ParseFinishListener listener) {
        this.parseFinishListener = listener;
    }


    /**
     * Can block the caller until run() publishes the worker handler, so start() must be called
     * first; otherwise the wait never ends.
     */
    public void parseAnObj(Target target) {
        Message msg = getHandler().obtainMessage(PARSER_AN_OBJ, target);
        msg.sendToTarget();
    }

    /**
     * Queued behind any earlier parseAnObj messages, so the finish notice reaches the listener
     * after all their results.
     */
    public void parseFinish() {
        getHandler().obtainMessage(PARSER_FINISHED).sendToTarget();
    }

    /**
     * @param target 当前要进行解析的对象
     * @return 解析后的 Word 对列表
     */
    protected abstract List<IWord> parse(Target target);

    /**
     * Read on the worker thread when parse runs, so set it before queuing targets.
     */
    public void setReqWordSize(float width, float height) {
        reqWidth = width;
        reqHeight = height;
    }

    public RectF getReqBitmapSize() {
        return new RectF(0, 0, reqWidth, reqHeight);
    }

    public Paint.FontMetricsInt getFmi() {
        return fmi;
    }

    public void setFmi(Paint.FontMetricsInt fmi) {
        this.fmi = fmi;
    }

    public static class InnerHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // Any message whose obj is not a Result falls through to the default Handler handling.
            if (msg == null || !(msg.obj instanceof Result)) {
                super.handleMessage(msg);
                return;
            }

            Result result = (Result) msg.obj;
            switch (msg.what) {
                case MESSAGE_POST_RESULT:
                    result.mTask.onPostExecute(result.mData);
                    break;
                case MESSAGE_FINISHED:
                    result.mTask.onFinished();
                    break;
                default:
                    break;
            }
        }
    }

    public abstract void setParseLevel(Level level);

    public interface ParseFinishListener {
        void onParseFinish(List<IWord> data);

        void onFinished();
    }
}
