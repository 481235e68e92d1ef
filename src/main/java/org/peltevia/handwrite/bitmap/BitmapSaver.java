/*
 * Saves a drawing bitmap as a page PNG in a directory named by uuid, or deletes that PNG when the
 * bitmap is null; run does nothing at all unless the content changed flag was set. The constructor
 * creates the directory and captures the bitmap through Bitmap.createBitmap, so run can execute
 * later on another thread. The callback reports whether the PNG was written and fires only in the
 * non-null bitmap branch.
 */
package org.peltevia.handwrite.bitmap;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

import org.apache.commons.io.IOUtils;

public class BitmapSaver implements Runnable {

    private static final String TAG = BitmapSaver.class.getSimpleName();
    private final File file;
    private final Bitmap bitmap;
    private final boolean contentChanged;
    private final ResultCallback callback;

    public BitmapSaver(File writeFilesDir, String uuid, String pagePath, boolean changed, ResultCallback callback, Bitmap drawCache) {
        File fileDir = new File(writeFilesDir, uuid);
        fileDir.mkdirs();
        // Captured at construction, so the state saved is the state at the time the task is built,
        // not when run executes.
        bitmap = drawCache == null ? null : Bitmap.createBitmap(drawCache);
        file = new File(fileDir, pagePath + ".png");
        this.callback = callback;
        contentChanged = changed;
        Log.d(TAG, String.format("scrawl save param contentChanged %b bitmap %s", changed, drawCache));
    }

    @Override
    public void run() {

        boolean saved = false;
        // Unchanged content writes nothing and never invokes the callback.
        if (contentChanged) {
            if (bitmap == null) {
                // A null drawing means the page has nothing to keep, so any earlier PNG is
                // removed; no callback fires here.
                file.delete();
            } else {
                if (!bitmap.isRecycled()) {
                    FileOutputStream out = null;
                    try {
                        out = new FileOutputStream(file);
                        // PNG is lossless, so Bitmap.compress ignores the quality value 90.
                        saved = bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
                        Log.d(TAG, String.format("scrawl save : savePath: %s ", file.getPath()));
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } finally {
                        // closeQuietly also accepts the null stream left when opening the file
                        // failed.
                        IOUtils.closeQuietly(out);
                    }
                }
                // The callback gets false when the bitmap was recycled, the file could not be
                // opened or the image could not be written.
                if (callback != null) {
                    callback.onResult(saved);
                }
            }
        }
    }
}
