/*
 * Robolectric tests that export a saved two-page note through the real UI and then check the
 * written files pixel by pixel. saveNote builds the note and records the layout page size; every
 * test then goes export → choose → exported, which waits for the note list, clicks its export
 * button, fills the dialog, presses OK and waits for the success dialog. PNG files are decoded
 * directly, while pdfPages pulls each page's inflated RGB image out of the PDF bytes. count then
 * tallies pixels in a band of rows that match one of the colour predicates, so the assertions can
 * tell page areas, footers and drawings apart.
 */
package org.peltevia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.IntPredicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Inflater;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.peltevia.activity.MainActivity;
import org.peltevia.adapter.NoteListAdapter;
import org.peltevia.dialog.ExportSuccessDialog;
import org.peltevia.handwrite.export.ExportDialog;
import org.peltevia.handwrite.item.PagedItemList;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Export of a saved note (words on two pages, a red drawing on page 1 and a blue one on page 2)
 * from the note list's export button, as the user does it. The PDF writer is ShadowPdfDocument.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowPdfDocument.class)
public class ExportTest {
    /**
     * Row positions in the export dialog's list; choose passes them as the clicked position.
     */
    private static final int PDF = 0, A4 = 1, PNG = 2;
    /**
     * A pixel must have one channel above 200 and both others below 90, so anti-aliased edges
     * blended with the page colour are not counted.
     */
    private static final IntPredicate RED = p -> Color.red(p) > 200 && Color.green(p) < 90 && Color.blue(p) < 90;
    private static final IntPredicate BLUE = p -> Color.blue(p) > 200 && Color.red(p) < 90 && Color.green(p) < 90;
    private static final IntPredicate GREEN = p -> Color.green(p) > 200 && Color.red(p) < 90 && Color.blue(p) < 90;
    /** Gray to black: words and footer (not the light page, not the #aaaaaa grid). */
    private static final IntPredicate INK = p -> Math.max(Color.red(p), Math.max(Color.green(p), Color.blue(p))) < 160
            && Math.max(Color.red(p), Math.max(Color.green(p), Color.blue(p))) - Math.min(Color.red(p), Math.min(Color.green(p), Color.blue(p))) < 40;

    private MainActivity activity;
    /**
     * The saved note file, compared against list items in export() and named in dialogUsedAgain.
     */
    private File note;
    /**
     * The note's file name up to its first dot, which the default export file names are built
     * from.
     */
    private String base;
    /**
     * The layout page size in pixels; the expected PNG and PDF sizes are derived from it.
     */
    private int lineWidth, pageHeight;

    @Before
    public void saveNote() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage("org.peltevia")).setup();
        activity = controller.get();
        note = TestNotes.saveNote(activity, 40);
        // For example, "abc.bin" gives "abc", so the default exports are "abc.png", "abc.pdf" and
        // "abc_A4.pdf".
        base = note.getName().substring(0, note.getName().indexOf('.'));
        TestNotes.addDrawing(note, 1, Color.RED);
        TestNotes.addDrawing(note, 2, Color.BLUE);
        // The pause/resume cycle comes after both drawings are written, so whatever the activity
        // does on resume sees the finished note.
        controller.pause().resume();
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        lineWidth = metrics.widthPixels;
        // The page is the screen height minus the control panel, the same height that
        // dialogUsedAgain gives its hand-built PagedItemList.
        pageHeight = metrics.heightPixels - activity.getResources().getDimensionPixelSize(R.dimen.control_panel_height);
    }

    /** Clicks the note's export button, types {@code name}, picks {@code option} and presses OK. */
    private void export(int option, String name) {
        RecyclerView list = activity.findViewById(R.id.note_items);
        // Polls until this note is the first adapter item, then measures and lays out the list at
        // 320×470 so the RecyclerView creates child views; without a layout pass getChildCount
        // stays 0 and getChildAt(0) would be null.
        TestNotes.waitFor(() -> {
            List<NoteListAdapter.NoteItem> notes = ((NoteListAdapter) list.getAdapter()).noteItems;
            if (notes.isEmpty() || !note.equals(notes.get(0).previewFile)) return false;
            list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(470, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 320, 470);
            return list.getChildCount() > 0;
        });
        list.getChildAt(0).findViewById(R.id.export_btn).performClick();
        choose(option, name);
    }

    /** In the export dialog now opening: types {@code name}, picks {@code option} and presses OK. */
    private void choose(int option, String name) {
        // Success dialogs are skipped because a previous export's success dialog can still be the
        // latest dialog when the next export starts, as in successDialog.
        TestNotes.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && !(ShadowDialog.getLatestDialog() instanceof ExportSuccessDialog) && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.exportFileName)).setText(name);
        ListView rows = dialog.getListView();
        // Builds the row view for the position and passes the position as the item id too, the way
        // a tap on that row would.
        rows.performItemClick(rows.getAdapter().getView(option, null, rows), option, option);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the OK click before the caller checks toasts or dialogs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the success dialog of the export just started. */
    private ExportSuccessDialog exported() {
        TestNotes.waitFor(() -> ShadowDialog.getLatestDialog() instanceof ExportSuccessDialog && ShadowDialog.getLatestDialog().isShowing());
        return (ExportSuccessDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Counts the matching pixels in rows top inclusive to bottom exclusive, across the full width.
     */
    private static int count(Bitmap b, int top, int bottom, IntPredicate color) {
        int n = 0;
        for (int y = top; y < bottom; y++)
            for (int x = 0; x < b.getWidth(); x++)
                if (color.test(b.getPixel(x, y))) n++;
        return n;
    }

    /** The pages of a PDF as ShadowPdfDocument writes it: one FlateDecode RGB image of the page size each. */
    private static List<Bitmap> pdfPages(File pdf) throws Exception {
        byte[] data = Files.readAllBytes(pdf.toPath());
        // The lazy .*? stops at the first /Length after each /Width, and the match ends just after
        // "stream\n", where the compressed data begins.
        Matcher m = Pattern.compile("/Width (\\d+) /Height (\\d+) .*?/Length (\\d+) >>\nstream\n")
                .matcher(new String(data, StandardCharsets.ISO_8859_1));
        List<Bitmap> pages = new ArrayList<>();
        while (m.find()) {
            int w = Integer.parseInt(m.group(1)), h = Integer.parseInt(m.group(2));
            Inflater inflater = new Inflater();
            // Inflates exactly /Length bytes, starting at the stream data.
            inflater.setInput(data, m.end(), Integer.parseInt(m.group(3)));
            byte[] rgb = new byte[w * h * 3];
            // A page must inflate to exactly w*h*3 bytes; a short stream fails here instead of
            // producing a partly black page.
            assertEquals(rgb.length, inflater.inflate(rgb));
            int[] pixels = new int[w * h];
            for (int i = 0; i < pixels.length; i++)
                pixels[i] = Color.rgb(rgb[3 * i] & 255, rgb[3 * i + 1] & 255, rgb[3 * i + 2] & 255);
            pages.add(Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888));
        }
        return pages;
    }

    /** One tall PNG, page 1 with its words over the red drawing, page 2 with its words over the blue one. */
    @Test
    public void png() {
        export(PNG, "");
        exported();
        Bitmap png = BitmapFactory.decodeFile(new File(AppDirs.getExportDir(), base + ".png").getPath());
        int margin = activity.getResources().getDimensionPixelSize(R.dimen.margin);
        // The PNG adds the margin resource on both sides of the line width and stacks the two
        // pages with no gap.
        assertEquals(lineWidth + 2 * margin, png.getWidth());
        assertEquals(2 * pageHeight, png.getHeight());
        // Page 1's rows hold only the red drawing and page 2's only the blue one, which also shows
        // the drawings were not swapped.
        assertTrue(count(png, 0, pageHeight, RED) > 100 && count(png, 0, pageHeight, BLUE) == 0);
        assertTrue(count(png, pageHeight, 2 * pageHeight, BLUE) > 100 && count(png, pageHeight, 2 * pageHeight, RED) == 0);
        assertTrue(count(png, 0, pageHeight, INK) > 500 && count(png, pageHeight, 2 * pageHeight, INK) > 100);
    }

    /** A PNG that cannot be written says export_failed and shows no success dialog. */
    @Test
    public void pngWriteFails() {
        // A directory with the target name makes the PNG file impossible to write.
        new File(AppDirs.getExportDir(), "x.png").mkdirs();
        export(PNG, "x");
        TestNotes.waitFor(() -> activity.getString(R.string.export_failed).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog() instanceof ExportSuccessDialog);
    }

    /** A PDF page per layout page at page size plus margins, drawing, words and the "i / n" footer. */
    @Test
    public void pdf() throws Exception {
        export(PDF, "");
        exported();
        List<Bitmap> pages = pdfPages(new File(AppDirs.getExportDir(), base + ".pdf"));
        assertEquals(2, pages.size());
        for (int i = 0; i < 2; i++) {
            Bitmap page = pages.get(i);
            // Each PDF page is 64 wider and 120 taller than the layout page. Rows 60 to
            // pageHeight+60 hold the page content, and the rows below them hold the footer.
            assertEquals(lineWidth + 64, page.getWidth());
            assertEquals(pageHeight + 120, page.getHeight());
            assertTrue(count(page, 60, pageHeight + 60, INK) > 100);
            // More than 10 ink pixels below the content rows stands for the "i / n" footer text.
            assertTrue(count(page, pageHeight + 60, page.getHeight(), INK) > 10);
        }
        assertTrue(count(pages.get(0), 0, pageHeight + 120, RED) > 100 && count(pages.get(0), 0, pageHeight + 120, BLUE) == 0);
        assertTrue(count(pages.get(1), 0, pageHeight + 120, BLUE) > 100 && count(pages.get(1), 0, pageHeight + 120, RED) == 0);
    }

    /** The words on A4 pages, then a page tiling both drawings. */
    @Test
    public void pdfA4() throws Exception {
        export(A4, "");
        exported();
        assertA4(new File(AppDirs.getExportDir(), base + "_A4.pdf"));
    }

    /** A4 drawings wrap before the right margin, and a row starts below the tallest drawing above it. */
    @Test
    public void a4DrawingRows() throws Exception {
        // Drawings 3 and 5 use the helper's default image. Drawing 4 is overwritten with a
        // full-line-width blue strip 50 pixels high, which cannot fit beside another drawing.
        TestNotes.addDrawing(note, 3, Color.RED);
        Bitmap strip = Bitmap.createBitmap(lineWidth, 50, Bitmap.Config.ARGB_8888);
        strip.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(TestNotes.addDrawing(note, 4, Color.BLUE))) {
            strip.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        TestNotes.addDrawing(note, 5, Color.GREEN);
        export(A4, "");
        exported();
        Bitmap page = pdfPages(new File(AppDirs.getExportDir(), base + "_A4.pdf")).get(1);
        // Crops x 564 to the right edge; on a page about 595 wide, any drawing pixel in this strip
        // means a drawing ran into the right margin.
        Bitmap right = Bitmap.createBitmap(page, 564, 0, page.getWidth() - 564, page.getHeight());
        assertEquals(0, count(right, 0, page.getHeight(), RED.or(BLUE).or(GREEN)));
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // The screen height converted from pixels to points (72 per inch) plus a top offset of 60;
        // for example, 800 px at 160 dpi gives 60 + 360 = 420. The green drawing must start at or
        // below this row.
        int rowTwo = (int) (60 + metrics.heightPixels * 72f / metrics.densityDpi);
        assertTrue(count(page, rowTwo, page.getHeight(), GREEN) > 50 && count(page, 0, rowTwo, GREEN) == 0);
    }

    private void assertA4(File file) throws Exception {
        List<Bitmap> pages = pdfPages(file);
        assertEquals(2, pages.size());
        Bitmap words = pages.get(0), drawings = pages.get(1);
        // A4 is 595×842 points; the delta of 1 allows for rounding of the page size.
        assertEquals(595, words.getWidth(), 1);
        assertEquals(842, words.getHeight(), 1);
        // Ink is counted only above the bottom 60 rows, so the words themselves must be present.
        assertTrue(count(words, 0, 842 - 60, INK) > 100);
        // The words page carries no drawing colours; every drawing goes to the page that follows
        // it.
        assertEquals(0, count(words, 0, 841, RED) + count(words, 0, 841, BLUE));
        assertTrue(count(drawings, 0, 841, RED) > 50 && count(drawings, 0, 841, BLUE) > 50);
    }

    /** A refused name exports nothing and says invalid_file; an accepted one names the file. */
    @Test
    public void fileName() throws Exception {
        // Snapshot of the export folder, compared after the refused export to show that no file
        // was written.
        List<String> before = Arrays.asList(AppDirs.getExportDir().list());
        // "a/b" contains a path separator, which the dialog refuses.
        export(PNG, "a/b");
        assertEquals(activity.getString(R.string.invalid_file), ShadowToast.getTextOfLatestToast());
        // Lets any posted export work run before checking that no success dialog appeared.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowDialog.getLatestDialog() instanceof ExportSuccessDialog);
        assertEquals(before, Arrays.asList(AppDirs.getExportDir().list()));

        export(PNG, "my note");
        exported();
        assertTrue(new File(AppDirs.getExportDir(), "my note.png").isFile());
        export(A4, "my note");
        exported();
        assertA4(new File(AppDirs.getExportDir(), "my note_A4.pdf"));
    }

    /** An export dialog used again for another note exports that note. */
    @Test
    public void dialogUsedAgain() {
        File other = TestNotes.saveNote(activity, 3);
        // ExportDialog is shown directly, so it gets a PagedItemList filled by hand with the same
        // page size the note list uses.
        PagedItemList items = new PagedItemList();
        items.setItems(TestNotes.render(3));
        items.lineWidth = lineWidth;
        items.pageHeight = pageHeight;
        items.refresh();
        ExportDialog exporter = new ExportDialog();
        exporter.showExportDialog(activity, items, note);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        exporter.showExportDialog(activity, items, other);
        choose(PNG, "");
        exported();
        assertTrue(new File(AppDirs.getExportDir(), other.getName().replace(".bin", ".png")).isFile());
    }

    /** The dialog names the file; Share and View send it with its own MIME type. */
    @Test
    public void successDialog() throws Exception {
        // Registers a chooser activity so that chooser intents resolve under Robolectric; the
        // started intent is then the chooser, and the real intent is read from its EXTRA_INTENT.
        ComponentName chooser = new ComponentName("android", "com.android.internal.app.ChooserActivity");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(chooser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_CHOOSER);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(chooser, filter);

        export(PNG, "");
        assertSent(exported(), new File(AppDirs.getExportDir(), base + ".png"), "image/png");
        export(PDF, "");
        assertSent(exported(), new File(AppDirs.getExportDir(), base + ".pdf"), "application/pdf");
    }

    private void assertSent(ExportSuccessDialog dialog, File file, String type) {
        assertEquals(activity.getString(R.string.file_successed_exported, file.toString()),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The negative button is Share, sent as ACTION_SEND with the file as EXTRA_STREAM; the
        // neutral button is View, sent as ACTION_VIEW with the file as data.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(type, send.getType());
        assertEquals(Uri.fromFile(file), send.getParcelableExtra(Intent.EXTRA_STREAM));
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent view = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(file), view.getData());
        assertEquals(type, view.getType());
    }

    /**
     * A4 drawing pages end: a drawing that does not fit beside another goes to the next page, one
     * taller than the page area is drawn (clipped) on a page of its own, and one that does not
     * decode is dropped (both used to add pages without end).
     */
    @Test
    public void a4DrawingPagesEnd() throws Exception {
        // A 100×3000 blue image replaces drawing 2; it is taller than the A4 drawing area and must
        // be clipped onto a page of its own.
        Bitmap tall = Bitmap.createBitmap(100, 3000, Bitmap.Config.ARGB_8888);
        tall.eraseColor(Color.BLUE);
        File second = TestNotes.addDrawing(note, 2, Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(second)) {
            tall.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Three bytes that are not a PNG, saved beside drawing 2's file as drawing 3, so that
        // decoding it fails.
        Files.write(new File(second.getParentFile(), "3.png").toPath(), new byte[]{1, 2, 3});
        export(A4, "");
        exported();
        List<Bitmap> pages = pdfPages(new File(AppDirs.getExportDir(), base + "_A4.pdf"));
        // Exactly three pages: words, the red drawing alone, and the clipped blue one; the
        // undecodable file adds none.
        assertEquals(3, pages.size());
        assertTrue(count(pages.get(1), 0, 841, RED) > 50 && count(pages.get(1), 0, 841, BLUE) == 0);
        assertTrue(count(pages.get(2), 0, 841, BLUE) > 1000 && count(pages.get(2), 0, 841, RED) == 0);
    }
}
