/*
 * Base activity that reports its lifecycle to the Appli application object. Created and resumed
 * are reported after the superclass call, while paused and destroyed are reported before it.
 */
package com.solvarex.ajlive;

import android.app.Activity;
import android.os.Bundle;

public class ActivityBase extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		getAppli().onActivityCreated(this);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		getAppli().onActivityResumed(this);
	}

	@Override
	protected void onPause()
	{
		getAppli().onActivityPaused(this);
		super.onPause();
	}

	@Override
	protected void onDestroy()
	{
		getAppli().onActivityDestroyed(this);
		super.onDestroy();
	}
	
	Appli getAppli()
	{
		return (Appli) getApplication();
	}
	
	/**
	 * Default hooks: settings changes are ignored and the activity reports not playing.
	 */
	void onSettingsChanged()
	{
		// subclasses may override
	}
	
	boolean isPlaying()
	{
		// subclasses may override
		return false;
	}
}
