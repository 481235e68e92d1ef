/*
 * Robolectric tests for a saved note opened in BrowserFragment, reached through MainActivity's
 * note list and BrowseOrEditActivity. Before each test a new note with drawings is saved; tapNote
 * finds it in the list and returns the intent it starts, start builds that activity with a raised
 * memory class, loaded waits for the load's progress dialog to go, and look draws the curl view
 * into a bitmap and counts coloured pixels. The pixel counts are how the tests check what is
 * shown: red or blue drawing, dark word ink, and the page label in the primary colour near the
 * bottom.
 */
package org.peltevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.peltevia.activity.BrowseOrEditActivity;
import org.peltevia.activity.MainActivity;
import org.peltevia.adapter.NoteListAdapter;
import org.peltevia.browser.BrowserFragment;
import org.peltevia.browser.EditorFragment;
import org.peltevia.dialog.ExportSuccessDialog;
import org.peltevia.handwrite.item.ElementFactory;
import org.peltevia.handwrite.item.ItemType;
import org.peltevia.handwrite.item.PagedItemList;
import org.peltevia.handwrite.item.WriteItem;
import org.peltevia.utils.StrokeManager;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The viewer (BrowserFragment) on a note saved by the app: 80 words, two pages on the default
 * screen, a red drawing on page 1 and a blue one on page 2.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewerTest {
    /**
     * The note's .bin file as saveNote returns it; tapNote matches it against each list item's
     * previewFile.
     */
    private File note;

    @Before
    public void saveNote() {
        // a fresh process: no viewer of an earlier test listens to StrokeManager
        StrokeManager.getInstance().deleteObservers();
        // Storage permission is granted before any activity is built in this test.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        note = TestNotes.saveNote(host, 80);
        // Page 1 gets a red line and page 2 a blue one, so look can tell the two pages apart by
        // colour.
        TestNotes.addDrawing(note, 1, Color.RED);
        TestNotes.addDrawing(note, 2, Color.BLUE);
    }

    // ---- what a user does ----

    @Test
    public void opensNoteFromListInOnePane() {
        // On a one-pane screen the tap starts BrowseOrEditActivity with the viewer's editor_type
        // and the note as sf_load_file.
        Intent open = tapNote(mainActivity());
        assertEquals(7, open.getIntExtra("editor_type", 0));
        assertEquals(note, open.getSerializableExtra("sf_load_file"));
        FragmentActivity viewer = start(open);
        Page page = look(loaded(viewer, R.id.container));
        // Page 1 shows the red line, no blue, ink from the words and the label.
        assertTrue(page.red > 500);
        assertEquals(0, page.blue);
        assertTrue(page.ink > 500);
        assertTrue(page.label > 20);
    }

    /**
     * With sw600dp the viewer opens in twopane_container of the main activity itself, so tapNote
     * starts nothing and returns null; the memory class is raised on main because it hosts the
     * viewer.
     */
    @Test
    @Config(qualifiers = "sw600dp")
    public void opensNoteInTwoPanes() {
        MainActivity main = mainActivity();
        memoryClass(main);
        assertNull(tapNote(main));
        Page page = look(loaded(main, R.id.twopane_container));
        assertTrue(page.red > 500);
        assertTrue(page.ink > 500);
        assertTrue(page.label > 20);
    }

    @Test
    public void cancelStopsTheLoad() {
        Intent open = tapNote(mainActivity());
        List<Runnable> held = new ArrayList<>();
        // Runnables sent to AsyncTask executors are kept instead of run, so the load has not
        // started when Cancel is clicked; running them afterwards lets the canceled task finish.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        try {
            FragmentActivity viewer = start(open);
            DialogFragment progress = (DialogFragment) viewer.getSupportFragmentManager().findFragmentByTag("showLoad");
            assertTrue(progress.getDialog().isShowing());
            progress.getDialog().findViewById(R.id.cancel).performClick();
            held.forEach(Runnable::run);
            settle();
            assertNull(viewer.getSupportFragmentManager().findFragmentByTag("showLoad"));
            Page page = look(fragment(viewer, R.id.container));
            // Nothing from the note is drawn after the cancel: no word ink and no red line.
            assertEquals(0, page.ink + page.red);
        } finally {
            // Restores the default executor so later tests run their tasks normally.
            ShadowPausedAsyncTask.overrideExecutor(null);
        }
    }

    /**
     * A press and release at the bar's full width jumps to the last page, which shows blue and no
     * red; one at 0 goes back to page 1.
     */
    @Test
    public void seekBarJumpsToThePageChosen() {
        BrowserFragment viewer = loaded(start(tapNote(mainActivity())), R.id.container);
        View bar = viewer.getView().findViewById(R.id.pageSeekBar);
        Page first = look(viewer);
        drag(bar, bar.getWidth());
        Page last = look(viewer);
        assertTrue(last.blue > 500);
        assertEquals(0, last.red);
        assertTrue(last.ink > 500);
        assertTrue(last.label > 20);
        drag(bar, 0);
        Page again = look(viewer);
        // the drawing of a page seen before comes from the cache, still whole
        assertEquals(first.red, again.red);
        assertEquals(first.ink, again.ink);
    }

    @Test
    public void editOpensTheWordsAndSaveUpdatesTheViewer() {
        FragmentActivity viewerActivity = start(tapNote(mainActivity()));
        BrowserFragment viewer = loaded(viewerActivity, R.id.container);
        viewer.getView().findViewById(R.id.edit).performClick();
        Intent edit = shadowOf(viewerActivity).getNextStartedActivity();
        assertEquals(BrowseOrEditActivity.class.getName(), edit.getComponent().getClassName());
        // The edit intent opens the editor mode for the same note file and sets use_words_cache.
        assertEquals(5, edit.getIntExtra("editor_type", 0));
        assertTrue(edit.getBooleanExtra("use_words_cache", false));
        assertEquals(note, edit.getSerializableExtra("sf_load_file"));

        FragmentActivity editor = start(edit);
        // the editor opens at the end of the words: the last of several pages
        String pages = ((TextView) editor.findViewById(R.id.pages)).getText().toString();
        // The backreference makes the current page equal the page count, which must be 2 to 9, as
        // in "3 / 3".
        assertTrue(pages, pages.matches("([2-9]) / \\1"));
        // Deleting one word and saving leaves 79 of the 80 words, which the viewer must then show.
        editor.findViewById(R.id.delBtn).performClick();
        shadowOf(editor).clickMenuItem(R.id.saveFile);
        settle();
        // The save is done once the dataSaver fragment is gone; the second settle lets the viewer
        // take the new words.
        TestNotes.waitFor(() -> editor.getSupportFragmentManager().findFragmentByTag("dataSaver") == null);
        settle();
        assertEquals(79, shown(viewer).getItemCount());
        assertTrue(look(viewer).ink > 500);
    }

    /**
     * Going back from the editor without a change must leave the viewer's 80 words as they were.
     */
    @Test
    public void backFromTheEditorWithNoChangeKeepsTheWords() {
        FragmentActivity viewerActivity = start(tapNote(mainActivity()));
        BrowserFragment viewer = loaded(viewerActivity, R.id.container);
        viewer.getView().findViewById(R.id.edit).performClick();
        FragmentActivity editor = start(shadowOf(viewerActivity).getNextStartedActivity());
        editor.onBackPressed();
        settle();
        assertTrue(editor.isFinishing());
        assertEquals(80, shown(viewer).getItemCount());
        assertTrue(look(viewer).ink > 500);
    }

    @Test
    public void exportMenuOpensExportDialogForThisNote() {
        FragmentActivity viewer = start(tapNote(mainActivity()));
        loaded(viewer, R.id.container);
        shadowOf(viewer).clickMenuItem(R.id.broswerExport);
        settle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Three export choices, PNG third; clicking position 2 selects it and the positive button
        // starts the export.
        assertEquals(3, dialog.getListView().getCount());
        assertEquals(viewer.getString(R.string.export_png), dialog.getListView().getItemAtPosition(2));
        // PNG of this note: export/<base>.png
        dialog.getListView().performItemClick(null, 2, 2);
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        TestNotes.waitFor(() -> ShadowDialog.getLatestDialog() instanceof ExportSuccessDialog);
        // The base is the name up to the first dot, so x.bin gives export/x.png.
        String base = note.getName().substring(0, note.getName().indexOf('.'));
        assertTrue(new File(AppDirs.getExportDir(), base + ".png").isFile());
    }

    // ---- rules these rest on ----

    /** Pages split the words with none lost or repeated: page i+1 starts after page i's last word. */
    @Test
    public void everyWordIsOnExactlyOnePage() {
        BrowserFragment viewer = loaded(start(tapNote(mainActivity())), R.id.container);
        List<WriteItem> drawn = new ArrayList<>();
        List<WriteItem> words = new ArrayList<>();
        List<WriteItem> rendered = TestNotes.render(70);
        // Of 70 rendered words, indexes 8, 17, 26 and so on are replaced by the shared break-line
        // element.
        for (int i = 0; i < rendered.size(); i++) {
            // words with a line break after every eighth
            words.add(new Counted(i % 9 == 8 ? ElementFactory.getSharedElement(ItemType.BREAKLINE) : rendered.get(i), drawn));
        }
        // Replaces the words the viewer shows through StrokeManager, which the viewer listens to.
        StrokeManager.getInstance().setStrokes(words);
        settle();
        View curl = viewer.getView().findViewById(R.id.curl);
        List<WriteItem> all = new ArrayList<>();
        List<WriteItem> previous = null;
        while (!drawn.equals(previous)) {
            all.addAll(drawn);
            previous = new ArrayList<>(drawn);
            drawn.clear();
            swipeLeft(curl);
        }
        // Counted does not override equals, so List.equals matches the wrapper objects themselves:
        // each word must be drawn exactly once and in order across pages; a word drawn twice on a
        // page also breaks the match.
        assertEquals(words, all);
    }

    /** A rotated screen shows the same page again from the kept words, without loading again. */
    @Test
    public void recreatedViewerShowsThePageWithoutReloading() {
        ActivityController<BrowseOrEditActivity> controller = Robolectric.buildActivity(BrowseOrEditActivity.class, tapNote(mainActivity()));
        memoryClass(controller.get());
        Page before = look(loaded(controller.setup().get(), R.id.container));
        controller.recreate();
        settle();
        FragmentActivity recreated = controller.get();
        // No showLoad fragment after recreating means the words were kept and no new load started.
        assertNull(recreated.getSupportFragmentManager().findFragmentByTag("showLoad"));
        Page after = look(fragment(recreated, R.id.container));
        assertEquals(before.red, after.red);
        assertEquals(before.ink, after.ink);
    }

    /** A phone of a low memory class (16 MB) opens the note in the viewer and then in the editor. */
    @Test
    public void lowMemoryClassOpensViewerAndEditor() {
        ActivityController<BrowseOrEditActivity> controller = Robolectric.buildActivity(BrowseOrEditActivity.class, tapNote(mainActivity()));
        // The memory class is set on each controller before setup, first for the viewer and again
        // for the editor's activity.
        shadowOf((ActivityManager) controller.get().getSystemService(Context.ACTIVITY_SERVICE)).setMemoryClass(16);
        BrowserFragment viewer = loaded(controller.setup().get(), R.id.container);
        assertTrue(look(viewer).ink > 500);
        viewer.getView().findViewById(R.id.edit).performClick();
        controller = Robolectric.buildActivity(BrowseOrEditActivity.class, shadowOf(controller.get()).getNextStartedActivity());
        shadowOf((ActivityManager) controller.get().getSystemService(Context.ACTIVITY_SERVICE)).setMemoryClass(16);
        // At memory class 16 the editor intent still gives an EditorFragment in the container.
        assertTrue(controller.setup().get().getSupportFragmentManager().findFragmentById(R.id.container) instanceof EditorFragment);
    }

    /** After the process was killed, the viewer made again from its saved state loads the note again. */
    @Test
    public void restoredViewerLoadsTheNoteAgain() {
        Intent open = tapNote(mainActivity());
        ActivityController<BrowseOrEditActivity> controller = Robolectric.buildActivity(BrowseOrEditActivity.class, open);
        memoryClass(controller.get());
        loaded(controller.setup().get(), R.id.container);
        android.os.Bundle state = new android.os.Bundle();
        // Pause, save state and stop, as the system does before killing the process; a new
        // controller built from the same intent is then set up from that state.
        controller.pause().saveInstanceState(state).stop();
        ActivityController<BrowseOrEditActivity> restored = Robolectric.buildActivity(BrowseOrEditActivity.class, open);
        Page page = look(loaded(restored.setup(state).get(), R.id.container));
        assertTrue(page.red > 500);
        assertTrue(page.ink > 500);
    }

    // ---- helpers ----

    private static void settle() {
        // Moves the main looper's clock 100 ms and runs what falls due, so short delayed posts
        // also happen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** A phone's memory class: the viewer sizes its drawing cache from it (Robolectric's 16 gives room for one page only). */
    private static void memoryClass(Context context) {
        // 128 MB is set on every activity the tests build for viewing, except where a test sets 16
        // itself.
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryClass(128);
    }

    private static MainActivity mainActivity() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Taps the note in the list; returns the activity it starts (none in two panes). */
    private Intent tapNote(MainActivity main) {
        RecyclerView list = main.findViewById(R.id.note_items);
        NoteListAdapter adapter = (NoteListAdapter) list.getAdapter();
        // An array so the lambda can store the index; if the note appears twice the last match
        // wins.
        int[] position = {-1};
        TestNotes.waitFor(() -> {
            for (int i = 0; i < adapter.noteItems.size(); i++) {
                if (adapter.noteItems.get(i).previewFile.equals(note)) position[0] = i;
            }
            return position[0] >= 0;
        });
        // findViewHolderForAdapterPosition returns null for a row not laid out, so the list
        // scrolls there and settles first.
        list.scrollToPosition(position[0]);
        settle();
        list.findViewHolderForAdapterPosition(position[0]).itemView.findViewById(R.id.smContentView).performClick();
        settle();
        return shadowOf(main).getNextStartedActivity();
    }

    private static FragmentActivity start(Intent intent) {
        ActivityController<BrowseOrEditActivity> controller = Robolectric.buildActivity(BrowseOrEditActivity.class, intent);
        memoryClass(controller.get());
        return controller.setup().get();
    }

    private static BrowserFragment fragment(FragmentActivity activity, int container) {
        return (BrowserFragment) activity.getSupportFragmentManager().findFragmentById(container);
    }

    /** Waits while the progress dialog of the load shows. */
    private static BrowserFragment loaded(FragmentActivity activity, int container) {
        settle();
        // The progress dialog's fragment disappears when the load ends, so its absence marks the
        // load as done.
        TestNotes.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("showLoad") == null);
        settle();
        return fragment(activity, container);
    }

    private static PagedItemList shown(BrowserFragment viewer) {
        try {
            // pagedItems is private, so reflection reads it; a renamed field fails the test with
            // an AssertionError.
            java.lang.reflect.Field field = BrowserFragment.class.getDeclaredField("pagedItems");
            field.setAccessible(true);
            return (PagedItemList) field.get(viewer);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void touch(View view, int action, float x) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, at mid-height, so each DOWN and UP pair is a
        // single tap or swipe.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, view.getHeight() / 2f, 0));
    }

    private static void drag(View bar, float x) {
        touch(bar, MotionEvent.ACTION_DOWN, x);
        touch(bar, MotionEvent.ACTION_UP, x);
        settle();
    }

    private static void swipeLeft(View view) {
        // From 90 % to 10 % of the width with no MOVE events between, a fast swipe to the left.
        touch(view, MotionEvent.ACTION_DOWN, view.getWidth() * 0.9f);
        touch(view, MotionEvent.ACTION_UP, view.getWidth() * 0.1f);
        settle();
    }

    /** Pixels of the page the viewer shows: drawings, ink of the words, the "i / n" label. */
    private static final class Page {
        /**
         * Pixel counts; one pixel can add to the label count as well as to red, blue or ink.
         */
        int red, blue, ink, label;
    }

    private static Page look(BrowserFragment viewer) {
        View curl = viewer.getView().findViewById(R.id.curl);
        Bitmap bitmap = Bitmap.createBitmap(curl.getWidth(), curl.getHeight(), Bitmap.Config.ARGB_8888);
        curl.draw(new Canvas(bitmap));
        // band is where the bottom eighth starts: with a height of 800 it is 700, so label pixels
        // are counted only in rows 700 to 799.
        int w = bitmap.getWidth(), h = bitmap.getHeight(), band = h - h / 8;
        int[] px = new int[w * h];
        bitmap.getPixels(px, 0, w, 0, 0, w, h);
        Page page = new Page();
        int primary = viewer.getResources().getColor(R.color.colorPrimary);
        for (int i = 0; i < px.length; i++) {
            int r = Color.red(px[i]), g = Color.green(px[i]), b = Color.blue(px[i]);
            // Strong red with little green and blue counts as red, and the same rule by channel
            // gives blue; all three channels under 60 counts as ink.
            if (r > 200 && g < 80 && b < 80) page.red++;
            if (b > 200 && r < 80 && g < 80) page.blue++;
            if (r < 60 && g < 60 && b < 60) page.ink++;
            // The label counts pixels whose channels differ from colorPrimary by less than 40 in
            // total.
            if (i >= band * w && Math.abs(r - Color.red(primary)) + Math.abs(g - Color.green(primary))
                    + Math.abs(b - Color.blue(primary)) < 40) page.label++;
        }
        return page;
    }

    /** A word that notes when it is drawn. */
    private static final class Counted implements WriteItem {
        final WriteItem item;
        final List<WriteItem> drawn;

        Counted(WriteItem item, List<WriteItem> drawn) {
            this.item = item;
            this.drawn = drawn;
        }

        public ItemType getType() { return item.getType(); }
        /**
         * Records on every draw before drawing, so a page drawn twice adds its words twice.
         */
        public void draw(Canvas canvas) { drawn.add(this); item.draw(canvas); }
        public ByteBuffer toBytes() { return item.toBytes(); }
        public int getWidth() { return item.getWidth(); }
        public int getRatio() { return item.getRatio(); }
        public int getHeight() { return item.getHeight(); }
    }
}
