/*
 * Runs a handwriting editor screen: a paged word editor where each page also has a scrawl bitmap,
 * plus a writer view whose parsed results arrive in onResult and are inserted at the cursor. Word
 * lists are saved and loaded through HandwriteLoadTask and HandwriteSaveTask. Scrawl images are
 * read and written one at a time on a LooperThread handler, keyed by the current file's folder,
 * its base name and a page number equal to pageIndex + 1. editorCallback.onPageStatus joins the
 * two: on each page change it posts a save of the old page's scrawl, then a load of the new one.
 * The saved and modified flags record whether the words and the scrawl have changed since the last
 * load or save, and canLeave and onPause read them. onCreate must run before onCreateView and
 * loadContent, since it builds the bitmap cache, the repeat listener and the background handler
 * that those steps use.
 */
package org.peltevia.browser;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.util.LruCache;
import android.support.v4.util.Pair;
import android.support.v7.widget.AppCompatSeekBar;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.ListPopupWindow;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.List;

import org.peltevia.AnotherWriter;
import org.peltevia.AppDirs;
import org.peltevia.R;
import org.peltevia.dialog.AdjustPatchSizeFragment;
import org.peltevia.dialog.ProgressFragment;
import org.peltevia.handwrite.HandwriteCallback;
import org.peltevia.handwrite.draw.EditorSurfaceView;
import org.peltevia.handwrite.draw.LineStart;
import org.peltevia.handwrite.draw.LooperThread;
import org.peltevia.handwrite.draw.PageRenderer;
import org.peltevia.handwrite.export.ExportDialog;
import org.peltevia.handwrite.io.HandwriteLoadTask;
import org.peltevia.handwrite.io.HandwriteSaveTask;
import org.peltevia.handwrite.io.TaskCallback;
import org.peltevia.handwrite.item.ElementFactory;
import org.peltevia.handwrite.item.ItemType;
import org.peltevia.handwrite.item.WriteItem;
import org.peltevia.handwrite.pen.PenType;
import org.peltevia.handwrite.render.PictureRenderer;
import org.peltevia.handwrite.render.RenderThread;
import org.peltevia.handwrite.bitmap.BitmapLoader;
import org.peltevia.handwrite.bitmap.BitmapSaver;
import org.peltevia.handwrite.bitmap.ResultCallback;
import org.peltevia.handwrite.view.BGFrameLayout;
import org.peltevia.handwrite.view2.HandwriteView;
import org.peltevia.handwrite.view2.PatchWriteView;
import org.peltevia.timestamp.TimestampUtils;
import org.peltevia.utils.CommonUtils;
import org.peltevia.utils.DimenUtils;
import org.peltevia.utils.HardwareUtils;
import org.peltevia.utils.RepeatListener;
import org.peltevia.utils.StrokeManager;
import org.peltevia.views.ColorPalettePopup;
import org.peltevia.views.PenTypePopup;

/**
 * Acts as the click listener for every panel button wired in onCreateView, and as the RenderThread
 * result callback that the writer reports to through onResult.
 */
public class EditorFragment extends BaseBrowserFragment implements View.OnClickListener, RenderThread.ResultCallback {

  private static final String TAG = EditorFragment.class.getSimpleName();
  /**
   * Extra option rows for the handwrite and scrawl panels; the more and more1 buttons toggle them
   * and hidePanels collapses both.
   */
  private View handwritePanelExtra;
  private View scrawlPanelExtra;
  /**
   * Built the first time the font size button is pressed, then reused; its dismiss listener
   * collapses the extra panels.
   */
  private PopupWindow fontSizePopup;
  /**
   * Created in onCreateView as a PatchWriteView; every PatchWriteView cast below depends on that.
   */
  HandwriteView writer;
  private ViewGroup rootView;
  /**
   * Colour picker for the writer's stroke colour, built on first use.
   */
  private ColorPalettePopup wordPaletteDialog;

  /**
   * 编辑器应有的模式
   */
  public static final class Mode {
    protected Mode() {
    }

    /**
     * The static block sets these to 1, 2 and 3; loadContent also passes 0 as a target, which
     * matches none of them.
     */
    public static final int VIEW, HANDWRITE, SCRAWL;
    private static final int[] modes;

    static {
      VIEW = 1;
      HANDWRITE = 2;
      SCRAWL = 3;
      modes = new int[] { VIEW, HANDWRITE, SCRAWL };
    }

    /**
     * Returns a copy, so a caller that changes the array cannot alter the stored order.
     */
    public static int[] values() {
      return modes.clone();
    }

  }

  /**
   * Set true when a load or save completes. Set false when the word count differs from wordCount,
   * when parsed items are inserted, or when a load or save is cancelled. canLeave treats true as
   * nothing to lose.
   */
  public boolean saved;
  /** 涂鸦内容是否有改动 */
  boolean modified;

  /**
   * 保存状态 当前存储的位置 所有的笔画
   */
  private final class SavedState {

    /**
     * Cursor position taken by onSaveViewState and handed back to setCurPosition on restore.
     */
    public int position;
    /**
     * Word list from editorView.getWords(), given back to setWords on restore.
     */
    public List<WriteItem> words;
  }

  /**
   * Null until the first onSaveViewState. It is held on the fragment instance and not in the
   * Bundle, so onRestoreViewState finds it only when the same instance is reused, which
   * setRetainInstance(true) allows.
   */
  private SavedState savedState;
  /**
   * Folder id read from the "file_dir_id" argument and passed to every HandwriteSaveTask.
   */
  private String fileDirId;

  /**
   * The null checks let a layout without these panels run the same code.
   */
  final void hidePanels() {
    if (handwritePanelExtra != null) {
      handwritePanelExtra.setVisibility(View.GONE);
    }
    if (scrawlPanelExtra != null) {
      scrawlPanelExtra.setVisibility(View.GONE);
    }
  }

  /** 如果当前文件为空就创建一个新文件 */
  private void ensureFile() {
    // Only builds a path and creates nothing on disk: a timestamped ".bin" name in the app data
    // folder. getFileDir, getFileBaseName and save call this first, so scrawl paths and save
    // targets always have a file to point at.
    if (currentFile == null) {
      String newFileName = TimestampUtils.appendTimestamp(null, ".bin");
      currentFile = new File(AppDirs.getDataDir(), newFileName);
    }
  }

  /**
   * 当前书写空间是否为空
   */
  private boolean isEmpty() {
    // Empty requires both no word items and no scrawl flagged by hasScrawl, so a page that holds
    // only a drawing still counts as content for save and canLeave.
    return editorView.getPagedItems().getItemCount() == 0 && !editorView.hasScrawl;
  }

  /**
   * 切换书写区域
   *
   * @param from 切换前的状态
   * @param to 切换后的状态
   */
  private void setMode(int from, int to) {
    // The from value alone picks the branch; to matters only when leaving SCRAWL, where only
    // HANDWRITE starts the animations. Both branches first make the surface view and its layout
    // visible. Leaving SCRAWL for HANDWRITE slides in the writer, its background and the handwrite
    // panel while the scrawl panel slides out. Leaving HANDWRITE slides the writer and background
    // out and swaps the panels back. Any other from value changes nothing.
    if (from == Mode.SCRAWL) {
      editorView.setVisibility(View.VISIBLE);
      editorLayout.setVisibility(View.VISIBLE);
      if (to == Mode.HANDWRITE) {
        animateSwitch(writer, null);
        animateSwitch(rootView.findViewById(R.id.bg), null);
        animateSwitch(rootView.findViewById(R.id.handwritePanel),
            rootView.findViewById(R.id.scrawlPanel));
      }
    } else if (from == Mode.HANDWRITE) {
      editorView.setVisibility(View.VISIBLE);
      editorLayout.setVisibility(View.VISIBLE);
      animateSwitch(null, writer);
      animateSwitch(null, rootView.findViewById(R.id.bg));
      animateSwitch(rootView.findViewById(R.id.scrawlPanel),
          rootView.findViewById(R.id.handwritePanel));
    }
  }

  /**
   * Either argument may be null, so only one side is animated.
   */
  private void animateSwitch(final View showView, final View hideView) {
    if (showView != null) {
      Animation show = AnimationUtils.loadAnimation(getContext(), R.anim.anim_bottom2normal_show);
      show.setAnimationListener(new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
          // The shown view becomes VISIBLE only when its entrance animation has ended.
          showView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
      });
      showView.startAnimation(show);
    }
    if (hideView != null) {
      Animation hide = AnimationUtils.loadAnimation(getContext(), R.anim.anim_normal2top_hide);
      hide.setAnimationListener(new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
          // The view being hidden is forced visible when its exit animation starts, so the
          // animation is drawn even if the view was GONE. It is set GONE when the animation ends.
          hideView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onAnimationEnd(Animation animation) {
          hideView.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
      });
      hideView.startAnimation(hide);
    }
  }

  /** 编辑器界面 */
  EditorSurfaceView editorView;
  /**
   * pagesText and pagesText1 are always updated together with the same numbers.
   */
  private TextView pagesText;
  private TextView pagesText1;
  private View editorLayout;
  /**
   * Read from R.string.pages on first use and formatted with the current page, then the total.
   */
  private String pagesFormat;
  /**
   * One loader object serves as the Runnable for every scrawl load; loadScrawl changes its target
   * before each post.
   */
  private BitmapLoader scrawlLoader;
  /**
   * Export dialog opened from the export menu once the content is saved.
   */
  ExportDialog exporter = new ExportDialog();

  /**
   * Clamps before formatting: a current page of 0 or below shows as 1, and a total below the
   * current page is raised to match it. Example: curPage 0 and totalPages 0 give 1 and 1; curPage
   * 3 and totalPages 2 give 3 and 3. A null indicator, as in a layout that lacks it, is skipped.
   */
  private void updatePageIndicator(TextView indicator, int curPage, int totalPages) {
    if (indicator == null) {
      return;
    }
    if (pagesFormat == null) {
      pagesFormat = getString(R.string.pages);
    }
    if (curPage <= 0) {
      curPage = 1;
    }
    if (totalPages < curPage) {
      totalPages = curPage;
    }
    indicator.setText(String.format(pagesFormat, curPage, totalPages));
    Log.d(TAG, String.format("mCurPage %d mTotalPage %d", curPage, totalPages));
  }

  /**
   * File named by the "sf_load_file" argument; null means there is no file to open.
   */
  private File loadFile;
  /**
   * Null or FINISHED means the next loadFile call builds a fresh task.
   */
  private HandwriteLoadTask loadTask;

  /**
   * A new task is built only when none is pending or running. A freshly built task is PENDING and
   * starts at once. If a task is still RUNNING, the call only shows a toast and the given file is
   * ignored.
   */
  private void loadFile(final File file) {
    if (loadTask == null || loadTask.getStatus() == AsyncTask.Status.FINISHED) {
      final ProgressFragment progress = ProgressFragment.newInstance(
          getString(R.string.load_file),
          getString(R.string.loading)
      );
      // Cancelling the progress dialog cancels the task and clears the field, so the next loadFile
      // builds a new one.
      progress.cancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
          saved = false;
          loadTask.cancel(true);
          CommonUtils.dismissIfShowing(progress);
          loadTask = null;
        }
      };
      loadTask = new HandwriteLoadTask(getActivity(), progress, new TaskCallback() {
        @Override
        public void onStart() {
          // The content is treated as unsaved from the start of a load until onResult marks it
          // saved.
          saved = false;
        }

        @Override
        public void onResult(Object result) {
          // currentFile changes only when a load succeeds, so after a cancelled load the old file
          // is still the save target.
          currentFile = file;
          // The result is a list of Pairs whose second element is a word list, and only the first
          // Pair is used. An empty list leaves the words unchanged.
          List pieces = (List) result;
          if (pieces.size() > 0) {
            Pair firstPair = (Pair) pieces.get(0);
            editorView.setWords((List) firstPair.second);
            // Baseline for onPageStatus to tell whether the word count has changed since loading.
            wordCount = ((List) firstPair.second).size();
            // Re-registering after setWords makes later onPageStatus calls compare against the
            // wordCount just recorded.
            editorView.setCallBack(null);
            editorView.setCallBack(editorCallback);
          }
          // Scrawl images are keyed by curPage + 1, the same page number onPageStatus uses. Every load
          // and save of the current page here uses that same offset.
          loadScrawl(editorView.getPagedItems().pageIndex + 1);
          // Seeks with the largest int as the target position, the same step loadContent takes
          // after setting cached words.
          editorView.getPagedItems().seekTo(Integer.MAX_VALUE);
          // The loaded content matches what is on disk, so canLeave allows leaving.
          saved = true;
          loadTask = null;
        }

        @Override
        public void onCancel() {
          saved = false;
        }
      });
    }
    // Only a PENDING task is started; a FINISHED task never reaches this point because it is
    // replaced above.
    if (loadTask.getStatus() == AsyncTask.Status.RUNNING) {
      Toast.makeText(getActivity(), R.string.loading, Toast.LENGTH_SHORT).show();
    } else if (loadTask.getStatus() == AsyncTask.Status.PENDING) {
      // On supported hardware the task runs on the shared thread pool; otherwise execute uses the
      // platform's default executor.
      if (HardwareUtils.isSupported()) {
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, file);
      } else {
        loadTask.execute(file);
      }
    }
  }

  /**
   * Follows the same null-or-FINISHED reuse rule as loadTask.
   */
  private HandwriteSaveTask saveTask;
  /**
   * Created in onCreate and shared with the scrawl loader; onCreate explains how it is sized.
   */
  private LruCache<String, Bitmap> bitmapCache;
  /**
   * Colour picker for the scrawl pen, built on first use.
   */
  private ColorPalettePopup paletteDialog;

  private void loadScrawl(final int page) {
    // Built on the first call; its callback reads the editorView field when it runs.
    if (scrawlLoader == null) {
      scrawlLoader = new BitmapLoader(new ResultCallback() {
        @Override
        public void onResult(Object result) {
          // A null bitmap clears the canvas and leaves the page blank; a non-null one becomes the
          // page's scrawl.
          Bitmap bitmap = (Bitmap) result;
          EditorSurfaceView view = editorView;
          Log.d(EditorSurfaceView.TAG, "scrawl Load Finish " + bitmap);
          if (bitmap != null) {
            view.setScrawlBitmap(bitmap);
          } else {
            view.reset();
          }
          view.redraw();
          // The canvas now matches what was just read, so there is no scrawl change to save.
          modified = false;
        }
      }, bitmapCache);
    }
    // The same Runnable is posted every time. Removing any queued copy first and then retargeting
    // it means a burst of page changes runs one load, for the last page requested, instead of
    // several loads of that page.
    handler.removeCallbacks(scrawlLoader);
    // The path parts are the folder of currentFile, its name without the extension, and the page
    // number as text.
    scrawlLoader.setFile(getFileDir(), getFileBaseName(), String.valueOf(page));
    // post returns at once; the read happens on looperThread.
    handler.post(scrawlLoader);
  }

  /**
   * Background thread that owns the handler's looper; onDestroy stops it.
   */
  private LooperThread looperThread;
  /**
   * Posts work onto looperThread; set in onCreate and nulled in onDestroy.
   */
  Handler handler;

  /**
   * Posts a BitmapSaver for page with the bitmap from getTransparentSignatureBitmap. It runs on
   * the same handler as loadScrawl, so saves and loads happen in the order they are posted.
   */
  private void saveScrawl(final int page) {
    // The modified flag goes with the bitmap. Once the saver reports back, the canvas is cleared
    // for the next page's image, unless the saved page is still the one shown (a save on pause).
    handler.post(new BitmapSaver(
        getFileDir(),
        getFileBaseName(),
        String.valueOf(page), modified, new ResultCallback() {
      @Override
      public void onResult(Object result) {
        // Example: leaving page 2 for page 3 posts a save of 2. When it reports back, pageIndex +
        // 1 is 3, so the canvas is reset before page 3's load arrives. Saving page 3 while page 3
        // is shown keeps the canvas.
        if (page != editorView.getPagedItems().pageIndex + 1) {
          editorView.reset();
        }
      }
    }, editorView.getTransparentSignatureBitmap())
    );
  }

  public static EditorFragment newInstance() {
    return new EditorFragment();
  }

  private PenTypePopup penTypeDialog;

  /**
   * Removes the last extension: "notes.bin" gives "notes", "a.b.bin" gives "a.b", and a name
   * without a dot is returned whole.
   */
  private String getFileBaseName() {
    ensureFile();
    String name = currentFile.getName();
    int index = name.lastIndexOf(".");
    if (index == -1) {
      index = name.length();
    }
    return name.substring(0, index);
  }

  /**
   * The folder holding currentFile, which for a new file is AppDirs.getDataDir().
   */
  private File getFileDir() {
    ensureFile();
    return currentFile.getParentFile();
  }

  /**
   * Builds the layout, wires the controls to onClick, creates the writer and registers
   * editorCallback last. It uses repeatTouchListener, which onCreate has already made because
   * onCreate runs before onCreateView.
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    rootView = (ViewGroup) inflater.inflate(R.layout.fragment_editor, null);

    // A layout that has an inTable view sets hasTable, and then the more and more1 buttons are
    // left unwired.
    if (rootView.findViewById(R.id.inTable) != null) {
      hasTable = true;
    }

    pagesText = (TextView) rootView.findViewById(R.id.pages);
    pagesText1 = (TextView) rootView.findViewById(R.id.pages1);

    editorLayout = rootView.findViewById(R.id.editorLayout);
    handwritePanelExtra = rootView.findViewById(R.id.handwritePanelExtra);
    scrawlPanelExtra = rootView.findViewById(R.id.scrawlPanelExtra);
    // Buttons given both listeners also repeat: repeatTouchListener calls onClick again while the
    // button is held, so holding delete or a page button repeats the step.
    rootView.findViewById(R.id.enterBtn).setOnClickListener(this);
    rootView.findViewById(R.id.enterBtn).setOnTouchListener(repeatTouchListener);

    rootView.findViewById(R.id.delBtn).setOnClickListener(this);
    rootView.findViewById(R.id.delBtn).setOnTouchListener(repeatTouchListener);

    rootView.findViewById(R.id.spaceBtn).setOnClickListener(this);
    rootView.findViewById(R.id.spaceBtn).setOnTouchListener(repeatTouchListener);

    rootView.findViewById(R.id.handwrite).setOnClickListener(this);
    rootView.findViewById(R.id.nextPageBtn).setOnClickListener(this);
    rootView.findViewById(R.id.nextPageBtn).setOnTouchListener(repeatTouchListener);

    rootView.findViewById(R.id.prevPageBtn).setOnClickListener(this);
    rootView.findViewById(R.id.prevPageBtn).setOnTouchListener(repeatTouchListener);

    // Switches multi-line patch writing; it has an effect only when writer is a PatchWriteView.
    ToggleButton patchLinesEnable =
        (ToggleButton) rootView.findViewById(R.id.patchLinesEnableBtn);
    patchLinesEnable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        if (writer instanceof PatchWriteView) {
          ((PatchWriteView) writer).setMultiLinesEnabled(isChecked);
          hidePanels();
        }
      }
    });

    rootView.findViewById(R.id.wordPaletteBtn).setOnClickListener(this);
    rootView.findViewById(R.id.patchFontSize).setOnClickListener(this);
    rootView.findViewById(R.id.patchFontStrokeWidth).setOnClickListener(this);
    rootView.findViewById(R.id.clearBtn).setOnClickListener(this);
    rootView.findViewById(R.id.strokeWidthBtn).setOnClickListener(this);
    rootView.findViewById(R.id.paletteBtn).setOnClickListener(this);
    rootView.findViewById(R.id.scrawl).setOnClickListener(this);

    rootView.findViewById(R.id.nextPageBtn1).setOnClickListener(this);
    rootView.findViewById(R.id.nextPageBtn1).setOnTouchListener(repeatTouchListener);

    rootView.findViewById(R.id.prevPageBtn1).setOnClickListener(this);
    rootView.findViewById(R.id.prevPageBtn1).setOnTouchListener(repeatTouchListener);

    rootView.findViewById(R.id.eraseBtn).setOnClickListener(this);
    rootView.findViewById(R.id.penType).setOnClickListener(this);
    rootView.findViewById(R.id.strokeType).setOnClickListener(this);

    if (!hasTable) {
      rootView.findViewById(R.id.more).setOnClickListener(this);
      rootView.findViewById(R.id.more1).setOnClickListener(this);
    }

    editorView = (EditorSurfaceView) rootView.findViewById(R.id.editorSurfaceView);

    // Both indicators show page 1 of 1 until the first onPageStatus.
    updatePageIndicator(pagesText, 1, 1);
    updatePageIndicator(pagesText1, 1, 1);

    FrameLayout writerContainer = (FrameLayout) rootView.findViewById(R.id.writerContainer);
    writer = new PatchWriteView(getContext(), PictureRenderer.class);
    FrameLayout.LayoutParams params =
        new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT);
    writerContainer.addView(writer, params);
    BGFrameLayout bg = (BGFrameLayout) rootView.findViewById(R.id.bg);
    // Parsed handwriting comes back to this fragment through onResult.
    writer.setOnParseFinishListener(this);
    writer.setParseLevel(RenderThread.RenderSpeed.FATEST);
    // Starting values: engine size AnotherWriter.scaledFortyDp, font scale 1 and stroke size 1.
    // The font popups may later replace the last two with stored preferences.
    writer.engine.setSize(AnotherWriter.scaledFortyDp);
    writer.setFontScale(1f);
    writer.setFontStrokeSize(1);
    if (writer instanceof PatchWriteView) {
      final PatchWriteView patchWriteView = (PatchWriteView) writer;
      patchWriteView.setBGFrameLayout(bg);
      // The width is fixed at 5000 while the current patch height is kept; onConfigurationChanged
      // repeats the same sizing.
      float patchWriteWidth = 5000f;
      float patchWriteHeight = patchWriteView.getPatchHeight();
      patchWriteView.recalPatchSize(patchWriteWidth, patchWriteHeight);
    }

    writer.setSimpleOnGestureListener(new GestureDetector.SimpleOnGestureListener() {
      /** 根据点击位置把光标移到对应的字前 */
      @Override
      public boolean onSingleTapConfirmed(MotionEvent e) {
        // Hit test: a tap falls in a row when y is at least the row's origin y and below origin y
        // plus three quarters of lineHeight. Example: origin y 100 and lineHeight 80 cover y from
        // 100 up to 160. The words in that row are scanned left to right from origin x, adding
        // each word's width in turn.
        EditorSurfaceView view = editorView;
        PageRenderer renderer = view.renderer;
        int size = renderer.lineStarts.size();
        float x = e.getX();
        float y = e.getY();
        // If no row is hit, the cursor goes to drawEnd. If a row is hit but the tap is to the
        // right of all its words, it goes to that line's end index.
        int cursor = renderer.drawEnd;
        for (int i = 0; i < size; i++) {
          LineStart line = renderer.lineStarts.get(i);
          PointF origin = line.position;
          if (y >= origin.y && y < origin.y + renderer.lineHeight * 3 / 4) {
            int index = line.index;
            // A line's words end where the next line starts. For the last line on the page they
            // end at drawEnd.
            if (i + 1 >= size) {
              cursor = renderer.drawEnd;
            } else {
              cursor = renderer.lineStarts.get(i + 1).index;
            }
            float left = origin.x;
            // Example: origin x 10 with word widths 30 and 40. A tap at x 50 misses the first
            // span, 10 to 40, and hits the second, 40 to 80, so the cursor goes before the second
            // word.
            while (index < cursor) {
              WriteItem item = renderer.items.get(index);
              int width = item.getWidth();
              // A BREAKLINE item matches whatever x is, so a tap past a row's last word lands
              // before that row's line break.
              if (x >= left && x < width + left || item.getType() == ItemType.BREAKLINE) {
                cursor = index;
                view.pagedItems.seekTo(cursor);
                Log.d(EditorSurfaceView.TAG, String.format("click cursor pos: %d", cursor));
                return true;
              }
              index++;
              left = width + left;
            }
          }
        }
        // When no word is hit, the cursor goes to the end of the hit row, or to drawEnd when no
        // row was hit.
        view.pagedItems.seekTo(cursor);
        Log.d(EditorSurfaceView.TAG, String.format("click cursor pos: %d", cursor));
        return true;
      }
    });

    // Registered last, so onPageStatus finds the page indicators already set up.
    editorView.setCallBack(editorCallback);

    return rootView;
  }

  /**
   * Word count recorded at the last load; onPageStatus compares the current count against it.
   */
  private int wordCount = 0;

  /** 编辑器内容变化回调 */
  private HandwriteCallback editorCallback = new HandwriteCallback() {

    @Override
    public void onScrawlPoint() {
      // Any scrawl drawing marks the page dirty, so onPause saves and the next page switch writes
      // the page with modified set.
      modified = true;
    }

    // Page number from the previous onPageStatus call; -1 before the first call.
    private int curPage = -1;
    // Page whose scrawl is saved on a switch; on the first call it equals currentPage.
    public int previousPage = -1;

    @Override
    public final void onPageStatus(int wordCount, int totalPages, int currentPage) {
      // Only a changed count clears saved; an edit that keeps the count the same leaves saved as
      // it was.
      if (EditorFragment.this.wordCount != wordCount) {
        saved = false;
      }
      updatePageIndicator(pagesText, currentPage, totalPages);
      updatePageIndicator(pagesText1, currentPage, totalPages);
      previousPage = curPage == -1 ? currentPage : curPage;

      if (curPage != currentPage) { // 保存上一页，加载这一页
        // Order matters: both jobs go to one handler that runs them in order, so the old page is
        // written from the canvas before the new page's image replaces it.
        saveScrawl(previousPage);
        loadScrawl(currentPage);
      }
      curPage = currentPage;
    }
  };

  /**
   * Created in onCreate; calls onClick again for held buttons.
   */
  private RepeatListener repeatTouchListener;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Keeps this instance, with its handler, cache and savedState, across configuration changes.
    setRetainInstance(true);
    setHasOptionsMenu(true);
    // The memory class is the per-app heap limit in megabytes.
    ActivityManager am = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
    int memoryClass = am.getMemoryClass();
    // The memory class is in megabytes. For 256 this gives round(7.68) = 8. No sizeOf override is
    // given, so every bitmap counts as one entry, and this caps the number of cached bitmaps
    // rather than their bytes. It is at least 1, since a low class such as 16 rounds to 0, which
    // LruCache rejects.
    int cacheSize = Math.max(1, Math.round(0.03f * memoryClass)); // 3%
    bitmapCache = new LruCache<String, Bitmap>(cacheSize);
    repeatTouchListener = new RepeatListener() {
      {
        setStep(5L);
      }

      @Override
      public void repeatAction(View v) {
        // Each repeat goes through onClick, so held buttons also run its panel-hiding step.
        onClick(v);
      }
    };
    // Anti-aliased fill paint in the primary colour, with a text size of two fifths of
    // AnotherWriter.fortyDp and a stroke width of 1 dp converted to pixels.
    paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
    paint.setColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
    paint.setStyle(Paint.Style.FILL);
    paint.setTextSize(AnotherWriter.fortyDp * 2f / 5f);
    DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
    paint.setStrokeWidth(
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f, dm));
    // 后台线程，用于读写涂鸦图片
    if (looperThread == null) {
      // getHandler() waits until the thread has made its handler, so loadScrawl and saveScrawl
      // always find it set. Every scrawl read and write runs here, one at a time and in the order
      // posted.
      looperThread = new LooperThread();
      looperThread.start();
      handler = looperThread.getHandler();
    }
  }

  @Override
  public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);
    inflater.inflate(R.menu.editor, menu);
  }

  @Override
  public void onResult(final List<WriteItem> items) {
    if (items != null) {
      int targetPos = editorView.pagedItems.position;
      editorView.pagedItems.insertAll(targetPos, items);
      saved = false;
    }
  }

  /**
   * 保存当前文件
   *
   * @param callback 回调，为 null 时使用默认回调
   */
  public void save(TaskCallback callback) {
    // Empty content shows a toast and saves nothing. A passed callback is used only when a new
    // task is built here; if an unfinished task exists, it keeps its own callback. Only a PENDING
    // task is executed, so a call made while a save is RUNNING does nothing more. A custom
    // callback need not clear saveTask, because a FINISHED task is replaced as well.
    if (isEmpty()) {
      Toast.makeText(getActivity(), R.string.content_is_empty, Toast.LENGTH_SHORT).show();
      return;
    }
    if (saveTask == null || saveTask.getStatus() == AsyncTask.Status.FINISHED) {
      final ProgressFragment progress = ProgressFragment.newInstance(
          getString(R.string.save_file), getString(R.string.saving));
      // Cancelling the progress dialog cancels the task and releases it, so the next save builds a
      // new one.
      progress.cancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
          saved = false;
          saveTask.cancel(true);
          CommonUtils.dismissIfShowing(progress);
          saveTask = null;
        }
      };
      if (callback == null) {
        // The default callback marks the content saved and releases the task.
        callback = new TaskCallback() {
          @Override
          public void onStart() {
          }

          @Override
          public void onResult(Object result) {
            saved = true;
            saveTask = null;
          }

          @Override
          public void onCancel() {
            saved = false;
          }
        };
      }
      saveTask = new HandwriteSaveTask(getActivity(), progress, callback, fileDirId);
    }
    // currentFile must exist before it is paired with the words.
    ensureFile();
    if (saveTask.getStatus() == AsyncTask.Status.PENDING) {
      // The current page's scrawl is added to the save task as a BitmapSaver without a callback,
      // keyed by pageIndex + 1 like every other scrawl save.
      int current = editorView.getPagedItems().pageIndex;
      BitmapSaver scrawlSaver = new BitmapSaver(
          getFileDir(),
          getFileBaseName(),
          String.valueOf(current + 1), modified, null, editorView.getTransparentSignatureBitmap()
      );
      saveTask.pendingTasks.add(scrawlSaver);
      List<WriteItem> items = editorView.getPagedItems().getItems();
      // Words saved with the cache flag also go into StrokeManager. loadContent reads them
      // back from there when "use_words_cache" is set.
      if (useWordsCache) {
        StrokeManager.getInstance().setStrokes(items);
      }
      // Same executor choice as in loadFile.
      if (HardwareUtils.isSupported()) {
        saveTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Pair.create(currentFile, items));
      } else {
        saveTask.execute(Pair.create(currentFile, items));
      }
    }
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    // Menu actions work on the EditorFragment found in R.id.container, reading and changing that
    // fragment's flags and file.
    final EditorFragment editor = (EditorFragment) getFragmentManager().findFragmentById(R.id.container);
    switch (item.getItemId()) {
      case R.id.broswerExport:
      case R.id.editorExport:
        // Empty content only shows a toast. Export opens the dialog directly only when the content
        // is saved and the scrawl is unmodified. Otherwise it saves first and opens the dialog
        // from the save callback, which also clears modified.
        if (editor.isEmpty()) {
          Toast.makeText(editor.getActivity(), R.string.content_is_empty, Toast.LENGTH_SHORT).show();
        } else if (editor.canLeave() && !editor.modified) {
          editor.exporter.showExportDialog(
              editor.getActivity(),
              editor.editorView.getPagedItems(),
              editor.currentFile
          );
        } else {
          editor.save(new TaskCallback() {

            @Override
            public void onStart() {
            }

            @Override
            public void onResult(Object result) {
              editor.saved = true;
              editor.modified = false;
              editor.exporter.showExportDialog(
                  editor.getActivity(), editor.editorView.getPagedItems(), editor.currentFile);
            }

            @Override
            public void onCancel() {
              editor.saved = false;
            }
          });
        }
        MobclickAgent.onEvent(getActivity(), "export");
        break;
      case R.id.newFile: {
        // Leaving is allowed, so the words are cleared and the file reference dropped; the next
        // save gets a new timestamped name.
        if (editor.canLeave()) {
          editor.saved = false;
          editor.currentFile = null;
          editor.editorView.getPagedItems().clear();
        } else {
          // mode is set to HANDWRITE here, which selects the create buttons below.
          int mode = Mode.HANDWRITE;
          final AlertDialog.Builder builder = new AlertDialog.Builder(editor.getActivity());
          builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              dialog.dismiss();
            }
          })
              .setTitle(R.string.save_file)
              .setMessage(R.string.forget_save);
          if (mode == Mode.HANDWRITE) {
            builder
                .setPositiveButton(R.string.create_and_save, new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(final DialogInterface dialog, int which) {
                    // The editor is cleared and the file reference dropped only in the save's
                    // success callback, so a cancelled save loses nothing.
                    editor.save(new TaskCallback() {
                      @Override
                      public void onStart() {
                      }

                      @Override
                      public void onResult(Object result) {
                        editor.saved = true;
                        editor.editorView.getPagedItems().clear();
                        editor.currentFile = null;
                        dialog.dismiss();
                      }

                      @Override
                      public void onCancel() {
                        editor.saved = false;
                      }
                    });
                  }
                })
                .setNeutralButton(R.string.create_and_donot_save,
                    new DialogInterface.OnClickListener() {
                      @Override
                      public void onClick(DialogInterface dialog, int which) {
                        // Discards unsaved changes: clears the words and the file reference
                        // without saving.
                        editor.saved = false;
                        editor.currentFile = null;
                        editor.editorView.getPagedItems().clear();
                        dialog.dismiss();
                      }
                    });
          } else if (mode == Mode.VIEW) {
            builder
                .setPositiveButton(R.string.load_and_save, new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(final DialogInterface dialog, int which) {
                    editor.save(new TaskCallback() {
                      @Override
                      public void onStart() {
                      }

                      @Override
                      public void onResult(Object result) {
                        dialog.dismiss();
                        editor.loadFile(null);
                      }

                      @Override
                      public void onCancel() {
                        editor.saved = false;
                      }
                    });
                  }
                })
                .setNeutralButton(R.string.load_and_donot_save,
                    new DialogInterface.OnClickListener() {
                      @Override
                      public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        editor.loadFile(null);
                      }
                    });
          }
          builder.create().show();
        }
        MobclickAgent.onEvent(getActivity(), "newFile");
        break;
      }
      case R.id.saveFile: {
        // A null callback makes save use its default one.
        editor.save(null);
        MobclickAgent.onEvent(getActivity(), "saveFile");
        break;
      }
      case R.id.setting: {
        // Built once and reused. Each show passes the patch writer's current width, height, finish
        // time and line count as arguments and gives the dialog the writer itself.
        if (settingsFragment == null) {
          settingsFragment = new AdjustPatchSizeFragment();
        }
        if (writer instanceof PatchWriteView) {
          PatchWriteView patchWriteView = (PatchWriteView) writer;
          Bundle args = new Bundle();
          args.putFloat("curWidth", patchWriteView.getPatchWidth());
          args.putFloat("curHeight", patchWriteView.getPatchHeight());
          args.putInt("adjustTime", patchWriteView.getWriteFinishTime());
          args.putInt("patchLines", patchWriteView.getPatchLines());
          settingsFragment.setArguments(args);
          settingsFragment.patchView = patchWriteView;
          settingsFragment.show(getFragmentManager(), "");
        }
        MobclickAgent.onEvent(getActivity(), "setting");
        break;
      }
      default:
        return super.onOptionsItemSelected(item);
    }
    return true;
  }

  /**
   * 读取传入的参数并加载内容
   */
  @Override
  protected void loadContent() {
    // Takes one of three paths. With "use_words_cache", the words come from StrokeManager, which
    // save fills. Otherwise, when "sf_load_file" names a file, it loads in the background.
    // Otherwise the editor starts blank through setMode(Mode.SCRAWL, 0).
    super.loadContent();
    Bundle args = getArguments();
    fileDirId = args.getString("file_dir_id");
    loadFile = (File) args.getSerializable("sf_load_file");
    useWordsCache = args.getBoolean("use_words_cache");
    if (useWordsCache) {
      // The callback is detached while the words are replaced, so onPageStatus does not mark the file
      // unsaved or switch scrawl pages halfway through. wordCount is set before reattaching, so
      // onPageStatus's comparison sees no change.
      editorView.setCallBack(null);
      // The loadFile argument still becomes the save target, even though its words come from the
      // cache.
      currentFile = loadFile;
      editorView.setWords(StrokeManager.getInstance().strokes);
      editorView.getPagedItems().seekTo(Integer.MAX_VALUE);
      saved = true;
      wordCount = editorView.getWords().size();
      editorView.setCallBack(editorCallback);
      // Loads the scrawl for the page the cursor ended on after the seek.
      loadScrawl(editorView.getPagedItems().pageIndex + 1);
    } else if (loadFile != null) {
      setMode(Mode.VIEW, 0);
      loadFile(loadFile);
    } else {
      setMode(Mode.SCRAWL, 0);
    }
  }

  /**
   * Set from "use_words_cache" in loadContent; when it is true, save also fills StrokeManager.
   */
  private boolean useWordsCache = false;
  /**
   * Set in onCreateView when the layout has an inTable view.
   */
  private boolean hasTable = false;

  private AdjustPatchSizeFragment settingsFragment;
  private Paint paint;
  private PopupWindow strokeWidthPopup;
  private PopupWindow fontStrokePopup;
  /**
   * Target of loads and saves. It is null until ensureFile names one or a load succeeds, and
   * newFile clears it.
   */
  File currentFile;

  /** 关闭保存任务的进度对话框 */
  @Override
  public void onStop() {
    // Dismisses the save task's progress dialog when the fragment stops.
    if (saveTask != null) {
      CommonUtils.dismissIfShowing(saveTask.progressDialog);
    }
    super.onStop();
  }

  @Override
  protected void onRestoreViewState(Bundle savedInstanceState) {
    super.onRestoreViewState(savedInstanceState);
    // Restores only when an earlier onSaveViewState on this retained instance left savedState. It
    // then reloads the scrawl for the restored page.
    if (savedState != null) {
      editorView.setWords(savedState.words);
      editorView.setCurPosition(savedState.position);
      loadScrawl(editorView.getPagedItems().pageIndex + 1);
    }
  }

  @Override
  protected void onSaveViewState(Bundle outState) {
    super.onSaveViewState(outState);
    // Captures the words and cursor and writes the current page's scrawl; the saver keeps the
    // canvas because that page is still shown.
    savedState = new SavedState();
    savedState.position = editorView.getCurPosition();
    savedState.words = editorView.getWords();
    saveScrawl(editorView.getPagedItems().pageIndex + 1);
  }

  @Override
  public void onClick(final View view) {
    // Works in two passes: the first switch performs the button's action, the second collapses the
    // extra panels for the buttons listed there. Buttons not listed, such as the colour, size and
    // pen pickers and the more toggles, leave the panels open or close them in their own
    // listeners.
    switch (view.getId()) {
      case R.id.edit:
        setMode(Mode.SCRAWL, Mode.VIEW);
        break;
      case R.id.delBtn:
        // Delete calls undo on the paged items.
        editorView.pagedItems.undo();
        break;
      case R.id.spaceBtn:
        // Space and line break are inserted at the cursor as shared elements from ElementFactory.
        editorView.pagedItems.insert(
            editorView.pagedItems.position,
            ElementFactory.getSharedElement(ItemType.SPACE)
        );
        break;
      case R.id.enterBtn:
        editorView.pagedItems.insert(
            editorView.pagedItems.position,
            ElementFactory.getSharedElement(ItemType.BREAKLINE)
        );
        break;
      case R.id.wordPaletteBtn: {
        if (wordPaletteDialog == null) {
          wordPaletteDialog = new ColorPalettePopup(getContext(), new ColorPalettePopup.OnColorSelectedListener() {

            @Override
            public void onColorSelected(int selectedColor) {
              // Drops the alpha and keeps the RGB part as six hex digits: 0xFF336699 becomes
              // "#336699".
              String color = String.format("#%06X", 0xFFFFFF & selectedColor);
              writer.setStrokeColor(color);
              hidePanels();
            }
          });
        }
        wordPaletteDialog.show(view);
        break;
      }
      case R.id.handwrite:
        setMode(Mode.HANDWRITE, Mode.SCRAWL);
        break;
      case R.id.nextPageBtn:
      case R.id.nextPageBtn1:
        editorView.pagedItems.nextPage();
        break;
      case R.id.prevPageBtn: {
        editorView.pagedItems.previousPage();
        break;
      }
      case R.id.prevPageBtn1: {
        editorView.pagedItems.previousPage();
        break;
      }
      case R.id.clearBtn:
        // Clearing blanks the canvas and sets modified, so the empty page overwrites its stored
        // image at the next save.
        editorView.reset();
        editorView.redraw();
        modified = true;
        break;
      case R.id.strokeWidthBtn:
        Context context = getActivity();
        // Built once. Progress 0 to 20 maps to a width of progress + 1, so 1 to 21, and the
        // maximum width is twice that.
        if (strokeWidthPopup == null) {
          AppCompatSeekBar seekBar = new AppCompatSeekBar(context);
          seekBar.setMax(20);
          seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
              float size = progress + 1;
              editorView.setScrawlWidth(size);
              editorView.setMinWidth(size);
              editorView.setMaxWidth(size * 2);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
          });
          seekBar.setBackgroundColor(context.getResources().getColor(R.color.colorPrimary));
          int width = (int) DimenUtils.dpToPx(context, 260.f);
          int height = (int) DimenUtils.dpToPx(context, 50.f);
          // Focusable 260 by 50 dp popup; the background drawable and the outside-touchable
          // setting let a touch outside dismiss it.
          strokeWidthPopup = new PopupWindow(seekBar, width, height, true);
          strokeWidthPopup.setBackgroundDrawable(new BitmapDrawable());
          strokeWidthPopup.setOutsideTouchable(true);
        }
        if (strokeWidthPopup.isShowing()) {
          strokeWidthPopup.dismiss();
        } else {
          AppCompatSeekBar seekBar = (AppCompatSeekBar) strokeWidthPopup.getContentView();
          float minWidth = editorView.getMinWidth();
          float density = context.getResources().getDisplayMetrics().density;
          seekBar.setProgress((int) (minWidth / density) - 1);
          strokeWidthPopup.showAsDropDown(view);
        }
        break;
      case R.id.eraseBtn:
        // The CLEAR transfer mode makes scrawl strokes erase pixels instead of painting them, and
        // the pen type is set to PENCIL.
        PorterDuffXfermode overLayMode =
            new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
        editorView.strokePaint.setXfermode(overLayMode);
        editorView.penType = PenType.PENCIL;
        break;
      case R.id.paletteBtn: {
        if (paletteDialog == null) {
          paletteDialog = new ColorPalettePopup(getContext(), new ColorPalettePopup.OnColorSelectedListener() {

            @Override
            public void onColorSelected(int color) {
              editorView.setScrawlPenColor(color);
            }
          });
        }
        paletteDialog.show(view);
        break;
      }
      case R.id.patchFontSize: {
        final Context c = getActivity();
        final SharedPreferences pref = c.getSharedPreferences("settings", Context.MODE_PRIVATE);
        // Progress 0 to 180 maps to a size of 20 to 200 percent. It is applied as font scale size
        // / 100, from 0.2 to 2.0, and stored under "word_size".
        if (fontSizePopup == null) {
          final TextView text = new TextView(c);
          text.setBackgroundColor(
              getResources().getColor(R.color.colorPrimary));
          text.setTextColor(Color.WHITE);
          text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14.0f);
          text.setGravity(Gravity.CENTER);
          final String textFormat = getString(R.string.fontSizeSet);
          AppCompatSeekBar seekBar = new AppCompatSeekBar(c);
          seekBar.setMax(180);
          seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
              int size = 20 + progress;
              writer.setFontScale((size) / 100.f);
              text.setText(String.format(textFormat, size));
              pref.edit().putInt("word_size", size).apply();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
          });
          // The listener is attached before setProgress, so the first value also fills the label
          // and the preference. Example: with no stored size and scale 1.0 the size is 100, so
          // progress is 80.
          seekBar.setProgress(
              pref.getInt(
                  "word_size",
                  (int) (writer.getFontScale() * 100.f))
                  - 20);
          seekBar.setBackgroundColor(c.getResources().getColor(R.color.colorPrimary));
          int width = (int) DimenUtils
              .dpToPx(c, 260.f);
          int height = (int) DimenUtils
              .dpToPx(c, 60.f);
          LinearLayout ly = new LinearLayout(c);
          ly.setGravity(Gravity.CENTER);
          ly.setOrientation(LinearLayout.VERTICAL);
          ly.addView(text);
          ly.addView(seekBar);
          fontSizePopup = new PopupWindow(ly, width, height, true);
          fontSizePopup.setBackgroundDrawable(new BitmapDrawable());
          fontSizePopup.setOutsideTouchable(true);
          fontSizePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
              hidePanels();
            }
          });
        }
        if (fontSizePopup.isShowing()) {
          fontSizePopup.dismiss();
        } else {
          fontSizePopup.showAsDropDown(view);
        }
        break;
      }
      case R.id.patchFontStrokeWidth: {
        Context c = getActivity();
        final SharedPreferences pref = c.getSharedPreferences("settings", Context.MODE_PRIVATE);
        final String textFormat = getString(R.string.fontStrokeSet);
        // Progress 0 to 10 maps to a stroke size of 1 to 11, stored under "word_stroke_size".
        if (fontStrokePopup == null) {
          final TextView text = new TextView(c);
          text.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
          text.setTextColor(Color.WHITE);
          text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14.f);
          text.setGravity(Gravity.CENTER);
          final AppCompatSeekBar seekBar = new AppCompatSeekBar(c);
          seekBar.setMax(10);
          seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
              int size = progress + 1;
              writer.setFontStrokeSize(size);
              text.setText(String.format(textFormat, size));
              pref.edit().putInt("word_stroke_size", size).apply();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
          });
          int size = pref
              .getInt("word_stroke_size", writer.getFontStrokeSize()) - 1;
          // A new bar already sits at 0, and setProgress(0) would not call onProgressChanged, so
          // stepping through 1 makes the listener run and fill the label. Example: a stored size
          // of 1 gives 0, so progress goes to 1 and then 0, and the stroke size ends at 1.
          if (size <= 0) {
            seekBar.setProgress(1);
            seekBar.setProgress(0);
          } else {
            seekBar.setProgress(size);
          }
          seekBar.setBackgroundColor(c.getResources().getColor(R.color.colorPrimary));
          int width = (int) DimenUtils
              .dpToPx(c, 260.f);
          int height = (int) DimenUtils
              .dpToPx(c, 60.f);
          LinearLayout ly = new LinearLayout(c);
          ly.setGravity(Gravity.CENTER);
          ly.setOrientation(LinearLayout.VERTICAL);
          ly.addView(text);
          ly.addView(seekBar);
          fontStrokePopup = new PopupWindow(ly, width, height, true);
          fontStrokePopup.setBackgroundDrawable(new BitmapDrawable());
          fontStrokePopup.setOutsideTouchable(true);
          fontStrokePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
              hidePanels();
            }
          });
        }
        if (fontStrokePopup.isShowing()) {
          fontStrokePopup.dismiss();
        } else {
          fontStrokePopup.showAsDropDown(view);
        }
        break;
      }
      case R.id.penType: {
        if (penTypeDialog == null) {
          penTypeDialog = new PenTypePopup(getContext(),
              new PenTypePopup.OnPenTypeSelectedListener() {

                @Override
                public void onPenTypeSelected(PenType type) {
                  editorView.setScrawlPenType(type);
                  hidePanels();
                }
              });
        }
        PenTypePopup selector = penTypeDialog;
        // The list popup is built in the PenTypePopup's own fields on the first click. It is
        // anchored to the view clicked then, and the selector handles item clicks. Later clicks
        // only show or dismiss it.
        if (selector.popup == null) {
          selector.popup = new ListPopupWindow(selector.context);
          selector.popup.setBackgroundDrawable(new ColorDrawable(selector.context.getResources().getColor(R.color.colorPrimary)));
          selector.popup.setWidth((int) DimenUtils.dpToPx(selector.context, 160.f));
          selector.popup.setHeight((int) DimenUtils.dpToPx(selector.context, 120.f));
          selector.popup.setAdapter(new SimpleAdapter(selector.context, selector.items, R.layout.item_view_pen_type,
              new String[] { "label" }, new int[] { R.id.penType }));
          selector.popup.setAnchorView(view);
          selector.popup.setOnItemClickListener(selector);
        }
        if (selector.popup.isShowing()) {
          selector.popup.dismiss();
        } else {
          selector.popup.show();
        }
        break;
      }
      case R.id.scrawl:
        setMode(Mode.SCRAWL, Mode.HANDWRITE);
        break;
      case R.id.more: {
        // more and more1 each toggle their panel between VISIBLE and GONE.
        handwritePanelExtra
            .setVisibility(handwritePanelExtra.getVisibility() == View.VISIBLE
                ? View.GONE
                : View.VISIBLE);
        break;
      }
      case R.id.more1: {
        scrawlPanelExtra
            .setVisibility(scrawlPanelExtra.getVisibility() == View.VISIBLE
                ? View.GONE
                : View.VISIBLE);
        break;
      }
    }
    // Buttons listed here collapse both extra panels after their action.
    switch (view.getId()) {
      case R.id.enterBtn:
      case R.id.delBtn:
      case R.id.spaceBtn:
      case R.id.clearBtn:
      case R.id.strokeWidthBtn:
      case R.id.eraseBtn:
      case R.id.scrawl:
      case R.id.handwrite:
      case R.id.nextPageBtn:
      case R.id.nextPageBtn1:
      case R.id.prevPageBtn:
      case R.id.prevPageBtn1:
      case R.id.paletteBtn:
        hidePanels();
        break;
    }
  }



  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    if (writer instanceof PatchWriteView) {
      PatchWriteView patchWriteView = (PatchWriteView) writer;
      float patchWriteWidth = 5000f;
      float patchWriteHeight = patchWriteView.getPatchHeight();
      patchWriteView.recalPatchSize(patchWriteWidth, patchWriteHeight);
      patchWriteView.setPatchLines(patchWriteView.getPatchLines());
    }
  }


  /**
   * 控制退出编辑器时，询问是否保存
   *
   * @return 已保存或内容为空时返回 true
   */
  public boolean canLeave() {
    // Leaving is allowed when the content was saved after the last change or there is nothing to
    // save; the scrawl's modified flag is not checked here.
    return saved || isEmpty();
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onPause() {
    // Saves when the content is unsaved, or when the scrawl changed even though the words are
    // saved; save still refuses empty content.
    if (!canLeave() || modified) {
      save(null);
    }
    super.onPause();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    editorView.destroy();
    if (looperThread != null) {
      // On API 18 and later, quitSafely lets scrawl jobs that are already due run before the
      // looper stops; quit on older versions drops pending messages.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
        handler.getLooper().quitSafely();
      } else {
        handler.getLooper().quit();
      }
      // Cleared so a later onCreate on this instance starts a new thread.
      looperThread = null;
      handler = null;
    }
  }
}
