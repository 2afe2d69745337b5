/*
 * Full-screen host for a PlayerView. The static create methods start the activity with either a
 * file path or an item and catalog id in the extras, and onCreate builds the view from whichever
 * was given. The activity forwards lifecycle, key and settings calls to the view and toggles the
 * window's fullscreen flag on resume and pause. It finishes when the view reports it has closed.
 */
package com.solvarex.ajlive;

import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

public class PlayerActivity extends ActivityBase implements ContentView.OnCloseListener
{
	private static final String PARAM_ITEM = "PlayerActivity.item";
	private static final String PARAM_CATALOG = "PlayerActivity.catalog";
	private static final String PARAM_PATH = "PlayerActivity.path";

	private PlayerView playerView = null;
	
	static void create(Appli appli, String path)
	{
		Bundle params = new Bundle();
		params.putString(PARAM_PATH, path);
		
		appli.startActivity(PlayerActivity.class, params);
	}

	static void create(Appli appli, long itemId, long catalogId)
	{
		Bundle params = new Bundle();
		params.putLong(PARAM_ITEM, itemId);
		params.putLong(PARAM_CATALOG, catalogId);
		
		appli.startActivity(PlayerActivity.class, params);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		if (Build.DEVICE.contentEquals("SonyEricssonE15i"))
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		Bundle params = getIntent().getExtras();

		// A path takes precedence; without one, both ids are read, each defaulting to 0 when
		// absent.
		String path = params.getString(PARAM_PATH);
		
		if (path != null)
			playerView = new PlayerView(this, path);
		else
		{
			long itemId = params.getLong(PARAM_ITEM, 0);
			long catalogId = params.getLong(PARAM_CATALOG);
			
			playerView = new PlayerView(this, itemId, catalogId);
		}
		
		playerView.setOnCloseListener(this);
		
		setContentView(playerView);
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		getWindow().setFlags
		(
			WindowManager.LayoutParams.FLAG_FULLSCREEN,
			WindowManager.LayoutParams.FLAG_FULLSCREEN
		);
		
		if (playerView != null)
			playerView.onResume();
	}

	@Override
	protected void onPause()
	{
		if (playerView != null)
			playerView.onPause();

		// A value of 0 under the FLAG_FULLSCREEN mask clears the flag that onResume set, so the
		// window is not fullscreen while paused.
		getWindow().setFlags
		(
			0,
			WindowManager.LayoutParams.FLAG_FULLSCREEN
		);

		super.onPause();
	}

	@Override
	protected void onDestroy()
	{
		if (playerView != null)
		{
			// Removing the listener before close keeps doClose from calling onViewClosed and
			// finish during destruction.
			playerView.setOnCloseListener(null);
			playerView.close();
			playerView = null;
		}

		super.onDestroy();
	}

	@Override
	public void onViewClosed(ContentView view)
	{
		assert view == playerView;
		playerView = null;
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		PlayerView view = playerView;
		
		// While a view exists it decides every key, including Back, so super only sees keys after
		// the view has closed.
		if (view != null)
			return view.onKeyDown(keyCode, event);

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		PlayerView view = playerView;
		
		if (view != null)
			return view.onKeyUp(keyCode, event);

		return super.onKeyUp(keyCode, event);
	}

	@Override
	void onSettingsChanged()
	{
		playerView.onSettingsChanged();
	}

	@Override
	boolean isPlaying()
	{
		// Playback counts as active for as long as this activity exists.
		return true;
	}
}
