/*
 * A non-focusable SurfaceView for the PlayerView. Its surface takes the default display's pixel
 * format and, if sizes are given, a fixed buffer size, and each surface size change is reported to
 * the parent view. Key presses are never consumed here.
 */
package com.solvarex.ajlive;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

class DisplayView extends SurfaceView implements SurfaceHolder.Callback
{
	private PlayerView parentView = null;

	// constructor
	public DisplayView(PlayerView view) {
		super(view.getContext());
		parentView  = view;

		init();
	}

	public DisplayView(PlayerView view, int width, int height) {
		super(view.getContext());
		parentView  = view;

		init();
		// A fixed size makes the surface buffer width x height whatever the view's size, and the
		// system scales it to the view.
		getHolder().setFixedSize(width, height);

	}

	private void init() {
		// Not focusable, so key events go to other views rather than to this one.
		setFocusable(false);

		// The parent's context must be an Activity, or the cast fails.
		Activity activity = (Activity)parentView.getContext();
		android.view.Display display = activity.getWindowManager().getDefaultDisplay();
		int format = display.getPixelFormat();

		SurfaceHolder holder = getHolder();
		holder.addCallback(this);
		holder.setFormat(format);
		holder.setType(SurfaceHolder.SURFACE_TYPE_HARDWARE);
	}

	// implements SurfaceHolder.Callback
	public void surfaceCreated(SurfaceHolder holder) {
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		parentView.onSurfaceChanged(width, height);
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	// 'key down' event handler
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning false leaves the key unconsumed.
		return false;
	}
}
