/*
 * When the load progress dialog is cancelled, cancels the browser's load task with interruption
 * allowed, dismisses the dialog and clears loadTask so the next loadContent builds a new task.
 */
package org.peltevia.browser;

import android.content.DialogInterface;

import org.peltevia.dialog.ProgressFragment;
import org.peltevia.utils.CommonUtils;

final class CancelListener implements DialogInterface.OnCancelListener {
	final BrowserFragment browser;
	final ProgressFragment progressFragment;
	CancelListener(BrowserFragment browser, ProgressFragment progressFragment) {
		this.browser = browser;
		this.progressFragment = progressFragment;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		browser.loadTask.cancel(true);
		CommonUtils.dismissIfShowing(progressFragment);
		browser.loadTask = null;
	}
}
