/*
 * Connects the Android activity lifecycle to a native application object, referenced by a pointer
 * that is passed back to every native call. When the first activity is created, the brand ini
 * asset is copied, the screen is measured, the native object is created and its Security and
 * NetMgr handles are fetched; when the last activity is destroyed, all of this is torn down in
 * reverse. The foreground activity is tracked so dialogs and UI jobs can be posted through it, and
 * jobs posted while no activity is in front are queued and flushed on the next resume. Blocking
 * helpers park the calling thread on a lock condition until the UI thread signals. The static
 * initializer loads the native library and sends the console log to the native log, one line at a
 * time.
 */
package com.solvarex.ajlive;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;

import com.solvarex.ajlive.Ad.BannerHandler;
import com.solvarex.ajlive.Ad.Style;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class Appli extends Application implements VolumeManager.OnMediaRemovedListener
{
	/**
	 * Android constructs the Application object on the main thread, so this initializer captures
	 * the UI thread that notify, askQuestion and execOnUiThread compare against.
	 */
	private Thread uiThread = Thread.currentThread();
	/**
	 * Counts live activities: the move from 0 to 1 builds all native state, and the move from 1
	 * back to 0 destroys it.
	 */
	private int activityCount = 0;
	/**
	 * Null whenever no activity is resumed; dialogs, runOnUiThread, MakeUrl and startActivity all
	 * go through this reference.
	 */
	private ActivityBase fgdActivity = null;  // foreground activity
	/**
	 * Guarded by synchronizing on the list itself, so adding a job in runOnUiThread and flushing
	 * the queue in onActivityResumed never interleave.
	 */
	private ArrayList<Runnable> uiJobs = new ArrayList<Runnable>();  // UI jobs waiting for a foreground activity
	private WebActivity webActivity = null;
	/**
	 * Holds 0 until the first activity is created and again after the last one is destroyed;
	 * native calls made outside that window get 0.
	 */
	private long nativeApp = 0;
	private Security security = null;
	private NetMgr netMgr = null;
	private SettingsFile iniFile = null;
	private Typeface arabicFont = null;
	
	private Ad.BannerHandler adBannerHandler = null;
	

	// return the pointer to the native "Application" class instance
	long getNativeObject()
	{
		return nativeApp;
	}
	
	// return the security object
	Security getSecurity()
	{
		return security;
	}
	
	// return the netmgr object
	NetMgr getNetMgr()
	{
		return netMgr;
	}
	
	// return the VolumeManager object
	VolumeManager getVolumeManager()
	{
		return nativeGetVolumeManager(nativeApp);
	}
	
	// terminate the application, no questions asked
	void terminate()
	{
		android.os.Process.killProcess(android.os.Process.myPid());
	}
	
	// called by activities when they are first created
	void onActivityCreated(ActivityBase activity)
	{
		// The post-increment tests the old count, so this block runs only when the first of a run
		// of activities is created.
		if (activityCount++ == 0)
		{
			// Runs before nativeCreate, so the brand ini file is already in the private folder
			// when the native object is built.
			copyIniFile();
			
			Configuration conf = getResources().getConfiguration();
			// Only the size bits of screenLayout are kept; a value matching none of the four cases
			// stays "unknown", but its raw number is still logged below.
			int screenSize = conf.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
			String screenSizeString = "unknown";
			switch (screenSize)
			{
			case Configuration.SCREENLAYOUT_SIZE_SMALL:
				screenSizeString = "small";
				break;
			case Configuration.SCREENLAYOUT_SIZE_NORMAL:
				screenSizeString = "normal";
				break;
			case Configuration.SCREENLAYOUT_SIZE_LARGE:
				screenSizeString = "large";
				break;
			case Configuration.SCREENLAYOUT_SIZE_XLARGE:
				screenSizeString = "xlarge";
				break;
			}
			
			Display display = activity.getWindowManager().getDefaultDisplay();
			int pixelFormat = display.getPixelFormat();
			String pixelFormatString = "unknown";
			switch (pixelFormat)
			{
			case PixelFormat.RGBA_8888:
				pixelFormatString = "RGBA_8888";
				break;
			case PixelFormat.RGBX_8888:
				pixelFormatString = "RGBX_8888";
				break;
			case PixelFormat.RGB_888:
				pixelFormatString = "RGB_888";
				break;
			case PixelFormat.RGB_565:
				pixelFormatString = "RGB_565";
				break;
			case 5:
				pixelFormatString = "BGRA_8888";
				break;
			case PixelFormat.RGBA_5551:
				pixelFormatString = "RGBA_5551";
				break;
			case PixelFormat.RGBA_4444:
				pixelFormatString = "RGBA_4444";
				break;
			}
			
			DisplayMetrics metrics = new DisplayMetrics();
			display.getMetrics(metrics);
			
			// Thumbnails are 96 density-independent units square, for example 96 × 1.5 = 144
			// pixels on a 1.5 density screen; the int cast truncates any fraction.
			final float thumbSize = 96;
			float density = metrics.density;
			int thumbnailWidth = (int) (thumbSize * density);
			int thumbnailHeight = (int) (thumbSize * density);
			String densityString = "unknown";
			switch (metrics.densityDpi)
			{
			case DisplayMetrics.DENSITY_LOW:
				densityString = "low";
				break;
			case DisplayMetrics.DENSITY_MEDIUM:
				densityString = "medium";
				break;
			case DisplayMetrics.DENSITY_HIGH:
				densityString = "high";
				break;
			case DisplayMetrics.DENSITY_XHIGH:
				densityString = "xhigh";
				break;		
			}
			
			// Gives the physical diagonal, for example 480x800 at 240 dpi on both axes: 2.0 and
			// 3.33 inches, so sqrt(4 + 11.1) ≈ 3.9 inches in the log.
			float widthInch = (float) metrics.widthPixels / metrics.xdpi;
			float heightInch = (float) metrics.heightPixels / metrics.ydpi;
			float screenSizeInch = (float) Math.sqrt(widthInch * widthInch + heightInch * heightInch);
			
			ApplicationInfo applicationInfo = activity.getApplicationInfo();
			String libDir = applicationInfo.dataDir + "/lib/";
			
			// The returned pointer becomes nativeApp, so the getters below can only be called
			// after this.
			nativeApp = nativeCreate(
					getPrivatePath(), 
					libDir, 
					metrics.widthPixels,
					metrics.heightPixels, 
					thumbnailWidth, 
					thumbnailHeight
			);
			
			// Both handles come from the native object, so they are fetched right after it is
			// created and cleared before it is destroyed.
			security = nativeGetSecurity(nativeApp);
			netMgr = nativeGetNetMgr(nativeApp);
			
			// onMediaRemoved is only wired up when the native side reports that a media card is
			// required.
			if (isMediaCardMandatory())
				getVolumeManager().registerOnMediaRemovedListener(this);
			
			// Each format ends with a newline, so the log stream set up in the static block
			// forwards every printf as one complete line.
			log.printf("Manufacturer: %s\n", Build.MANUFACTURER);
			log.printf("Device:       %s\n", Build.DEVICE);
			log.printf("Model:        %s\n", Build.MODEL);
			log.printf("Brand:        %s\n", Build.BRAND);
			log.printf("Version:      %s\n", Build.VERSION.RELEASE);
			log.printf("Screen size:  %3.1f\" / %s (%d)\n", screenSizeInch, screenSizeString, screenSize);
			log.printf("Resolution:   %dx%d\n", metrics.widthPixels, metrics.heightPixels);
			log.printf("Pixel format: %s (%d)\n", pixelFormatString, pixelFormat);
			log.printf("Density:      %s (%d)\n", densityString, metrics.densityDpi);
			log.printf("Scale factor: %4.2f\n", metrics.density);
			
			// The font is loaded only if the brand folder ships it; otherwise getArabicFont
			// returns null.
			String fontPath = getBrand() + "/fonts/DejaVuSans.ttf";
			if (assetExists(fontPath) != null)
				arabicFont = Typeface.createFromAsset(getAssets(), fontPath);
		}
		
		// Gives dialogs a context before the first resume; onActivityResumed then replaces it with
		// whichever activity is actually in front.
		if (fgdActivity == null)
			fgdActivity = activity;
		
		// If several WebActivity instances exist, the one created last is the one closeWebActivity
		// finishes.
		if (activity instanceof WebActivity)
			webActivity = (WebActivity) activity;
	}
	
	// called by activities when they are put in the foreground
	void onActivityResumed(ActivityBase activity)
	{
		// Set before taking the lock, so a runOnUiThread call that enters the lock after this
		// flush posts straight to this activity instead of queueing.
		fgdActivity = activity;
		// the UI jobs queued while no activity was in front
		synchronized (uiJobs)
		{
			// Jobs are posted in the order they were queued, then the queue is emptied so none
			// runs twice.
			for (Runnable job : uiJobs)
				activity.runOnUiThread(job);
			uiJobs.clear();
		}
	}
	
	// called by activities when they are put in the background
	void onActivityPaused(ActivityBase activity)
	{
		// Only the current foreground activity clears the field, so a late pause from an older
		// activity cannot null a newer one that has already resumed.
		if (activity == fgdActivity)
			fgdActivity = null;
	}
	
	// called by activities when they are destroyed
	void onActivityDestroyed(ActivityBase activity)
	{
		assert(activityCount > 0);
		if (activity == webActivity)
			webActivity = null;
		// Teardown order matters: getVolumeManager needs the native pointer, so the listener is
		// removed before nativeDestroy, and the handles taken from the native object are dropped
		// before it goes away.
		if (--activityCount == 0)
		{			
			arabicFont = null;
			
			getVolumeManager().unregisterOnMediaRemovedListener(this);
			
			security = null;
			netMgr = null;
			
			nativeDestroy(nativeApp);
 			nativeApp = 0;
 			
 			if (iniFile != null)
 			{
 				iniFile.close();
 				iniFile = null;
 			}
		}
	}
	
	// get the application name
	String getName()
	{
        return getResources().getText(R.string.app_name).toString();
	}
	
	// get the brand name
	static String getBrand()
	{
		return nativeGetBrand();
	}

	// get the version name
	static String getVersionString()
	{
		return nativeGetVersionString();
	}	

	// get the URL of the web interface
	String getWebUiUrl()
	{
		return nativeGetWebUiUrl(nativeApp);
	}
	
	// copy the ini file from the assets to the private folder
	void copyIniFile()
	{
		try 
		{
			String brand = getBrand();
			// For a brand B, the asset B/B.ini is copied to <files dir>/B.ini, replacing any copy
			// already there.
			String srcPath = String.format("%s/%s.ini", brand, brand);
			String dstPath = String.format("%s/%s.ini", getPrivatePath(), brand);

			InputStream is = getAssets().open(srcPath);
			OutputStream os = new FileOutputStream(dstPath);
			byte[] buffer = new byte[1024];
			int len;
			// read returns -1 at end of stream, which ends the loop.
			while ((len = is.read(buffer)) > 0)
				os.write(buffer, 0, len);
			os.close();
			is.close();
		}
		catch (FileNotFoundException e)
		{
			// no brand specific ini file found
		}
		catch (IOException e)
		{
			// copy failed, ignore...
		}
	}

	/**
	 * Rechecks all volumes, so removing one card is fatal only when no mounted media remains.
	 */
	public void onMediaRemoved(String path)
	{
		// media card removed, notify user and terminate app
		checkMountedMedia();
	}

	/**
	 * Returns whether media is mounted; when it is not, the message is formatted with the app name
	 * and the fatal dialog ends the process once it is dismissed.
	 */
	private boolean checkMountedMedia()
	{
		VolumeManager mgr = getVolumeManager();
		boolean mounted = mgr.hasMountedMedia();
		if (!mounted)
		{
			String format = getResources().getText(R.string.FATAL_ERROR_NO_MEDIA).toString();
			String message = String.format(format, getName());
			showFatalErrorDialog(message);
		}
		return mounted;
	}

	// launch a movie player activity
	void playMovieFromPath(String url)
	{
		PlayerActivity.create(this, url);
	}
	
	void playMovieFromItem(long item, long catalog)
	{
		PlayerActivity.create(this, item, catalog);
	}

	/**
	 * Requires a foreground activity, which serves both as the intent's context and as the
	 * activity that launches it.
	 */
	void startActivity(Class<?> clss, Bundle params)
	{
		assert fgdActivity != null;
		Intent intent = new Intent();
		intent.setClass(fgdActivity, clss);
		intent.putExtras(params);

		fgdActivity.startActivity(intent);

	}

	/**
	 * Opens the URI through an ACTION_VIEW intent started from the foreground activity, so one
	 * must be in front.
	 */
	void runUri(String uri)
	{
		assert fgdActivity != null;
		fgdActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
	}

	// close the web activity
	void closeWebActivity()
	{
		if (webActivity != null)
			webActivity.finish();
	}
	
	Thread getUiThread()
	{
		return uiThread;
	}

	// notify error message
	void notifyError(CharSequence
			msg)
	{
		notify(getResources().getText(R.string.ERROR_DIALOG_TITLE), msg);
	}

	void notifyError(int msgId)
	{
		notifyError(getResources().getText(msgId));
	}

	// notify info message
	void notify(CharSequence msg)
	{
		notify(null, msg);
	}

	/**
	 * On the UI thread the dialog is shown and the call returns at once; any other thread is
	 * blocked until the user dismisses the dialog.
	 */
	void notify(CharSequence title, CharSequence msg)
	{
		if (Thread.currentThread() == uiThread)
			showNotificationDialog(title, msg, null);
		else
		{
			// Turns the dialog's dismiss event into a signal that releases the waiting caller.
			class Listener extends ModalDialogHelper implements OnDismissListener
			{
				public void onDismiss(DialogInterface dialog) 
				{
					modalSignal();
				}
			}

			Listener listener = new Listener();
			showNotificationDialog(title, msg, listener);
			// If no activity is in front, the dialog job stays queued, so this wait also lasts
			// until an activity resumes and its dialog is dismissed.
			listener.modalWait();
		}
	}
	
	// show error dialog
	void showErrorDialog(int msg, OnDismissListener onDismiss)
	{
		showErrorDialog(getResources().getText(msg), onDismiss);
	}
	
	void showErrorDialog(CharSequence msg, OnDismissListener onDismiss)
	{
		showNotificationDialog(getResources().getText(R.string.ERROR_DIALOG_TITLE), msg, onDismiss);
	}

	/**
	 * Dismissing the dialog kills the process, so any code after the dialog appears must not rely
	 * on continuing.
	 */
	void showFatalErrorDialog(CharSequence msg)
	{
		showErrorDialog(msg, new DialogInterface.OnDismissListener()
		{
			public void onDismiss(DialogInterface dialog) 
			{
				terminate();
			}
		});
	}

	void notifyFatalErrorNoNetwork()
	{
		String format = getResources().getText(R.string.FATAL_ERROR_NO_NETWORK).toString();
		String message = String.format(format, getName());
		showFatalErrorDialog(message);
	}

	// show a standard notification dialog
	void showNotificationDialog(final CharSequence title,
			final CharSequence msg, final OnDismissListener onDismiss)
	{
		// Dialogs need the UI thread and a foreground activity; with none in front, the dialog
		// waits for the next one.
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				// fgdActivity is read when the job runs on the UI thread, not when it was posted,
				// so a queued dialog attaches to the activity that flushed it.
				Builder builder = new AlertDialog.Builder(fgdActivity);
				builder.setMessage(msg);
		        // The OK button has no click listener; pressing it just dismisses the dialog,
		        // which fires onDismiss.
		        builder.setPositiveButton(R.string.NOTIF_DIALOG_OK_BTN, null);
		        AlertDialog alert = builder.create();
		        alert.setOnDismissListener(onDismiss);
		        alert.setTitle(title);
		        alert.show();
 			}
		});
	}
	
	// return the error string corresponding to the specified error
	String getErrorString(int error)
	{
		int resId;
		
		switch (error)
		{
		case ERROR_NONE:
			return null;
			
		case ERROR_CLIP_EXPIRED:
			resId = R.string.ERROR_CLIP_EXPIRED;
			break;
			
		case ERROR_ACTIVATION_EXPIRED:
			resId = R.string.ERROR_ACTIVATION_EXPIRED;
			break;
		
		case ERROR_UNLOCK_WRONG_KEY:
			resId = R.string.ERROR_UNLOCK_WRONG_KEY;
			break;
						
		case ERROR_MISSING_PUBLISHER:
			resId = R.string.ERROR_MISSING_PUBLISHER;
			break;

		case ERROR_MISSING_KEY:
			resId = R.string.ERROR_MISSING_KEY;
			break;
			
		case ERROR_LICENSE_COULDNT_LOAD:
			resId = R.string.ERROR_LICENSE_COULDNT_LOAD;
			break;
		
		case ERROR_LICENSE_MISSING_PERMIT:
			resId = R.string.ERROR_LICENSE_MISSING_PERMIT;
			break;

		case ERROR_LICENSE_INVALID_FORMAT:
			resId = R.string.ERROR_LICENSE_INVALID_FORMAT;
			break;
		
		case ERROR_LICENSE_EXPIRED:
			resId = R.string.ERROR_LICENSE_EXPIRED;
			break;		
			
		case ERROR_LICENSE_WRONG_OWNER:
			resId = R.string.ERROR_LICENSE_WRONG_OWNER;
			break;

		case ERROR_LICENSE_EXPIRATION_WARNING:
			resId = R.string.ERROR_LICENSE_EXPIRATION_WARNING;
			break;
			
		case ERROR_WRONG_CLIP_OWNER:
			resId = R.string.ERROR_WRONG_CLIP_OWNER;
			break;
			
		case ERROR_INVALID_CLIP_FORMAT:
			resId = R.string.ERROR_INVALID_CLIP_FORMAT;
			break;
			
		case ERROR_UPGRADE:
			resId = R.string.ERROR_UPGRADE;
			break;
			
		// Codes 11 and 20 share a single message.
		case ERROR_ILLEGAL_MEDIA_COPY:
		case ERROR_WRONG_MEDIA_LOCK:
			resId = R.string.ERROR_ILLEGAL_MEDIA;
			break;

		case ERROR_MODEL_NOT_COMPATIBLE:
			resId = R.string.ERROR_MODEL_NOT_COMPATIBLE;
			break;
			
		case ERROR_INVALID_SYSTEM_TIME:
			resId = R.string.ERROR_INVALID_SYSTEM_TIME;
			break;
			
		case ERROR_LOCK_UNINITIALIZED:
			resId = R.string.ERROR_LOCK_UNINITIALIZED;
			break;
			
		case ERROR_UNAVAILABLE_DRM_SERVER:
			resId = R.string.ERROR_UNAVAILABLE_DRM_SERVER;
			break;
		
		default:
			resId = R.string.ERROR_GENERIC;
			break;
		}
		
		return getResources().getText(resId).toString();
	}
	
	boolean askYesNoQuestion(int question)
	{
		return askYesNoQuestion(getResources().getText(question));
	}
	
	boolean askYesNoQuestion(CharSequence question)
	{
		return askQuestion(question, R.string.YESNO_DIALOG_YES_BTN, R.string.YESNO_DIALOG_NO_BTN);
	}

	/**
	 * Blocks the caller until the dialog is dismissed, so it must not run on the UI thread, which
	 * has to stay free to show and handle the dialog.
	 */
	private boolean askQuestion(final CharSequence question, final int positive, final int negative)
	{
		assert Thread.currentThread() != uiThread;
		
		class Listener extends ModalDialogHelper implements Runnable, OnDismissListener, OnClickListener
		{
			/**
			 * Stays false unless the positive button is clicked; the negative button has no
			 * listener, and any other way of dismissing the dialog also returns false.
			 */
			boolean answer = false;
			public void run()
			{
				Dialog dlg = showPosNegDialog(question, positive, this, negative, null);
				dlg.setOnDismissListener(this);
			}
			
			public void onDismiss(DialogInterface dialog)
			{
				modalSignal();
			}
			
			/**
			 * Click listeners run before the dialog is dismissed, so answer is set before
			 * modalSignal wakes the caller.
			 */
			public void onClick(DialogInterface dialog, int which)
			{
				answer = which == DialogInterface.BUTTON_POSITIVE;
			}
		}

		Listener listener = new Listener();
		runOnUiThread(listener);
		listener.modalWait();
		return listener.answer;
	}
	
	/**
	 * These variants build and show the dialog on the calling thread and return it at once,
	 * without posting through runOnUiThread and without waiting.
	 */
	Dialog showYesNoDialog(int questionResId, OnClickListener onYes, OnClickListener onNo)
	{
		return showPosNegDialog(questionResId, R.string.YESNO_DIALOG_YES_BTN, onYes, R.string.YESNO_DIALOG_NO_BTN, onNo);
	}

	Dialog showYesNoDialog(CharSequence question, OnClickListener onYes, OnClickListener onNo)
	{
		return showPosNegDialog(question, R.string.YESNO_DIALOG_YES_BTN, onYes, R.string.YESNO_DIALOG_NO_BTN, onNo);
	}

	Dialog showOkCancelDialog(CharSequence question, OnClickListener onOk, OnClickListener onCancel)
	{
		return showPosNegDialog(question, R.string.OKCANCEL_DIALOG_OK_BTN, onOk, R.string.OKCANCEL_DIALOG_CANCEL_BTN, onCancel);
	}
	
	private Dialog showPosNegDialog(int question, int positive, OnClickListener onPos, int negative, OnClickListener onNeg)
	{
		return showPosNegDialog(getResources().getText(question), positive, onPos, negative, onNeg);
	}
	
	private Dialog showPosNegDialog(final CharSequence question, final int positive, final OnClickListener onPos, final int negative, final OnClickListener onNeg)
	{
		// Uses fgdActivity directly, so a foreground activity must exist when this is called.
		Builder builder = new AlertDialog.Builder(fgdActivity);
		builder.setMessage(question);
		builder.setPositiveButton(positive, onPos);
		builder.setNegativeButton(negative, onNeg);
		AlertDialog alert = builder.create();
		alert.show();
		return alert;
	}
	
	// return the application private path
	String getPrivatePath()
	{
		return getFilesDir().getAbsolutePath();
	}
	
	// return the application settings
    void getSettings(Settings settings)
    {
    	nativeGetSettings(nativeApp, settings);
    }
    
    // save the application settings
    void setSettings(Settings settings)
    {
    	// The native side is updated first, so the foreground activity reads the new values when
    	// it is told they changed.
    	nativeSetSettings(nativeApp, settings);
    	if (fgdActivity != null)
    		fgdActivity.onSettingsChanged();
    }
    
    /**
     * Appends the current screen size to the native URL, for example
     * "&screenWidth=720&screenHeight=1280&screenDpi=320" for 720x1280 at 320 dpi; it reads the
     * metrics through fgdActivity, so an activity must be in front.
     */
    String MakeUrl(String videoId)
    {
 		String url = "";
    	
		url += nativeMakeUrl(nativeApp, videoId);
		
		DisplayMetrics metrics = new DisplayMetrics();
		fgdActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
		url += "&screenWidth="  + metrics.widthPixels;
		url += "&screenHeight=" + metrics.heightPixels;
		url += "&screenDpi=" + metrics.densityDpi;
		
		return url;
    }
    
    // execute the specified action on the UI thread
    void execOnUiThread(Runnable action)
    {
    	if (Thread.currentThread() == uiThread)
    		action.run();
    	else
    	{
        	// Carries its own lock and condition so the caller can sleep until the action has run
        	// on the UI thread.
        	class Job implements Runnable
        	{
        		Lock lock = new ReentrantLock();
        		Condition cond = lock.newCondition();
        		public void run()
        		{
        			action.run();
        			lock.lock();
        			cond.signal();
        			lock.unlock();
        		}
        	}

        	Job job = new Job();
        	// The caller takes the lock before posting, so the job's lock call on the UI thread
        	// waits until await has released it; the signal therefore cannot arrive before the
        	// caller is waiting.
        	job.lock.lock();
        	runOnUiThread(job);
        	try 
        	{
        		// await takes the lock back before it returns or throws, so the unlock below is
        		// balanced even after an interrupt; after an interrupt the caller returns and the
        		// action may still run later.
        		job.cond.await();
        	}
        	catch (InterruptedException e) 
        	{
    		}
        	job.lock.unlock();
    	}
    }
    
    // run the specified runnable on the UI thread
	void runOnUiThread(Runnable action)
	{
		// Posting goes through the foreground activity; with none in front, the job waits for the
		// next one.
		synchronized (uiJobs)
		{
			ActivityBase activity = fgdActivity;
			if (activity != null)
				activity.runOnUiThread(action);
			else
				uiJobs.add(action);
		}
	}
	
	// lookup the specified ressource name and extension, with and without country and language
	String findAsset(String name, String extension)
	{
		Locale locale = Locale.getDefault();
		String lang = locale.getLanguage();
		String country = locale.getCountry();
		String path;
		
		// try with country and language
		path = assetExists(String.format("%s-%s_%s%s", name, lang, country, extension));
		if (path == null)
		{
			// try with language only
			path = assetExists(String.format("%s-%s%s", name, lang, extension));
			if (path == null)
			{
				// try without locale
				path = assetExists(name + extension);
			}
		}
		
		return path;
	}
	
	/**
	 * Checks that an asset exists by opening and closing it; returns the path itself on success,
	 * and null when the open throws.
	 */
	String assetExists(String path)
	{
		try
		{
			InputStream is = getAssets().open(path);
			if (is != null)
			{
				is.close();
				return path;
			}
		}
		catch (IOException e)
		{
		}
		return null;
	}
	
	boolean isMediaCardMandatory()
	{
		return nativeIsMediaCardMandatory();
	}
	
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * Turns the native vendor id into a Provider constant, loads the matching banner handler class
	 * by name, and builds it with the foreground activity as its Context; returns true only when
	 * the handler was built.
	 */
	boolean initAd()
	{
		boolean result = false;
		String adregie = null;
		
		String packageName = Appli.class.getPackage().getName();
		Ad.Provider vendor = Ad.Provider.UNDEFINED;
		int vendor_id = nativeGetVendor(nativeApp);
		// Ids outside the range from the UNDEFINED ordinal to the SOFIALYS ordinal stay UNDEFINED
		// rather than indexing past values().
		if(	(Ad.Provider.UNDEFINED.ordinal() <= vendor_id) &&
			(vendor_id <= Ad.Provider.SOFIALYS.ordinal())) {
			vendor = Ad.Provider.values()[vendor_id];
		}
		
        switch (vendor)
        {
	    	case AD_INSIDE :
	    	{
	    		// The class name is built from this package, for example
	    		// "com.solvarex.ajlive.AdAdenyo".
	    		adregie = String.format("%s.AdAdenyo", packageName);
	    		Log.i("Appli","initAd switch AdAdenyo");
				break;
	    	}
	    	case SOFIALYS :
	    	{
	    		adregie = String.format("%s.AdSofialys", packageName);
	    		Log.i("Appli","initAd switch AdSofialys");
				break;
	    	}
	    	default	:
	    	{
				result = false;
				Log.i("Appli","initAd NO ADVERTISEMENT");
				break;
	    	}
        }
        // Providers without a class name skip loading; when loading fails, the error is logged,
        // adBannerHandler keeps its old value and false is returned.
        if(null != adregie)
        {
        	try
		    {
				Class<?> clazz =  this.getClassLoader().loadClass(adregie);
				Constructor<?> constructor = clazz.getConstructor(new Class[] {Context.class});		
			    adBannerHandler = (BannerHandler) constructor.newInstance(fgdActivity);
				result = true;
		    }
			catch (ClassNotFoundException e)
			{
				Log.e("Appli","ClassNotFoundException" + e);
			} 
			catch (SecurityException e)
			{
				Log.e("Appli","SecurityException" + e);
			}
			catch (NoSuchMethodException e)
			{
				Log.e("Appli","NoSuchMethodException" + e);
			}
			catch (IllegalArgumentException e)
			{
				Log.e("Appli","IllegalArgumentException" + e);
			}
			catch (InstantiationException e)
			{
				Log.e("Appli","InstantiationException" + e);
			}
			catch (IllegalAccessException e)
			{
				Log.e("Appli","IllegalAccessException" + e);
			}
			catch (InvocationTargetException e)
			{
				Log.e("Appli","InvocationTargetException" + e);
			}
        }
		return result;
	}
	
	void showSplashAd(Activity activity) {
		Ad ad = nativeGetSplashAd(nativeApp);
		// Nothing is shown unless the native side returns a splash ad and initAd has built a
		// handler.
		if(null!=ad && null!=adBannerHandler) {
			ad.autohidetime = splashAdDuration;		
			adBannerHandler.setBannerAd(Style.SPLASH, ad);
		}
	}
	
	public Decorator  getDecoratorAdView() {
		Decorator adView = null;
		if(null != adBannerHandler) {
			adView = adBannerHandler.getDecoratorView();
		}
		return adView;
	}
	
	public BannerHandler getBannerHandler() {
		return adBannerHandler;
	}
	
	
	/**
	 * Return a reference to this application's settings file. Open the file if not already done
	 * so. The file is copied from the assets folder when the first activity is created.
	 */
	SettingsFile getIniFile()
	{
		if (iniFile == null)
			iniFile = nativeGetIniFile(nativeApp);
		return iniFile;
	}
	
	// return true if the current devices qualifies as a tablet
	boolean isTablet()
	{
		// Counts as a tablet when the layout is large or xlarge and the device has a touch screen.
		Configuration config = getResources().getConfiguration();
		int screenSize = config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		int touchscreen = config.touchscreen;
		return screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE && touchscreen != Configuration.TOUCHSCREEN_NOTOUCH;
	}
	
	// return true if the app should be in tablet mode
	boolean useTabletMode()
	{
		// Reads the iniFile field directly rather than through getIniFile, so getIniFile must have
		// been called first.
		boolean useWebView = iniFile.read(SettingsFile.KEY_WEB_UI, false);
		int tabletSupport = iniFile.read(SettingsFile.KEY_TABLET_SUPPORT, SettingsFile.VALUE_TABLET_SUPPORT_LIST);
		boolean tabletMode = false;
		// The web UI setting, or tablet support set to none, forces phone mode whatever the screen
		// is.
		if (!useWebView && tabletSupport != SettingsFile.VALUE_TABLET_SUPPORT_NONE)
			tabletMode = isTablet();
		return tabletMode;
	}
	
	boolean isPlaying()
	{
		return fgdActivity != null && fgdActivity.isPlaying();
	}
	
	Typeface getArabicFont()
	{
		return arabicFont;
	}
	
	/**
	 * Maps a Unix nice value from -20 to 19 onto Java thread priorities; values outside that range
	 * overrun the table.
	 */
	static void setThreadNiceValue(int nice)
	{
		final int mapping[] = 
		{
			Thread.MAX_PRIORITY,            // -20 nice value
			Thread.MAX_PRIORITY,            // -19
			Thread.MAX_PRIORITY,            // -18
			Thread.MAX_PRIORITY,            // -17
			Thread.MAX_PRIORITY,            // -16
			Thread.MAX_PRIORITY,            // -15
			Thread.MAX_PRIORITY,            // -14
			Thread.MAX_PRIORITY,            // -13
			Thread.MAX_PRIORITY,            // -12
			Thread.MAX_PRIORITY,            // -11
			Thread.MAX_PRIORITY,            // -10
			Thread.MAX_PRIORITY,            //  -9
			Thread.MAX_PRIORITY,            //  -8
			Thread.MAX_PRIORITY - 1,        //  -7
			Thread.MAX_PRIORITY - 1,        //  -6
			Thread.MAX_PRIORITY - 2,        //  -5
			Thread.MAX_PRIORITY - 3,        //  -4
			Thread.MAX_PRIORITY - 4,        //  -3
			Thread.MAX_PRIORITY - 4,        //  -2
			Thread.MAX_PRIORITY - 4,        //  -1
			Thread.MAX_PRIORITY - 5,        //   0 nice value
			Thread.MAX_PRIORITY - 6,        //   1
			Thread.MAX_PRIORITY - 6,        //   2
			Thread.MAX_PRIORITY - 6,        //   3
			Thread.MAX_PRIORITY - 6,        //   4
			Thread.MAX_PRIORITY - 6,        //   5
			Thread.MAX_PRIORITY - 6,        //   6
			Thread.MAX_PRIORITY - 6,        //   7
			Thread.MAX_PRIORITY - 6,        //   8
			Thread.MAX_PRIORITY - 6,        //   9
			Thread.MAX_PRIORITY - 6,        //  10
			Thread.MAX_PRIORITY - 7,        //  11
			Thread.MAX_PRIORITY - 7,        //  12
			Thread.MAX_PRIORITY - 7,        //  13
			Thread.MAX_PRIORITY - 8,        //  14
			Thread.MAX_PRIORITY - 8,        //  15
			Thread.MAX_PRIORITY - 8,        //  16
			Thread.MAX_PRIORITY - 9,        //  17
			Thread.MAX_PRIORITY - 9,        //  18
			Thread.MIN_PRIORITY,          //  19
		};
		
		// With MAX_PRIORITY at 10: nice 0 gives index 20 and priority 5, nice -8 gives 10, and
		// nice 19 gives MIN_PRIORITY, which is 1.
		int priority = mapping[nice + 20];		
		Thread.currentThread().setPriority(priority);
	}

	/**
	 * Copied into each splash ad's autohidetime by showSplashAd.
	 */
	private static final int splashAdDuration = 5000;
	
    /**
     * Application settings. Must match native counterpart
     */
    static class Settings
    {
    	/**
    	 * Codes for the resizeFilter field; the defaults below select the hardware filter.
    	 */
    	static final int RESIZE_FILTER_DEFAULT = 0;
    	static final int RESIZE_FILTER_NONE = 1;
    	static final int RESIZE_FILTER_HARDWARE = 2;
    	static final int RESIZE_FILTER_SOFTWARE = 3;
    	static final int RESIZE_FILTER_QPEL1 = 4;
    	static final int RESIZE_FILTER_QPEL2 = 5;
    	static final int RESIZE_FILTER_LANCZOS = 6;
    	
    	int audioVolume = 0;
    	String[] videoQualities = null;
    	String videoQuality = null;
    	int subtextMode = 0;    	
    	boolean playInBgd = false;
    	boolean playWhenScreenOff = false;
    	boolean preventScreenOff = true;
    	boolean playbackLoop = false;
    	boolean deblocking = true;
    	int resizeFilter = Settings.RESIZE_FILTER_HARDWARE;
    	boolean renderThread = true;
    	
    	final int audioVolumeMax;
    	/**
    	 * The maximum volume is fixed when the object is created; the other fields are filled by
    	 * nativeGetSettings and read back by nativeSetSettings.
    	 */
    	Settings(int audioVolumeMax)
    	{
    		this.audioVolumeMax = audioVolumeMax;
    	}
    }
	
    /**
     * Lets one thread wait until another signals it; askQuestion and the background path of notify
     * use it to wait for a dialog to be dismissed.
     */
    static class ModalDialogHelper
    {
		private ReentrantLock lock = new ReentrantLock();
		private Condition cond = lock.newCondition();
		
		void modalSignal()
		{
			lock.lock();
			cond.signal();
			lock.unlock();
		}

		/**
		 * Locks only at wait time, so this relies on the dismiss signal coming after the caller
		 * has started waiting; an interrupt ends the wait early.
		 */
		void modalWait()
		{
			lock.lock();
			try 
        	{
        		cond.await();
        	}
        	catch (InterruptedException e) 
        	{			
			}
			lock.unlock();
		}
    }
	
	// error codes
	static final int ERROR_NONE = 0;
	static final int ERROR_LICENSE_INVALID_FORMAT = 1;
	static final int ERROR_LICENSE_COULDNT_LOAD = 2;
	static final int ERROR_LICENSE_MISSING_PERMIT  = 3;
	static final int ERROR_LICENSE_EXPIRED = 4;
	static final int ERROR_LICENSE_WRONG_OWNER = 5;
	static final int ERROR_LICENSE_EXPIRATION_WARNING = 6;
	static final int ERROR_UPGRADE = 7;
	static final int ERROR_INVALID_CLIP_FORMAT = 8;
	static final int ERROR_MISSING_PUBLISHER = 9;
	static final int ERROR_MISSING_KEY  = 10;
	static final int ERROR_ILLEGAL_MEDIA_COPY = 11;
	static final int ERROR_MODEL_NOT_COMPATIBLE = 12;
	static final int ERROR_LOCK_UNINITIALIZED = 13;
	static final int ERROR_WRONG_CLIP_OWNER = 14;
	static final int ERROR_INVALID_SYSTEM_TIME = 15;
	static final int ERROR_CLIP_EXPIRED = 16;
	static final int ERROR_ACTIVATION_EXPIRED = 17;
	static final int ERROR_UNLOCK_WRONG_KEY = 18;
	static final int ERROR_UNAVAILABLE_DRM_SERVER = 19;
	static final int ERROR_WRONG_MEDIA_LOCK = 20;
	
	// console log
	static PrintStream log = System.err;
	
	/**
	 * Runs when the class loads, so the native library is in place before any native method here,
	 * including nativeWriteToLog, is called.
	 */
	static
	{
		// load native library
		System.loadLibrary("ajlive");
		
		// redirect the console log to the native log
		log = new PrintStream(new OutputStream()
		{
			// Collects text until a newline is seen, so the native log receives whole lines rather
			// than fragments.
			private String data = new String();
			
			@Override
			public synchronized void write(byte[] buffer, int offset, int count)
			{
				// Bytes are decoded with the platform default charset and appended to the pending
				// text.
				data += new String(buffer, offset, count);
				checkEol();
			}

			@Override
			public synchronized void write(int b)
			{
				data += (char) b;
				checkEol();
			}

			@Override
			public synchronized void write(byte[] b)
			{
				data += new String(b);
				checkEol();
			}
			
			private void checkEol()
			{
				// Only the last character is checked: a chunk with a newline in the middle stays
				// buffered until a later chunk ends with a newline, and then everything is flushed
				// together.
				if (data.charAt(data.length() - 1) == '\n')
				{
					nativeWriteToLog(data);
					data = new String();
				}
			}
		});
	}

	/**
	 * Create a native instance of the application class and initialize the player
	 * @param privatePath the path to apps private folder (eg, /data/data/com.solvarex.ajlive/files")
	 * @param libPath the system path to dynamic libraries (eg. /data/data/com.solvarex.ajlive/lib/)
	 * @param screenWidth the device critical width resolution in pixels
	 * @param screenHeight the device critical height resolution in pixels
	 * @param thumbnailWidth the default thumbnail image width in pixels
	 * @param thumbnailHeight the default thumbnail image height in pixels
	 * @return a pointer to the built instance of the corresponding native class
	 */
	private native long nativeCreate(String privatePath, String libPath, int screenWidth, int screenHeight, int thumbnailWidth, int thumbnailHeight);

	/**
	 * Destroy the specified native application
	 * @param app the application to destroy
	 */
	private native void nativeDestroy(long app);
	/**
	 * Get the Security object
	 * @return a Security instance
	 */
	private native Security nativeGetSecurity(long app);

	/**
	 * Get the NetMgr object
	 * @return a NetMgr instance
	 */
	private native NetMgr nativeGetNetMgr(long app);
	
	/**
	 * Get the VolumeManager object
	 * @return a VolumeManager instance
	 */
	private native VolumeManager nativeGetVolumeManager(long app);

	/**
	 * Get the brand name
	 * @return the brand string
	 */
	private static native String nativeGetBrand();
	
	/**
	 * Get the version string
	 * @return the version string
	 */
	private static native String nativeGetVersionString();

	/**
	 * Get the web UI URL
	 * @return the web UI URL
	 */
	private native String nativeGetWebUiUrl(long app);

	/**
	 * Return the ini file native instance. open the file if not already done so.
	 * @return the native instance of the ini file
	 */
	private native SettingsFile nativeGetIniFile(long app);

	/**
	 * Check if an external media card is mandatory for running this application
	 * @return true if mandatory, false otherwise
	 */
	private static native boolean nativeIsMediaCardMandatory();

	/**
	 * Returns null when there is no splash ad, which showSplashAd checks before using it.
	 */
	private native Ad nativeGetSplashAd(long app);

	/**
	 * initAd treats the returned value as a Provider ordinal.
	 */
	private native int nativeGetVendor(long app);

	/**
	 * Fills the given Settings object in place.
	 */
	private native void nativeGetSettings(long app, Settings settings);

	private native void nativeSetSettings(long app, Settings settings);

	/**
	 * The result is the first part of MakeUrl's output, before the screen parameters are appended.
	 */
	private native String nativeMakeUrl(long app, String videoId);
	
	/** 
	 * Write text to the system console
	 * @param text the text to write
	 */
	private static native void nativeWriteToLog(String text);
}
