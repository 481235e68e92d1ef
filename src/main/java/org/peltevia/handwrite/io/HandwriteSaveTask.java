/*
 * Saves each pair of file and item list in the background and reports a Boolean per file. For each
 * pair, saveHandwrite streams the items as length-prefixed records through gzip into a
 * ".gzip.part" file, renames it to the file's ".gzip" name, renders a JPEG preview from the first
 * handwriting-word items, swaps it in for the file's older previews and then deletes the source
 * file. After all pairs, the runnables in pendingTasks run on the same background thread. The
 * UI-thread hooks notify the listener and show or dismiss the progress dialog.
 */
package org.peltevia.handwrite.io;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Process;
import android.support.v4.app.FragmentActivity;
import android.support.v4.util.Pair;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.WritableByteChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.peltevia.AnotherWriter;
import org.peltevia.AppDirs;
import org.peltevia.database.CacheQueries;
import org.peltevia.dialog.ProgressFragment;
import org.peltevia.handwrite.export.HandwriteFileIo;
import org.peltevia.handwrite.item.ItemType;
import org.peltevia.handwrite.item.WriteItem;
import org.peltevia.timestamp.TimestampUtils;
import org.peltevia.utils.CommonUtils;

public final class HandwriteSaveTask extends AsyncTask<Pair, String, List<Pair>> {

    private FragmentActivity activity;
    private TaskCallback listener;
    /**
     * Set to true by onPreExecute and false by onCancelled; the record loop checks it together
     * with isCancelled before writing each record.
     */
    private boolean running = true;
    public ProgressFragment progressDialog = null;
    /**
     * Callers push runnables before execution; doInBackground iterates them in push order without
     * popping, so they stay in the stack afterwards.
     */
    public Stack<Runnable> pendingTasks;
    /**
     * When null, the database folder column is left untouched.
     */
    private String folderId;

    public HandwriteSaveTask(
            FragmentActivity activity,
            ProgressFragment progressDialog, TaskCallback listener, String folderId) {
        super();
        this.activity = activity;
        this.progressDialog = progressDialog;
        this.listener = listener;
        pendingTasks = new Stack<Runnable>();
        this.folderId = folderId;
    }

    /**
     * Returns true only if compression, the preview and the cleanup all finish. An exception or a
     * stop request returns false and leaves the source file in place; one before the archive is
     * complete also leaves the earlier archive whole.
     */
    private boolean saveHandwrite(File file, List<WriteItem> elements) {
        GzipCompressorOutputStream gzip = null;
        FileOutputStream fout = null;
        FileOutputStream out = null;
        Bitmap bitmap = null;
        // Written beside the archive and renamed over it once complete, so a stop or a failure
        // keeps the earlier archive whole.
        File partFile = new File(file.getPath() + ".gzip.part");
        try {
            // The archive ends at the input path plus ".gzip", which is the name HandwriteLoadTask
            // checks first.
            fout = new FileOutputStream(partFile);
            final WritableByteChannel channel = Channels.newChannel(fout);
            gzip = new GzipCompressorOutputStream(Channels.newOutputStream(channel));
            // Sized to the preview cap, since at most defaultLimit items are ever added.
            List<WriteItem> previewItems = new ArrayList<WriteItem>(AnotherWriter.defaultLimit);
            for (int i = 0, len = elements.size(); i < len; i++) {
                // Returning here leaves the partial ".part" file for the finally block to delete,
                // so the earlier ".gzip" archive and the source file stay as they were.
                if (!running || isCancelled()) {
                    IOUtils.closeQuietly(gzip);
                    IOUtils.closeQuietly(fout);
                    IOUtils.closeQuietly(out);
                    return false;
                }
                WriteItem data = elements.get(i);
                ByteBuffer itemBytes = data.toBytes();
                // The capacity is written as the record length, the same value HandwriteLoadTask
                // reads back as len.
                int sz = itemBytes.capacity();
                // each record is written as a 4-byte length followed by its bytes
                ByteBuffer lengthPrefix = ByteBuffer.allocate(4).putInt(sz);
                lengthPrefix.clear();
                // A buffer without a backing array is not written, so that record is left out of
                // the archive while it can still enter the preview list.
                if (itemBytes.hasArray() && lengthPrefix.hasArray()) {
                    gzip.write(lengthPrefix.array());
                    gzip.write(itemBytes.array());
                }
                // Only the four handwriting-word types feed the preview, and only the first
                // defaultLimit of them in list order.
                if (ItemType.HANDWRITEWORD_A4 == data.getType() || ItemType.HANDWRITEWORD == data.getType() ||
                        ItemType.HANDWRITEWORD_A5 == data.getType() || ItemType.HANDWRITEWORD_A6 == data.getType()) {
                    if (previewItems.size() < AnotherWriter.defaultLimit)
                        previewItems.add(data);
                }
            }
            // Closed before the slow preview rendering, so a failure to finish the archive is
            // thrown here, before the source is deleted.
            gzip.close();
            // A failed rename throws into the catch, so the method returns false and the finally
            // block removes the ".part" file.
            if (!partFile.renameTo(new File(file.getPath() + ".gzip")))
                throw new IOException("rename failed: " + partFile);


            bitmap = HandwriteFileIo.renderHandwriteBitmap(previewItems, file.getName(),
                    AnotherWriter.gridItemWidth.intValue(), AnotherWriter.panelWidth.intValue());
            String fileName = file.getName();
            // Any exception from here on returns false with the new archive already in place and
            // the source file not deleted.
            String parentName = file.getParentFile().getName();
            File previewDir;
            // Files directly inside a folder named "data" keep previews in the cache root; others
            // use a subfolder named after their parent.
            if("data".equals(parentName)){
                previewDir = AppDirs.getPreviewCacheDir(activity);
            }else{
                previewDir = AppDirs.resolve(AppDirs.getPreviewCacheDir(activity), parentName);
            }
            for (File deleteOld : previewDir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    // For a file named "note1", this matches earlier previews such as
                    // "note1-<anything>.jpg" so they are removed before the new one is written.
                    if (filename.startsWith(fileName + "-") && filename.endsWith(".jpg"))
                        return true;
                    return false;
                }
            })) {
                deleteOld.delete();
            }
            String saveName =TimestampUtils.appendTimestamp(fileName + "-", ".jpg");
            File jpegFile = new File(previewDir, saveName);
            out = new FileOutputStream(jpegFile);
            // The preview is written as JPEG at quality 90.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            if (folderId != null)
                CacheQueries.setFileColumn(file.getName(), "folder_id", folderId);
            // Deleting the source last means it goes only after the archive and preview are both
            // in place, and later loads find the ".gzip" copy instead.
            FileUtils.deleteQuietly(file);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }finally {
            IOUtils.closeQuietly(gzip);
            IOUtils.closeQuietly(fout);
            IOUtils.closeQuietly(out);
            // Renamed away once complete, so what is left here is a stopped or failed archive.
            FileUtils.deleteQuietly(partFile);
            // Recycled on success and failure alike, freeing the preview's pixel memory once the
            // JPEG is written or abandoned.
            if (bitmap != null)
                bitmap.recycle();
        }
        return true;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected List<Pair> doInBackground(Pair... params) {
        if (params == null)
            return null;
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        List<Pair> itemResults = new ArrayList<Pair>();
        for (Pair param : params) {
            long stime = System.nanoTime();
            // param.first must be a File and param.second a list of WriteItem, or the cast throws.
            Boolean result = saveHandwrite((File) param.first, (List<WriteItem>) param.second);
            itemResults.add(Pair.create(param.first, result));
            Log.e("coust_time", (System.nanoTime() - stime) / 1000 / 1000 + " ms");
        }
        // These run after every pair has been tried, whether the saves succeeded, failed or were
        // stopped.
        for (Runnable run : pendingTasks)
            run.run();
        return itemResults;
    }


    /**
     * Runs on the UI thread in place of onPostExecute, so the listener gets onCancel instead of
     * the result list.
     */
    @Override
    protected void onCancelled(List<Pair> result) {
        if (listener != null)
            listener.onCancel();
        running = false;
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onPostExecute(List<Pair> result) {
        super.onPostExecute(result);
        if (listener != null) {
            listener.onResult(result);
        }
        CommonUtils.dismissIfShowing(progressDialog);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (listener != null)
            listener.onStart();
        // Reset before each run, so a stop from an earlier cancel does not carry over.
        running = true;
        if (progressDialog != null)
            progressDialog.show(activity.getSupportFragmentManager(), "dataSaver");
    }

    @Override
    protected void onProgressUpdate(String... values) {
        super.onProgressUpdate(values);
    }

}
