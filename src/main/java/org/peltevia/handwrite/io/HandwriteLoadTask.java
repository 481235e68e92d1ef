/*
 * Reads each requested file's handwriting items in the background. For each input file,
 * doInBackground prefers a sibling named with ".gzip" appended and decompresses it, otherwise it
 * memory-maps the file itself; both readers walk the same layout of a 4-byte big-endian length
 * followed by that many bytes and pass each record to ElementFactory.parseElement. Each result
 * pairs the original file with its item list, which is null when the load was cancelled. The
 * UI-thread hooks notify the listener and show or dismiss the progress dialog.
 */
package org.peltevia.handwrite.io;

import android.os.AsyncTask;
import android.os.Process;
import android.support.v4.app.FragmentActivity;
import android.support.v4.util.Pair;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.io.IOUtils;
import org.peltevia.AnotherWriter;
import org.peltevia.dialog.ProgressFragment;
import org.peltevia.handwrite.item.ElementFactory;
import org.peltevia.handwrite.item.WriteItem;
import org.peltevia.handwrite.render.RenderThread.RenderSpeed;
import org.peltevia.utils.CommonUtils;

/**
 * Loads saved handwriting off the UI thread and returns one entry per input file, built by Pair.create
 * from the file and its item list.
 */
public final class HandwriteLoadTask extends
        AsyncTask<File, Pair, List<Pair>> {

    private TaskCallback listener;
    private final FragmentActivity activity;
    private ProgressFragment progressDialog = null;

    public HandwriteLoadTask(FragmentActivity activity,
                             ProgressFragment progressDialog, TaskCallback listener) {
        super();
        this.activity = activity;
        this.progressDialog = progressDialog;
        this.listener = listener;
    }

    /**
     * Returns null when cancelled between records; any exception is printed and the items parsed
     * up to that point are returned.
     */
    private List<WriteItem> loadGzip(File file) {
        List<WriteItem> reads = new ArrayList<WriteItem>();
        GzipCompressorInputStream gzip = null;
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            gzip = new GzipCompressorInputStream(Channels.newInputStream(in.getChannel()));
            // each record is a 4-byte length followed by that many bytes
            byte[] lenBuf = new byte[4];
            while (gzip.read(lenBuf) != -1) {
                if (isCancelled()) {
                    IOUtils.closeQuietly(gzip);
                    IOUtils.closeQuietly(in);
                    return null;
                }
                // ByteBuffer reads big-endian by default, so the bytes 00 00 01 00 give a length
                // of 256.
                int len = ByteBuffer.wrap(lenBuf).getInt();
                // The throw lands in the catch below, which ends the loop and keeps the records
                // already parsed.
                if (len > 50000000)
                    throw new DataTooLargeException();
                byte[] buf = new byte[len];
                // A record is parsed only if the stream has not reached its end, so a length with
                // no data after it adds nothing.
                if (gzip.read(buf) != -1) {
                    reads.add(ElementFactory.parseElement(buf, RenderSpeed.FATEST, AnotherWriter.scaledFortyDp));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            IOUtils.closeQuietly(gzip);
            IOUtils.closeQuietly(in);
        }
        return reads;
    }

    /**
     * Maps the whole file read-only and walks its records in place; cancellation returns null, and
     * an exception returns the items parsed so far.
     */
    private List<WriteItem> loadRaw(File file) {
        FileInputStream in = null;
        List<WriteItem> reads = new ArrayList<WriteItem>();
        try {
            in = new FileInputStream(file);
            FileChannel channel = in.getChannel();
            long size = channel.size();
            MappedByteBuffer mappedByteBuffer = channel.map(FileChannel.MapMode.READ_ONLY, 0, size);
            // flip sets the limit to the position, which is 0 on a new mapping, so the next line
            // raises the limit back to the capacity before any read.
            mappedByteBuffer.flip();
            mappedByteBuffer.limit(mappedByteBuffer.capacity());
            // Each pass advances the position by 4 for the length plus len for the data, and
            // the loop ends when the position reaches the file size.
            for (long position = mappedByteBuffer.position();
                 position < size;
                 position = mappedByteBuffer.position()) {
                int len = mappedByteBuffer.getInt();
                if (len > 50000000)
                    throw new DataTooLargeException();
                // Checked after the length is read, so a cancel stops before that record's data is
                // copied; the finally block still closes the stream.
                if (isCancelled()) {
                    IOUtils.closeQuietly(channel);
                    return null;
                }
                byte[] buf = new byte[len];
                // If len is larger than the bytes left, get throws and the catch keeps the earlier
                // records; a negative len already failed when the array was made.
                mappedByteBuffer.get(buf);
                reads.add(ElementFactory.parseElement(buf, RenderSpeed.FATEST, AnotherWriter.scaledFortyDp));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            IOUtils.closeQuietly(in);
        }
        return reads;
    }

    @Override
    protected List<Pair> doInBackground(File... files) {
        // A null argument gives a null result, which onPostExecute passes to the listener
        // unchanged.
        if (files == null)
            return null;
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        List<Pair> fileDataLoads = new ArrayList<Pair>();
        for (File file : files) {
            // When both exist, the ".gzip" copy wins and the raw file is not read.
            File gzip = new File(file.getPath() + ".gzip");
            if (gzip.exists() && gzip.isFile()) {
                long stime = System.nanoTime();
                // The pair key is the requested file, not the ".gzip" path, so callers match
                // results by the files they passed in.
                fileDataLoads.add(Pair.create(file, loadGzip(gzip)));
                // Nanoseconds divided twice by 1000 give milliseconds, e.g. 12,500,000 ns logs as
                // 12 ms.
                Log.e("coust_time", "gzip load:" + (System.nanoTime() - stime) / 1000 / 1000 + " ms");
            } else {
                long stime = System.nanoTime();
                fileDataLoads.add(Pair.create(file, loadRaw(file)));
                Log.e("coust_time", "un gzip load:" + (System.nanoTime() - stime) / 1000 / 1000 + " ms");
            }
        }
        return fileDataLoads;
    }

    /**
     * Runs on the UI thread in place of onPostExecute once the task is cancelled, so the listener
     * gets onCancel and no result.
     */
    @Override
    protected void onCancelled() {
        super.onCancelled();
        if (listener != null)
            listener.onCancel();
        CommonUtils.dismissIfShowing(progressDialog);
    }

    @Override
    protected void onPostExecute(List<Pair> result) {
        super.onPostExecute(result);
        if (listener != null) {
            listener.onResult(result);
        }
        CommonUtils.dismissIfShowing(progressDialog);
    }

    /**
     * Runs on the UI thread before doInBackground, so the listener hears onStart and the dialog
     * shows under the tag "showLoad" before any file is read.
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (listener != null)
            listener.onStart();
        if (progressDialog != null)
            progressDialog.show(activity.getSupportFragmentManager(), "showLoad");
    }

    @Override
    protected void onProgressUpdate(Pair... values) {
        super.onProgressUpdate(values);
    }
}
