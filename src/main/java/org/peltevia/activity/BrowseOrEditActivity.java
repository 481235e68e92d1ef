/*
 * Opens either an editor or a browser screen for one file and keeps that screen across activity
 * recreation. readIntent copies four launch extras into fields, and showEditor turns them into a
 * fragment placed in the container. onSaveInstanceState stores the same four fields, and onCreate
 * reads them back, adding a fragment only when none was restored. onNewIntent runs readIntent
 * again, so a new launch request replaces the fragment being shown. Back, the toolbar's up arrow
 * and a drag-out gesture all close the screen, but back first asks an unsaved editor to save.
 */
package org.peltevia.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import java.io.File;

import org.peltevia.R;
import org.peltevia.browser.EditorFragment;
import org.peltevia.browser.BrowserFragment;
import org.peltevia.handwrite.io.TaskCallback;
import org.peltevia.handwrite.view.DragFrameLayout;

public class BrowseOrEditActivity extends AppCompatActivity {

    /**
     * These four fields mirror the launch extras under the same keys. They are kept so
     * onSaveInstanceState can write them out and a recreated activity can rebuild the same
     * fragment.
     */
    private boolean useWordsCache;
    private String fileDirId;
    private int editorType;
    private File loadFile;
    private DragFrameLayout dragFrameLayout;

    /**
     * A null intent leaves the fields and the screen untouched. Otherwise missing extras fall back
     * to false, null and 0, and editorType 0 shows nothing.
     */
    private void readIntent(Intent intent) {
        if (intent != null) {
            useWordsCache = intent.getBooleanExtra("use_words_cache", false);
            fileDirId = intent.getStringExtra("file_dir_id");
            editorType = intent.getIntExtra("editor_type", 0);
            loadFile = (File)intent.getSerializableExtra("sf_load_file");
            // Because showEditor runs straight away, every intent read here, on first launch or
            // through onNewIntent, replaces the fragment in the container.
            showEditor(useWordsCache, fileDirId, editorType, loadFile);
        }
    }

    /**
     * Types 5 and 6 both open EditorFragment and type 7 opens BrowserFragment. Any other value,
     * including the default 0, adds no fragment and leaves the container empty. Each fragment is
     * tagged with its class name.
     */
    private void showEditor(boolean useWordsCache, String fileDirId, int editorType, File loadFile) {
        switch (editorType) {
            case 5:
            case 6: {
                EditorFragment editorFragment = EditorFragment.newInstance();
                Bundle args = new Bundle();
                // Both fragment types receive the same three arguments, under the same keys the
                // intent used.
                args.putSerializable("sf_load_file", loadFile);
                args.putBoolean("use_words_cache", useWordsCache);
                args.putString("file_dir_id", fileDirId);
                editorFragment.setArguments(args);
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.container, editorFragment, EditorFragment.class.getName());
                // commit() is asynchronous, so findFragmentById may not see this fragment until
                // the transaction has run.
                transaction.commit();
                break;
            }
            case 7: {
                BrowserFragment browserFragment = new BrowserFragment();
                Bundle args = new Bundle();
                args.putSerializable("sf_load_file", loadFile);
                args.putBoolean("use_words_cache", useWordsCache);
                args.putString("file_dir_id", fileDirId);
                browserFragment.setArguments(args);
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.container, browserFragment, BrowserFragment.class.getName());
                transaction.commit();
                break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Only an unsaved EditorFragment holds the screen back. BrowserFragment, an empty
        // container and a saved or empty editor all take the default back handling.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        if (fragment instanceof EditorFragment) {
            final EditorFragment editor = (EditorFragment) fragment;
            if (! editor.canLeave()) {
                // save first and leave once saving has finished
                editor.save(new TaskCallback() {
                    @Override public void onStart() {}
                    @Override public void onCancel() {}
                    @Override
                    public void onResult(Object result) {
                        // The flag is set only once onResult arrives. onCancel does nothing, so a
                        // cancelled save leaves the activity open on the editor.
                        editor.saved = true;
                        BrowseOrEditActivity.this.finish();
                    }
                });
                return;
            }
        }
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_browser_editor);
        dragFrameLayout = (DragFrameLayout)findViewById(R.id.dragFrameLayout);
        // Dragging the frame out closes the screen with no exit animation, because
        // overridePendingTransition(0, 0) runs right after finish().
        dragFrameLayout.setDragExitListner(new DragFrameLayout.DragExitListener() {
            @Override
            public void onDragExit() {
                finish();
                overridePendingTransition(0, 0);
            }
        });

        // Use the toolbar as the action bar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar();
        // Clicks on the up arrow arrive in onOptionsItemSelected as android.R.id.home and go to
        // onBackPressed, so they also wait for an unsaved editor to save.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // A null bundle means a fresh start, so the values come from the launching intent.
        // Otherwise they come from what onSaveInstanceState stored.
        if (savedInstanceState == null) {
            readIntent(getIntent());
        } else {
            useWordsCache = savedInstanceState.getBoolean("use_words_cache", false);
            fileDirId = savedInstanceState.getString("file_dir_id");
            editorType = savedInstanceState.getInt("editor_type", 0);
            loadFile = (File)savedInstanceState.getSerializable("sf_load_file");
            // The FragmentManager has already restored the fragment that was shown, so only an
            // empty container gets a new one.
            if (getSupportFragmentManager().findFragmentById(R.id.container) == null)
                showEditor(useWordsCache, fileDirId, editorType, loadFile);
        }

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        readIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home){
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys match both the intent extras and the reads in onCreate. Renaming one means
        // renaming it in all three places.
        outState.putBoolean("use_words_cache", useWordsCache);
        outState.putString("file_dir_id", fileDirId);
        outState.putInt("editor_type", editorType);
        outState.putSerializable("sf_load_file", loadFile);
    }
}
