/*
 * Edits the list of local folders in memory and writes the whole list back only when the user
 * confirms. The list is loaded from CacheQueries when the fragment is constructed. Adding,
 * renaming and deleting change that list and refresh the adapter, while cancel just dismisses and
 * leaves the stored folders as they were. Each folder is a map with an "_id" and a display name
 * under "cKey". On a successful save, confirmListener runs and then the dialog closes; on failure,
 * a toast shows and the edits stay open for another try.
 */
package org.peltevia.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.peltevia.R;
import org.peltevia.database.CacheQueries;

public final class LocalDirFragment extends DialogFragment {
    Context context;
    /**
     * Loaded once, at construction. Add, rename and delete all change this same list, which the
     * adapter reads directly.
     */
    List<Map<String, String>> dirs = CacheQueries.queryFolders();
    private TextView dirNameInput;
    DirAdapter dirAdapter;

    public ConfirmListener confirmListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Requested before the content view is inflated and attached, which the window requires
        // for feature requests.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        View rootView = inflater.inflate(R.layout.dialog_local_dir, container, false);

        dirNameInput = (TextView) rootView.findViewById(R.id.dirName);

        rootView.findViewById(R.id.addDir).setOnClickListener(clickListener);
        rootView.findViewById(R.id.confirm).setOnClickListener(clickListener);
        rootView.findViewById(R.id.cancel).setOnClickListener(clickListener);

        RecyclerView dirRecyclerView = (RecyclerView) rootView.findViewById(R.id.dirRecyclerView);

        dirRecyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
        dirRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        dirRecyclerView.setHasFixedSize(true);
        dirAdapter = new DirAdapter();
        dirRecyclerView.setAdapter(dirAdapter);

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for toasts, inflation and the edit dialog, all of which run while the fragment is
        // attached.
        this.context = context;
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {

                case R.id.addDir:
                    boolean isDirNameOk = true;
                    // A name that trims to nothing shows a toast and adds no row.
                    if ("".equals(dirNameInput.getText().toString().trim())) {
                        Toast.makeText(context, R.string.empty_not_allowed, Toast.LENGTH_SHORT)
                                .show();
                        isDirNameOk = false;
                    }

                    if (isDirNameOk) {
                        // The trimmed folder name is stored under "cKey". The "_id" gets a fresh
                        // random UUID.
                        final String dirName = dirNameInput.getText().toString().trim();
                        // New folders go in at index 0, so they appear at the top of the list.
                        dirs.add(0, new HashMap<String, String>(1) {{
                            put("_id", UUID.randomUUID().toString());
                            put("cKey", dirName);
                        }});
                        dirNameInput.setText("");
                        dirAdapter.notifyDataSetChanged();
                    }
                    break;

                case R.id.confirm:
                    // The full list replaces the stored folders in one call, and only a true
                    // result counts as saved.
                    if (CacheQueries.replaceFolders(dirs)) {
                        if (confirmListener != null) confirmListener.onConfirmed();
                        // The listener runs before dismiss, while the fragment is still attached.
                        dismiss();
                    } else {
                        Toast.makeText(context, R.string.save_dirs_failed,
                                Toast.LENGTH_SHORT).show();
                    }
                    break;

                case R.id.cancel:
                    dismiss();
                    break;
            }
        }
    };

    final class DirAdapter extends RecyclerView.Adapter {

        @Override
        public int getItemCount() {
            return dirs.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View item = LayoutInflater.from(context)
                    .inflate(R.layout.item_local_dir, parent, false);
            return new DirViewHolder(item);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            DirViewHolder dirViewHolder = (DirViewHolder) holder;
            Map<String, String> dir = dirs.get(position);
            String name = dir.get("cKey");
            // Rows show only the "cKey" name; the "_id" isn't displayed.
            dirViewHolder.itemText.setText(name);
        }
    }

    private final class DirViewHolder
            extends RecyclerView.ViewHolder
            implements View.OnClickListener
    {
        private final TextView itemText;

        public DirViewHolder(View item) {
            super(item);
            item.setOnClickListener(this);
            itemText = (TextView) item.findViewById(R.id.itemText);
            // The row and its delete button share this holder as their listener. onClick tells
            // them apart by view id, so editing opens only when the clicked view's id is
            // itemLayout.
            item.findViewById(R.id.delDir).setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.itemLayout:
                    // The position and the row map are captured now and used later, when OK is
                    // pressed in the edit dialog.
                    final int position = getAdapterPosition();
                    View view = LayoutInflater.from(context).inflate(R.layout.dialog_edit_dir, null, false);
                    final EditText dirNameEdit = (EditText) view.findViewById(R.id.editDir);
                    final Map<String, String> rowMap = dirs.get(position);
                    dirNameEdit.setText(rowMap.get("cKey"));
                    // setCancelable(false) means a back press or an outside tap doesn't close this
                    // dialog; only its two buttons do.
                    new AlertDialog.Builder(context).setTitle(R.string.info).setView(view).setCancelable(false)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int i) {
                                    String newName = dirNameEdit.getText().toString().trim();
                                    // A name that trims to nothing leaves the list unchanged and
                                    // shows a toast.
                                    if (!"".equals(newName)) {
                                        try {
                                            // The row is removed from its place and appended, so a
                                            // renamed folder moves to the end: with [A, B, C],
                                            // renaming B gives [A, C, B]. Its "_id" is kept.
                                            dirs.remove(position);
                                            rowMap.put("cKey", newName);
                                            dirs.add(rowMap);
                                            dirAdapter.notifyDataSetChanged();
                                            dialog.dismiss();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    } else {
                                        Toast.makeText(context, R.string.empty_not_allowed, Toast.LENGTH_SHORT)
                                                .show();
                                    }
                                }
                            })
                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int i) {
                                    dialog.dismiss();
                                }
                            })
                            .show();

                    break;

                case R.id.delDir:
                    try {
                        // getAdapterPosition() can return -1 when the row is no longer bound. get
                        // then throws, the catch logs it, and finally still refreshes the list.
                        Map<String, String> dir = dirs.get(getAdapterPosition());
                        // remove(Object) drops the first element that equals this map.
                        dirs.remove(dir);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        dirAdapter.notifyDataSetChanged();
                    }
                    break;
            }
        }
    }

    public interface ConfirmListener {
        void onConfirmed();
    }
}
