package org.peltevia.browser;

import android.os.Bundle;
import android.support.v4.b.k;

/**
 * 把View状态保存到arguments中，重建时恢复，没有保存的状态时才载入内容
 */
public class BaseBrowserFragment extends k {
	private static final String KEY_SAVED_VIEW_STATE = "internalSavedViewState8954201239547";
	Bundle savedViewState;

	/**
	 * A fresh state is taken only when S is non-null; otherwise the last captured state is written
	 * again, so it survives repeated saves.
	 */
	private void saveViewState() {
		if (S != null) {
			Bundle savedState = new Bundle();
			this.onSaveInstanceState(savedState);
			this.savedViewState = savedState;
		}

		if (this.savedViewState != null) {
			this.r.putBundle(KEY_SAVED_VIEW_STATE, this.savedViewState);
		}
	}

	/**
	 * A saved view state means content was already loaded, so it is restored and loadContent is
	 * skipped; only a first creation loads.
	 */
	@Override
	public final void c(Bundle savedInstanceState) {
		super.c(savedInstanceState);
		this.savedViewState = this.r.getBundle(KEY_SAVED_VIEW_STATE);
		Bundle viewState = this.savedViewState;
		boolean contentLoaded = false;
		if (viewState != null) {
			if (viewState != null) {
				this.onViewStateRestored(viewState);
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
	public final void d(Bundle outState) {
		this.saveViewState();
		super.d(outState);
	}

	@Override
	public void e() {
		this.saveViewState();
		super.e();
	}

	protected void onSaveInstanceState(Bundle outState) {
	}

	protected void onViewStateRestored(Bundle savedViewState) {
	}
}
