/*
 * Lets the user pick a label for one file, named by the "binName" argument, or clear that file's
 * label. onCreate reads the name and loads all labels before onCreateDialog builds the inner
 * dialog. That dialog's recycler view lists each label's name with a swatch of its colour. Picking
 * a row or pressing the clear button writes label_id for the file through CacheQueries and
 * dismisses the fragment, which then calls dismissListener if one is set.
 */
package org.peltevia.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.util.ArrayMap;
import android.support.v4.util.Pair;
import android.support.v7.app.AppCompatDialog;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.peltevia.R;
import org.peltevia.database.CacheQueries;

public final class LabelSettingFragment extends DialogFragment {
    private String binName;

    /**
     * Keyed by label id. Each value pairs the label's display name (first) with its colour string
     * (second), and the adapter maps list positions to entries by index.
     */
    private ArrayMap<String, Pair<String, String>> labels;

    public DismissListener dismissListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires arguments with a "binName"; if getArguments() returns null, this throws.
        binName = getArguments().getString("binName");

        labels = CacheQueries.queryLabels();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new LabelSettingDialog(getContext());
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (dismissListener != null) dismissListener.onDismissed();
    }



    private final class LabelSettingDialog
            extends AppCompatDialog
            implements View.OnClickListener
    {

        public LabelSettingDialog(Context context) {
            super(context);
            setTitle(LabelSettingFragment.this.getString(R.string.label_setting));
        }

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.cancelTag:
                    // Writes an empty label_id for the file, then closes through the fragment so
                    // that onDismiss and dismissListener still run.
                    CacheQueries.setFileColumn(binName, "label_id", "");
                    LabelSettingFragment.this.dismiss();
                    break;
            }
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            setContentView(R.layout.dialog_label_setting);
            findViewById(R.id.cancelTag).setOnClickListener(this);

            RecyclerView labelsRecyclerView = (RecyclerView) findViewById(R.id.labelsRecyclerView);
            LabelAdapter adapter = new LabelAdapter();
            labelsRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            labelsRecyclerView.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));
            labelsRecyclerView.setAdapter(adapter);
            labelsRecyclerView.setHasFixedSize(true);
        }
    }

    private final class LabelViewHolder
            extends RecyclerView.ViewHolder
            implements View.OnClickListener
    {
        private final TextView labelText;
        private final TextView labelColor;

        public LabelViewHolder(View item) {
            super(item);
            labelText = (TextView) item.findViewById(R.id.labelText);
            labelColor = (TextView) item.findViewById(R.id.labelColor);
            // Clicks on the whole row come here, but onClick acts only when the clicked view's id
            // is labelRow.
            item.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.labelRow:
                    // The adapter position indexes the same ArrayMap the adapter binds from, so
                    // the key at that index is the id of the label shown in this row.
                    String id = labels.keyAt(getAdapterPosition());
                    CacheQueries.setFileColumn(binName, "label_id", id);
                    LabelSettingFragment.this.dismiss();
                    break;
            }
        }
    }

    private final class LabelAdapter extends RecyclerView.Adapter {

        @Override
        public int getItemCount() {
            // Size of the map loaded in onCreate; the list isn't reloaded while the dialog is
            // open.
            return labels.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View item = LayoutInflater.from(LabelSettingFragment.this.getActivity())
                    .inflate(R.layout.item_label_setting_dialog, parent, false);
            return new LabelViewHolder(item);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            LabelViewHolder labelVh = (LabelViewHolder) holder;
            labelVh.labelText.setText(labels.valueAt(position).first);
            // Color.parseColor throws IllegalArgumentException for a colour string it can't read,
            // which would stop binding.
            labelVh.labelColor.setBackgroundColor(Color.parseColor(labels.valueAt(position).second));
        }
    }

    public interface DismissListener {
        void onDismissed();
    }
}
