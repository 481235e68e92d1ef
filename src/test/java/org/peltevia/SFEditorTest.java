package org.peltevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.peltevia.EditorTest.idle;
import static org.peltevia.EditorTest.stroke;

import android.graphics.Color;
import android.graphics.RectF;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.peltevia.fragment.SFEditor;
import org.peltevia.handwrite.mode.CustomPatchSizeWriter;
import org.peltevia.handwrite.mode.EditorSurfaceView;
import org.peltevia.handwrite.richword.HandWriteWord;
import org.peltevia.handwrite.richword.IWord;
import org.peltevia.handwrite.richword.RichWordHelper;
import org.peltevia.handwrite.richword.RichWordType;
import org.peltevia.handwrite.utils.ParseUtil;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;

/** The earlier editor, fragment/SFEditor, hosted in a plain FragmentActivity as a host would. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = EditorTest.BitmapSurfaceView.class)
public class SFEditorTest {
    private View root;

    /** SFEditor added to a plain FragmentActivity, its view made. */
    private static SFEditor open() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        SFEditor editor = new SFEditor();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, editor).commitNow();
        idle(0);
        return editor;
    }

    @Test
    public void writesEditsPagesSavesAndLoads() {
        SFEditor editor = open();
        root = editor.getView();
        EditorSurfaceView page = root.findViewById(R.id.editorSurfaceView);
        RichWordHelper words = page.getRichWordHelper();

        // a word written on the pad reaches the page and is drawn in dark ink
        stroke(editor.getWriter(), 20, 150, 60, 40, 100, 160, 140, 50, 180, 150);
        idle(600);
        TestNotes.waitFor(() -> words.wordCount() > 0);
        assertEquals(RichWordType.HANDWRITEWORD, words.getWords().get(0).getType());
        EditorTest.BitmapSurfaceView surface = Shadow.extract(page);
        assertTrue(darkPixels(surface) > 20);

        // Enter, Delete, Space and the page keys, seen in the pages label
        pressUntilPageTwo(R.id.enterBtn);
        click(R.id.delBtn);
        assertEquals("1 / 1", pages());
        pressUntilPageTwo(R.id.spaceBtn);
        click(R.id.prevPageBtn);
        assertEquals("1 / 2", pages());
        click(R.id.nextPageBtn);
        assertEquals("2 / 2", pages());

        // save, clear by New, then load the saved file
        List<IWord> written = new ArrayList<>(words.getWords());
        editor.doSave(null);
        TestNotes.waitFor(editor::isSaved);
        File[] saved = DirHelper.getBaseDir().listFiles((dir, name) -> name.endsWith(".bin"));
        assertEquals(1, saved.length);
        editor.createEmptyFile();
        assertEquals(0, words.wordCount());
        assertEquals("1 / 1", pages());
        editor.doLoad(saved[0]);
        TestNotes.waitFor(() -> words.wordCount() == written.size());
        for (int i = 0; i < written.size(); i++) {
            assertEquals(written.get(i).getType(), words.getWords().get(i).getType());
            assertEquals(written.get(i).getDrawWidth(), words.getWords().get(i).getDrawWidth());
        }
        assertEquals("2 / 2", pages());
        click(R.id.prevPageBtn);
        assertTrue(darkPixels(surface) > 20);
    }

    @Test
    public void patchesMakeOneWordEach() {
        SFEditor editor = open();
        RichWordHelper words = ((EditorSurfaceView) editor.getView().findViewById(R.id.editorSurfaceView)).getRichWordHelper();
        // the same stroke in two patches of one word gives two words of the same width
        CustomPatchSizeWriter pad = (CustomPatchSizeWriter) editor.getWriter();
        int w = pad.getWidth() / 2;
        pad.recalPatchSize(w, pad.getPatchHeight());
        for (float x : new float[] {0, w}) stroke(pad, x + 20, 60, x + 40, 20, x + 60, 60, x + 80, 20);
        idle(600);
        TestNotes.waitFor(() -> words.wordCount() == 2);
        assertEquals(words.getWords().get(0).getDrawWidth(), words.getWords().get(1).getDrawWidth());
        // a word not yet drawn at text size adds no text
        words.add(new HandWriteWord(Color.BLACK));
        assertEquals("", words.getPlainText());
        // a wide word in a square box keeps its shape
        RectF box = ParseUtil.calScaledSize(200f, 100f, 100f, 100f);
        assertEquals(50f, box.height(), 0.01f);
        // a writer laid out without a parser takes the default one
        new CustomPatchSizeWriter(editor.getActivity(), (AttributeSet) null).finish();
    }

    /** Presses the key until the label leaves page 1, which must be for page 2 of 2. */
    private void pressUntilPageTwo(int key) {
        for (int i = 0; i < 100 && pages().equals("1 / 1"); i++) {
            click(key);
        }
        assertEquals("2 / 2", pages());
    }

    private String pages() {
        return ((TextView) root.findViewById(R.id.pages)).getText().toString();
    }

    private void click(int id) {
        root.findViewById(id).performClick();
        idle(0);
    }

    private static int darkPixels(EditorTest.BitmapSurfaceView surface) {
        int n = 0;
        for (int y = 0; y < surface.page.getHeight(); y++)
            for (int x = 0; x < surface.page.getWidth(); x++)
                if (Color.red(surface.page.getPixel(x, y)) < 60 && Color.green(surface.page.getPixel(x, y)) < 60) n++;
        return n;
    }
}
