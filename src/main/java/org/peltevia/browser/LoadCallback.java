/*
 * Receives the browser's load-task events: clears StrokeManager on start, and on a result records
 * the file, shows the first loaded entry's items by posting a LoadRunnable to curlView, and
 * registers a StrokeObserver.
 */
package org.peltevia.browser;

import android.support.v4.util.Pair;

import java.io.File;
import java.util.List;

import org.peltevia.handwrite.io.TaskCallback;
import org.peltevia.handwrite.item.WriteItem;
import org.peltevia.utils.StrokeManager;

final class LoadCallback implements TaskCallback {
	final BrowserFragment browser;
	final File file;
	LoadCallback(BrowserFragment browser, File file) {
		this.browser = browser;
		this.file = file;
	}

	@Override
	public final void onStart() {
		StrokeManager.getInstance().clear();
	}

	@Override
	public final void onResult(Object result) {
		this.browser.currentFile = this.file;
		List<Pair<String, List<WriteItem>>> saveds = (List<Pair<String, List<WriteItem>>>)result;
		// An empty result leaves pagedItems unchanged but still adds the observer and clears
		// loadTask.
		if (saveds.size() > 0) {
			Pair<String, List<WriteItem>> saved = saveds.get(0);
			this.browser.pagedItems.setItems(saved.second);
			this.browser.curlView.post(new LoadRunnable(this));
		}

		StrokeManager.getInstance().addObserver(new StrokeObserver(this));
		// Clearing loadTask lets the next loadContent start a fresh task.
		this.browser.loadTask = null;
	}

	@Override
	public final void onCancel() {
	}
}
