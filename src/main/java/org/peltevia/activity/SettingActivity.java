/*
 * Shows one on/off switch per NoteTag and writes the choices to the "SETTINGS" shared preferences.
 * onCreate fills settingValues with each tag's state as LabelFeatures reports it, and the adapter
 * binds row i to entry i of that map. Toggling a switch changes only the map. onPause then writes
 * every entry under the tag's name, so the choices are stored whenever the screen leaves the
 * foreground. The toolbar carries an about item and an up arrow, and a drag-out gesture closes the
 * screen.
 */
package org.peltevia.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.peltevia.NoteTag;
import org.peltevia.R;
import org.peltevia.dialog.AboutDialog;
import org.peltevia.handwrite.view.DragFrameLayout;
import org.peltevia.utils.LabelFeatures;

public class SettingActivity extends AppCompatActivity {

    /**
     * Holds one entry per NoteTag. Adapter positions are this map's indexes, so rows appear in
     * ArrayMap's internal order, which need not match the declaration order of NoteTag.
     */
    private ArrayMap<NoteTag, Boolean> settingValues;
    /**
     * Read once in onCreate. It decides which half of each tag's names pair labels that tag's
     * switch.
     */
    private boolean isChinese;
    private RecyclerView settingsList;
    private AboutDialog aboutDialog;
    private ActionMenuView actionMenuView;
    private DragFrameLayout dragFrameLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        ArrayMap<NoteTag, Boolean> settingValues = new ArrayMap<NoteTag, Boolean>();
        for (NoteTag tag : NoteTag.values()) {
            // Each switch starts from whatever LabelFeatures.isEnabled returns for its tag.
            settingValues.put(tag, LabelFeatures.isEnabled(this, tag));
        }
        this.settingValues = settingValues;

        isChinese = "zh".equals(Locale.getDefault().getLanguage());

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.action_settings));
        setSupportActionBar(toolbar);
        actionMenuView = (ActionMenuView)findViewById(R.id.action_menu_view);
        actionMenuView.setOnMenuItemClickListener(new ActionMenuView.OnMenuItemClickListener() {
            /** This method will be invoked when a menu item is clicked if the item
             * itself did not already handle the event.
             *
             * @param item {@link MenuItem} that was clicked
             * @return <code>true</code> if the event was handled, <code>false</code> otherwise.
             */
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.action_about:
                        // The dialog is built on the first click and reused for later clicks.
                        if (null == aboutDialog) {
                            aboutDialog = new AboutDialog( SettingActivity.this);
                        }
                        aboutDialog.show();
                        break;
                }
                // Returns true for every item, including ids this switch does not handle.
                return true;
            }
        });
        // The menu is inflated into the separate ActionMenuView, so its clicks reach the listener
        // above and not onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.setting, actionMenuView.getMenu());
        getSupportActionBar();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        dragFrameLayout = (DragFrameLayout) findViewById(R.id.dragFrameLayout);
        dragFrameLayout.setDragExitListner(new DragFrameLayout.DragExitListener() {
            @Override
            public void onDragExit() {
                finish();
                overridePendingTransition(0, 0);
            }
        });

        settingsList = (RecyclerView)findViewById(R.id.settings);
        DividerItemDecoration divider = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        settingsList.addItemDecoration(divider);
        settingsList.setLayoutManager(new LinearLayoutManager(this));
        final SettingAdapter settingAdapter = new SettingAdapter();
        settingsList.setAdapter(settingAdapter);
        settingsList.setNestedScrollingEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home){
            // Up on the toolbar behaves like back and closes the screen. The settings are still
            // written by onPause.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Each entry gets its own edit, and apply() queues the write without blocking. Every tag
        // is written on each pause, whether or not it changed.
        Iterator<Map.Entry<NoteTag, Boolean>> iterator = settingValues.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<NoteTag, Boolean> entry = iterator.next();
            final NoteTag key = entry.getKey();
            final Boolean value = entry.getValue();
            getSharedPreferences("SETTINGS", Context.MODE_PRIVATE)
                    .edit()
                    .putBoolean(key.name(), value)
                    .apply();
        }
    }

    private final class SettingViewHolder extends RecyclerView.ViewHolder implements CompoundButton.OnCheckedChangeListener {

        public SwitchCompat switchView;

        public SettingViewHolder(View v) {
            super(v);
            switchView = (SwitchCompat)v.findViewById(R.id.settingItem);
            switchView.setOnCheckedChangeListener(this);
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // getAdapterPosition gives the row this holder currently shows, so the toggle lands on
            // that tag's entry. Only the map changes here; nothing is stored until onPause.
            settingValues.setValueAt(getAdapterPosition(), isChecked);
        }
    }

    private final class SettingAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public int getItemCount() {
            return settingValues.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(SettingActivity.this).inflate(R.layout.item_setting, parent, false);
            return new SettingViewHolder(v);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            SettingViewHolder viewHolder = (SettingViewHolder)holder;
            // A tag's names pair holds two labels: second is used when the default language is
            // Chinese, first otherwise.
            viewHolder.switchView.setText(isChinese ? settingValues.keyAt(position).names.second : settingValues.keyAt(position).names.first);
            viewHolder.switchView.setChecked(settingValues.valueAt(position));
        }
    }
}
