/*
 * Java side of a player implemented in native code. Each constructor gets a native handle, kept in
 * nativeView. init then attaches a DisplayView surface, a call-state listener and a screen on/off
 * receiver, plus a screen wake lock if the settings ask for one. Input, lifecycle, call and screen
 * events become enum ordinals or plain values and are passed to the native methods with the
 * handle. Native code calls back to report surface size and errors, ask questions or replace the
 * surface, and the player itself is created on the first onSurfaceChanged call. close runs doClose
 * once on the UI thread; doClose destroys the handle, undoes the registrations made in init and
 * notifies the close listener.
 */
package com.solvarex.ajlive;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.widget.FrameLayout;

class PlayerView extends FrameLayout implements ContentView
{
	/**
	 * Handle to the native peer; 0 means none, and methods that test it skip the native call in
	 * that case.
	 */
	private long nativeView = 0;
	private DisplayView displayView = null;
	private DisplayBase display = null;
	/**
	 * Last surface size given by native code through onSurfaceChanged, read back through
	 * getSurfaceWidth and getSurfaceHeight.
	 */
	private int surfaceWidth = 0;
	private int surfaceHeight = 0;
	/**
	 * Makes onSurfaceChanged create the native player only on its first call.
	 */
	private boolean playerCreated = false;
	/**
	 * Read and set under this object's lock in close so that only the first call goes on to
	 * doClose.
	 */
	private boolean closing = false;
	private PhoneListener phoneListener = new PhoneListener();
	private ScreenPowerReceiver screenPowerReceiver = new ScreenPowerReceiver();
	private OnCloseListener onCloseListener = null;
	/**
	 * Time of the previous horizontal trackball event, used to measure seek speed.
	 */
	private long lastTrackballTime = 0;

	/**
	 * Native code receives these as ordinals from onKeyEvent, so reordering the constants changes
	 * the values it sees.
	 */
	private enum KeyCode
	{
		KEY_UNKNOWN,
		KEY_LEFT,
		KEY_RIGHT,
		KEY_UP,
		KEY_DOWN,
		KEY_PAUSE,
		KEY_STOP,
		KEY_VOLUME_UP,
		KEY_VOLUME_DOWN,
		KEY_REWIND,
		KEY_FORWARD
	};

	/**
	 * Rebuilt from the int returned by nativeOnKeyEvent, which is used as an index into values().
	 */
	enum KeyResponse
	{
		KEY_IGNORED,
		KEY_CONSUMED,
		KEY_HOLD
	};

	private enum ErrorCode
	{
		ERROR_GENERIC,
		ERROR_SOURCE_OPENING_FAILED,
		ERROR_SOURCE_OPENING_TIMEOUT,
		ERROR_SYNC_TIMEOUT,
		ERROR_BUFFERING_TIMEOUT,
		ERROR_INIT_TIMEOUT,
		ERROR_UNEXPECTED_END_OF_SOURCE,
		ERROR_UNHANDLED_SOURCE_STATE,
		ERROR_UNSUPPORTED_FORMAT,
		ERROR_NO_NETWORK,
		ERROR_FROZEN
	};
	
	private class PhoneListener extends PhoneStateListener
	{
		@Override
        public void onCallStateChanged(int state, String incomingNumber)
		{
			PlayerView.this.handleCall(state != TelephonyManager.CALL_STATE_IDLE);
        }
	}

	private class ScreenPowerReceiver extends BroadcastReceiver
	{
		@Override
        public void onReceive(Context context, Intent intent)
		{
			// Only screen-on and screen-off are registered, so any action other than screen-on
			// means the screen went off.
			boolean isScreenOn = intent.getAction().equals(Intent.ACTION_SCREEN_ON);
			PlayerView.this.onScreenPowerChanged(isScreenOn);
		}
    }

    private PowerManager.WakeLock wakeLock = null;

    PlayerView(Activity context, long nativeView)
    {
		super(context);

		this.nativeView = nativeView;
		init();
    }

    PlayerView(Activity context, long itemId, long catalogId)
    {
		super(context);

		nativeView = nativeCreateFromItem(getAppli().getNativeObject(), itemId, catalogId);
		init();
    }

    PlayerView(Activity context, String path)
    {
		super(context);

		nativeView = nativeCreateFromPath(getAppli().getNativeObject(), path);
		init();
    }

    private void init()
    {
        Activity c = (Activity) getContext();

        setFocusable(true);
        requestFocus();

        displayView = new DisplayView(this);
        addView(displayView);

        c.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        TelephonyManager telMgr = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
        telMgr.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);

        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        c.registerReceiver(screenPowerReceiver, filter);
		
		Appli.Settings settings = new Appli.Settings(10);
		getAppli().getSettings(settings);
		
		// The wake lock acquired here is released in doClose.
		if (settings.preventScreenOff)
		{
	        PowerManager pwrMgr = (PowerManager) c.getSystemService(Context.POWER_SERVICE);
	        wakeLock = pwrMgr.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, getClass().toString());
	        wakeLock.acquire();
		}
    }

    @Override
    public void setOnCloseListener(OnCloseListener onCloseListener)
    {
    	assert this.onCloseListener == null || onCloseListener == null || onCloseListener == this.onCloseListener : "OnCloseListener already set";
    	this.onCloseListener = onCloseListener;
    }

    long getNativeObject()
    {
    	return nativeView;
    }

    Appli getAppli()
    {
    	return (Appli)getContext().getApplicationContext();
    }

    AudioManager getAudioManager()
    {
    	return (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
    }
    
    SurfaceHolder getSurfaceHolder()
    {
        return displayView.getHolder();
    }

    void setDisplay(DisplayBase display)
    {
        SurfaceHolder holder = getSurfaceHolder();
        // Moving the SurfaceHolder callback means only the current display gets surface events.
        if (this.display != null)
        	holder.removeCallback(this.display);
        this.display = display;
        if (display != null)
        	holder.addCallback(display);
    }

	@Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		if (displayView != null)
		{
			int width = right - left;
			int height = bottom - top;

			// The display view always fills the whole frame, whatever size it was created with.
			displayView.layout(0, 0, width, height);
		}
    }

	@Override
	protected void onSizeChanged(int w, int h, int oldW, int oldH)
	{
		super.onSizeChanged(w, h, oldW, oldH);

        if (display != null)
	        display.onViewSizeChanged(w, h);
    }

    // Called by native
    @SuppressWarnings("unused")
	void onSurfaceChanged(int width, int height)
    {
        surfaceWidth = width;
        surfaceHeight = height;

		// Later surface changes only update the stored size.
		if (!playerCreated)
		{
	        nativeCreatePlayer(nativeView);
	        playerCreated = true;
        }
    }

	@Override
	public void close()
	{
		synchronized (this)
		{
			// The test and the set happen under one lock, so of several concurrent calls only one
			// reaches doClose.
			if (closing)
				return;
			
			closing = true;
		}
		
		// doClose touches the activity and its services, so it runs directly on the UI thread or
		// is posted to it.
		if (Thread.currentThread() == getAppli().getUiThread())
			doClose();
		else
		{
			post(new Runnable()
			{
				public void run()
				{
					PlayerView.this.doClose();
				}
			});
		}
	}

    private void doClose()
    {
    	Activity c = (Activity) getContext();

        if (nativeView != 0)
        {
	        nativeDestroy(nativeView);
	        nativeView = 0;
	    }

        if (wakeLock != null)
        	wakeLock.release();

        c.unregisterReceiver(screenPowerReceiver);
        TelephonyManager telMgr = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
        telMgr.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
        c.setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);

        // The listener is told once and then dropped; owners that close the view themselves clear
        // it first to avoid this callback.
        if (onCloseListener != null)
        {
        	onCloseListener.onViewClosed(this);
        	onCloseListener = null;
        }
    }

    // Called by native
    @SuppressWarnings("unused")
    void setFullscreen(final boolean fullscreen)
    {
    }

    // Called by native
    @SuppressWarnings("unused")
    void requestSurfaceSize(final int width, final int height)
    {
    	// Runs on the UI thread: the display is told its surface is gone before the old view is
    	// removed, then a new DisplayView of the requested size replaces it and the display's
    	// callback moves to the new holder.
    	post(new Runnable()
        {
			public void run()
			{
				if (displayView != null)
				{
					if (display != null)
					{
						SurfaceHolder holder = getSurfaceHolder();
						display.surfaceDestroyed(holder);
						holder.removeCallback(display);
					}

					removeView(displayView);
					displayView = null;
				}

	            displayView = new DisplayView(PlayerView.this, width, height);
		        addView(displayView);
		        requestLayout();

				if (display != null)
					getSurfaceHolder().addCallback(display);
			}
        });
    }

    private static KeyCode convertKeyCode(int keyCode)
    {
        KeyCode code = KeyCode.KEY_UNKNOWN;

        // Back and Delete both mean stop; play/pause, space and D-pad center mean pause; keys not
        // listed become KEY_UNKNOWN, which is still sent to native code.
        switch (keyCode)
        {
	        case KeyEvent.KEYCODE_DPAD_LEFT:
	            code = KeyCode.KEY_LEFT;
	            break;
	        case KeyEvent.KEYCODE_DPAD_RIGHT:
	            code = KeyCode.KEY_RIGHT;
	            break;
	        case KeyEvent.KEYCODE_DPAD_UP:
	            code = KeyCode.KEY_UP;
	            break;
	        case KeyEvent.KEYCODE_DPAD_DOWN:
	            code = KeyCode.KEY_DOWN;
	            break;
	        case KeyEvent.KEYCODE_BACK:
	        case KeyEvent.KEYCODE_DEL:
	            code = KeyCode.KEY_STOP;
	            break;
	        case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
	        case KeyEvent.KEYCODE_SPACE:
	        case KeyEvent.KEYCODE_DPAD_CENTER:
	            code = KeyCode.KEY_PAUSE;
	            break;
	        case KeyEvent.KEYCODE_VOLUME_UP:
	            code = KeyCode.KEY_VOLUME_UP;
	            break;
	        case KeyEvent.KEYCODE_VOLUME_DOWN:
	            code = KeyCode.KEY_VOLUME_DOWN;
	            break;
        }

        return code;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        KeyCode code = convertKeyCode(keyCode);
        KeyResponse response = onKeyEvent(code, true);
        // Both KEY_CONSUMED and KEY_HOLD count as handled.
        return response != KeyResponse.KEY_IGNORED;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        KeyCode code = convertKeyCode(keyCode);
        KeyResponse response = onKeyEvent(code, false);
        return response != KeyResponse.KEY_IGNORED;
    }

    private KeyResponse onKeyEvent(KeyCode keyCode, boolean down)
    {
        KeyResponse result = KeyResponse.KEY_IGNORED;

        if (nativeView != 0)
        {
	        int response = nativeOnKeyEvent(nativeView, keyCode.ordinal(), down);
	        // The native result is a KeyResponse ordinal; a value outside 0 to 2 throws
	        // ArrayIndexOutOfBoundsException. With no handle the key is ignored.
	        result = KeyResponse.values()[response];
        }

		return result;
    }

    @Override
    public boolean onTrackballEvent (MotionEvent event)
    {
        float x = event.getX();
        float y = event.getY();

        // Only mostly horizontal motion seeks; mostly vertical motion goes to the default
        // handling.
        if (Math.abs(x) > Math.abs(y))
        {
            // Seek
            long time = System.currentTimeMillis();
            long delta = time - lastTrackballTime;

            // Events more than 600 ms apart, or with no elapsed time, only restart the timer and
            // send no seek.
            if (nativeView != 0 && delta > 0 && delta < 600)
            {
                // Example: x = 0.5 and 100 ms since the last event give rate = 1000 × 0.5 / 100 =
                // 5 and speed = 0.5 × 5 × 3000 = 7500; a negative x gives a negative speed.
                float rate = 1000 * Math.abs(x) / (float) delta;
                float speed = x * rate * 3000;
                nativeOnManualSeekEvent(nativeView, (int) speed);
            }

            lastTrackballTime = time;
            return true;
        }
        else
        	return super.onTrackballEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
    	int action;

        // Down, move and up become 0, 1 and 2 for native code; any other action, such as cancel,
        // returns false.
        switch (event.getAction())
        {
	        case MotionEvent.ACTION_DOWN:
	        	action = 0;
	            break;
	        case MotionEvent.ACTION_MOVE:
	        	action = 1;
	        	break;
	        case MotionEvent.ACTION_UP:
	        	action = 2;
	        	break;
	        default:
	        	return false;
        }

        if (nativeView != 0)
        	return nativeOnTouchEvent(nativeView, action, (int) event.getX(), (int) event.getY());

        return false;
    }

	@Override
	public boolean fillOptionsMenu(Menu menu)
	{
		return false;
	}

    // Called by native
    @SuppressWarnings("unused")
    int getSurfaceWidth()
    {
        return surfaceWidth;
    }

    // Called by native
    @SuppressWarnings("unused")
	int getSurfaceHeight()
    {
        return surfaceHeight;
    }

    // Called by native
    @SuppressWarnings("unused")
	void notifyPlaybackError(int errorCode)
    {
    	int messageId;
    	
    	// errorCode is an ErrorCode ordinal from native code; the three timeout kinds share one
    	// message, and GENERIC, INIT_TIMEOUT and UNHANDLED_SOURCE_STATE fall to the generic
    	// message.
    	switch (ErrorCode.values()[errorCode])
    	{
    		case ERROR_FROZEN: messageId = R.string.PLAYER_NOTIFY_PLAYBACK_ERROR_FROZEN; break;
    		case ERROR_BUFFERING_TIMEOUT:
    		case ERROR_SOURCE_OPENING_TIMEOUT:
    		case ERROR_SYNC_TIMEOUT:
    			messageId = R.string.PLAYER_NOTIFY_PLAYBACK_ERROR_TIMEOUT;
    			break;
    		case ERROR_NO_NETWORK: messageId = R.string.PLAYER_NOTIFY_PLAYBACK_ERROR_NO_NETWORK; break;
    		case ERROR_SOURCE_OPENING_FAILED: messageId = R.string.PLAYER_NOTIFY_PLAYBACK_ERROR_CONTENT_NOT_FOUND; break;
    		case ERROR_UNEXPECTED_END_OF_SOURCE: messageId = R.string.PLAYER_NOTIFY_PLAYBACK_ERROR_UNEXPECTED_END_OF_SOURCE; break;
    		case ERROR_UNSUPPORTED_FORMAT: messageId = R.string.PLAYER_NOTIFY_PLAYBACK_ERROR_UNSUPPORTED_FORMAT; break;
    		default:
    			messageId = R.string.PLAYER_NOTIFY_PLAYBACK_ERROR_GENERIC;
    			break;
    	}
    	
        getAppli().notifyError(getResources().getText(messageId));
    }

	// Called by native
    @SuppressWarnings("unused")
    boolean queryResume()
    {
        return true;
    }

	// Called by native
    @SuppressWarnings("unused")
    boolean queryDowngradeQuality()
    {
        // Native code gets the user's yes or no answer as the return value.
        return askYesNoQuestion(R.string.PLAYER_QUERY_DOWNGRADE_QUALITY);
    }

    private boolean askYesNoQuestion(int resid)
    {
    	return getAppli().askYesNoQuestion(resid);
    }
    
    void handleCall(final boolean on)
    {
        // PhoneListener passes true while the phone is ringing or in a call and false when it goes
        // idle.
        if (nativeView != 0)
        	nativeHandleCall(nativeView, on);
    }

    @Override
    public void onResume()
    {
    	AudioManager audioMan = getAudioManager();

		int volume = audioMan.getStreamVolume(AudioManager.STREAM_MUSIC);
		int maxVolume = audioMan.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		
		Appli.Settings settings = new Appli.Settings(maxVolume);
		Appli appli = getAppli();
		appli.getSettings(settings);
		
		// The current music volume overwrites the stored setting before the native side is told it
		// is back in the foreground.
		settings.audioVolume = volume;
		appli.setSettings(settings);

        nativeOnForegroundGain(nativeView);
    }

    @Override
    public void onPause()
    {
        if (nativeView != 0)
        	nativeOnForegroundLoss(nativeView);
    }

    private void onScreenPowerChanged(boolean on)
    {
        if (nativeView != 0)
        	nativeOnScreenPowerChanged(nativeView, on);
    }

    @Override
    public void onSettingsChanged()
    {
    	nativeOnSettingsChanged(nativeView);
    }

	@Override
	public boolean isPlaying()
	{
		return true;
	}

    // Native
    private native long nativeCreateFromItem(long jniAppli, long itemId, long catalogId);
    private native long nativeCreateFromPath(long jniAppli, String path);
    /**
     * Every native call below takes the handle from a create method; doClose passes it to
     * nativeDestroy and then zeros the field.
     */
    private native void nativeCreatePlayer(long jniPlayerView);
    private native void nativeDestroy(long jniPlayerView);
    private native void nativeHandleCall(long jniPlayerView, boolean on);
    private native int nativeOnKeyEvent(long jniPlayerView, int keyCode, boolean down);
    private native boolean nativeOnTouchEvent(long jniPlayerView, int action, int x, int y);
    private native void nativeOnManualSeekEvent(long jniPlayerView, int speed);
    private native void nativeOnForegroundGain(long jniPlayerView);
    private native void nativeOnForegroundLoss(long jniPlayerView);
    private native void nativeOnScreenPowerChanged(long jniPlayerView, boolean on);
    private native void nativeOnSettingsChanged(long jniPlayerView);
}
