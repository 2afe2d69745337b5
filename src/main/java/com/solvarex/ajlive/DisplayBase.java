/*
 * Base for the displays: it holds the PlayerView and the native display handle, registers itself
 * with the view when built, and by default ignores view size changes.
 */
package com.solvarex.ajlive;

import android.view.SurfaceHolder;

abstract class DisplayBase implements SurfaceHolder.Callback
{
	protected PlayerView view = null;
	protected long nativeDisplay = 0;

	DisplayBase(PlayerView view, long nativeDisplay) {
		this.view = view;
		this.nativeDisplay = nativeDisplay;
		view.setDisplay(this);
	}

	protected SurfaceHolder getSurfaceHolder() {
		return view.getSurfaceHolder();
	}

	void onViewSizeChanged(int width, int height) {
	}
}
