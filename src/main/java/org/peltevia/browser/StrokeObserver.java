package org.peltevia.browser;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.peltevia.handwrite.item.WriteItem;
import org.peltevia.utils.StrokeManager;

final class StrokeObserver implements Observer {
	final LoadCallback loadCallback;
	StrokeObserver(LoadCallback loadCallback) {
		this.loadCallback = loadCallback;
	}

	/**
	 * Acts only while browser.isAdded() returns true: copies StrokeManager strokes into pagedItems and
	 * queues a repaint.
	 */
	@Override
	public final void update(Observable observable, Object data) {
		if (this.loadCallback.browser.isAdded()) {
			List<WriteItem> strokes = StrokeManager.getInstance().strokes;
			this.loadCallback.browser.pagedItems.setItems(strokes);
			loadCallback.browser.curlView.post(new StrokeObserverRunnable(this));
		}
	}
}
