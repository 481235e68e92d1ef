/*
 * Loads one page image from disk as a Bitmap and passes it, or null, to a callback on the calling
 * thread. The optional LRU cache is checked first and filled after a successful decode. setFile
 * must be called before run, because run reads the file field, which starts as null.
 */
package org.peltevia.handwrite.bitmap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.util.LruCache;
import android.util.Log;

import java.io.File;

import org.peltevia.AppDirs;

public class BitmapLoader implements Runnable {

    private static final String TAG = BitmapLoader.class.getSimpleName();
    private final ResultCallback callback;
    private File file;
    private LruCache<String, Bitmap> cache;

    /**
     * Decode options handed to BitmapFactory when non-null. Callers set this directly before run.
     */
    public BitmapFactory.Options options;

    public BitmapLoader(ResultCallback callback, LruCache<String, Bitmap> cache) {
        this.callback = callback;
        this.cache = cache;
    }

    public final void setFile(File writeFilesDir, String uuid, String pagePath) {
        this.file = AppDirs.resolve(writeFilesDir, uuid, pagePath + ".png");
    }

    /**
     * 加载图片（优先从缓存取）并回调结果
     */
    @Override
    public void run() {
        Bitmap image = null;
        if (file.exists() && file.isFile()) {
            // The key joins the path and the modification time, so a rewritten file gets a new key
            // instead of the old cached bitmap: "a.png" modified at 1234 gives "a.png1234".
            String cacheKey = file.getPath() + file.lastModified();

            if (cache != null && cacheKey != null) {
                image = cache.get(cacheKey);
            }

            if (image == null) {
                if (options != null) {
                    image = BitmapFactory.decodeFile(file.getPath(), options);
                }else {
                    image = BitmapFactory.decodeFile(file.getPath());
                }
                if (cache != null && cacheKey != null && image != null) {
                    cache.put(cacheKey, image);
                }
            } else {
                Log.d(TAG, "scrawl load hit cache!  " + file.getName());
            }
        }
        // The callback gets null when the file is missing, is not a regular file or does not
        // decode.
        Log.d(TAG, "scrawl load " + image + ":" + file.getPath());
        if (callback != null) {
            callback.onResult(image);
        }
    }
}
