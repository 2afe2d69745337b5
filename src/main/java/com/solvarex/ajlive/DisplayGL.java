/*
 * Sets up EGL for GL rendering on the PlayerView's surface: it initialises the default display,
 * picks a config, creates a window surface and a context, and makes them current. The surface size
 * goes back to the caller through dim. Any failed EGL step throws a RuntimeException from the
 * constructor. Afterwards flip presents each frame, surfaceChanged forwards new sizes to the
 * native display, and destroy unbinds the context and frees it, then the surface, then the
 * display.
 */
package com.solvarex.ajlive;

import android.view.SurfaceHolder;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

class DisplayGL extends DisplayBase implements SurfaceHolder.Callback
{
	/**
	 * Target channel depths (RGB565) used both as minimums in the request and as the reference for
	 * the distance score below.
	 */
	private static final int MIN_RED_BITS = 5;
	private static final int MIN_GREEN_BITS = 6;
	private static final int MIN_BLUE_BITS = 5;

	// EGL members
	private EGL10 egl = null;
	private EGLDisplay eglDisplay = EGL10.EGL_NO_DISPLAY;
	private EGLConfig eglConfig = null;
	private EGLSurface eglSurface = EGL10.EGL_NO_SURFACE;
	private EGLContext eglContext = EGL10.EGL_NO_CONTEXT;

	// constructor
	private DisplayGL(PlayerView view, long nativeDisplay, int[] dim) {
		super(view, nativeDisplay);

		egl = (EGL10)EGLContext.getEGL();
		if (egl == null)
			throw new RuntimeException("[EGL] Cannot get the EGL object");

		eglDisplay = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
		if(eglDisplay == null || eglDisplay == EGL10.EGL_NO_DISPLAY)
			throw new RuntimeException("[EGL] Cannot retrieve the default display");

		// eglInitialize writes the major version into revision[0] and the minor version into
		// revision[1].
		int[] revision = new int[2];
		if(!egl.eglInitialize(eglDisplay, revision))
			throw new RuntimeException("[EGL] Failed to initialize");

		Appli.log.println("[EGL] revision: major = " + revision[0]);
		Appli.log.println("[EGL] revision: minor = " + revision[1]);

		int[] num_config = new int[1];
		// A null config array of size 0 only counts the available configs into num_config.
		egl.eglGetConfigs(eglDisplay, null, 0, num_config);
		int count = num_config[0];

		if(count <= 0)
			throw new RuntimeException("[EGL] No available config");

		Appli.log.println("[EGL] There are " + count + " configurations");

		int attr_red_size = EGL10.EGL_RED_SIZE;
		int spec_red_size = MIN_RED_BITS;			// 5;
		int attr_green_size = EGL10.EGL_GREEN_SIZE;
		int spec_green_size = MIN_GREEN_BITS;		// 6;
		int attr_blue_size = EGL10.EGL_BLUE_SIZE;
		int spec_blue_size = MIN_BLUE_BITS;			// 5;
		int attr_alpha_size = EGL10.EGL_ALPHA_SIZE;
		int spec_alpha_size = EGL10.EGL_DONT_CARE;
		int attr_depth_size = EGL10.EGL_DEPTH_SIZE;
		int spec_depth_size = EGL10.EGL_DONT_CARE;
		int attr_stencil_size = EGL10.EGL_STENCIL_SIZE;
		int spec_stencil_size = EGL10.EGL_DONT_CARE;

		// Attribute/value pairs ended by EGL_NONE; colour sizes are minimums, and EGL_DONT_CARE
		// leaves alpha, depth and stencil open.
		int config_spec[] = {
			attr_red_size,
			spec_red_size,
			attr_green_size,
			spec_green_size,
			attr_blue_size,
			spec_blue_size,
			attr_alpha_size,
			spec_alpha_size,
			attr_depth_size,
			spec_depth_size,
			attr_stencil_size,
			spec_stencil_size,
			EGL10.EGL_NONE
		};

		// The array holds every config, but eglChooseConfig fills only the matches, so the slots
		// past them stay null and the loop skips them.
		EGLConfig configs[] = new EGLConfig[count];
		egl.eglChooseConfig(eglDisplay, config_spec, configs, count, num_config);
		// configs[0] is the fallback if no config passes the filter below.
		eglConfig = configs[0];
		int minDist = Integer.MAX_VALUE;
		for(int n = 0; n < count; ++n) {
			EGLConfig config = configs[n];
			if (config != null) {
				int d = getConfigAttrib(config, EGL10.EGL_DEPTH_SIZE);
				int s = getConfigAttrib(config, EGL10.EGL_STENCIL_SIZE);
				int r = getConfigAttrib(config, EGL10.EGL_RED_SIZE);
				int g = getConfigAttrib(config, EGL10.EGL_GREEN_SIZE);
				int b = getConfigAttrib(config, EGL10.EGL_BLUE_SIZE);
				int a = getConfigAttrib(config, EGL10.EGL_ALPHA_SIZE);
				int n2 = getConfigAttrib(config, EGL10.EGL_NATIVE_RENDERABLE);
				Appli.log.println("[EGL] Config " + n + " r=" + r + " g=" + g + " b=" + b + " a=" + a + " d=" + d + " s=" + s + " n=" + n2);
				// Only configs with no depth, no stencil and a native-renderable value of 0 are
				// scored, by summed distance from 5-6-5: 8-8-8 scores 3+2+3 = 8 and 5-6-5 scores
				// 0. The strict < keeps the first of equal scores.
				if((n2 == 0) && (d == 0) && (s == 0)) {
					int dist = Math.abs(r - MIN_RED_BITS) + Math.abs(g - MIN_GREEN_BITS) + Math.abs(b - MIN_BLUE_BITS);
					if(dist < minDist) {
						Appli.log.println("[EGL] Picking config " + n);
						eglConfig = config;
						minDist = dist;
					}
				}
			}
		}

		// The window surface is bound to the view's holder, so the holder's surface must exist at
		// this point.
		eglSurface = egl.eglCreateWindowSurface(eglDisplay, eglConfig, view.getSurfaceHolder(), null);

		if(eglSurface == null || eglSurface == EGL10.EGL_NO_SURFACE)
			throw new RuntimeException("[EGL] Failed to create the surface");

		eglContext = egl.eglCreateContext(eglDisplay, eglConfig, EGL10.EGL_NO_CONTEXT, null);
		if(eglContext == null || eglContext == EGL10.EGL_NO_CONTEXT)
			throw new RuntimeException("[EGL] Failed to create the context");

		// eglMakeCurrent binds the context to the calling thread, so GL calls and flip must come
		// from this thread.
		egl.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext);

		// dim is an out-parameter needing at least two slots: width, then height.
		dim[0] = view.getSurfaceWidth();
		dim[1] = view.getSurfaceHeight();

		// Registering the callback lets surfaceChanged forward later size changes to the native
		// display.
		view.getSurfaceHolder().addCallback(this);
	}

	private int getConfigAttrib(EGLConfig config, int attr) {
		int[] value = new int[1];
		// A failed query reads as 0, the same as a config without that attribute.
		return (egl.eglGetConfigAttrib(eglDisplay, config, attr, value)) ? value[0] : 0;
	}

	// destroy
	void destroy() {
		// Resets the holder type and drops the callback before the EGL objects are torn down.
		view.getSurfaceHolder().setType(SurfaceHolder.SURFACE_TYPE_NORMAL);
		view.getSurfaceHolder().removeCallback(this);
		if(eglContext != null && eglContext != EGL10.EGL_NO_CONTEXT) {
			// The context is unbound before it is destroyed, and the surface is destroyed after
			// the context, before the display is terminated.
			egl.eglMakeCurrent(eglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
			egl.eglDestroyContext(eglDisplay, eglContext);
        }
		if(eglSurface != null && eglSurface != EGL10.EGL_NO_SURFACE) {
			egl.eglDestroySurface(eglDisplay, eglSurface);
			eglSurface = EGL10.EGL_NO_SURFACE;
        }
		if(egl != null) {
			egl.eglTerminate(eglDisplay);

			// Clearing the display and egl marks EGL as torn down.
			eglConfig = null;
			eglDisplay = EGL10.EGL_NO_DISPLAY;
			egl = null;
        }
	}

	// flip
	void flip() {
		// Presents the frame rendered into the back buffer of the window surface.
		egl.eglSwapBuffers(eglDisplay, eglSurface);
	}

	// implements SurfaceHolder.Callback
	public void surfaceCreated(SurfaceHolder holder) {
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		nativeOnChanged(nativeDisplay, width, height);
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	private native void nativeOnChanged(long nativeDisplay, int width, int height);
}
