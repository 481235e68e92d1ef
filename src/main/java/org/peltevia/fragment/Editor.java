package org.peltevia.fragment;

import android.graphics.Paint;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.text.SpannableStringBuilder;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.BaseInputConnection;
import android.widget.EditText;
import android.widget.ImageButton;

import java.util.List;

import org.peltevia.R;
import org.peltevia.handwrite.mode.AWriter;
import org.peltevia.handwrite.mode.CustomPatchSizeWriter;
import org.peltevia.handwrite.parser.AParseTask;
import org.peltevia.handwrite.richword.IWord;
import org.peltevia.handwrite.utils.WordBreakTransformationMethod;
import org.peltevia.utils.CommonUtil;
import org.peltevia.utils.RepeatListener;

/**
 * Fragment that joins an EditText with a handwriting writer view. Finished words from the writer
 * come back through onParseFinish and are inserted as spans at the cursor. The enter, delete and
 * space buttons send key presses to the editor through a BaseInputConnection, and the
 * RepeatListener replays them while a button is held. A single tap on the writer is replayed on
 * the editor at the same point, so the tap moves the text cursor.
 */
public class Editor extends Fragment implements AParseTask.ParseFinishListener, View.OnClickListener {

    private static final String TAG = Editor.class.getSimpleName();
    private EditText editor;
    private AWriter writer;
    private BaseInputConnection inputConnection;
    private RepeatListener repeatListener;
    private static final float DEFAULT_PATCH_WIDTH = 2000f;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // repeatAction sends each repeat through onClick, so holding a button acts like pressing
        // it again and again.
        repeatListener = new RepeatListener() {
            {
                setStep(3);
            }
            @Override
            public void repeatAction(View v) {
                Editor.this.onClick(v);
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup v = (ViewGroup) inflater.inflate(R.layout.fragment_editor, null);
        ImageButton enterBtn = (ImageButton) v.findViewById(R.id.enterBtn);
        enterBtn.setOnClickListener(this);
        // Each button has both listeners: the click listener serves a plain tap and the touch
        // listener serves a hold.
        enterBtn.setOnTouchListener(repeatListener);
        ImageButton delBtn = (ImageButton) v.findViewById(R.id.delBtn);
        delBtn.setOnClickListener(this);
        delBtn.setOnTouchListener(repeatListener);
        ImageButton spaceBtn = (ImageButton) v.findViewById(R.id.spaceBtn);
        spaceBtn.setOnClickListener(this);
        spaceBtn.setOnTouchListener(repeatListener);
        editor = (EditText) v.findViewById(R.id.editor);
        writer = (AWriter) v.findViewById(R.id.writer);

        // Key events sent here are delivered to the editor as if typed, without a real keyboard.
        inputConnection = new BaseInputConnection(editor, false);
        editor.setTransformationMethod(WordBreakTransformationMethod.getInstance());

        Paint.FontMetricsInt fmi = new Paint.FontMetricsInt();
        // The editor's font metrics and text size are read once, when the view is created; a later
        // change to the editor's text size is not passed to the writer.
        editor.getPaint().getFontMetricsInt(fmi);
        writer.setOnParseFinishListener(this);
        writer.setParseLevel(AParseTask.Level.FATEST);
        writer.setFmi(fmi);
        writer.setReqWordSize(0, editor.getTextSize());
        // Only a CustomPatchSizeWriter gets the default width of 2000; its height stays as it was.
        if (writer instanceof CustomPatchSizeWriter) {
            CustomPatchSizeWriter cw = (CustomPatchSizeWriter) writer;
            cw.recalPatchSize(DEFAULT_PATCH_WIDTH, cw.getPatchHeight());
        }
        writer.setSimpleOnGestureListener(new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {

                long t = SystemClock.uptimeMillis();
                // Down and event time are the same and the meta state is 0, the shape of an
                // instant tap at the writer's coordinates.
                MotionEvent me = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, e.getX(), e.getY(), 0);
                CommonUtil.toggleSoftKeyBoard(editor, false);
                // The one event serves as both down and up by changing its action, and it is
                // recycled at the end, so it must not be kept past this method.
                me.setAction(MotionEvent.ACTION_DOWN);
                editor.onTouchEvent(me);
                CommonUtil.toggleSoftKeyBoard(editor, false);
                me.setAction(MotionEvent.ACTION_UP);
                editor.onTouchEvent(me);
                CommonUtil.toggleSoftKeyBoard(editor, false);
                me.recycle();

                // Returning true consumes the tap, so the writer does not handle it further.
                return true;
            }
        });
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        editor.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // writer is null when the view was never created, as when the fragment is destroyed before
        // onCreateView.
        if (writer != null) {
            writer.finish();
        }
    }

    public AWriter getWriter() {
        return writer;
    }

    @Override
    public void onParseFinish(List<IWord> words) {
        // A null list inserts nothing; each word adds its own span text, in list order.
        if (words != null) {
            SpannableStringBuilder ssb = new SpannableStringBuilder();
            for (IWord w : words) {
                ssb.append(w.toSpanString());
            }
            // With a range selected, the words go in before it and the selected text stays.
            editor.getText().insert(editor.getSelectionStart(), ssb);
        }
    }

    @Override
    public void onFinished() {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.delBtn:
                // Down and then up gives the editor one whole key press; KEYCODE_DEL deletes
                // backward from the cursor, as the Backspace key does.
                inputConnection.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
                inputConnection.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
                break;
            case R.id.spaceBtn:
                inputConnection.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SPACE));
                inputConnection.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SPACE));
                break;
            case R.id.enterBtn:
                inputConnection.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
                inputConnection.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
                break;
        }
    }
}
