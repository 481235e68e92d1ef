/*
 * Builds saved notes for tests through the app's own pipeline: generated strokes are turned into
 * WriteItems by a PictureRenderer running on its own looper thread, and HandwriteSaveTask then
 * writes them to disk. waitFor is the shared way to wait: it runs the main looper's work and
 * sleeps between checks, so background threads and posted main-thread work both move on. saveNote
 * calls render, picks an unused timestamped name, then runs the save task; addDrawing takes the
 * file that saveNote returns and writes a PNG into a folder named after it.
 */
package org.peltevia;

import static org.robolectric.Shadows.shadowOf;

import android.gesture.Gesture;
import android.gesture.GesturePoint;
import android.gesture.GestureStroke;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.util.Pair;
import android.util.DisplayMetrics;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.peltevia.handwrite.StrokeState;
import org.peltevia.handwrite.io.HandwriteSaveTask;
import org.peltevia.handwrite.item.WriteItem;
import org.peltevia.handwrite.render.PictureRenderer;
import org.peltevia.handwrite.render.RenderThread;
import org.peltevia.timestamp.TimestampUtils;

/**
 * Makes saved notes through the app's own code: words rendered by the editor's PictureRenderer
 * from strokes (what EditorFragment.onResult receives), saved by HandwriteSaveTask as
 * {@code AnotherWriter/data/<yyyyMMddHHmmss>.bin.gzip} with its preview.
 */
public final class TestNotes {

    /**
     * Only static helpers; no instances.
     */
    private TestNotes() {
    }

    /** Idles the main looper until the condition holds, at most 20 s. */
    public static void waitFor(BooleanSupplier done) {
        // Uses the wall clock rather than Robolectric's, since the renderer and AsyncTask threads
        // run in real time; the 10 ms sleep gives them time between idles.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            // Checked before each idle, so a condition that never holds fails after about 20 s
            // instead of hanging the run.
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Strokes of {@code words} cursive-like words in one row, spaced so the renderer splits them. */
    public static Gesture strokes(int words, float x0, float y0, float height) {
        // The public form throws away the right edge that the private one reports.
        return strokes(words, x0, y0, height, new float[1]);
    }

    /**
     * Each word is one stroke of 12 points per loop, with t going from 0 to loops times 2π in
     * steps of π/6; loops cycle 1, 2, 3. x moves 0.6 height per loop with a sine wobble, and y
     * swings around y0 + 0.45 height with an amplitude of 0.25 ± 0.1 height.
     */
    private static Gesture strokes(int words, float x0, float y0, float height, float[] right) {
        Gesture gesture = new Gesture();
        float x = x0;
        for (int w = 0; w < words; w++) {
            int loops = 1 + w % 3;
            ArrayList<GesturePoint> points = new ArrayList<>();
            for (int i = 0; i <= loops * 12; i++) {
                double t = i * Math.PI / 6;
                points.add(new GesturePoint((float) (x + height * (0.3 * t / Math.PI - 0.2 * Math.sin(t))),
                        (float) (y0 + height * (0.45 + (0.25 + 0.1 * Math.cos(t / 2 + w)) * Math.cos(t))), i));
            }
            gesture.addStroke(new GestureStroke(points));
            // The sine term is zero at the last point, so the word ends at x + 0.6 height per
            // loop; right adds 0.2 height of margin. With height 100, one loop and x 25, the last
            // point is at 85, right is 105, and the next word starts at 165.
            right[0] = x + height * (0.6f * loops + 0.2f);
            x += height * (0.6 * loops + 0.8);
        }
        return gesture;
    }

    /** Words from the editor's renderer (PictureRenderer on its own thread), as EditorFragment.onResult gets them. */
    public static List<WriteItem> render(int words) {
        // Strokes are made twice fortyDp tall, while the renderer is sized with scaledFortyDp.
        float h = AnotherWriter.fortyDp * 2;
        PictureRenderer engine = new PictureRenderer();
        engine.setSpeed(RenderThread.RenderSpeed.FATEST);
        engine.setSize(AnotherWriter.scaledFortyDp);
        final List<List<WriteItem>> out = new ArrayList<>();
        // Every batch the renderer delivers is kept, but only the first is returned.
        engine.callback = out::add;
        engine.start();
        StrokeState state = new StrokeState();
        float[] right = new float[1];
        state.gesture = strokes(words, h / 4, 0, h, right);
        // One rect spans from 0 to the last word's right edge at the full height; starting the
        // first word at h / 4 leaves a margin before it.
        state.rects = Collections.singletonList(new RectF(0, 0, right[0], h));
        state.setScale(1f);
        state.setStrokeSize(1);
        // The state travels as the message object to the renderer's own handler, so the rendering
        // runs on its thread and the result comes back through callback.
        engine.getHandler().obtainMessage(101, state).sendToTarget();
        waitFor(() -> !out.isEmpty());
        // Stops the renderer's looper once a result has arrived, ending its thread.
        engine.quitLooper();
        return out.get(0);
    }

    /** Saves a note of {@code words} words by HandwriteSaveTask; returns its data file ({@code .bin}, saved as {@code .bin.gzip}). */
    public static File saveNote(FragmentActivity activity, int words) {
        List<WriteItem> items = render(words);
        File file;
        // The name carries a timestamp to the second; while a .bin.gzip of that name exists it
        // sleeps 100 ms and tries again, so two notes saved in one second do not overwrite each
        // other.
        while (new File((file = new File(AppDirs.getDataDir(),
                TimestampUtils.appendTimestamp(null, ".bin"))).getPath() + ".gzip").exists()) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        HandwriteSaveTask task = new HandwriteSaveTask(activity, null, null, null);
        // Run on the thread pool; waitFor keeps idling the main looper, so the task's main-thread
        // steps run and its status can reach FINISHED.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Pair.create(file, items));
        waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        // The task writes under the .gzip name, so that file is checked while the plain .bin file
        // is returned.
        if (!new File(file.getPath() + ".gzip").isFile()) throw new AssertionError("not saved: " + file);
        return file;
    }

    /** Writes page {@code page}'s drawing where the editor's scrawl save puts it: {@code <note dir>/<base>/<page>.png}. */
    public static File addDrawing(File note, int page, int color) {
        String name = note.getName();
        // The base is the name up to its last dot, or the whole name if it has none: a.bin gives
        // a, so page 1's drawing goes to <dir>/a/1.png.
        String base = name.substring(0, name.lastIndexOf('.') == -1 ? name.length() : name.lastIndexOf('.'));
        File png = new File(new File(note.getParentFile(), base), page + ".png");
        png.getParentFile().mkdirs();
        DisplayMetrics dm = AnotherWriter.appContext.getResources().getDisplayMetrics();
        // Screen-sized and transparent except for one line from a quarter of the way in, at a
        // quarter of the height, to three quarters across at half the height, 8 dp wide.
        Bitmap bitmap = Bitmap.createBitmap(dm.widthPixels, dm.heightPixels, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setStrokeWidth(8 * AnotherWriter.oneDp);
        new Canvas(bitmap).drawLine(dm.widthPixels / 4f, dm.heightPixels / 4f, dm.widthPixels * 3 / 4f, dm.heightPixels / 2f, paint);
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return png;
    }
}
