/*
 * Wraps an Android WebView in a RelativeLayout and pairs it with a native object created from the
 * application's native object and a script handler. init adds mac, tx and lan query parameters to
 * http URLs, inflates the layout, configures the WebView and starts loading. The inner WebClient
 * schedules a delayed progress dialog, toggles banners, pushes preset values into the page, ends
 * the app on load errors and lets native code intercept URLs. close destroys the native object on
 * the UI thread and notifies the close listener once. The Back key is handed to the page's
 * JavaScript.
 */
package com.solvarex.ajlive;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.solvarex.ajlive.Ad.BannerHandler;
import com.solvarex.ajlive.Ad.Provider;
import com.solvarex.ajlive.Ad.Style;

import java.lang.reflect.Method;

class WebkitView extends RelativeLayout implements ContentView {

	
	/**
	 * Handle returned by nativeCreate. It is reset to 0 by close, which keeps nativeDestroy from
	 * running twice.
	 */
	private long nativeSelf = 0;
	private View webViewLayout = null;
	private WebView webView = null;
	/**
	 * When true, plain http: links open through Appli.runUri instead of in this view; https: links
	 * are not affected.
	 */
	private boolean httpInBrowser = false;
	private Progress progress = null;
	private OnCloseListener onCloseListener = null;
	private BannerHandler bannerAdHandler = null;
	/**
	 * "key=value" strings applied once, after the first page finishes loading.
	 */
	private String[] values = null;


	WebkitView(Activity activity, BannerHandler bannerHandler) {
		super(activity);
		// Only handlers from the SOFIALYS provider are kept; with any other handler, the banner
		// methods do nothing.
		if (bannerHandler != null && bannerHandler.getProvider() == Provider.SOFIALYS)
			bannerAdHandler = bannerHandler;
		// These two constructors pass 0 as the script handler.
		nativeSelf = nativeCreate(
			getAppli().getNativeObject(),
			0
		);
		init(null);
	}

	WebkitView(Activity activity, BannerHandler bannerHandler, String url) {
		super(activity);
		if (bannerHandler != null && bannerHandler.getProvider() == Provider.SOFIALYS)
			bannerAdHandler = bannerHandler;
		nativeSelf = nativeCreate(
			getAppli().getNativeObject(),
			0
		);
		init(url);
	}

	WebkitView(Activity activity, BannerHandler bannerHandler,
			String url, boolean httpInBrowser, long scriptHandler, String[] values) {
		super(activity);
		if (bannerHandler != null && bannerHandler.getProvider() == Provider.SOFIALYS)
			bannerAdHandler = bannerHandler;
		this.httpInBrowser = httpInBrowser;
		this.values = values;
		nativeSelf = nativeCreate(
			getAppli().getNativeObject(),
			scriptHandler
		);
		init(url);
	}

	private void init(String url) {
		Appli app = getAppli();
		assert(Thread.currentThread() == app.getUiThread());

		if (bannerAdHandler != null) {
			// The ads come from the native object, so every constructor must create nativeSelf
			// before calling init.
			bannerAdHandler.setBannerAd(Style.BANNER, getBannerAd(Style.BANNER));
			bannerAdHandler.setBannerAd(Style.BANNER2, getBannerAd(Style.BANNER2));
		}

		// Ajoute l'IMEI (parametre mac) a l'URL s'il n'y figure pas déjà
		if (url != null && url.startsWith("http")) {
			if (!url.contains("mac=")) {
				String mac_address = app.getSecurity().getImei();
				// A null or empty id adds no mac parameter.
				if (!TextUtils.isEmpty(mac_address)) {
					url = String.format(url.contains("?") ? "%s&mac=%s" : "%s?mac=%s", url, mac_address);
				}
			}
		}

		// Ajoute le type de connexion a l'URL si elle n'y figure pas déjà
		if (url != null && url.startsWith("http")) {
			if (!url.contains("tx=")) {
				String network_type = app.getNetMgr().getNetworkTypeAsUrlParam();
				// A null network type adds no tx parameter.
				if (network_type != null) 
					url = String.format(url.contains("?") ? "%s&tx=%s" : "%s?tx=%s", url, network_type);
			}
		}
		
		// Ajoute la langue a l'URL si elle n'y figure pas déjà
		if (url != null && url.startsWith("http")) {
			if (!url.contains("lan=")) {
				String language = app.getSecurity().getLanguage();
				// The language is added with no check, so a null language is formatted as
				// lan=null.
				url = String.format(url.contains("?") ? "%s&lan=%s" : "%s?lan=%s", url, language);
			}
		}

		// Must exist before loadUrl, which calls progress.show.
		progress = new Progress();
		
		webViewLayout = ((LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
			R.layout.webview_layout, this, true
		);
		
		webView = (WebView)webViewLayout.findViewById(R.id.webview);
		// The cache is cleared each time a view is built, so pages are fetched again.
		webView.clearCache(true);
		webView.setWebViewClient(new WebClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		webView.requestFocus(View.FOCUS_DOWN);
		
		// without a URL the view waits for loadUrl
		if (url != null)
			loadUrl(url);
		
		// Active le fondu des barres de défilement si la methode existe
		try {
			// Looked up by reflection, and any exception is ignored, so platforms without the
			// method still work.
			Method method = webView.getClass().getMethod("setScrollbarFadingEnabled", boolean.class);
			method.invoke(webView, new Boolean(true));
		}
		catch (Exception e) {
			// Ignore les erreurs si non supporte
		}
	}

	@Override
	public void setOnCloseListener(OnCloseListener listener) {
		// A listener may be set, cleared, or set again to the same one; replacing it with a
		// different listener fails the assertion.
		assert(onCloseListener == null || listener == null || listener == onCloseListener) : "OnCloseListener already set";
		onCloseListener = listener;
	}

	void loadUrl(String url) {
		webView.loadUrl(url);
		// The dialog only appears after one second, so loads that finish sooner show none.
		progress.show();
	}

	@Override
	public void close() {
		getAppli().execOnUiThread(
			new Runnable() {
				@Override
				public void run() {
					// The nativeSelf check destroys the native object only once over repeated
					// close calls, and nulling the listener means it is called only once.
					if (nativeSelf != 0) {
						progress.dismiss();
						nativeDestroy(nativeSelf);
						webViewLayout = null;
						webView = null;
						nativeSelf = 0;
					}
					// appel de la fonction de fermeture de l'écran.
					if (onCloseListener != null) {
						onCloseListener.onViewClosed(WebkitView.this);
						onCloseListener = null;
					}
				}
			}
		);
	}
	
	private Appli getAppli() {
		return ((Appli)getContext().getApplicationContext());
	}

	private void showBannerAd(boolean showBanner) {
		if (bannerAdHandler != null)
			bannerAdHandler.showBannerAds(showBanner);
	}

	void updateBannerAd() {
		if (bannerAdHandler != null)
			bannerAdHandler.refreshBannerAds();
	}

	// appelé depuis la classe WebClient
	private boolean interceptUrl(String url) {
		// True means native code handled the URL and the WebView must not load it.
		return nativeInterceptUrl(nativeSelf, url);
	}

	// appelé depuis la classe WebClient
	private void loadBlankPage() {
		// Replaces the failed page with an empty black page before the error dialog.
		webView.loadData("<html><body bgcolor=\"black\"></body></html>", "text/html", "utf-8");
	}

	private class Progress extends Handler { // Helper class showing the loading progress dialog
		private ProgressDialog dialog = null;
		private Message msg = null;
		public void show() {
			// Only one message is pending at a time, so repeated calls within the one-second delay
			// do nothing more.
			if (msg == null) {
				msg = new Message();
				msg.what = 1;
				sendMessageDelayed(msg, 1000);
			}
		}

		@Override
		public void handleMessage(Message msg) {
			// A what of 0 means dismiss cancelled the request; the message is still delivered but
			// shows nothing.
			if (msg.what != 0) {
				if (dialog == null) {
					dialog = ProgressDialog.show(getContext(), null, null, true);
				} else {
					dialog.show();
				}
			}
			// Clearing the pending message lets the next show schedule a new one.
			this.msg = null;
		}

		public void dismiss() {
			// Cancels a pending show by marking its queued message and hides a dialog already on
			// screen; that dialog is reused by a later show.
			if (msg != null)
				msg.what = 0;
			if (dialog != null)
				dialog.dismiss();
		}
	}

	private class WebClient extends WebViewClient {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			progress.show();
			// Banners are hidden on pages whose URL contains mobile-feedback or
			// mobile-preferences.
			showBannerAd(!url.contains("mobile-feedback") && !url.contains("mobile-preferences"));
			updateBannerAd();
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			progress.dismiss();
			if (values != null) {
				for (String assignment : values) {
					int idx = assignment.indexOf('=');
					// Splits at the first '=', so "vol=5" becomes javascript:MoSet_vol("5").
					String key = assignment.substring(0, idx);
					String value = assignment.substring(idx + 1, assignment.length());
					String jsAssignment = String.format("javascript:MoSet_%s(\"%s\")", key, value);
					webView.loadUrl(jsAssignment);
				}
				// Cleared so that later page loads do not apply the values again.
				values = null;
			}
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			progress.dismiss();
			loadBlankPage();
			
			Resources res = getResources();
			String format_err = res.getString(R.string.WEBVIEW_NETWORK_ERROR);
			String message = String.format(format_err, res.getString(R.string.app_name));

                	getAppli().showErrorDialog(
				message,
				new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						// Dismissing the error dialog ends the whole application.
						getAppli().terminate();
					}
				}
			);
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean r = false;
			// market: links always leave the view, and http: links leave only when httpInBrowser
			// is set. Other URLs go to native code; if it does not take them, the WebView loads
			// them and the progress dialog is scheduled.
			if (url.startsWith("market:") || (httpInBrowser && url.startsWith("http:"))) {
				getAppli().runUri(url);
				r = true;
			}
			else {
				r = interceptUrl(url);
				if (!r)
					progress.show();
			}
			return r;
		}
	}

	// consume the Back key press; it is handled on key up
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consuming Back on key down keeps the default handling from acting before onKeyUp runs.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}
		return false;
	}

	// intercept the Back key and call the page's MoPlayer_GoBack() JavaScript function instead
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			String js = "javascript:MoPlayer_GoBack()";
	    	// The page decides what Back does; this view never closes itself on Back.
	    	webView.loadUrl(js);
			return true;
		}
		else {
			return super.onKeyUp(keyCode, event);
		}
	}

	@Override
	public boolean fillOptionsMenu(Menu menu) {
		// No options menu items are added.
		return false;
	}
	
	@Override
	public void onResume() {
	}
	
	@Override
	public void onPause() {
	}

	@Override
	public void onSettingsChanged() {
	}

	@Override
	public boolean isPlaying() {
		return false;
	}

	Ad getBannerAd(Style style) {
		// The style is passed by ordinal, so the native side depends on the order of the Style
		// constants.
		return nativeGetBannerAd(nativeSelf, style.ordinal());
	}
	
	// Native methods
	private native long nativeCreate(long appNativeObject, long scriptHandler);
	private native void nativeDestroy(long nativeSelf);
	private native boolean nativeInterceptUrl(long nativeSelf, String url);
	private native Ad nativeGetBannerAd(long nativeSelf, int style);
}
