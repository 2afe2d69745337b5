/*
 * Draws frames from an int pixel buffer onto the PlayerView's surface with a software Canvas,
 * centred in the view, and passes view size changes on to the native display. Its SurfaceHolder
 * callbacks do nothing.
 */
package com.solvarex.ajlive;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;

class Display extends DisplayBase implements SurfaceHolder.Callback
{
	private Display(PlayerView view, long nativeDisplay) {
		super(view, nativeDisplay);
	}

	int[] getViewSize() {
		int size[] = new int[2];
		size[0] = view.getWidth();
		size[1] = view.getHeight();
		return size;
	}

	void onViewSizeChanged(int width, int height) {
		nativeOnChanged(nativeDisplay, width, height);
	}

	// implements SurfaceHolder.Callback
	public void surfaceCreated(SurfaceHolder holder) {
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	void flip(int[] offscrBuffer, int imageStride, int imageDx, int imageDy, boolean fullScreen) {
		Surface surface = view.getSurfaceHolder().getSurface();

		try {
			// Offsets centre the image, e.g. a view 480 wide and an image 320 wide give xOffset
			// (480 - 320) / 2 = 80.
			int xOffset = (view.getWidth() - imageDx) / 2;
			int yOffset = (view.getHeight() - imageDy) / 2;
			// Windowed mode locks only the image rectangle; full screen locks the whole surface
			// and first fills it black, so the area around the image is cleared.
			Rect r = (!fullScreen) ? new Rect(xOffset, yOffset, xOffset + imageDx, yOffset + imageDy) : null;
			Canvas canvas = surface.lockCanvas(r);
			if (canvas != null) {
				if (fullScreen)
					canvas.drawRGB(0, 0, 0);
				// The stride is divided by 4 because drawBitmap takes it in int pixels, so
				// imageStride is treated as bytes per row: 1280 bytes give 320 pixels.
				canvas.drawBitmap(offscrBuffer, 0, imageStride / 4, xOffset, yOffset, imageDx, imageDy, false, null);
				surface.unlockCanvasAndPost(canvas);
			}
		}
		catch (Surface.OutOfResourcesException e) {
			// If the canvas cannot be locked, the frame is dropped after the trace is printed.
			e.printStackTrace();
		}
	}

	private native void nativeOnChanged(long nativeDisplay, int width, int height);
}
