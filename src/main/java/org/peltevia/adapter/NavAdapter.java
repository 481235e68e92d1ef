/*
 * Backs a list of preview images: the .jpg files of one directory, newest first by the timestamp
 * that starts each name. Glide loads each image into the view, reusing views through ViewHolder. A
 * FileObserver relists the directory on create, modify and delete events and posts DATA_CHANGED to
 * the given handler so its owner can refresh the list. Watching runs only between onResume and
 * onPause, so changes made while paused are not seen until a later event. getItem does not return
 * the image itself but the file in the same folder named by the image's date part.
 */
package org.peltevia.adapter;

import android.content.Context;
import android.os.FileObserver;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.io.File;
import java.io.FilenameFilter;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Comparator;

import org.peltevia.Constant;
import org.peltevia.R;
import org.peltevia.utils.DateUtil;

public class NavAdapter extends BaseAdapter {

    /**
     * What the handler receives each time the observed directory changes.
     */
    public static final int DATA_CHANGED = 0;
    protected static final String TAG = NavAdapter.class.getSimpleName();
    private Context ctx;
    /**
     * Replaced as a whole by the observer on its own thread, so a reader may see the old or the
     * new array.
     */
    private File[] files;
    private Handler handler;
    private FileObserver fileObserver;

    /**
     * @param dir directory holding the preview images
     */
    public NavAdapter(Context ctx, final File dir, Handler handler) {
        this.ctx = ctx;
        this.handler = handler;
        this.fileObserver = new FileObserver(dir.getPath(), FileObserver.MODIFY | FileObserver.CREATE | FileObserver.DELETE) {
            @Override
            public void onEvent(int event, String path) {
                // Relists and resorts the directory for every event, whatever file triggered it.
                files = getFiles(dir);
                if (handler != null) {
                    handler.obtainMessage(DATA_CHANGED).sendToTarget();
                }
            }

        };
        this.files = getFiles(dir);
    }

    private File[] getFiles(File dir) {
        File[] array = dir.listFiles(new FilenameFilter() {

            @Override
            public boolean accept(File dir, String filename) {
                return filename.endsWith(".jpg");
            }
        });
        // The part of a name before its '-' is the timestamp; a name with none is taken whole.
        Arrays.sort(array, new Comparator<File>() {
            @Override
            public int compare(File file1, File file2) {
                /**
                 * 按文件名中的日期从新到旧排列
                 */
                int result = 1;
                String timeName1 = file1.getName();
                String timeName2 = file2.getName();
                // For "abc-1.jpg" this gives "abc"; for "x.jpg" it keeps "x.jpg" whole.
                String dataFile1 = timeName1.substring(0, timeName1.indexOf("-") == -1 ? timeName1.length() : timeName1.indexOf("-"));
                String dataFile2 = timeName2.substring(0, timeName2.indexOf("-") == -1 ? timeName2.length() : timeName2.indexOf("-"));
                try {
                    result = DateUtil.compare(dataFile1, dataFile2, Constant.SIMPLE_DATE_FORMAT);
                } catch (ParseException e) {
                    e.printStackTrace();
                    // signum limits the fallback to 1, -1 or 0, the only values the mapping below
                    // handles.
                    result = Integer.signum(timeName1.compareTo(timeName2));
                }

                // Maps the result 1 to -1 and -1 to 1, so newer files come first. After a
                // ParseException (a name with no '-' among them), the pair is ordered by the whole
                // file names, so that each pair gets one order whichever comes first.
                if (result == 1) {
                    return -1;
                }
                if (result == -1) {
                    return 1;
                }
                return 0;
            }
        });
        return array;
    }

    @Override
    public int getCount() {
        // Reports the count of the current array, which the observer can replace between this call
        // and getView.
        return files.length;
    }

    @Override
    public File getItem(int position) {
        File item = files[position];
        String fPath = item.getParent();
        String fName = item.getName();
        // Takes the same prefix as the comparator, so "abc-1.jpg" maps to a file "abc" beside it,
        // while "x.jpg" with no '-' maps to itself.
        String dataFile = fName.substring(0, fName.indexOf("-") == -1 ? fName.length() : fName.indexOf("-"));//<date>-xxx.jpg
        return new File(fPath, dataFile);//data file named by the date part
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder = null;
        // Inflates and tags a holder only for a new row; a recycled row reuses the ImageView found
        // before.
        if (convertView == null) {
            convertView = View.inflate(ctx, R.layout.simple_img_item, null);
            holder = new ViewHolder();
            holder.iv = (ImageView) convertView.findViewById(R.id.img);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Guards against a shorter array swapped in by the observer after getCount; a skipped row
        // keeps whatever image it last showed.
        if (position < files.length) {
            Glide.with(ctx)
                    .load(files[position])
                    .diskCacheStrategy(DiskCacheStrategy.RESULT)
                    .into(holder.iv);
        }

        return convertView;
    }

    public class ViewHolder {
        ImageView iv;
    }

    public void onResume() {
        fileObserver.startWatching();
    }

    public void onPause() {
        fileObserver.stopWatching();
    }
}
