/*
 * Hosts a full-screen WebkitView as an activity. The static create overloads pack the URL, the
 * open-in-browser flag, a native script handler and optional "key=value" strings into a Bundle,
 * then start the activity through Appli. onCreate unpacks them to build the view. The activity
 * finishes when the view reports that it closed, onDestroy closes a view it still holds, and key
 * events go to the view first.
 */
package com.solvarex.ajlive;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;

public class WebActivity extends ActivityBase implements ContentView.OnCloseListener {


	private static final String PARAM_URL = "WebActivity.url";
	private static final String PARAM_HTTP_IN_BROWSER = "WebActivity.httpInBrowser";
	private static final String PARAM_SCRIPT_HANDLER = "WebActivity.scriptHandler";
	private static final String PARAM_VALUES = "WebActivity.values";

	WebkitView webView = null;

	static void create(Appli app, String url) {
		create(app, url, false);
	}

	/**
	 * Overloads fill in defaults: false for httpInBrowser and 0L when there is no script handler.
	 */
	static void create(Appli app, String url, long scriptHandler) {
		create(app, url, false, scriptHandler);
	}

	static void create(Appli app, String url, boolean httpInBrowser) {
		create(app, url, httpInBrowser, 0L);
	}

	static void create(Appli app, String url, boolean httpInBrowser, long scriptHandler) {
		create(app, url, httpInBrowser, scriptHandler, null);
	}

	static void create(Appli app, String url, boolean httpInBrowser, long scriptHandler, String[] values) {
		Bundle params = new Bundle();
		params.putString(PARAM_URL, url);
		params.putBoolean(PARAM_HTTP_IN_BROWSER, httpInBrowser);
		params.putLong(PARAM_SCRIPT_HANDLER, scriptHandler);
		// Null values are not stored, so getStringArray returns null in onCreate and the view
		// skips the page assignments.
		if (values != null) {
			params.putStringArray(PARAM_VALUES, values);
		}
		app.startActivity(WebActivity.class, params);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This must come before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		Bundle params = getIntent().getExtras();
		if (params == null) {
			// With no extras, the view has no URL and waits for loadUrl. The null banner handler
			// means no banner ads here.
			webView = new WebkitView(this, null);
		}
		else {
			String url = params.getString(PARAM_URL);
			boolean httpInBrowser = params.getBoolean(PARAM_HTTP_IN_BROWSER, false);
			long scriptHandler = params.getLong(PARAM_SCRIPT_HANDLER, 0L);
			String[] values = params.getStringArray(PARAM_VALUES);
			webView = new WebkitView(this, null, url, httpInBrowser, scriptHandler, values);
		}
		
		// Set before the view is shown so a close from the view reaches onViewClosed and finishes
		// the activity.
		webView.setOnCloseListener(this);
		setContentView(webView);
	}

	@Override
	protected void onDestroy() {
		if (webView != null) {
			// Clearing the listener first stops close from calling onViewClosed, and so finish, on
			// an activity already being destroyed.
			webView.setOnCloseListener(null);
			webView.close();
			webView = null;
		}
		
		super.onDestroy();
	}
	
	@Override
	public void onViewClosed(ContentView view) {
		// Dropping the reference keeps onDestroy from closing the view a second time after finish.
		webView = null;
		finish();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The view consumes Back on both down and up; other keys fall through to the default
		// handling.
		if (webView != null && webView.onKeyDown(keyCode, event)) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (webView != null && webView.onKeyUp(keyCode, event)) {
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	void loadUrl(String url) {
		// The view must still be open, because webView is null after it closes.
		webView.loadUrl(url);
	}

}
