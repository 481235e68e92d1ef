/*
 * Drives the handwriting editor the way a user would, through Robolectric. Tests open
 * BrowseOrEditActivity either from MainActivity's FAB or with an explicit editor type and note
 * file. They write words by sending touch strokes to the PatchWriteView pad and press the editor's
 * buttons, menu items and popups. They then check the PagedItemList behind the page view, pixels
 * of the drawn page, saved note files and stored preferences. A SurfaceView shadow gives each
 * surface a holder whose canvas draws into a bitmap, so page drawing can be checked. setUp clears
 * storage before each test. The helpers idle the main looper after acting, and TestNotes.waitFor
 * covers work that ends on other threads.
 */
package org.peltevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.util.Pair;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.peltevia.activity.BrowseOrEditActivity;
import org.peltevia.activity.MainActivity;
import org.peltevia.adapter.NoteListAdapter;
import org.peltevia.browser.EditorFragment;
import org.peltevia.database.CacheQueries;
import org.peltevia.dialog.AdjustPatchSizeFragment;
import org.peltevia.handwrite.draw.EditorSurfaceView;
import org.peltevia.handwrite.draw.LineStart;
import org.peltevia.handwrite.draw.PageRenderer;
import org.peltevia.handwrite.io.HandwriteSaveTask;
import org.peltevia.handwrite.item.ElementFactory;
import org.peltevia.handwrite.item.HandwriteWordA6Item;
import org.peltevia.handwrite.item.PagedItemList;
import org.peltevia.handwrite.item.WriteItem;
import org.peltevia.handwrite.pen.PenType;
import org.peltevia.handwrite.render.RenderThread;
import org.peltevia.handwrite.view2.PatchWriteView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

/** The editor (BrowseOrEditActivity types 5 and 6 with EditorFragment), run as a user runs it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = EditorTest.BitmapSurfaceView.class)
public class EditorTest {

    /** The host gives a SurfaceView no surface: here the page draws into a bitmap of the view's size. */
    @Implements(SurfaceView.class)
    public static class BitmapSurfaceView extends ShadowSurfaceView {
        /**
         * The shadowed view itself; its current size decides the size of the bitmap the page is
         * drawn into.
         */
        @RealObject SurfaceView real;
        /**
         * Written by whichever thread locks the canvas and read by the test thread, so it is
         * volatile.
         */
        volatile Bitmap page;
        private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
            @Override public Canvas lockCanvas() {
                // A new bitmap is made when there is none yet or when the view's size has changed.
                // Math.max keeps both sides at least 1, because Bitmap.createBitmap rejects a
                // width or height of zero, as an unlaid-out view would have.
                if (page == null || page.getWidth() != real.getWidth() || page.getHeight() != real.getHeight())
                    page = Bitmap.createBitmap(Math.max(real.getWidth(), 1), Math.max(real.getHeight(), 1), Bitmap.Config.ARGB_8888);
                return new Canvas(page);
            }

            // The dirty rectangle is ignored, and the whole bitmap is handed out each time.
            @Override public Canvas lockCanvas(Rect dirty) {
                return lockCanvas();
            }
        };

        /**
         * Every SurfaceView in these tests returns this one holder, so callbacks and canvas locks
         * from the page view go through the fake.
         */
        @Implementation protected SurfaceHolder getHolder() {
            return holder;
        }
    }

    private Application app;
    private ActivityController<BrowseOrEditActivity> controller;
    private BrowseOrEditActivity activity;
    private EditorFragment editor;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // AppDirs keeps the first test's storage root: start each test with no notes there
        org.apache.commons.io.FileUtils.deleteQuietly(AppDirs.getAppDir());
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // a phone's memory class (the host reports 0, which gives the scrawl cache room for one page only)
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryClass(256);
    }

    /**
     * Each call builds and sets up a new MainActivity from the launcher intent; nothing is carried
     * over from an earlier call.
     */
    private MainActivity main() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage("org.peltevia");
        return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    }

    /** Taps MainActivity's FAB and starts the editor it asks for. */
    private void openFromFab() {
        MainActivity main = main();
        main.findViewById(R.id.fab).performClick();
        // The FAB only asks for an activity; getNextStartedActivity returns that intent, and
        // open() builds the editor from it.
        open(shadowOf(main).getNextStartedActivity());
    }

    private void open(Intent intent) {
        controller = Robolectric.buildActivity(BrowseOrEditActivity.class, intent).setup();
        activity = controller.get();
        // Running the posted work first means fragment work queued during setup has finished
        // before the container is searched for the EditorFragment.
        idle(0);
        editor = (EditorFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * Advances the paused main looper's clock by ms and runs every task due within that time; 0
     * runs only what is already due.
     */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private EditorSurfaceView pageView() {
        return activity.findViewById(R.id.editorSurfaceView);
    }

    private PagedItemList page() {
        return pageView().pagedItems;
    }

    private PatchWriteView pad() {
        // The pad is expected to be the first child of the writer container; the cast fails if
        // another view stands there.
        return (PatchWriteView) ((ViewGroup) activity.findViewById(R.id.writerContainer)).getChildAt(0);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle(0);
    }

    private void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        idle(0);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** One stroke: down, moves, up, 8 ms apart. */
    static void stroke(View view, float... xy) {
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < xy.length; i += 2) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xy.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // Every event shares t as its down time and has no meta state; only the event time
            // advances.
            MotionEvent e = MotionEvent.obtain(t, t + i * 4, action, xy[i], xy[i + 1], 0);
            view.dispatchTouchEvent(e);
            e.recycle();
        }
    }

    /** Writes one word on the pad at x and waits past the finish time for the renderer's word. */
    private void word(float x) {
        // The count is taken before the stroke, so the wait below is for a new item and not for
        // one already on the page.
        int n = page().getItemCount();
        // A five-point zigzag 80 px wide between about y 30 and y 280, starting at x.
        stroke(pad(), x, 260, x + 20, 30, x + 40, 280, x + 60, 40, x + 80, 270);
        // Idling past the pad's finish time lets its delayed hand-off to the renderer run; the
        // word then arrives on the page later, so it is waited for.
        idle(pad().getWriteFinishTime() + 100);
        TestNotes.waitFor(() -> page().getItemCount() > n);
    }

    private void tap(float x, float y) {
        // Down and up at the same point make a tap with no movement.
        stroke(pad(), x, y, x, y);
        idle(0);
    }

    private void save() {
        // The flag is cleared first, so the wait ends on this save and not on an earlier one.
        editor.saved = false;
        menu(R.id.saveFile);
        TestNotes.waitFor(() -> editor.saved);
    }

    /** Whether some pixel is near the colour (each channel within 60, mostly opaque). */
    private static boolean hasColor(Bitmap bitmap, int color) {
        for (int y = 0; y < bitmap.getHeight(); y++)
            for (int x = 0; x < bitmap.getWidth(); x++) {
                int p = bitmap.getPixel(x, y);
                // A pixel matches when its alpha is over 100 and each channel is within 59 of the
                // target. Against 0xFFD32F2F (211, 47, 47), an opaque (200, 60, 50) matches, while
                // black fails on red by 211.
                if (Color.alpha(p) > 100 && Math.abs(Color.red(p) - Color.red(color)) < 60
                        && Math.abs(Color.green(p) - Color.green(color)) < 60 && Math.abs(Color.blue(p) - Color.blue(color)) < 60) return true;
            }
        return false;
    }

    /** Saved notes other than the shipped sample. */
    private List<String> notes() throws Exception {
        // Names shipped under the defaultfiles assets are left out, so a new install's sample
        // never counts as a saved note.
        List<String> assets = java.util.Arrays.asList(app.getAssets().list("defaultfiles"));
        List<String> names = new java.util.ArrayList<>();
        for (String n : AppDirs.getDataDir().list()) if (n.endsWith(".bin.gzip") && !assets.contains(n)) names.add(n);
        // Sorted by name so that indexes stay the same between calls.
        java.util.Collections.sort(names);
        return names;
    }

    private List<WriteItem> load(File note) {
        // Type 5 with sf_load_file opens that note, and the test takes editor.saved as the sign
        // that loading has ended.
        open(new Intent(app, BrowseOrEditActivity.class).putExtra("editor_type", 5).putExtra("sf_load_file", note));
        TestNotes.waitFor(() -> editor.saved);
        return page().getItems();
    }

    @Test
    public void handwritingBecomesWordsAtTheCursor() {
        openFromFab();
        word(20);
        assertEquals(1, page().getItemCount());
        WriteItem first = page().getItems().get(0);
        assertTrue(first instanceof HandwriteWordA6Item);
        // After one word, the cursor stands behind it at position 1.
        assertEquals(1, page().position);
        // the page shows it: ink where the first word stands
        BitmapSurfaceView surface = Shadow.extract(pageView());
        // Only the top-left area, one pixel narrower than the first word and two pixels shorter
        // than forty dp, is searched for black, so the ink found is that word's.
        TestNotes.waitFor(() -> surface.page != null && hasColor(Bitmap.createBitmap(surface.page, 0, 0,
                first.getWidth() - 1, AnotherWriter.fortyDp.intValue() - 2), Color.BLACK));
        // a short tap before the word moves the cursor there; the next word goes in front
        tap(1, 20);
        assertEquals(0, page().position);
        assertEquals(1, page().getItemCount());
        word(20);
        assertEquals(2, page().getItemCount());
        // The first word is the same object, moved to index 1 by the new word inserted in front of
        // it; the cursor is behind the new word.
        assertSame(first, page().getItems().get(1));
        assertEquals(1, page().position);
    }

    @Test
    public void tapPlacesCursorByLine() throws Exception {
        openFromFab();
        // Thirty spaces are enough to make the layout open a second line.
        for (int i = 0; i < 30; i++) click(R.id.spaceBtn);
        PageRenderer renderer = pageView().renderer;
        TestNotes.waitFor(() -> renderer.lineStarts.size() == 2);
        Thread.sleep(300); // the draw thread finishes the queued pages
        // the first item that no longer fits on line 1 opens line 2
        int width = page().getItems().get(0).getWidth(), x = 0, wrapped = 0;
        while (x + width < page().lineWidth) {
            x += width;
            wrapped++;
        }
        LineStart line2 = renderer.lineStarts.get(1);
        assertEquals(wrapped, line2.index);
        tap(1, line2.position.y + 5);
        assertEquals(wrapped, page().position);
        // right of the last item on line 1: the end of line 1
        tap(page().lineWidth - 2, 20);
        assertEquals(wrapped, page().position);
        // below every line: the end of the text
        tap(1, line2.position.y + 2 * renderer.lineHeight);
        assertEquals(30, page().position);
    }

    @Test
    public void keysEditAndTurnPages() {
        openFromFab();
        word(20);
        click(R.id.spaceBtn);
        click(R.id.enterBtn);
        // One word, one space and one line break give three items.
        assertEquals(3, page().getItemCount());
        click(R.id.delBtn);
        assertEquals(2, page().getItemCount());
        // holding Delete repeats it
        View del = activity.findViewById(R.id.delBtn);
        long t = SystemClock.uptimeMillis();
        // Down, then 1000 ms of main-looper time, then up: the repeat removes the two items left
        // after the single delete.
        del.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        idle(1000);
        del.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 5, 5, 0));
        assertEquals(0, page().getItemCount());
        // a hold that is cancelled (a parent took the touch) stops repeating
        idle(0);
        for (int i = 0; i < 3; i++) click(R.id.spaceBtn);
        // A cancel right after the down, followed by the same 1000 ms, must leave the three new
        // spaces in place.
        del.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        del.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_CANCEL, 5, 5, 0));
        idle(1000);
        assertEquals(3, page().getItemCount());
        assertEquals("1 / 1", text(R.id.pages));
        // Enter until a second page begins
        while (page().pageStarts.size() < 2) click(R.id.enterBtn);
        // The page counter of each panel shows the same page.
        assertEquals("2 / 2", text(R.id.pages));
        assertEquals("2 / 2", text(R.id.pages1));
        click(R.id.prevPageBtn);
        assertEquals("1 / 2", text(R.id.pages));
        // Going back a page puts the cursor at the start of page 1, position 0.
        assertEquals(0, page().position);
        click(R.id.nextPageBtn);
        assertEquals("2 / 2", text(R.id.pages1));
        // The second panel's buttons turn the page too, as pageIndex shows.
        click(R.id.nextPageBtn1);
        assertEquals(1, page().pageIndex);
        click(R.id.prevPageBtn1);
        assertEquals("1 / 2", text(R.id.pages1));
        click(R.id.prevPageBtn1);
        assertEquals(0, page().pageIndex);
    }

    @Test
    public void saveBackPauseAndReopen() throws Exception {
        MainActivity main = main();
        ViewGroup drawer = main.findViewById(R.id.notesDir);
        ((android.widget.ExpandableListView) drawer).expandGroup(0);
        // the drawer (under its header): local group, "default", then the first folder
        ((android.widget.ExpandableListView) drawer).performItemClick(null, 3, 0);
        main.findViewById(R.id.fab).performClick();
        Intent fab = shadowOf(main).getNextStartedActivity();
        // The FAB's intent carries the selected folder's id, which the saved note must record.
        String folder = fab.getStringExtra("file_dir_id");
        assertNotNull(folder);
        open(fab);
        word(20);
        menu(R.id.saveFile);
        TestNotes.waitFor(() -> editor.saved);
        assertEquals(1, notes().size());
        String name = notes().get(0).replace(".gzip", "");
        // The data file name is fourteen digits followed by .bin; the .gzip suffix is taken off
        // first.
        assertTrue(name.matches("\\d{14}\\.bin"));
        // Saving also writes one preview cache file whose name starts with the note's name and a
        // dash.
        assertEquals(1, AppDirs.getPreviewCacheDir(app).listFiles((d, n) -> n.startsWith(name + "-")).length);
        assertEquals(folder, CacheQueries.queryFileDetails().get(name).get("folder_id"));
        // Back with unsaved words saves first, then leaves
        word(120);
        // Back is pressed with a second word unsaved; the note is saved first and the activity
        // finishes afterwards.
        activity.onBackPressed();
        TestNotes.waitFor(() -> activity.isFinishing());
        File note = new File(AppDirs.getDataDir(), name);
        assertEquals(2, load(note).size());
        // the list shows it
        main = main();
        ((android.widget.ExpandableListView) main.findViewById(R.id.notesDir)).performItemClick(null, 3, 0);
        NoteListAdapter list = (NoteListAdapter) ((RecyclerView) main.findViewById(R.id.note_items)).getAdapter();
        TestNotes.waitFor(() -> list.noteItems.stream().anyMatch(n -> n.previewFile.equals(note)));
        // pause saves too; reopening with type 5 brings the same words back
        open(new Intent(app, BrowseOrEditActivity.class).putExtra("editor_type", 5).putExtra("sf_load_file", note));
        TestNotes.waitFor(() -> editor.saved);
        word(200);
        List<WriteItem> words = page().getItems();
        // Pausing saves the third word without any menu action.
        controller.pause();
        TestNotes.waitFor(() -> editor.saved);
        List<WriteItem> back = load(note);
        assertEquals(3, back.size());
        // A reloaded word matches the one written in its original width and in its first stroke's
        // stored values.
        for (int i = 0; i < 3; i++) {
            HandwriteWordA6Item was = (HandwriteWordA6Item) words.get(i), is = (HandwriteWordA6Item) back.get(i);
            assertEquals(was.originalWidth, is.originalWidth);
            assertTrue(java.util.Arrays.equals(was.strokes.get(0), is.strokes.get(0)));
        }
    }

    /** Cancelling a save while it writes the words stops it and keeps the note as last saved. */
    @Test
    public void cancelledSaveKeepsNote() {
        MainActivity main = main();
        // The note starts saved with three words; the save below tries to replace them with five.
        File note = TestNotes.saveNote(main, 3);
        List<WriteItem> words = TestNotes.render(5);
        HandwriteSaveTask task = new HandwriteSaveTask(main, null, null, null);
        // Reading the third word cancels the task, which stands for the user cancelling partway
        // through the write.
        List<WriteItem> cancelling = new java.util.AbstractList<WriteItem>() {
            @Override public WriteItem get(int i) {
                if (i == 2) task.cancel(false); // the user cancels while word 3 is written
                return words.get(i);
            }

            @Override public int size() {
                return words.size();
            }
        };
        // The task is given the existing note file and the cancelling list as one pair.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Pair.create(note, cancelling));
        TestNotes.waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        // After the cancelled save, the note still loads with the three words of its last full
        // save.
        assertEquals(3, load(note).size());
    }

    /** A new intent while an editor shows puts its editor in that one's place; the unsaved words are saved. */
    @Test
    public void newIntentReplacesTheEditor() throws Exception {
        openFromFab();
        word(20);
        EditorFragment first = editor;
        // Type 6 arrives through onNewIntent while the first editor holds an unsaved word.
        controller.newIntent(new Intent(app, BrowseOrEditActivity.class).putExtra("editor_type", 6));
        idle(0);
        // Exactly one fragment stays in the container: the new editor took the old one's place.
        assertEquals(1, activity.getSupportFragmentManager().getFragments().stream().filter(f -> f.getId() == R.id.container).count());
        TestNotes.waitFor(() -> first.saved);
        assertEquals(1, notes().size());
    }

    @Test
    public void drawingIsKeptPerPage() {
        openFromFab();
        word(20);
        // The handwrite button switches to the drawing panel and hides the pad; the idle lets
        // delayed panel changes run.
        click(R.id.handwrite);
        idle(1000);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.scrawlPanel).getVisibility());
        assertEquals(View.GONE, pad().getVisibility());
        click(R.id.more1);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.scrawlPanelExtra).getVisibility());
        // pen type list: pencil, brush, dashed
        click(R.id.penType);
        ListView types = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
        assertEquals(3, types.getAdapter().getCount());
        // Position 2 picks the dashed pencil, matching PenTypePopup's order: pencil, brush,
        // dashed.
        types.performItemClick(null, 2, 2);
        assertEquals(PenType.PENCIL_DASH, pageView().penType);
        click(R.id.penType);
        types.performItemClick(null, 1, 1);
        assertEquals(PenType.BRUSH, pageView().penType);
        // colour and width
        click(R.id.paletteBtn);
        // Swatch 2 is the palette's 0xFFD32F2F, the colour searched for below.
        swatch(2).performClick();
        click(R.id.strokeWidthBtn);
        ((SeekBar) shadowOf(app).getLatestPopupWindow().getContentView()).setProgress(15);
        // Progress 15 gives a minimum width of 16 units, each converted at xdpi / 160 pixels,
        // within one pixel.
        assertEquals(16f * app.getResources().getDisplayMetrics().xdpi / 160f, pageView().getMinWidth(), 1f);
        stroke(pageView(), 50, 50, 100, 100, 150, 80, 200, 200, 250, 150);
        assertTrue(pageView().hasScrawl);
        // turning the page saves this page's drawing as <note dir>/<base>/1.png
        while (page().pageStarts.size() < 2) click(R.id.enterBtn);
        File[] noteDirs = AppDirs.getDataDir().listFiles(File::isDirectory);
        assertEquals(1, noteDirs.length);
        File png = new File(noteDirs[0], "1.png");
        // hasScrawl going false shows page 1 was saved and the empty drawing of page 2 loaded.
        TestNotes.waitFor(() -> !pageView().hasScrawl); // saved, then page 2's (none) loaded
        assertTrue(hasColor(BitmapFactory.decodeFile(png.getPath()), 0xFFD32F2F));
        // back on page 1 the drawing is loaded again
        click(R.id.prevPageBtn1);
        TestNotes.waitFor(() -> pageView().hasScrawl);
        assertTrue(hasColor(pageView().getScrawl(), 0xFFD32F2F));
        // eraser: drawing over the line takes it away
        click(R.id.eraseBtn);
        assertEquals(PenType.PENCIL, pageView().penType);
        // Horizontal strokes every 8 px, from y 20 to y 236 and from x 10 to x 310, cover the
        // earlier line, which lay between 50 and 250 in both x and y.
        for (int y = 20; y < 240; y += 8) stroke(pageView(), 10, y, 60, y, 110, y, 160, y, 210, y, 260, y, 300, y, 310, y);
        assertFalse(hasColor(pageView().getScrawl(), 0xFFD32F2F));
        // clear, then save: the page's drawing is saved empty
        click(R.id.clearBtn);
        assertFalse(pageView().hasScrawl);
        // After clear, a save writes the page's png again without the red line.
        save();
        assertFalse(hasColor(BitmapFactory.decodeFile(png.getPath()), 0xFFD32F2F));
        // The scrawl button leads back to the handwriting panel and shows the pad again.
        click(R.id.scrawl);
        idle(1000);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.handwritePanel).getVisibility());
        assertEquals(View.VISIBLE, pad().getVisibility());
    }

    /** A page view taken out of its window and put back draws again. */
    @Test
    public void drawingAfterReattach() {
        openFromFab();
        click(R.id.handwrite);
        idle(1000);
        EditorSurfaceView view = pageView();
        stroke(view, 50, 50, 100, 100, 150, 80);
        ViewGroup parent = (ViewGroup) view.getParent();
        // Removing the view and adding it again detaches it from the window and attaches it anew;
        // the second stroke must still reach its drawing.
        parent.removeView(view);
        parent.addView(view, 0);
        stroke(view, 50, 50, 100, 100, 150, 80);
        assertTrue(hasColor(view.getScrawl(), Color.BLACK));
    }

    /** Leaving the app and coming back keeps the page's drawing. */
    @Test
    public void drawingStaysWhenTheAppComesBack() throws Exception {
        openFromFab();
        word(20);
        click(R.id.handwrite);
        idle(1000);
        stroke(pageView(), 50, 50, 100, 100, 150, 80, 200, 200, 250, 150);
        // A full leave of the app: pause, save state and stop, as when another app comes forward.
        controller.pause().saveInstanceState(new android.os.Bundle()).stop();
        TestNotes.waitFor(() -> editor.saved);
        // The drawing is saved on its own thread, and the sleep gives that thread time to finish
        // before the restart.
        Thread.sleep(500); // the scrawl thread saves the page
        controller.restart().resume();
        idle(0);
        assertTrue(pageView().hasScrawl);
    }

    /** The i-th colour of the palette popup now showing. */
    private View swatch(int i) {
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        // The content view's first child is the palette's first row, so i picks within that row
        // and has to be below six.
        return ((ViewGroup) ((ViewGroup) popup.getContentView()).getChildAt(0)).getChildAt(i);
    }

    @Test
    public void wordLookPopups() {
        openFromFab();
        // Preferences named "settings", where the pad's word settings are checked.
        SharedPreferences prefs = app.getSharedPreferences("settings", Context.MODE_PRIVATE);
        click(R.id.more);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.handwritePanelExtra).getVisibility());
        click(R.id.wordPaletteBtn);
        swatch(2).performClick();
        // Picking a word colour closes the extra panel.
        assertEquals(View.GONE, activity.findViewById(R.id.handwritePanelExtra).getVisibility());
        click(R.id.more);
        click(R.id.patchFontSize);
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        ((SeekBar) ((ViewGroup) popup.getContentView()).getChildAt(1)).setProgress(130);
        assertEquals(150, prefs.getInt("word_size", 0));
        assertEquals(1.5f, pad().getFontScale(), 0.001f);
        popup.dismiss();
        click(R.id.more);
        click(R.id.patchFontStrokeWidth);
        popup = shadowOf(app).getLatestPopupWindow();
        ViewGroup strokeBar = (ViewGroup) popup.getContentView();
        assertEquals("Stroke size: 1", ((TextView) strokeBar.getChildAt(0)).getText().toString());
        ((SeekBar) strokeBar.getChildAt(1)).setProgress(4);
        assertEquals(5, prefs.getInt("word_stroke_size", 0));
        popup.dismiss();
        word(20);
        HandwriteWordA6Item word = (HandwriteWordA6Item) page().getItems().get(0);
        // The next word takes the chosen red and the stroke size of 5.
        assertEquals(0xFFD32F2F, word.color);
        assertEquals(5, word.strokeWidth);
        // multi-line: a word spans the pad's line count
        click(R.id.more);
        click(R.id.patchLinesEnableBtn);
        word(20);
        // With multi-line words on, the new word's ratio equals the pad's line count.
        assertEquals(pad().getPatchLines(), page().getItems().get(1).getRatio());
    }

    @Test
    public void newFileDialog() throws Exception {
        openFromFab();
        // an empty note: Save and Export only say so, New file asks nothing
        menu(R.id.editorExport);
        assertEquals(app.getString(R.string.content_is_empty), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        menu(R.id.saveFile);
        assertEquals(app.getString(R.string.content_is_empty), ShadowToast.getTextOfLatestToast());
        menu(R.id.newFile);
        // New file on an empty note opens no dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        word(20);
        save();
        File first = new File(AppDirs.getDataDir(), notes().get(0));
        long firstSize = first.length();
        // unsaved work: "create, don't save" clears and the next save makes a new note
        word(120);
        menu(R.id.newFile);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The neutral button creates a new note without saving: the page is cleared and the first
        // note keeps its size.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle(0);
        assertEquals(0, page().getItemCount());
        Thread.sleep(1100);
        word(20);
        save();
        assertEquals(firstSize, first.length());
        // The next save makes a second note file instead of rewriting the first.
        assertEquals(2, notes().size());
        File second = new File(AppDirs.getDataDir(), notes().get(1).replace(".gzip", ""));
        // "create and save" saves, then clears
        Thread.sleep(1100);
        word(120);
        menu(R.id.newFile);
        // The positive button saves first, then clears; the word count of the second note rises
        // from one to two.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestNotes.waitFor(() -> page().getItemCount() == 0);
        assertEquals(2, notes().size());
        assertEquals(2, load(second).size());
    }

    @Test
    public void patchSettingsApplyAndStay() {
        openFromFab();
        menu(R.id.setting);
        // The settings dialog is looked up by its empty tag.
        AdjustPatchSizeFragment dialog = (AdjustPatchSizeFragment) activity.getSupportFragmentManager().findFragmentByTag("");
        View bars = dialog.getView();
        float oneDp = AnotherWriter.oneDp;
        ((SeekBar) bars.findViewById(R.id.adjustHeight)).setProgress(40);
        ((SeekBar) bars.findViewById(R.id.patchLines)).setProgress(3);
        ((SeekBar) bars.findViewById(R.id.adjustTime)).setProgress(900);
        // The expected values follow from the bars: height progress 40 gives 40 + 60 dp, lines
        // progress 3 gives 5 lines, and time progress 900 gives 1000 ms.
        float height = 40 + 60 * oneDp;
        assertEquals(height, pad().getPatchHeight(), 1f);
        assertEquals(5, pad().getPatchLines());
        assertEquals(1000, pad().getWriteFinishTime());
        SharedPreferences prefs = app.getSharedPreferences("settings", Context.MODE_PRIVATE);
        assertEquals(height, prefs.getFloat("patch_height", 0), 1f);
        assertEquals(5, prefs.getInt("patch_lines", 0));
        assertEquals(1000, prefs.getInt("adjust_time", 0));
        // leaving the app and coming back keeps them
        controller.pause().resume();
        idle(0);
        assertEquals(5, pad().getPatchLines());
        assertEquals(1000, prefs.getInt("adjust_time", 0));
        bars.findViewById(R.id.ok).performClick();
        idle(0);
        // the new finish time holds the word back until it has passed
        stroke(pad(), 20, 90, 40, 10, 60, 90, 80, 20);
        // With a 1000 ms finish time, no word is made 700 ms after the stroke; by 1100 ms one has
        // been made.
        idle(700);
        assertEquals(0, page().getItemCount());
        idle(400);
        TestNotes.waitFor(() -> page().getItemCount() == 1);
        // a new editor's pad reads them back
        openFromFab();
        assertEquals(height, pad().getPatchHeight(), 1f);
        assertEquals(5, pad().getPatchLines());
        assertEquals(1000, pad().getWriteFinishTime());
    }

    /** A zigzag inside the middle of the pad cell at column col, row row of a w by h grid. */
    private void zigzag(float w, float h, int col, int row) {
        // The cell's top-left corner; the zigzag runs between 30 % and 70 % of the cell in both
        // directions.
        float x = col * w, y = row * h;
        stroke(pad(), x + .3f * w, y + .7f * h, x + .4f * w, y + .3f * h, x + .5f * w, y + .7f * h, x + .6f * w, y + .3f * h, x + .7f * w, y + .7f * h);
    }

    @Test
    public void padCellsMakeOneWordEach() {
        openFromFab();
        float w = pad().getWidth() / 2f, h = pad().getHeight() / 2f;
        // Splits the pad into a 2 by 2 grid of half-width, half-height cells.
        pad().recalPatchSize(w, h);
        // two cells of one word: each word has only its own cell's stroke
        zigzag(w, h, 0, 0);
        zigzag(w, h, 1, 0);
        idle(pad().getWriteFinishTime() + 100);
        TestNotes.waitFor(() -> page().getItemCount() == 2);
        // Each of the two words holds only the stroke drawn in its own cell.
        for (WriteItem item : page().getItems()) assertEquals(1, ((HandwriteWordA6Item) item).strokes.size());
        // back in a written cell: that word is sent, and the new stroke's cells make the next word
        zigzag(w, h, 0, 0);
        zigzag(w, h, 0, 1);
        long t = SystemClock.uptimeMillis();
        // A stroke begins low in the top-left cell, at y 0.9 h, and the main looper is idled
        // before its moves.
        pad().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w / 2, h * .9f, 0));
        idle(0);
        for (int i = 1; i <= 4; i++)
            pad().dispatchTouchEvent(MotionEvent.obtain(t, t + 8 * i, i < 4 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP, w * (.3f + i % 2 * .4f), h * (1.2f + .1f * i), 0));
        idle(pad().getWriteFinishTime() + 100);
        TestNotes.waitFor(() -> page().getItemCount() == 6);
        // a cancelled stroke's ink does not come back with the next stroke
        pad().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w * 1.3f, h * 1.5f, 0));
        pad().dispatchTouchEvent(MotionEvent.obtain(t, t + 8, MotionEvent.ACTION_MOVE, w * 1.7f, h * 1.3f, 0));
        pad().dispatchTouchEvent(MotionEvent.obtain(t, t + 16, MotionEvent.ACTION_MOVE, w * 1.3f, h * 1.7f, 0));
        pad().dispatchTouchEvent(MotionEvent.obtain(t, t + 24, MotionEvent.ACTION_CANCEL, w * 1.7f, h * 1.5f, 0));
        zigzag(w, h, 0, 0);
        Bitmap shown = Bitmap.createBitmap(pad().getWidth(), pad().getHeight(), Bitmap.Config.ARGB_8888);
        pad().draw(new Canvas(shown));
        // The top-left cell shows the new zigzag, while the bottom-right cell, inset by two
        // pixels, shows no black from the cancelled stroke.
        assertTrue(hasColor(Bitmap.createBitmap(shown, 0, 0, (int) w, (int) h), Color.BLACK));
        assertFalse(hasColor(Bitmap.createBitmap(shown, (int) w + 2, (int) h + 2, (int) w - 4, (int) h - 4), Color.BLACK));
    }

    @Test
    public void storedWordsReadWhatIsThere() {
        // a damaged stroke length ends the word after its good strokes
        java.nio.ByteBuffer stored = java.nio.ByteBuffer.allocate(2 + 12 + 4 + 16 + 4).put("A1".getBytes()).putInt(0).putInt(80).putInt(40);
        stored.putInt(16).putFloat(1).putFloat(2).putFloat(30).putFloat(20).putInt(-1);
        WriteItem word = ElementFactory.parseElement(stored.array(), RenderThread.RenderSpeed.FATEST, 40f);
        // Writing the parsed word out gives exactly the first 34 bytes: everything up to the
        // damaged length.
        assertTrue(java.util.Arrays.equals(java.util.Arrays.copyOf(stored.array(), 34), word.toBytes().array()));
        // a text word's bytes are all readable
        assertEquals(3, new org.peltevia.handwrite.item.TextWordItem("abc").toBytes().remaining());
    }
}
