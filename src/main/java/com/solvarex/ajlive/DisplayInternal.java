/*
 * Gives the PlayerView's Surface to the native display, together with the SDK level and whether
 * hardware scaling is allowed. This happens on construction, again on surfaceCreated, and with a
 * null surface on surfaceDestroyed. It also forwards view size changes and relays surface size
 * requests to the view. Once destroying has zeroed the handle, later size and destroy callbacks
 * skip their native calls; destroying and surfaceDestroyed are synchronized so the zeroing cannot
 * interleave with that call.
 */
package com.solvarex.ajlive;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.view.Surface;
import android.view.SurfaceHolder;

class DisplayInternal extends DisplayBase
{
	// device models on which hardware scaling is turned off
	private static final String[] softScalingDevices = {
		"X10i",
		"E10i", "E15i", "U20i",
		"mainboard",
		"sdk"
	};
	/**
	 * Stays true unless Build.MODEL exactly matches one of the listed models.
	 */
	private boolean hardwareScaling = true;

	private DisplayInternal(PlayerView view, long nativeDisplay) {
		super(view, nativeDisplay);

		int count = softScalingDevices.length, i;
		String model = Build.MODEL;
		for (i = 0; i < count; ++i) {
			// contentEquals is exact and case-sensitive: "X10i" matches, "x10i" does not.
			if (model.contentEquals(softScalingDevices[i])) {
				hardwareScaling = false;
				break;
			}
		}

		Surface surface = view.getSurfaceHolder().getSurface();
		nativeOnSurfaceChanged(nativeDisplay, surface, android.os.Build.VERSION.SDK_INT, hardwareScaling);
	}

	String getdataDir() {
		// The view's context must be an Activity, or the cast fails.
		ApplicationInfo appInfo = ((Activity)view.getContext()).getApplicationInfo();
		return appInfo.dataDir;
	}

	int[] getViewSize() {
		int size[] = new int[2];
		size[0] = view.getWidth();
		size[1] = view.getHeight();
		return size;
	}

	void onViewSizeChanged(int width, int height) {
		// A zeroed handle means destroying() has run, so the native object is not called.
		if (nativeDisplay != 0)
			nativeOnViewSizeChanged(nativeDisplay, width, height);
	}

	// implementation of SurfaceHolder.Callback
	public void surfaceCreated(SurfaceHolder holder) {
		nativeOnSurfaceChanged(nativeDisplay, holder.getSurface(),
			android.os.Build.VERSION.SDK_INT, hardwareScaling);
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	synchronized public void surfaceDestroyed(SurfaceHolder holder) {
		if (nativeDisplay != 0)
			nativeOnSurfaceChanged(nativeDisplay, null, android.os.Build.VERSION.SDK_INT, hardwareScaling);
	}

	synchronized void destroying() {
		nativeDisplay = 0;
	}

	void requestSurfaceSize(int width, int height) {
		view.requestSurfaceSize(width, height);
	}

	private native void nativeOnSurfaceChanged(long nativeDisplay, Surface surface, int sdkVersion, boolean hardwareScaling);
	private native void nativeOnViewSizeChanged(long nativeDisplay, int width, int height);
}
