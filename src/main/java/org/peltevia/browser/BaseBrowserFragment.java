package org.peltevia.browser;

import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * 把View状态保存到arguments中，同一实例重建视图时恢复；新实例（如进程被杀后）重新载入内容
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
	 * A view state that this same instance saved means content was already loaded, so it is restored
	 * and loadContent is skipped. A new instance, such as one made again after the process was
	 * killed, has loaded nothing and loads.
	 */
	@Override
	public final void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		this.savedViewState = this.savedViewState != null ? this.getArguments().getBundle(KEY_SAVED_VIEW_STATE) : null;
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
