/*
 * Lets the user tune a handwriting patch view's width, height, line count and finish time with
 * four seek bars. Each change is applied to the view at once and saved to the "settings"
 * preferences. onCreate computes the bar ranges and reads the starting values from the arguments,
 * onCreateView wires the bars to this fragment, and onResume sets each bar's range and then its
 * progress. The width and height bars hold the size minus a fixed 60 dp offset, so a bar at 0
 * still means a patch as large as the offset. The caller must set patchView; while it is null,
 * moving a bar changes nothing.
 */
package org.peltevia.dialog;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import org.peltevia.R;
import org.peltevia.handwrite.view2.PatchWriteView;
import org.peltevia.utils.DimenUtils;

public final class AdjustPatchSizeFragment
        extends DialogFragment
        implements View.OnClickListener, SeekBar.OnSeekBarChangeListener
{
    private float initialWidth = 0;
    private float initialHeight = 0;
    private int patchLines = 0;
    private int adjustTime;
    private int maxHeight;
    private int maxWidth;
    /**
     * Pixel value that DimenUtils returns for 60 dp. It is added to bar progress to get a size,
     * and subtracted from a size to get progress.
     */
    private float dpOffset;
    private SeekBar adjustWidthBar;
    private SeekBar adjustHeightBar;
    private SeekBar patchLinesBar;
    private SeekBar adjustTimeBar;
    private TextView patchLinesLabel;
    private TextView heightLabel;
    private TextView timeLabel;

    public PatchWriteView patchView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.dialog_adjust_patch_size, container);
        adjustWidthBar = (SeekBar) root.findViewById(R.id.adjustWidth);
        adjustHeightBar = (SeekBar) root.findViewById(R.id.adjustHeight);
        patchLinesBar = (SeekBar) root.findViewById(R.id.patchLines);
        adjustTimeBar = (SeekBar) root.findViewById(R.id.adjustTime);
        patchLinesLabel = (TextView) root.findViewById(R.id.labelPatchLines);
        heightLabel = (TextView) root.findViewById(R.id.labelHeight);
        timeLabel = (TextView) root.findViewById(R.id.labelTime);

        root.findViewById(R.id.ok).setOnClickListener(this);
        adjustWidthBar.setOnSeekBarChangeListener(this);
        adjustHeightBar.setOnSeekBarChangeListener(this);
        patchLinesBar.setOnSeekBarChangeListener(this);
        adjustTimeBar.setOnSeekBarChangeListener(this);

        return root;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // dialog style; the frameless styles also get the panel theme
        setStyle(STYLE_NO_TITLE, 0);

        dpOffset = DimenUtils.dpToPx(getContext(), 60.0F);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // The bars cover up to 55% of the screen minus the offset. For example, with widthPixels
        // 1080 and an offset of 180, maxWidth is 1080 * 0.55 - 180 = 414.
        maxWidth = (int) (metrics.widthPixels * 0.55f - dpOffset);
        maxHeight = (int) (metrics.heightPixels * 0.55f - dpOffset);

        Bundle extras = getArguments();
        if (extras != null) {
            // A missing size key falls back to the max, and the offset is then subtracted from
            // that too. With no arguments at all, every starting value stays 0.
            initialWidth = extras.getFloat("curWidth", maxWidth) - dpOffset;
            initialHeight = extras.getFloat("curHeight", maxHeight) - dpOffset;
            patchLines = extras.getInt("patchLines", 3);
            adjustTime = extras.getInt("adjustTime", 400);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ok:
                dismiss();
                break;
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (patchView == null) {
            return;
        }
        SharedPreferences sp = getContext().getSharedPreferences("settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        switch (seekBar.getId()) {
            case R.id.adjustWidth:
                // Progress 0 gives a width of dpOffset pixels. The height is kept as the view
                // reports it.
                int curWidth = (int) (progress + dpOffset);
                patchView.recalPatchSize(curWidth, patchView.getPatchHeight());
                editor.putFloat("patch_width", curWidth);
                // Keeps the progress rather than the pixel width, because onResume feeds this
                // value straight back to the bar.
                initialWidth = progress;
                break;

            case R.id.adjustHeight:
                int curHeight = (int)(progress + dpOffset);
                patchView.recalPatchSize(patchView.getPatchWidth(), curHeight);
                editor.putFloat("patch_height", curHeight);
                initialHeight = progress;
                heightLabel.setText(String.format(getString(R.string.patch_height), String.valueOf(curHeight)));
                break;

            case R.id.patchLines:
                // The lines bar is offset by 2, so progress 0 means 2 lines; onResume() subtracts 2 to
                // match.
                int lines = progress + 2;
                patchView.setPatchLines(lines);
                patchLinesLabel.setText(String.format(getString(R.string.patch_lines), String.valueOf(lines)));
                editor.putInt("patch_lines", lines);
                patchLines = lines;
                break;

            case R.id.adjustTime:
                // The time bar is offset by 100, and onResume sets its max to 4900, so the time
                // runs from 100 to 5000.
                int time = progress + 100;
                patchView.setWriteFinishTime(time);
                timeLabel.setText(String.format(getString(R.string.patch_time), String.valueOf(time)));
                editor.putInt("adjust_time", time);
                adjustTime = time;
                break;
        }
        // Each change writes only the key for the bar that moved, and keeps the value for onResume().
        editor.apply();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        int progress = seekBar.getProgress();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The max is set before the progress, so setProgress isn't clamped to the bar's previous
        // range. SeekBar clamps out-of-range values, so a starting value of 0 lines or 0 time
        // lands at progress 0.
        adjustWidthBar.setMax(maxWidth);
        adjustHeightBar.setMax(maxHeight);
        adjustTimeBar.setMax(5000 - 100);
        // These are the opening values, or the last ones chosen, so a resume shows the bars as they
        // were left. When these calls change the progress, onProgressChanged runs and saves them
        // again.
        adjustWidthBar.setProgress((int) initialWidth);
        adjustHeightBar.setProgress((int) initialHeight);
        patchLinesBar.setProgress(patchLines - 2);
        adjustTimeBar.setProgress(adjustTime - 100);
    }
}
