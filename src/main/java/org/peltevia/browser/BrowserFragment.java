/*
 * Shows a loaded handwriting file as page-curl pages, with a page seek bar, an export menu item
 * and an edit button. loadContent reads the file from the arguments and starts a
 * HandwriteLoadTask. LoadCallback stores the items in pagedItems and posts showPages onto
 * curlView, and StrokeObserver does the same again when StrokeManager notifies. showPages lays the
 * items out into pages and installs a CurlPageProvider, which draws each requested page with a
 * PageRenderer, an overlay bitmap fetched through the shared LRU cache, and a page-number footer.
 * The instance is retained, so pagedItems survives view recreation and onRestoreViewState redraws
 * from it without loading again.
 */
package org.peltevia.browser;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.LruCache;
import android.text.TextPaint;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import curl.CurlPage;
import curl.CurlView;

import java.io.File;
import java.util.List;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;
import org.peltevia.AnotherWriter;
import org.peltevia.AppConstants;
import org.peltevia.AppDirs;
import org.peltevia.R;
import org.peltevia.activity.BrowseOrEditActivity;
import org.peltevia.dialog.ProgressFragment;
import org.peltevia.handwrite.draw.PageRenderer;
import org.peltevia.handwrite.export.ExportDialog;
import org.peltevia.handwrite.io.HandwriteLoadTask;
import org.peltevia.handwrite.item.LayoutResult;
import org.peltevia.handwrite.item.LineLayout;
import org.peltevia.handwrite.item.PagedItemList;
import org.peltevia.handwrite.item.WriteItem;
import org.peltevia.handwrite.bitmap.BitmapLoader;
import org.peltevia.handwrite.bitmap.ResultCallback;
import org.peltevia.timestamp.TimestampUtils;
import org.peltevia.utils.HardwareUtils;
import org.peltevia.utils.StrokeManager;

/**
 * 查看器Fragment
 */
public class BrowserFragment extends BaseBrowserFragment {
	private ExportDialog exportDialog = new ExportDialog();
	private FloatingActionButton editButton;

	/**
	 * Null when no load is pending; CancelListener and LoadCallback set it back to null, and
	 * loadContent builds a new task only when this is null or finished.
	 */
	HandwriteLoadTask loadTask;
	/**
	 * Shared by every CurlPageProvider this fragment creates; no sizeOf is overridden here, so the
	 * capacity counts entries rather than bytes.
	 */
	private LruCache<String, Bitmap> bitmapCache;

	CurlView curlView;
	DiscreteSeekBar pageSeekBar;

	/**
	 * Set by LoadCallback to the loaded file, or by ensureCurrentFile to a timestamped name; its
	 * parent directory and base name tell the bitmap loader where to find page overlays.
	 */
	File currentFile;

	/**
	 * Filled by LoadCallback and StrokeObserver, and read by showPages, the export item and the
	 * edit button.
	 */
	PagedItemList pagedItems = new PagedItemList();
	private String fileDirId;

	/**
	 * 指向目前打开文件
	 */
	private File loadFile;

	private ViewGroup rootView;
	private TextPaint textPaint;
	/**
	 * Scratch rectangle reused by renderPage to measure the footer text.
	 */
	private Rect textBounds = new Rect();

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retaining keeps pagedItems, loadTask and the cache across view recreation, which is what
		// lets onRestoreViewState redraw without a reload.
		this.setRetainInstance(true);
		this.setHasOptionsMenu(true);
		this.textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		this.textPaint.setColor(ContextCompat.getColor(this.getContext(), R.color.colorPrimary));
		this.textPaint.setStyle(Paint.Style.FILL);
		// Footer text size is two fifths of fortyDp, e.g. 16 px when fortyDp is 40.
		this.textPaint.setTextSize(AnotherWriter.fortyDp*2.0F/5.0F);
		this.textPaint.setStrokeWidth(AnotherWriter.oneDp);
		ActivityManager am = (ActivityManager)this.getContext().getSystemService(Context.ACTIVITY_SERVICE);
		int memClass = am.getMemoryClass();
		// Cache capacity scales with the memory class, e.g. 0.03 × 64 = 1.92, rounded to 2; at least
		// 1, since a low class such as 16 rounds to 0, which LruCache rejects.
		final int cacheSize = Math.max(1, Math.round(0.03F*memClass));
		this.bitmapCache = new LruCache(cacheSize);
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.rootView = (ViewGroup)inflater.inflate(R.layout.fragment_browser, null);
		this.editButton = (FloatingActionButton)this.rootView.findViewById(R.id.edit);
		this.editButton.setOnClickListener(this.editClickListener);
		this.curlView = (CurlView)this.rootView.findViewById(R.id.curl);
		this.curlView.setViewMode(CurlView.SHOW_ONE_PAGE);
		this.curlView.setBackgroundColor(AppConstants.lightGrayColor);
		this.curlView.setViewMode(CurlView.SHOW_ONE_PAGE);
		this.curlView.setAllowLastPageCurl(false);
		this.pageSeekBar = (DiscreteSeekBar)this.rootView.findViewById(R.id.pageSeekBar);
		return this.rootView;
	}

	@Override
	protected final void loadContent() {
		// Reached from onActivityCreated only when no saved view state exists; without a file
		// argument nothing is loaded.
		super.loadContent();
		Bundle args = this.getArguments();
		this.loadFile = (File)args.getSerializable("sf_load_file");
		this.fileDirId = args.getString("file_dir_id");
		if (this.loadFile != null) {
			final File file = this.loadFile;
			// A task that is still pending or running is reused, so a second call during a load
			// only shows a toast and does not start a duplicate load.
			if (this.loadTask == null || loadTask.getStatus() == AsyncTask.Status.FINISHED) {
				ProgressFragment progress = ProgressFragment.newInstance(this.getString(R.string.load_file), this.getString(R.string.loading));
				progress.cancelListener = new CancelListener(this, progress);
				this.loadTask = new HandwriteLoadTask(getActivity(), progress, new LoadCallback(this, file));			}

			if (loadTask.getStatus() == AsyncTask.Status.RUNNING) {
				Toast.makeText(getActivity(), R.string.loading, Toast.LENGTH_SHORT).show();
			} else if (loadTask.getStatus() == AsyncTask.Status.PENDING) {
				// The task runs on the thread-pool executor when HardwareUtils.isSupported()
				// returns true, and through execute() otherwise.
				if (HardwareUtils.isSupported()) {
					loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new File[]{file});
				} else {
					this.loadTask.execute(new File[]{file});
				}
			}
		}
	}

	@Override
	public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.browser, menu);
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch(item.getItemId()) {
		case R.id.broswerExport:
			// The size comes from curlView and reading restarts at item 0 before the dialog
			// exports the whole list; ensureCurrentFile supplies a target file even if nothing was
			// loaded.
			this.ensureCurrentFile();
			pagedItems.lineWidth = this.curlView.getWidth();
			pagedItems.pageHeight = this.curlView.getHeight();
			pagedItems.seekTo(0);
			this.exportDialog.showExportDialog(this.getActivity(), pagedItems, this.currentFile);
			handled = true;
			break;
		default:
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	public final void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	protected final void onRestoreViewState(Bundle savedViewState) {
		super.onRestoreViewState(savedViewState);
		// The view has just been recreated, so showPages is posted to run later on the UI thread
		// rather than reading curlView's width and height during creation.
		this.curlView.post(new Runnable() {
			@Override
			public final void run() {
				showPages(pagedItems);
			}
		});
	}

	@Override
	protected final void onSaveViewState(Bundle outState) {
		super.onSaveViewState(outState);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Names a file in the data directory from a timestamp with a .bin suffix only when none is
	 * set; once set, the file stays unchanged across calls.
	 */
	final void ensureCurrentFile() {
		if (this.currentFile == null) {
			String name = TimestampUtils.appendTimestamp(null, ".bin");
			this.currentFile = new File(AppDirs.getDataDir(), name);
		}
	}

	@Override
	public final void onResume() {
		super.onResume();
	}

	@Override
	public final void onDestroy() {
		super.onDestroy();
		// Clears the observers registered on the StrokeManager singleton, including the
		// StrokeObserver that LoadCallback adds after each load.
		StrokeManager.getInstance().deleteObservers();
	}

	private View.OnClickListener editClickListener = new View.OnClickListener() {
		@Override
		public final void onClick(View v) {
			switch(v.getId()) {
			case R.id.edit:
				Intent intent = new Intent(getActivity(), BrowseOrEditActivity.class);
				// The editor gets the current items through the StrokeManager singleton, not
				// through the intent, which carries only the file, directory id and flags.
				StrokeManager.getInstance().setStrokes(pagedItems.getItems());
				intent.putExtra("sf_load_file", loadFile);
				intent.putExtra("use_words_cache", true);
				intent.putExtra("file_dir_id", fileDirId);
				intent.putExtra("editor_type", 5);
				startActivity(intent);
				break;
			default:
			}
		}
	};

	/**
	 * Rebuilds the pager from scratch: lines are as wide as curlView minus both side margins, e.g.
	 * a 1080 px view with 32 px margins gives 1016 px, pages are as tall as the view, and the
	 * renderer shifts drawing right by one margin.
	 */
	void showPages(PagedItemList pagedItems) {
		float margin = getResources().getDimension(R.dimen.activity_horizontal_margin);
		int lineWidth = (int) (curlView.getWidth() - 2.0F*margin);
		int pageHeight = curlView.getHeight();
		PageRenderer renderer = new PageRenderer(pagedItems.getItems());
		renderer.width = lineWidth;
		renderer.setHeight(pageHeight);
		renderer.offsetX = (int) margin;
		List<WriteItem> strokes = pagedItems.getItems();
		int lineHeight = PagedItemList.getDefaultLineHeight().intValue();
		LayoutResult layoutResult = LineLayout.layout(strokes, lineWidth, pageHeight, lineHeight);
		// Called before the parent and name are read, so the overlay lookup has a directory and
		// base name even when no file was loaded.
		this.ensureCurrentFile();
		File parent = this.currentFile.getParentFile();
		this.ensureCurrentFile();
		String name = this.currentFile.getName();
		// Drops only the last extension, e.g. "note.bin" gives "note"; a name with no dot is used
		// whole.
		int dotIndex = name.lastIndexOf(".") == -1 ? name.length() : name.lastIndexOf(".");
		String baseName = name.substring(0, dotIndex);
		CurlPageProvider pageProvider = new CurlPageProvider(layoutResult, renderer, parent, baseName);
		this.curlView.setPageProvider(pageProvider);
		// Progress is set to 1, then to pageCount, then back to 1, so it ends on the first page;
		// the new listener is attached only after that.
		this.pageSeekBar.setMin(1);
		this.pageSeekBar.setMax(layoutResult.pageCount);
		this.pageSeekBar.setProgress(1);
		this.pageSeekBar.setProgress(layoutResult.pageCount);
		this.pageSeekBar.setProgress(1);
		this.pageSeekBar.setOnProgressChangeListener(new ProgressListener(this));
	}

	/**
	 * Supplies curl pages from one layout result; each requested index is drawn into a fresh ARGB
	 * bitmap, so pages are made on demand and not kept here.
	 */
	private class CurlPageProvider implements CurlView.PageProvider {
		private final String tag = CurlPageProvider.class.getSimpleName();
		private final LayoutResult layoutResult;
		private PageRenderer renderer;
		private String baseName;
		private final File dir;
		private BitmapLoader bitmapLoader;

		CurlPageProvider(LayoutResult layoutResult, PageRenderer pageRenderer, File dir, String baseName) {
			this.layoutResult = layoutResult;
			this.renderer = pageRenderer;
			this.baseName = baseName;
			this.dir = dir;
			this.bitmapLoader = new BitmapLoader(new ResultCallback() {
				@Override
				public final void onResult(Object result) {
					// A null result clears the overlay.
					Bitmap bitmap = (Bitmap)result;
					// The renderer recycles the overlay it replaces, so it gets a copy, not the cached bitmap.
					renderer.setOverlay(bitmap == null ? null : bitmap.copy(bitmap.getConfig(), false));
					Log.d(tag, "scrawl load finish in PageProvider:" + bitmap);
				}
			}, bitmapCache);
		}

		@Override
		public int getPageCount() {
			return this.layoutResult.pageCount;
		}

		@Override
		public void updatePage(CurlPage page, int width, int height, int index) {
			Bitmap bitmap = this.renderPage(width, height, index);
			page.setTexture(bitmap, CurlPage.SIDE_BOTH);
		}

		/**
		 * Synchronized so that calls do not interleave their changes to the shared loader and the
		 * renderer field.
		 */
		private synchronized Bitmap renderPage(int width, int height, int index) {
			List<Integer> pageStarts = this.layoutResult.pageStarts;
			Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			canvas.save();
			// The overlay is requested under the 1-based page number, e.g. index 0 asks for "1",
			// and the loader's run() is invoked directly on the calling thread.
			this.bitmapLoader.setFile(this.dir, this.baseName, String.valueOf(index + 1));
			this.bitmapLoader.run();
			// Any page whose stored start is above 0 is drawn from one item past that start, e.g.
			// a start of 12 renders from item 13; a start of 0 renders from item 0.
			int itemIndex = pageStarts.get(index).intValue();
			if (itemIndex > 0) {
				itemIndex += 1;
			} else {
				itemIndex = 0;
			}

			// Drawing is limited to items from the page start up to itemCount.
			this.renderer.setRange(itemIndex, this.layoutResult.itemCount, -1);
			this.renderer.targetCanvas = canvas;
			// The renderer returned by copy() replaces the field and is used for later pages.
			this.renderer = this.renderer.copy();
			this.renderer.run();
			canvas.restore();
			// Footer reads e.g. "3 / 10 页" for index 2 of 10 pages; it is centred horizontally, so
			// a 120 px text in a 1080 px page starts at 480, and raised by its own height from the
			// bottom.
			String text = String.format("%d / %d 页", Integer.valueOf(index + 1), Integer.valueOf(this.layoutResult.pageCount));
			textPaint.getTextBounds(text, 0, text.length(), textBounds);
			float x = (width - textBounds.width())/2;
			float y = height - textBounds.height();
			canvas.drawText(text, x, y, textPaint);
			Log.d(this.tag, String.format("start %d totalWords %d index %d", itemIndex, this.layoutResult.itemCount, index));
			return bitmap;
		}
	}
}
