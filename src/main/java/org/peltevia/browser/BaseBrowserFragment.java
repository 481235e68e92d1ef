package org.peltevia.browser;

import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * 把View状态保存到arguments中，重建时恢复，没有保存的状态时才载入内容
 */
public class BaseBrowserFragment extends Fragment {
	private static final String KEY_SAVED_VIEW_STATE = "internalSavedViewState8954201239547";
	Bundle savedViewState;

	/**
	 * A fresh state is taken only when the view is non-null; otherwise the last captured state is written
	 * again, so it survives repeated saves.
	 */
	private void saveViewState() {
		if (getView() != null) {
			Bundle savedState = new Bundle();
			this.onSaveViewState(savedState);
			this.savedViewState = savedState;
		}

		if (this.savedViewState != null) {
			this.getArguments().putBundle(KEY_SAVED_VIEW_STATE, this.savedViewState);
		}
	}

	/**
	 * A saved view state means content was already loaded, so it is restored and loadContent is
	 * skipped; only a first creation loads.
	 */
	@Override
	public final void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		this.savedViewState = this.getArguments().getBundle(KEY_SAVED_VIEW_STATE);
		Bundle viewState = this.savedViewState;
		boolean contentLoaded = false;
		if (viewState != null) {
			if (viewState != null) {
				this.onRestoreViewState(viewState);
			}
			contentLoaded = true;
		}

		if (!contentLoaded) {
			this.loadContent();
		}

	}

	protected void loadContent() {
	}

	@Override
	public final void onSaveInstanceState(Bundle outState) {
		this.saveViewState();
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onDestroyView() {
		this.saveViewState();
		super.onDestroyView();
	}

	protected void onSaveViewState(Bundle outState) {
	}

	protected void onRestoreViewState(Bundle savedViewState) {
	}
}
