package org.peltevia.dialog;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import org.peltevia.R;
import org.peltevia.handwrite.mode.CustomPatchSizeWriter;

/**
 * Dialog with two seek bars that resize the patch of a CustomPatchSizeWriter. The starting width
 * and height come from the CUR_WIDTH and CUR_HEIGHT arguments. onResume caps each bar at the
 * display's width or height in pixels and sets its position. Each move resizes the writer at once,
 * changing one side and keeping the other. setWriter must be called first; without a writer, moves
 * change nothing.
 */
public class AdjustPatchSizeDialog extends DialogFragment implements SeekBar.OnSeekBarChangeListener {
    private SeekBar adjustWidth;
    private SeekBar adjustHeight;
    public static final String CUR_WIDTH = "curWidth";
    public static final String CUR_HEIGHT = "curHeight";
    /**
     * Zero when no argument is given; after that they hold the last value chosen, so a resume puts
     * the bars back where the user left them.
     */
    private float curWidth = 0;
    private float curHeight = 0;
    private CustomPatchSizeWriter writer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            curWidth = args.getFloat(CUR_WIDTH, 0);
            curHeight = args.getFloat(CUR_HEIGHT, 0);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Activity activity = getActivity();
        Display display = activity.getWindowManager().getDefaultDisplay();
        // Runs after onCreateView, so the bars exist; a size larger than the display is held at
        // the bar's maximum.
        adjustWidth.setMax(display.getWidth());
        adjustHeight.setMax(display.getHeight());
        // The float sizes, the opening ones or the last chosen, are truncated to whole pixels.
        adjustWidth.setProgress((int) curWidth);
        adjustHeight.setProgress((int) curHeight);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().setTitle(R.string.adjust_patch_size);

        View v = inflater.inflate(R.layout.dialog_adjust_patch_size, null);
        adjustWidth = (SeekBar) v.findViewById(R.id.adjustWidth);
        adjustHeight = (SeekBar) v.findViewById(R.id.adjustHeight);
        adjustWidth.setOnSeekBarChangeListener(this);
        adjustHeight.setOnSeekBarChangeListener(this);
        return v;
    }

    public void setWriter(CustomPatchSizeWriter writer) {
        this.writer = writer;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // With no writer, curWidth and curHeight are not updated either, so a later resume
        // restores the old values.
        if (writer != null)
            switch (seekBar.getId()) {
                case R.id.adjustWidth:
                    // Reads the other side back from the writer, so moving width never resets the
                    // height the user set.
                    writer.recalPatchSize(progress, writer.getPatchHeight());
                    curWidth = progress;
                    break;
                case R.id.adjustHeight:
                    writer.recalPatchSize(writer.getPatchWidth(), progress);
                    curHeight = progress;
                    break;
            }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        seekBar.getProgress();
    }
}
