/*
 * Moves the curl view to the page picked on the seek bar once the user lets go; values are
 * 1-based, so value 3 selects index 2.
 */
package org.peltevia.browser;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

final class ProgressListener implements DiscreteSeekBar.OnProgressChangeListener {
	final BrowserFragment browser;
	private int pendingIndex = 1;
	private boolean fromUser = false;

	ProgressListener(BrowserFragment browser) {
		this.browser = browser;
	}

	@Override
	public final void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
		this.pendingIndex = value - 1;
		this.fromUser = fromUser;
	}

	@Override
	public final void onStartTrackingTouch(DiscreteSeekBar seekBar) {
	}

	@Override
	public final void onStopTrackingTouch(DiscreteSeekBar seekBar) {
		// Only the flag from the latest change counts, so a release after changes made in code
		// alone does not move the view.
		if (fromUser) {
			browser.curlView.setCurrentIndex(this.pendingIndex);
		}
	}
}
