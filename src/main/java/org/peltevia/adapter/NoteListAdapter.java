/*
 * Lists note images from one or more directories in a RecyclerView, newest first, each row showing
 * a preview, an optional colored label, a selection checkbox and action buttons. The constructor,
 * refresh and reload all go through loadItems, which reads .jpg files, sorts them by the timestamp
 * in their names and joins cached metadata, then replaceItems swaps the result into noteItems.
 * reload sets sourceDirs and filter first, so later refresh calls reuse them. Row clicks and long
 * presses are forwarded by the view holder to the two listener fields, and selection state lives
 * on each NoteItem.
 */
package org.peltevia.adapter;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.v4.util.Pair;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.signature.StringSignature;

import java.io.File;
import java.io.FilenameFilter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.peltevia.AppConstants;
import org.peltevia.AppDirs;
import org.peltevia.R;
import org.peltevia.NoteTag;
import org.peltevia.database.CacheQueries;
import org.peltevia.utils.LabelFeatures;
import org.peltevia.views.LabelView;

/**
 * 列表形式的笔记管理
 */
public class NoteListAdapter extends RecyclerView.Adapter {
    protected static final String logTag = NoteListAdapter.class.getSimpleName();

    /**
     * Keyed by SortField names; only the dir entry is read, as a folder id. Null, or no dir entry,
     * means no folder filtering.
     */
    private Map<String, String> filter;
    /**
     * Label maps from the cache, re-read at the start of every loadItems call.
     */
    private Map<String, String> fileLabels;
    private Map<String, Pair<String, String>> labelColors;

    /**
     * Used for Glide's lifecycle, resources, toasts and the label feature check.
     */
    private AppCompatActivity activity;

    /* 多选支持 */
    public List<NoteItem> noteItems = new ArrayList<>();
    /**
     * Read while binding and passed to the long press listener; a change shows in rows only after
     * they are bound again.
     */
    public boolean selectionMode;
    public boolean allSelected = false;

    /* 监听事件 */
    public OnItemClickListener itemClickListener;
    public OnLongPressListener longPressListener;

    public File[] sourceDirs;

    /**
     * sourceDirs 可以指定多个显示路径
     */
    public NoteListAdapter(AppCompatActivity activity, File... sourceDirs) {
        this.activity = activity;
        this.sourceDirs = sourceDirs;

        this.fileLabels = CacheQueries.queryFileLabels();
        this.labelColors = CacheQueries.queryLabels();
        // filter is still null here, so the first load shows every note unfiltered.
        replaceItems(loadItems(filter, sourceDirs));
    }

    /**
     * Clearing and refilling in place, then notifyDataSetChanged, rebinds every row against the
     * new contents.
     */
    private void replaceItems(List<NoteItem> newItems) {
        noteItems.clear();
        noteItems.addAll(newItems);
        notifyDataSetChanged();
    }

    /* 加载目录中笔记 */
    private List<NoteItem> loadItems(Map<String, String> filter, File... sourceDirs) {
        // Re-reading the label maps here lets refresh pick up cache changes without building a new
        // adapter.
        fileLabels = CacheQueries.queryFileLabels();
        labelColors = CacheQueries.queryLabels();

        List<NoteItem> targetNoteItems = new ArrayList<>();

        List<File> fileList = new ArrayList<>();
        for(File noteDir: sourceDirs) {
            // The suffix check is case-sensitive; listFiles returns null for a missing or
            // unreadable folder, and such a folder is skipped below.
            File[] noteFiles = noteDir.listFiles(new FilenameFilter () {
                @Override
                public boolean accept(File dir, String filename) {
                    return filename.endsWith(".jpg");
                }
            });

            if(noteFiles != null) {
                fileList.addAll(Arrays.asList(noteFiles));
            }
        }

        File[] fileArray = new File[fileList.size()];
        fileList.toArray(fileArray);

        // 按照文件名中的时间排序, 较新的排在前面
        Arrays.sort(fileArray, new Comparator() {
            private static final int AFTER = 1, BEFORE = -1;
            public int compare(Object f1, Object f2) {
                int flag = 0;
                String name1 = ((File) f1).getName();
                String name2 = ((File) f2).getName();
                try {
                    name1 = name1.substring(0, name1.indexOf("-"));
                    name2 = name2.substring(0, name2.indexOf("-"));
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", AppConstants.defaultLocale);
                    Date date1 = sdf.parse(name1);
                    Date date2 = sdf.parse(name2);
                    Calendar c1 = Calendar.getInstance();
                    c1.setTime(date1);
                    Calendar c2 = Calendar.getInstance();
                    c2.setTime(date2);
                    flag = c1.compareTo(c2);
                } catch (ParseException | StringIndexOutOfBoundsException e) {
                    e.printStackTrace();
                    // If a name has no '-' or cannot be parsed, the pair is ordered by the whole
                    // file names, so that each pair gets one order whichever comes first.
                    flag = Integer.signum(((File) f1).getName().compareTo(((File) f2).getName()));
                }

                // flag is -1, 0 or 1 in both paths (Calendar.compareTo or signum), so only those
                // values are mapped.
                return flag == 1 ? BEFORE : flag == -1 ? AFTER : 0;
            }
        });

        // Metadata keyed by the name prefix before the first '-', with label_name, label_color and
        // folder_id entries.
        Map<String, Map<String, String>> existingNotes = CacheQueries.queryFileDetails();

        String targetFolderId = null;
        if(filter != null) {
            targetFolderId = filter.get(SortField.dir.name());

        }

        for(File noteFile: fileArray) {
            try {
                String dataFileName = noteFile.getName();

                // A name without '-' gives substring(0, -1), which throws; the catch below prints
                // it and the file is left out of the list.
                dataFileName = dataFileName.substring(0, dataFileName.indexOf("-"));

                Map<String, String> noteMeta = existingNotes.get(dataFileName);

                /* 处理文件中笔记标签信息 */
                Pair<String, String> labelPair = null;
                if (noteMeta != null) {
                    String labelName = noteMeta.get("label_name");
                    String labelColor = noteMeta.get("label_color");
                    String dir_id = noteMeta.get("folder_id");

                    // A label is shown only when both its name and its color are present.
                    if (labelName != null && labelColor != null) {
                        labelPair = Pair.create(labelName, labelColor);
                    }
                }

                // Without a folder filter every file is kept and gets a null folderId; with one, a
                // file needs metadata whose folder_id equals the target, so files without metadata
                // are dropped.
                if (targetFolderId == null) {
                    targetNoteItems.add(new NoteItem(null, noteFile, labelPair));
                } else if (noteMeta != null && targetFolderId.equals(noteMeta.get("folder_id"))) {
                    String dir_id = noteMeta.get("folder_id");// 文件夹过滤
                    targetNoteItems.add(new NoteItem(dir_id, noteFile, labelPair));
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
        }

        return targetNoteItems;
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // There is one view type, so every row uses the same layout.
        View v = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.item_simple_img, parent, false);

        return new NoteViewHolder(v);
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        NoteViewHolder holder = (NoteViewHolder) viewHolder;
        try {
            NoteItem noteItem = noteItems.get(position);

            // 加载笔记预览图, 以文件名和修改时间作为缓存签名
            Glide.with(activity).load(noteItem.file)
                    .signature(new StringSignature(noteItem.fileName + noteItem.file.lastModified()))
                    .diskCacheStrategy(DiskCacheStrategy.RESULT)
                    .into(holder.imageView);

            if (noteItem.labelName != null) {
                holder.labelView.setText(noteItem.labelName);
                holder.labelView.setBgColor(noteItem.labelColor);
                holder.labelView.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE keeps the label's space, so rows with and without a
                // label keep the same layout.
                holder.labelView.setVisibility(View.INVISIBLE);
            }

            // 多选支持
            holder.checkBox.setVisibility(selectionMode ? View.VISIBLE : View.GONE);
            holder.checkBox.setChecked(noteItem.selected);

            // 控制"分类管理"显示与否
            boolean labelListMode = LabelFeatures.isEnabled(activity, NoteTag.List_Label);
            holder.labelButton.setVisibility(labelListMode ? View.VISIBLE : View.GONE);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public final long getItemId(int position) {
        // Ids equal positions, so the same note gets a different id once the list reorders or
        // reloads.
        return position;
    }


    @Override
    public final int getItemCount() {
        return noteItems.size();
    }

    /**
     * 按 filter 中的条件(如目录)重新加载笔记列表
     * @param filter 过滤条件
     */
    public void reload(Map<String, String> filter, File... sourceDirs) {
        // This replaces both the directories and the filter. A null filter clears the folder
        // filter.
        this.sourceDirs = sourceDirs;
        this.filter = filter;
        refresh();
    }

    /**
     * Reruns loadItems with the current filter and directories, so disk or cache changes appear
     * without altering either.
     */
    public void refresh() {
        replaceItems(loadItems(filter, sourceDirs));
    }

    /**
     * 排序字段定义
     */
    public enum SortField {
        label,        // 标签
        dir,          // 目录
        create_time,
        modify_time,
        size
    }

    /**
     * Built by loadItems for each kept file; the constructor also derives the preview and raw file
     * paths from the image's name and folder.
     */
    public final class NoteItem {
        public final File file ;
        public File parentDir;
        public String labelName;

        public String folderId;
        public boolean selected = false;

        public String baseName;
        public String fileName;

        public int labelColor;

        public final File previewFile, rawFile;


        public NoteItem(String folderId, File file, Pair<String, String> labelPair) {
            this.folderId = folderId;
            this.file = file;
            this.fileName = file.getName();
            this.parentDir = file.getParentFile();

            // Cuts at the last '-': "abc-def-1.jpg" gives "abc-def", and a name without '-' is
            // kept whole. loadItems cuts at the first '-' instead.
            this.baseName = fileName.substring(0, fileName.lastIndexOf("-") == -1? fileName.length(): fileName.lastIndexOf("-"));
            String parentFileName = file.getParentFile().getName();

            // Images in a folder named preview map to dataDir/baseName; all others map to
            // emailDir/<folder name>/baseName. Both getters create their folder as a side effect.
            if("preview".equals(parentFileName)) {
                this.previewFile = AppDirs.resolve(AppDirs.getDataDir(), baseName);
            } else {
                /* 若位于邮件中,则应该特殊处理 */
                this.previewFile = AppDirs.resolve(AppDirs.getEmailDir(), parentFileName, baseName);
            }

            // Everything from the last ".bin" in the full path is dropped, so ".../data/x.bin"
            // gives ".../data/x", and a path without ".bin" stays unchanged.
            final String previewFilePath = previewFile.toString();
            this.rawFile = new File(previewFilePath.substring(
                    0,
                    previewFilePath.lastIndexOf(".bin") == -1? previewFilePath.length(): previewFilePath.lastIndexOf(".bin")
            ));

            // With no label pair, labelName stays null and labelColor stays 0.
            if(labelPair != null) {
                this.labelName = labelPair.first;
                try {
                    this.labelColor = Color.parseColor(labelPair.second);
                } catch (Exception e) {
                    // 如果标签颜色有误,就当作默认值处理(见下面)
                    this.labelColor = Color.parseColor("#FF4081");
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Binds one row's views; every clickable part goes to the same onClick, and a touch listener
     * tints the row while it is pressed.
     */
    public final class NoteViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final View contentView;
        private final View labelButton;
        private final ImageView imageView;
        private final CheckBox checkBox;
        private final LabelView labelView;

        private final int selectedTint, normalBackground;


        public NoteViewHolder(View itemView) {
            super(itemView);
            imageView = (ImageView) itemView.findViewById(R.id.img);
            labelView = (LabelView) itemView.findViewById(R.id.labelView);
            this.contentView = itemView.findViewById(R.id.smContentView);

            checkBox = (CheckBox) itemView.findViewById(R.id.itemSelect);
            final View exportButton = itemView.findViewById(R.id.export_btn);
            final View removeButton = itemView.findViewById(R.id.del_btn);
            final View infoBtn = itemView.findViewById(R.id.note_info);
            final View emailEntry = itemView.findViewById(R.id.note_email);
            this.labelButton = itemView.findViewById(R.id.note_label);

            // All six views share this listener; onClick passes on the clicked view so the item
            // listener can tell the actions apart.
            contentView.setOnClickListener(this);
            exportButton.setOnClickListener(this);
            removeButton.setOnClickListener(this);
            infoBtn.setOnClickListener(this);
            emailEntry.setOnClickListener(this);
            labelButton.setOnClickListener(this);

            selectedTint = activity.getResources().getColor(R.color.color_600_alpha);
            normalBackground = activity.getResources().getColor(R.color.white);

            // The gesture detector sees each event first. Returning false at the end lets the
            // view's own touch handling run, so the click listener still fires after the
            // highlight.
            contentView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if(gestureDetector.onTouchEvent(event)) {
                        return true;
                    }

                    switch(event.getAction()) {
                        // Down tints the drawable (SRC_ATOP) and background; up, cancel, outside
                        // and button release restore both, so a press never leaves the row tinted.
                        case MotionEvent.ACTION_DOWN:{
                            if(imageView.getDrawable() != null){
                                imageView.getDrawable().setColorFilter(selectedTint, PorterDuff.Mode.SRC_ATOP);
                                imageView.invalidate();
                            }
                            contentView.setBackgroundColor(selectedTint);
                        } break;

                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                        case MotionEvent.ACTION_OUTSIDE:
                        case MotionEvent.ACTION_BUTTON_RELEASE:
                        {
                            if(imageView.getDrawable() != null) {
                                imageView.getDrawable().clearColorFilter();
                                imageView.invalidate();
                            }
                            contentView.setBackgroundColor(normalBackground);
                        } break;
                    }

                    return false;
                }
            });
        }

        /**
         * Must stay declared above gestureDetector: field initializers run in textual order, so
         * moving it below would hand the detector a null listener.
         */
        private GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
            @Override
            public void onLongPress(MotionEvent e) {
                if(longPressListener != null) {
                    // Passes the current mode only; the listener decides whether to enter or leave
                    // selection.
                    longPressListener.onLongPress(selectionMode);
                }

                super.onLongPress(e);
            }
        };

        private final GestureDetector gestureDetector = new GestureDetector(gestureListener);

        @Override
        public void onClick(View clickedView) {
            final NoteItem noteItem;
            try {
                // getAdapterPosition returns -1 while the row is being removed or before layout;
                // get(-1) then throws, the user sees a toast and no listener is called.
                noteItem = noteItems.get(getAdapterPosition());
            } catch(Exception e) {
                e.printStackTrace();
                Toast.makeText(activity, activity.getString(R.string.handle_file_faild), Toast.LENGTH_SHORT).show();
                return;
            }

            if(itemClickListener != null) {
                itemClickListener.onItemClick(clickedView, getAdapterPosition(), noteItem);
            }
        }
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int noteIndex, NoteItem noteItem);
    }

    public interface OnLongPressListener {
        void onLongPress(boolean selectionMode);
    }

    /**
     * Returns a new list in display order, empty when nothing is selected; changing it does not
     * alter noteItems.
     */
    public List<NoteItem> getSelectedItems() {
        final List<NoteItem> selectedNotes = new ArrayList<>();
        for(NoteItem noteItem: noteItems) {
            if(noteItem.selected) {
                selectedNotes.add(noteItem);
            }
        }
        return selectedNotes;
    }
}
