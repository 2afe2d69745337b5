/*
 * Runs a native processing step again and again on the application's main looper; each step
 * returns the delay in milliseconds before the next, or a negative value to stop. close zeroes the
 * handle so queued runs do nothing, and it is synchronized with run.
 */
package com.solvarex.ajlive;

import android.os.Handler;

public class Idle extends Handler implements Runnable {
	private long nativeIdle = 0;

	// constructor
	Idle(Appli app, long context) {
		super(app.getMainLooper());
		nativeIdle = context;
		// The first step is queued at once.
		postEvent(0);
	}

	// close
	synchronized void close() {
		nativeIdle = 0;
	}

	// post a message to the handler
	private void postEvent(int delay) {
		assert(delay >= 0);
		if (delay == 0)
			post(this);
		else
			postDelayed(this, delay);
	}

	// event handler
	synchronized public void run() {
		if (nativeIdle != 0) {
			// A result of 20 runs the next step 20 ms later, 0 queues it at once, and -1 stops the
			// loop.
			int next = nativeProcess(nativeIdle);
			if (next >= 0)
				postEvent(next);
			else
				nativeIdle = 0;
		}
	}

	private native int nativeProcess(long nativeIdle);
}
