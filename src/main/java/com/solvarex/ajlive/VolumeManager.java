/*
 * Bridges Android's primary external storage state to a native volume manager whose handle is
 * passed in at construction. startVolumeManager registers a broadcast receiver for mount, unmount
 * and removal intents. Each broadcast runs updateVolumeState, which re-reads the storage state and
 * tells native code that the volume was added (read-write or read-only) or removed, then notifies
 * the removal listeners. stopVolumeManager unregisters that same receiver, so it must come after
 * startVolumeManager.
 */
package com.solvarex.ajlive;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.util.Log;

import java.util.Vector;

public class VolumeManager {

	public interface OnMediaRemovedListener {
		void onMediaRemoved(String path);
	}

	private Appli mApplication = null;
	private long mNativeVolumeManager = 0;
	private String mVolumePath = "";
	private int mNbVolume = 0;
	private BroadcastReceiver mVolumeManagerReceiver;
	private Vector<OnMediaRemovedListener> mRemovalListeners = new Vector<OnMediaRemovedListener>();

	VolumeManager(Appli app, long nativeVolumeManager) {
		mApplication = app;
		mNativeVolumeManager = nativeVolumeManager;
	}
	
	/**
	 * The intent is ignored and the state is read again from Environment, so every broadcast
	 * reports the current state of the single primary storage path. Any state other than mounted
	 * or mounted read-only, such as unmounted or removed, is treated as a removal.
	 */
	void updateVolumeState(Intent intent) {
		String state = Environment.getExternalStorageState();
		String path = Environment.getExternalStorageDirectory().getAbsolutePath();
		
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			nativeNotifyVolumeAdded(mNativeVolumeManager, path, false);
		}
		else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			nativeNotifyVolumeAdded(mNativeVolumeManager, path, true);
		}
		else {
			nativeNotifyVolumeRemoved(mNativeVolumeManager, path);
			// Listeners are notified only after native code has been told of the removal.
			for (OnMediaRemovedListener listener : mRemovalListeners) {
				listener.onMediaRemoved(path);
			}
		}
	}

	//Renvoi l'etat du 1er volume trouvé (0: absent, 1: lecture seule, 2: lecture/ecriture)
	private int firstVolume() {
		// The count and path are reset first. When the storage is in neither mounted state, the
		// result is 0 with an empty path and a count of 0; a mounted volume gives 2 with a count
		// of 1.
		mNbVolume = 0;
		mVolumePath = "";
	    int ret = 0;
	    String state = Environment.getExternalStorageState();
	    
			if (Environment.MEDIA_MOUNTED.equals(state)) {
				mVolumePath = Environment.getExternalStorageDirectory().getAbsolutePath();
				ret = 2;
			}
			else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
				mVolumePath = Environment.getExternalStorageDirectory().getAbsolutePath();
				ret = 1;
			}
	    
    if (ret != 0)
    	mNbVolume++;
    
    return ret;
	}
	
	/**
	 * Always reports 0 (absent) and clears the path, so only the first volume is ever reported and
	 * getCurrentVolumeName then returns an empty string.
	 */
	int getNextVolume() {
		int state = 0;
		mVolumePath = "";
		return state;
	}
	
	String getCurrentVolumeName() {
		return mVolumePath;
	}
	
	void startVolumeManager() {
    mVolumeManagerReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
          Log.i("VolumeManager", "Storage: " + intent.getData());
          updateVolumeState(intent);
      }
    };
    
    IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
    filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
    filter.addAction(Intent.ACTION_MEDIA_REMOVED);
    // Media intents carry a file: URI, and a filter that lists actions but no data scheme does not
    // match intents that have data.
    filter.addDataScheme("file");
    mApplication.registerReceiver(mVolumeManagerReceiver, filter);
	}
	
	void stopVolumeManager() {
		// Unregistering a receiver that was never registered throws IllegalArgumentException, so
		// startVolumeManager must have run.
		mApplication.unregisterReceiver(mVolumeManagerReceiver);
	}
	
	boolean hasMountedMedia() {
		return nativeHasMountedMedia(mNativeVolumeManager);
	}
	
	void registerOnMediaRemovedListener(OnMediaRemovedListener listener) {
		// The check only runs when assertions are enabled; otherwise a duplicate is added and
		// notified twice.
		assert(!mRemovalListeners.contains(listener));
		mRemovalListeners.add(listener);
	}
	
	void unregisterOnMediaRemovedListener(OnMediaRemovedListener listener) {
		mRemovalListeners.remove(listener);
	}
	
	boolean isExternalStoragePath(String path) {
		boolean ret = false;
		String external = Environment.getExternalStorageDirectory().getAbsolutePath();
		// This is a plain string prefix test: with /mnt/sdcard as the storage path, both
		// /mnt/sdcard/a and /mnt/sdcard2 return true.
		if (path.startsWith(external)) {
			ret = true;
		}
		return ret;
	}
	
	private native boolean nativeHasMountedMedia(long nativeVolumeManager);
	private native void nativeNotifyVolumeAdded(long nativeVolumeManager, String path, boolean readOnly);
	private native void nativeNotifyVolumeRemoved(long nativeVolumeManager, String path);
}
