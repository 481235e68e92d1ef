/*
 * Robolectric tests that drive MainActivity's note list through real touch, click and menu events,
 * then check files on disk, rows in the cache database through CacheQueries, dialogs, toasts and
 * started intents. Each test seeds notes by copying the first bundled sample asset under timestamp
 * names, and starts the activity through start(), which grants storage and waits for the start-up
 * sync to stop the spinner. emptyStore runs before each test and removeNotes after it, so no test
 * sees another's notes, folders, labels or mapper rows. Helpers idle the main looper after every
 * action, because the activity handles clicks, dialogs and list updates through posted work that
 * must run before assertions.
 */
package org.peltevia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.util.Pair;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.peltevia.activity.BrowseOrEditActivity;
import org.peltevia.activity.MainActivity;
import org.peltevia.activity.SettingActivity;
import org.peltevia.adapter.NoteListAdapter;
import org.peltevia.browser.BrowserFragment;
import org.peltevia.database.CacheQueries;
import org.peltevia.dialog.LabelSettingFragment;
import org.peltevia.dialog.LocalDirFragment;
import org.peltevia.utils.NameChecker;
import org.peltevia.views.LabelView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowView;

/** The note list: what MainActivity does as a user runs it, and the rules it rests on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NoteListTest {

    /**
     * The one permission that start() grants and that the permission tests expect to be requested.
     */
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * The Robolectric application; tests write flags into its "settings" and "SETTINGS" preference
     * files, which are two separate files.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** AppDirs and the database outlive a test: each starts on an empty store. Real draws and animations run the drawer and spinner. */
    @Before
    public void emptyStore() {
        // Runs the @After cleanup first as well, so files left by an earlier run are gone before
        // the drawing flags are switched on below.
        removeNotes();
        ShadowView.setUseRealDrawTraversals(true);
        ShadowView.setUseRealViewAnimations(true);
        // Drops the folder, label and mapper tables and reruns onCreate, so each test sees only
        // the rows onCreate seeds, such as the Diary and Study folders that editFolders expects;
        // "if exists" tolerates a missing table.
        SQLiteDatabase db = CacheQueries.getDbHelper().getWritableDatabase();
        for (String table : new String[]{"table_folder", "table_label", "table_folder_file_mapper"}) {
            db.execSQL("drop table if exists " + table);
        }
        CacheQueries.getDbHelper().onCreate(db);
    }

    @After
    public void removeNotes() {
        ShadowView.setUseRealDrawTraversals(false);
        ShadowView.setUseRealViewAnimations(false);
        // Keeps only files whose names start with "aw.db"; deleteQuietly removes every other
        // entry, directories included, and ignores failures.
        for (File f : AppDirs.getAppDir().listFiles()) {
            if (!f.getName().startsWith("aw.db")) FileUtils.deleteQuietly(f);
        }
    }

    /**
     * Runs every task queued on the main looper right now without advancing its clock.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitForSync(MainActivity activity) {
        // The SwipeRefreshLayout's refreshing state is the signal that a sync is still running.
        SwipeRefreshLayout spinner = activity.findViewById(R.id.swipeRefresh);
        // Idles first, so work posted during setup has run before polling begins.
        idle();
        TestNotes.waitFor(() -> !spinner.isRefreshing());
    }

    /** Starts the launcher with storage allowed and waits for the start-up sync. */
    private MainActivity start() {
        // The grant must come before the activity is built, or onCreate asks for the permission
        // with code 8 and leaves the list unbuilt, as permissionGate shows.
        shadowOf(app).grantPermissions(STORAGE);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitForSync(activity);
        return activity;
    }

    /** Lets the animations run. */
    private static void settle() {
        // Advances the looper clock by one second and runs the delayed tasks that fall due, which
        // is enough for the drawer slide and the pull-to-refresh animation.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static Dialog latestDialog() {
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails the test if the latest dialog was already dismissed, so a stale dialog left in
        // ShadowDialog cannot pass.
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** A note in the app's own format: the shipped sample note copied under another timestamp name. */
    private File note(File dir, String stamp) throws IOException {
        // Writes stamp.bin.gzip but returns the path without ".gzip"; callers use that name as the
        // base name the list shows and append ".gzip" to reach the real file. For example,
        // note(dir, "20200101080000") writes 20200101080000.bin.gzip and returns
        // .../20200101080000.bin, which does not exist on disk.
        String sample = app.getAssets().list("defaultfiles")[0];
        try (InputStream in = app.getAssets().open("defaultfiles/" + sample)) {
            FileUtils.copyInputStreamToFile(in, new File(dir, stamp + ".bin.gzip"));
        }
        return new File(dir, stamp + ".bin");
    }

    private File note(String stamp) throws IOException {
        return note(AppDirs.getDataDir(), stamp);
    }

    private static NoteListAdapter adapter(MainActivity activity) {
        return (NoteListAdapter) ((RecyclerView) activity.findViewById(R.id.note_items)).getAdapter();
    }

    private static List<String> listed(MainActivity activity) {
        List<String> names = new ArrayList<>();
        // Base names in adapter order, which is also the order the rows are shown in.
        for (NoteListAdapter.NoteItem item : adapter(activity).noteItems) names.add(item.baseName);
        return names;
    }

    /** The bound row of a note, scrolled into view. */
    private static View row(MainActivity activity, String baseName) {
        RecyclerView list = activity.findViewById(R.id.note_items);
        // indexOf gives -1 for a note that is not listed, and the lookup below then fails.
        int position = listed(activity).indexOf(baseName);
        list.scrollToPosition(position);
        // The 100 ms of looper time let the list lay out after the scroll; until then
        // findViewHolderForAdapterPosition returns null.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void click(MainActivity activity, String baseName, int viewId) {
        row(activity, baseName).findViewById(viewId).performClick();
        idle();
    }

    /**
     * Presses the positive button of the latest AlertDialog, as a user confirming a delete would.
     */
    private static void confirm() {
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** A long press on a note starts the selection mode. */
    private static void longPress(MainActivity activity, String baseName) {
        View content = row(activity, baseName).findViewById(R.id.smContentView);
        long t = SystemClock.uptimeMillis();
        // The press lands at (10, 10), inside the row's content view.
        content.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // Holds the press for one second of looper time, so the long-press timeout fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Ends the gesture with CANCEL rather than UP, so no tap is delivered on top of the long
        // press.
        content.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_CANCEL, 10, 10, 0));
        idle();
    }

    /** Chooses an item of the selection mode's menu (shown on the bar or in its overflow). */
    private static void actionItem(View view, int id) {
        // Walks the whole view tree; findItem also finds items kept in the overflow because the
        // menu holds all of them, and performIdentifierAction runs the item as if the user had
        // chosen it.
        if (view instanceof ActionMenuView && ((ActionMenuView) view).getMenu().findItem(id) != null) {
            ((MenuBuilder) ((ActionMenuView) view).getMenu()).performIdentifierAction(id, 0);
            idle();
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) actionItem(((ViewGroup) view).getChildAt(i), id);
        }
    }

    /** Taps a folder of the drawer, by its name. */
    private static void tapFolder(MainActivity activity, int group, String name) {
        ExpandableListView tree = activity.findViewById(R.id.notesDir);
        ExpandableListAdapter folders = tree.getExpandableListAdapter();
        for (int child = 0; child < folders.getChildrenCount(group); child++) {
            // Each child of a drawer group is a map whose "cKey" entry is the folder name.
            if (name.equals(((Map<?, ?>) folders.getChild(group, child)).get("cKey"))) {
                // Children are only laid out once their group is expanded, so the group is
                // expanded and the looper idled before the click.
                tree.expandGroup(group);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                // Turns the (group, child) pair into a flat list position; the child view's index
                // is that position minus the first visible one.
                int flat = tree.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
                tree.performItemClick(tree.getChildAt(flat - tree.getFirstVisiblePosition()), flat, child);
                idle();
                return;
            }
        }
        // Reached only when no child of the group carries the name.
        throw new AssertionError("no folder " + name);
    }

    private File preview(MainActivity activity, String baseName) {
        // Preview names are the base name, a dash, 14 digits and ".jpg", for example
        // "20200101080000.bin-20200101000000.jpg"; Pattern.quote makes the dots in the base name
        // literal.
        File[] found = AppDirs.getPreviewCacheDir(activity).listFiles((d, n) -> n.matches(Pattern.quote(baseName) + "-\\d{14}\\.jpg"));
        // Returns null both for no match and for more than one, so a note with two previews also
        // counts as having none.
        return found.length == 1 ? found[0] : null;
    }

    /** The start-up sync gives each note a preview and lists them newest first; a pull syncs again. */
    @Test
    public void syncAtStartAndOnPull() throws Exception {
        File data = AppDirs.getDataDir();
        // TestNotes.saveNote returns a saved note whose file name is expected in the list.
        String saved = TestNotes.saveNote(Robolectric.buildActivity(FragmentActivity.class).setup().get(), 3).getName();
        note(data, "20200101080000");
        // Decompresses the second note to a plain .bin, and the next line deletes its .gzip, so
        // this note exists only in the uncompressed form.
        try (InputStream in = new GZIPInputStream(new FileInputStream(note(data, "20190101080000") + ".gzip"))) {
            FileUtils.copyInputStreamToFile(in, new File(data, "20190101080000.bin"));
        }
        FileUtils.forceDelete(new File(data, "20190101080000.bin.gzip"));
        MainActivity activity = start();

        List<String> expected = new ArrayList<>(List.of(saved, "20200101080000.bin", "20190101080000.bin"));
        // The bundled sample notes appear in the list too, under their asset names with ".gzip"
        // removed.
        for (String asset : app.getAssets().list("defaultfiles")) expected.add(asset.replace(".gzip", ""));
        // Names begin with a timestamp, so reverse string order is newest first.
        expected.sort(Comparator.reverseOrder());
        assertEquals(expected, listed(activity));
        // Every listed note must have exactly one preview, and it must decode as an image.
        for (String name : expected) assertNotNull(name, BitmapFactory.decodeFile(preview(activity, name).getPath()));

        // Added after the start-up sync, so only the pull below can list it.
        note(data, "20210101080000");
        SwipeRefreshLayout spinner = activity.findViewById(R.id.swipeRefresh);
        long t = SystemClock.uptimeMillis();
        float x = spinner.getWidth() / 2f;
        // Builds a downward drag in 11 events: DOWN at y = 10, nine MOVEs 40 px and 20 ms apart,
        // and UP at y = 410.
        for (int i = 0; i <= 10; i++) {
            spinner.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, i == 0 ? MotionEvent.ACTION_DOWN : i == 10
                    ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, x, 10 + i * 40, 0));
        }
        settle();
        TestNotes.waitFor(() -> !spinner.isRefreshing());
        // Exactly one more note than before the pull: the one added at 253.
        assertEquals(expected.size() + 1, listed(activity).size());
        assertNotNull(preview(activity, "20210101080000.bin"));
    }

    /** A note kept both as .bin and as .bin.gzip has one preview, sync after sync. */
    @Test
    public void noteInBothFormsKeepsOnePreview() throws Exception {
        File note = note("20200101080000");
        // Writes the decompressed .bin beside its .gzip, so the same note exists in both forms.
        try (InputStream in = new GZIPInputStream(new FileInputStream(note + ".gzip"))) {
            FileUtils.copyInputStreamToFile(in, note);
        }
        start();
        // More than a second passes between the two starts, so the second sync would not simply
        // reuse the first start's conditions; preview() then returns null if the second sync left
        // a second preview for the note.
        Thread.sleep(1100);
        assertNotNull(preview(start(), note.getName()));
    }

    /** A stray .jpg with no dash in its name leaves the notes listed. */
    @Test
    public void strayImageKeepsTheList() throws Exception {
        // Sets the clear_cache_201606301748 flag before start, as noteInfoSizes also does before
        // placing files in the preview cache.
        app.getSharedPreferences("settings", 0).edit().putBoolean("clear_cache_201606301748", true).commit();
        File note = note("20200101080000");
        // "cover.jpg" has no dash, so it cannot be split into a base name and a timestamp.
        new File(AppDirs.getPreviewCacheDir(app), "cover.jpg").createNewFile();
        assertTrue(listed(start()).contains(note.getName()));
    }

    /** A label_mapper.txt present when the store is first made files its notes in no folder. */
    @Test
    public void mapperFileSeedsNotesInNoFolder() throws Exception {
        // Each line of the mapper file is "baseName,labelId".
        FileUtils.writeStringToFile(new File(AppDirs.getAppDir(), "label_mapper.txt"), "20200101080000.bin,L1\n", "UTF-8");
        SQLiteDatabase db = CacheQueries.getDbHelper().getWritableDatabase();
        // Plain "drop table" is used because emptyStore has just created the tables; onCreate then
        // reads the mapper file while it rebuilds them.
        for (String table : new String[]{"table_folder", "table_label", "table_folder_file_mapper"}) db.execSQL("drop table " + table);
        CacheQueries.getDbHelper().onCreate(db);
        assertNull(CacheQueries.queryFileDetails().get("20200101080000.bin").get("folder_id"));
    }

    /** One pane: a tap opens the note in BrowseOrEditActivity as editor type 7. */
    @Test
    public void tapOpensNote() throws Exception {
        File note = note("20200101080000");
        MainActivity activity = start();
        // The default test screen is a single pane.
        assertEquals(AnotherWriter.ScreenType.MODE_SINGLE, AnotherWriter.screenType);
        click(activity, note.getName(), R.id.smContentView);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(BrowseOrEditActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(7, intent.getIntExtra("editor_type", 0));
        // The extra carries the .bin path returned by note(), not the .gzip file on disk.
        assertEquals(note, intent.getSerializableExtra("sf_load_file"));
    }

    /** Two panes: the viewer replaces what the right pane showed. */
    @Test
    @Config(qualifiers = "sw600dp-w820dp-h1200dp")
    public void tapShowsNoteInSecondPane() throws Exception {
        File first = note("20200101080000");
        File second = note("20190101080000");
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryClass(128);
        MainActivity activity = start();
        assertEquals(AnotherWriter.ScreenType.MODE_DUAL, AnotherWriter.screenType);
        ViewGroup pane = activity.findViewById(R.id.twopane_container);
        // The second tap must replace the first viewer, so the pane still holds a single child.
        for (File note : new File[]{first, second}) {
            click(activity, note.getName(), R.id.smContentView);
            Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.twopane_container);
            assertTrue(shown instanceof BrowserFragment);
            assertEquals(note, shown.getArguments().getSerializable("sf_load_file"));
            assertEquals(1, pane.getChildCount());
        }
        // In two panes a tap starts no activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /** The swipe menu's delete removes the data file, raw folder, previews and mapper row after a confirm. */
    @Test
    public void deleteNote() throws Exception {
        File note = note("20200101080000");
        // The drawing's parent is the note's raw folder, which the delete must remove as a whole.
        File drawing = TestNotes.addDrawing(note, 1, Color.RED);
        MainActivity activity = start();
        // Gives the note a mapper row through its label column, so the test can check that the
        // delete removes the row.
        CacheQueries.setFileColumn(note.getName(), "label_id", "x");
        click(activity, note.getName(), R.id.del_btn);
        confirm();
        // The note's real file is the .gzip, as note() wrote it.
        assertFalse(new File(note + ".gzip").exists());
        assertFalse(drawing.getParentFile().exists());
        assertNull(preview(activity, note.getName()));
        assertFalse(CacheQueries.queryFileLabels().containsKey(note.getName()));
        assertFalse(listed(activity).contains(note.getName()));
    }

    /** A long press starts the selection; select all, untick one by a tap, delete the rest. */
    @Test
    public void deleteSelected() throws Exception {
        File kept = note("20200101080000");
        note("20190101080000");
        MainActivity activity = start();
        // The long press only turns on selection mode and shows the tick boxes;
        // moveToFolderAndFilter depends on the same behaviour.
        longPress(activity, kept.getName());
        assertEquals(View.VISIBLE, row(activity, kept.getName()).findViewById(R.id.itemSelect).getVisibility());
        View decor = activity.getWindow().getDecorView();
        actionItem(decor, R.id.selectAllFile);
        // In selection mode a tap toggles the row's tick instead of opening the note, which the
        // next line checks.
        click(activity, kept.getName(), R.id.smContentView);
        assertNull(shadowOf(activity).getNextStartedActivity());
        actionItem(decor, R.id.delFile);
        confirm();
        assertEquals(List.of(kept.getName()), listed(activity));
        // Only the unticked note's .gzip remains in the data folder.
        assertEquals(List.of(kept.getName() + ".gzip"), List.of(AppDirs.getDataDir().list()));
        // Deleting ends the selection mode.
        assertFalse(adapter(activity).selectionMode);
    }

    /** The swipe menu's export loads the note behind a progress dialog, then opens the export dialog. */
    @Test
    public void exportOpensDialog() throws Exception {
        File note = note("20200101080000");
        MainActivity activity = start();
        click(activity, note.getName(), R.id.export_btn);
        // Polls until the latest dialog is the export dialog, which holds the exportFileName
        // field.
        TestNotes.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.exportFileName) != null);
        // The progress fragment tagged "showLoad" must be gone by the time the export dialog
        // shows.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("showLoad"));
    }

    /** The swipe menu's info shows create and modify time, path and size. */
    @Test
    public void noteInfo() throws Exception {
        // The creation time comes from the name: 20200102030405 is shown as "20年01月02日 03:04", a
        // two-digit year down to minutes, while the modified time may be anything.
        File note = note("20200102030405");
        MainActivity activity = start();
        click(activity, note.getName(), R.id.note_info);
        String info = text(latestDialog(), android.R.id.message);
        assertTrue(info, info.matches("Created:20年01月02日 03:04\nModified:\\d\\d年\\d\\d月\\d\\d日 \\d\\d:\\d\\d\n"
                + Pattern.quote("Path:" + note + ".gzip\nSize:" + new File(note + ".gzip").length() + " B\n")));
    }

    /** Info prefers the .gzip file, shows 0 B for a missing one, and picks the unit by size. */
    @Test
    public void noteInfoSizes() throws Exception {
        app.getSharedPreferences("settings", 0).edit().putBoolean("clear_cache_201606301748", true).commit();
        File data = AppDirs.getDataDir();
        // Each case is {file name, length or null, shown size}: 1536 / 1024 gives "1.5 KB",
        // 157286400 / 1048576 gives "150 MB", and a file never created shows "0 B".
        String[][] cases = {{"20200101000001.bin", "1536", "1.5 KB"}, {"20200101000003.bin.gzip", "157286400", "150 MB"},
                {"20200101000004.bin", null, "0 B"}};
        for (String[] c : cases) {
            if (c[1] != null) {
                // setLength creates a file of the given length without writing any data.
                try (RandomAccessFile f = new RandomAccessFile(new File(data, c[0]), "rw")) {
                    f.setLength(Long.parseLong(c[1]));
                }
            }
            // Cuts the name to its first 18 characters, the 14-digit stamp plus ".bin"; the
            // preview alone is enough for the third case, which has no data file, to be listed.
            new File(AppDirs.getPreviewCacheDir(app), c[0].substring(0, 18) + "-20200101000000.jpg").createNewFile();
        }
        MainActivity activity = start();
        for (String[] c : cases) {
            click(activity, c[0].substring(0, 18), R.id.note_info);
            String info = text(latestDialog(), android.R.id.message);
            // The path shown is the file that exists, so the .gzip case shows a path ending in
            // ".bin.gzip".
            assertTrue(info, info.endsWith("Path:" + new File(data, c[0]) + "\nSize:" + c[2] + "\n"));
        }
    }

    /** The selection's move puts a note into a folder; tapping the folder lists it alone, default lists all. */
    @Test
    public void moveToFolderAndFilter() throws Exception {
        File moved = note("20200101080000");
        File other = note("20190101080000");
        MainActivity activity = start();
        longPress(activity, moved.getName());
        // This tap ticks the note; the earlier long press only turned selection mode on.
        click(activity, moved.getName(), R.id.smContentView);
        actionItem(activity.getWindow().getDecorView(), R.id.moveFile);
        ListView folders = ((AlertDialog) latestDialog()).getListView();
        // The move dialog lists "default" first, then the folders in their stored order.
        assertEquals(List.of("default", "Diary", "Study"), List.of(folders.getAdapter().getItem(0),
                folders.getAdapter().getItem(1), folders.getAdapter().getItem(2)));
        // Position 2 is "Study".
        shadowOf(folders).performItemClick(2);
        idle();
        // Moving ends the selection mode.
        assertFalse(adapter(activity).selectionMode);

        // Group 0 of the drawer holds the local folders, and the title follows the tapped folder.
        tapFolder(activity, 0, "Study");
        assertEquals("Study", activity.getTitle());
        assertEquals(List.of(moved.getName()), listed(activity));
        // "default" lists every note, whatever folder each one is in.
        tapFolder(activity, 0, "default");
        assertTrue(listed(activity).containsAll(List.of(moved.getName(), other.getName())));
    }

    /** The drawer's email group lists the subfolders of AnotherWriter/email; one with a refused name is not synced. */
    @Test
    public void emailFolders() throws Exception {
        File mail = note(new File(AppDirs.getEmailDir(), "inbox"), "20200101080000");
        // A '|' is a name NameChecker refuses, so this folder must not be synced.
        note(new File(AppDirs.getEmailDir(), "bad|name"), "20190101080000");
        MainActivity activity = start();
        // Group 1 of the drawer holds the email folders.
        tapFolder(activity, 1, "inbox");
        assertEquals("inbox", activity.getTitle());
        // The add button is hidden while an email folder is shown.
        assertEquals(View.GONE, activity.findViewById(R.id.fab).getVisibility());
        assertEquals(List.of(mail.getName()), listed(activity));
        // An email note's preview file is the note's own file rather than an image in the preview
        // cache.
        assertEquals(mail, adapter(activity).noteItems.get(0).previewFile);
        // No preview cache entry is made for the refused folder.
        assertFalse(new File(AppDirs.getPreviewCacheDir(activity), "bad|name").exists());
    }

    /** Names NameChecker refuses for an email folder (or an export). */
    @Test
    public void nameCheckerRefusals() {
        assertTrue(NameChecker.isValidName("Mail 2016.old"));
        // 256 copies of 'a': one character over the limit, while 255 pass at 455.
        String tooLong = new String(new char[256]).replace('\0', 'a');
        // Refused: null, empty and blank names, "." and "..", path separators, the characters : *
        // ? " < > |, and a tab.
        for (String bad : new String[]{null, "", "  ", ".", "..", "a/b", "a\\b", "a:b", "a*b", "a?b", "a\"b", "a<b", "a>b", "a|b", "a\tb", tooLong}) {
            assertFalse(bad, NameChecker.isValidName(bad));
        }
        assertTrue(NameChecker.isValidName(tooLong.substring(1)));
    }

    private static LabelView chip(MainActivity activity, String baseName) {
        return row(activity, baseName).findViewById(R.id.labelView);
    }

    private static int colour(View view) {
        Drawable background = view.getBackground();
        // Reads a ColorDrawable's colour or a GradientDrawable's default colour; any other
        // background type fails the cast.
        return background instanceof ColorDrawable ? ((ColorDrawable) background).getColor()
                : ((GradientDrawable) background).getColor().getDefaultColor();
    }

    /** With labels on, the swipe menu's label button sets a label shown as a chip; "no label" clears it. */
    @Test
    public void labelChip() throws Exception {
        File note = note("20200101080000");
        // Labels are switched on through the List_Label flag in the upper-case "SETTINGS" file.
        app.getSharedPreferences("SETTINGS", 0).edit().putBoolean(NoteTag.List_Label.name(), true).commit();
        MainActivity activity = start();
        click(activity, note.getName(), R.id.note_label);
        Dialog labels = ((LabelSettingFragment) activity.getSupportFragmentManager().findFragmentByTag("setting")).getDialog();
        RecyclerView rows = labels.findViewById(R.id.labelsRecyclerView);
        // The label dialog lists four rows; the row at position 1 is then picked.
        assertEquals(4, rows.getAdapter().getItemCount());
        View label = rows.findViewHolderForAdapterPosition(1).itemView;
        label.performClick();
        idle();
        LabelView chip = chip(activity, note.getName());
        assertEquals(View.VISIBLE, chip.getVisibility());
        // The chip copies both the text and the colour of the chosen label's row.
        assertEquals(((TextView) label.findViewById(R.id.labelText)).getText(), chip.getText());
        assertEquals(colour(label.findViewById(R.id.labelColor)), colour(chip));

        click(activity, note.getName(), R.id.note_label);
        // cancelTag is the "no label" choice.
        latestDialog().findViewById(R.id.cancelTag).performClick();
        idle();
        // Cleared labels leave the chip INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, chip(activity, note.getName()).getVisibility());
    }

    /** Labels with a bad colour are left out without dropping later ones; a chip falls back to a default colour; labels off hide the button. */
    @Test
    public void labelRules() throws Exception {
        SQLiteDatabase db = CacheQueries.getDbHelper().getWritableDatabase();
        // Three rows with colours '', 'red' and '#ff112233'.
        db.execSQL("insert into table_label(_id, name, color) values('empty', 'Empty', ''), ('named', 'Named', 'red'), ('ok', 'Ok', '#ff112233')");
        // "ok" comes after the rows with an empty and a named colour, and must still be read with
        // its name and colour.
        assertEquals(Pair.create("Ok", "#ff112233"), CacheQueries.queryLabels().get("ok"));
        assertEquals(5, CacheQueries.queryLabels().size());

        File note = note("20200101080000");
        CacheQueries.setFileColumn(note.getName(), "label_id", "empty");
        MainActivity activity = start();
        assertEquals("Empty", chip(activity, note.getName()).getText().toString());
        // The empty colour falls back to 0xffff4081 on the chip, while the label's name is still
        // shown.
        assertEquals(0xffff4081, colour(chip(activity, note.getName())));
        // List_Label is not set in this test, so the swipe menu's label button is GONE.
        assertEquals(View.GONE, row(activity, note.getName()).findViewById(R.id.note_label).getVisibility());
    }

    /** Without storage the screen asks for it (code 8); once allowed the list is built and synced. */
    @Test
    public void permissionGate() {
        // Built without granting storage.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(8, request.requestCode);
        assertArrayEquals(new String[]{STORAGE}, request.requestedPermissions);
        RecyclerView list = activity.findViewById(R.id.note_items);
        // No adapter is set until the permission is granted.
        assertNull(list.getAdapter());

        shadowOf(app).grantPermissions(STORAGE);
        // Stands for the system's answer to request 8, given after the grant so that rebuilding
        // the list finds storage allowed.
        activity.onRequestPermissionsResult(8, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        waitForSync(activity);
        assertNotNull(list.getAdapter());
    }

    /** After a refusal the reason is shown first and Grant asks again; a denial leaves the screen unbuilt. */
    @Test
    public void permissionRationaleAndDenial() {
        ((ShadowApplicationPackageManager) Shadow.extract(app.getPackageManager()))
                .setShouldShowRequestPermissionRationale(STORAGE, true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Nothing has been requested before the user presses Grant.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        AlertDialog reason = (AlertDialog) latestDialog();
        assertEquals(app.getString(R.string.write_storage_permission), text(reason, android.R.id.message));
        reason.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(8, request.requestCode);

        // A denial leaves the list without an adapter.
        activity.onRequestPermissionsResult(8, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        idle();
        assertNull(((RecyclerView) activity.findViewById(R.id.note_items)).getAdapter());
    }

    /** The change notice shows once to a user who had the app before, and never on a new install. */
    @Test
    public void changeNoticeOnce() {
        // This flag marks a user who had the app before.
        app.getSharedPreferences("settings", 0).edit().putBoolean("first_open_201608041244", true).commit();
        MainActivity activity = start();
        AlertDialog notice = (AlertDialog) latestDialog();
        assertEquals(app.getString(R.string.changed_info), text(notice, android.R.id.message));
        // The negative button leads to SettingActivity.
        notice.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(SettingActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Clears the recorded dialogs, so the next check sees only dialogs from the second start.
        ShadowDialog.reset();
        start();
        idle();
        assertNull(ShadowDialog.getLatestDialog());

        // Cleared preferences stand for a new install: no notice shows, yet show_changed_notice is
        // written, which keeps later starts from showing it.
        app.getSharedPreferences("settings", 0).edit().clear().commit();
        start();
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(app.getSharedPreferences("settings", 0).contains("show_changed_notice"));
    }

    /** Back closes the drawer, then asks to press again; a second press within 2 s exits, as does the drawer's exit. */
    @Test
    public void backAndExit() throws Exception {
        MainActivity activity = start();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START);
        settle();
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        // The first back only closes the drawer and shows no toast.
        activity.onBackPressed();
        settle();
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertNull(ShadowToast.getLatestToast());

        activity.onBackPressed();
        // With the drawer closed, back shows the press-again toast and does not finish.
        assertEquals(app.getString(R.string.press_back_again_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        MainActivity other = start();
        other.onBackPressed();
        Thread.sleep(2100);                 // a second press after more than 2 s asks again
        other.onBackPressed();
        assertFalse(other.isFinishing());
        // The drawer's exit item finishes the activity at once.
        other.findViewById(R.id.action_exit).performClick();
        assertTrue(other.isFinishing());
    }

    private static View groupView(MainActivity activity, int group) {
        ExpandableListView tree = activity.findViewById(R.id.notesDir);
        // Finds a group's row view: its flat list position minus the first visible position.
        return tree.getChildAt(tree.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group)) - tree.getFirstVisiblePosition());
    }

    private static List<String> names(List<Map<String, String>> folders) {
        return folders.stream().map(f -> f.get("cKey")).collect(Collectors.toList());
    }

    private static LocalDirFragment openFolderEditor(MainActivity activity) {
        // A long click on the local group opens the folder editor, tagged "localDir".
        groupView(activity, 0).performLongClick();
        idle();
        return (LocalDirFragment) activity.getSupportFragmentManager().findFragmentByTag("localDir");
    }

    private static void addFolder(LocalDirFragment editor, String name) {
        ((TextView) editor.getView().findViewById(R.id.dirName)).setText(name);
        editor.getView().findViewById(R.id.addDir).performClick();
        idle();
    }

    private static RecyclerView.ViewHolder folderRow(LocalDirFragment editor, int position) {
        return ((RecyclerView) editor.getView().findViewById(R.id.dirRecyclerView)).findViewHolderForAdapterPosition(position);
    }

    private static void rename(LocalDirFragment editor, int position, String name) {
        // A tap on a folder row opens an edit dialog holding the editDir field.
        folderRow(editor, position).itemView.performClick();
        AlertDialog edit = (AlertDialog) latestDialog();
        ((TextView) edit.findViewById(R.id.editDir)).setText(name);
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        idle();
    }

    /** A long press on the local group opens the folder editor: add, rename, delete; Confirm saves, the drawer shows it. */
    @Test
    public void editFolders() {
        MainActivity activity = start();
        assertEquals(List.of("Diary", "Study"), names(CacheQueries.queryFolders()));
        LocalDirFragment editor = openFolderEditor(activity);
        // Padding spaces are trimmed, so this folder is saved as "Travel".
        addFolder(editor, " Travel ");
        rename(editor, 1, "Journal");                 // Diary
        folderRow(editor, 1).itemView.findViewById(R.id.delDir).performClick();  // Study
        idle();
        editor.getView().findViewById(R.id.confirm).performClick();
        idle();

        // The editor changed nothing until Confirm; now the store holds only the edited folders.
        assertEquals(List.of("Travel", "Journal"), names(CacheQueries.queryFolders()));
        // Confirm closes the editor.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("localDir"));
        ExpandableListView tree = activity.findViewById(R.id.notesDir);
        // Group 0 shows "default" plus the two saved folders, which puts "Journal" at child 2.
        assertEquals(3, tree.getExpandableListAdapter().getChildrenCount(0));
        assertEquals("Journal", ((Map<?, ?>) tree.getExpandableListAdapter().getChild(0, 2)).get("cKey"));
    }

    /** Empty folder names are refused with a toast, Cancel drops the edits, and the email group cannot be edited. */
    @Test
    public void folderEditorRefusals() {
        MainActivity activity = start();
        LocalDirFragment editor = openFolderEditor(activity);
        // A name of only spaces counts as empty: a toast shows and the list keeps its two folders.
        addFolder(editor, "   ");
        assertEquals(app.getString(R.string.empty_not_allowed), ShadowToast.getTextOfLatestToast());
        assertEquals(2, ((RecyclerView) editor.getView().findViewById(R.id.dirRecyclerView)).getAdapter().getItemCount());
        ShadowToast.reset();
        rename(editor, 0, " ");
        assertEquals(app.getString(R.string.empty_not_allowed), ShadowToast.getTextOfLatestToast());
        // Added only to prove that Cancel discards it.
        addFolder(editor, "Kept?");
        editor.getView().findViewById(R.id.cancel).performClick();
        idle();
        assertEquals(List.of("Diary", "Study"), names(CacheQueries.queryFolders()));

        // A long click on the email group gives a toast and opens no editor.
        groupView(activity, 1).performLongClick();
        assertEquals(app.getString(R.string.net_dir_edit_not_allowed), ShadowToast.getTextOfLatestToast());
    }
}
