/*
 * Sets up the app's main screen. onCreate reads the settings, may check the network, builds a
 * content view and wraps it in status and ad decorators. It then installs the outermost wrapper as
 * the activity's view. The field contentView then holds that outermost wrapper, and lifecycle,
 * key, menu, settings and playback calls are forwarded to it. When the wrapper reports it has
 * closed, onViewClosed clears the field and finishes the activity; onDestroy instead detaches the
 * listener first and closes the view itself.
 */
package com.solvarex.ajlive;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

public class MainActivity extends ActivityBase implements ContentView.OnCloseListener
{
	ContentView contentView = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setTheme(R.style.Solvarex_Theme);

		Appli appli = getAppli();
		
		SettingsFile iniFile = appli.getIniFile();
		boolean useWebView = iniFile.read(SettingsFile.KEY_WEB_UI, false);
		boolean useAdsView = true;
		// The status bar is only used with the native UI; the web UI gets none.
		boolean useStatusView = !useWebView;
		boolean useTabletLayout = appli.useTabletMode();
		
		if (useTabletLayout)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

		if (useWebView)
		{
			// Check network
			ConnectivityManager connMgr = (ConnectivityManager)
					getSystemService(Context.CONNECTIVITY_SERVICE);
			
			NetworkInfo netInfo = connMgr.getActiveNetworkInfo();
			
			// With the web UI and no connected network, a fatal error dialog is shown and onCreate
			// returns early, leaving contentView null; the null checks in the lifecycle, key and
			// menu methods cover that case.
			if (netInfo == null || !netInfo.isConnected())
			{
				String format = getResources().getText(R.string.FATAL_ERROR_NO_NETWORK).toString();
				String msg = String.format(format, appli.getName());

				getAppli().showFatalErrorDialog(msg);
				return;
			}
		}
		
		if (useAdsView)
		{
			// initAd can fail, in which case no splash ad is shown and no ad view is added.
			useAdsView = appli.initAd();
			
			if (useAdsView)
				appli.showSplashAd(this);
		}

		Decorator decorator = null;
		StatusView statusView = null;
		
		// Wrapping order: with both status and ads, StatusView holds the ad view, which holds the
		// content built below, giving StatusView, then ad view, then content.
		if (useStatusView)
			decorator = statusView = new StatusView(this);

		if (useAdsView)
		{
			Decorator adsView = appli.getDecoratorAdView();

			if (decorator != null)
				decorator.setInnerContent(adsView);
			else
				decorator = adsView;
		}
		
		if (useWebView)
		{
			String url = appli.getWebUiUrl();

			// Without a configured web UI URL, one is built from the brand name.
			if (url == null)
				url = appli.MakeUrl("mobile-" + Appli.getBrand() + "?");

			contentView = new WebkitView(this, appli.getBannerHandler(), url);
		}
		else if (useTabletLayout)
		{
			// Tablet support defaults to the list value; only the gallery value turns on gallery
			// mode in TabletView.
			int tabletMode = iniFile.read(SettingsFile.KEY_TABLET_SUPPORT, SettingsFile.VALUE_TABLET_SUPPORT_LIST);
			contentView = new TabletView
			(
				this,
				tabletMode == SettingsFile.VALUE_TABLET_SUPPORT_GALLERY,
				appli.getBannerHandler(),
				statusView
			);
		}
		else
			contentView = new CatalogListView(this, appli.getBannerHandler(), statusView);

		if (decorator != null)
		{
			decorator.setInnerContent(contentView);
			// contentView is replaced by the outermost decorator, so all later forwarding reaches
			// the whole chain through it.
			setContentView((View)(contentView = decorator));
		}
		else
			setContentView((View)contentView);

		contentView.setOnCloseListener(this);
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		if (contentView != null)
			contentView.onResume();
	}

	@Override
	protected void onPause()
	{
		if (contentView != null)
			contentView.onPause();

		super.onPause();
	}

	@Override
	protected void onDestroy()
	{
		if (contentView != null)
		{
			// Detaching the listener first stops close from calling back into onViewClosed and
			// finish while the activity is already being destroyed.
			contentView.setOnCloseListener(null);
			contentView.close();
			contentView = null;
		}

		super.onDestroy();
	}

	@Override
	public void onViewClosed(ContentView view)
	{
		assert view == contentView;
		contentView = null;
		finish();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The content gets the key first; an unhandled Back press is consumed on key down so that
		// onKeyUp can finish the activity.
		if (contentView != null && ((View)contentView).onKeyDown(keyCode, event))
			return true;
		else if (keyCode == KeyEvent.KEYCODE_BACK)
			return true;

		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		boolean processed;
		
		if (contentView != null && ((View)contentView).onKeyUp(keyCode, event))
			processed = true;
		else if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			processed = true;
			finish();
		}
		else
			processed = super.onKeyUp(keyCode, event);
		
		return processed;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Both menu callbacks rebuild the menu through fillOptionsMenu; with no content view they
		// return false and the menu is not shown.
		return contentView != null && contentView.fillOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return contentView != null && contentView.fillOptionsMenu(menu);
	}

	@Override
	void onSettingsChanged()
	{
		contentView.onSettingsChanged();
	}
	
	@Override
	boolean isPlaying()
	{
		return contentView.isPlaying();
	}
	
	@SuppressWarnings("unused")
	private static boolean isChildOf(View child, ViewGroup parent)
	{
		int c = parent.getChildCount();
		
		for (int i = 0; i < c; ++i)
		{
			View view = parent.getChildAt(i);
			
			if (view == child)
				return true;
			else if (view instanceof ViewGroup)
			{
				if (isChildOf(child, (ViewGroup)view))
					return true;
			}
		}
		
		return false;
	}
}
