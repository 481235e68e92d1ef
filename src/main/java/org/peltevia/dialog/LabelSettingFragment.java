package org.peltevia.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.b.j;
import android.support.v4.g.h;
import android.support.v7.a.o;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.peltevia.R;
import org.peltevia.data.CacheQueries;

/**
 * Lets the user pick a label for the file named binName, or clear it. Each choice is written
 * straight to its "label_id" column.
 */
public final class LabelSettingFragment extends j {
    private String binName;

    private android.support.v4.g.a_2<String, h<String, String>> labels;

    public DismissListener dismissListener;

    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);
        binName = r.getString("binName");

        // Labels are queried once, at creation. The list shows this snapshot for the dialog's
        // lifetime.
        labels = CacheQueries.queryLabels();
    }

    @Override
    public Dialog b() {
        return new LabelSettingDialog(g());
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // The listener runs on every dismissal, whether a label was picked, cleared or neither.
        if (dismissListener != null) dismissListener.onDismissed();
    }



    private final class LabelSettingDialog
            extends o
            implements View.OnClickListener
    {

        public LabelSettingDialog(Context context) {
            super(context);
            setTitle(LabelSettingFragment.this.a(R.string.label_setting));
        }

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.cancelTag:
                    // Clearing stores an empty string, not null, as the label id.
                    CacheQueries.setFileColumn(binName, "label_id", "");
                    LabelSettingFragment.this.a(false);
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
            labelsRecyclerView.addItemDecoration(com.github.a.a.a_2.a(getContext()).a().b());
            labelsRecyclerView.setAdapter(adapter);
            labelsRecyclerView.setHasFixedSize(true);
        }
    }

    private final class LabelViewHolder
            extends RecyclerView.v
            implements View.OnClickListener
    {
        private final TextView labelText;
        private final TextView labelColor;

        public LabelViewHolder(View item) {
            super(item);
            labelText = (TextView) item.findViewById(R.id.labelText);
            labelColor = (TextView) item.findViewById(R.id.labelColor);
            item.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.labelRow:
                    // The id is looked up by row position, which relies on labels keeping the
                    // order in which the rows were bound.
                    String id = labels.b(d());
                    CacheQueries.setFileColumn(binName, "label_id", id);
                    LabelSettingFragment.this.a(false);
                    break;
            }
        }
    }

    private final class LabelAdapter extends RecyclerView.a_2 {

        @Override
        public int a() {
            return labels.size();
        }

        @Override
        public RecyclerView.v a(ViewGroup parent) {
            View item = LayoutInflater.from(LabelSettingFragment.this.f())
                    .inflate(R.layout.item_label_setting_dialog, parent, false);
            return new LabelViewHolder(item);
        }

        @Override
        public void a(RecyclerView.v holder, int position) {
            LabelViewHolder labelVh = (LabelViewHolder) holder;
            labelVh.labelText.setText(labels.c(position).a);
            // parseColor throws on a string it cannot parse, so every stored label color must be a
            // valid color string such as "#RRGGBB".
            labelVh.labelColor.setBackgroundColor(Color.parseColor(labels.c(position).b));
        }
    }

    public interface DismissListener {
        void onDismissed();
    }
}
