package com.solvarex.ajlive;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * What the host does for the app on a device and Robolectric does not by itself: network,
 * mounted storage, the phone-state permission; and waiting for the native worker threads.
 */
class Host
{
	static void connect(int type)
	{
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A connected, available network of that type, with subtype 0; it replaces the one active
		// before.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}

	static void disconnect()
	{
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// No active network is what the app takes as offline.
		shadowOf(cm).setActiveNetworkInfo(null);
	}

	static void mountStorage()
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	static void grantPhoneState()
	{
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
	}

	/** The host's part, as on a device: network up, storage mounted, phone state granted. */
	static void start()
	{
		// Wi-Fi, so no cellular policy applies; tests that need a mobile network connect one after
		// this.
		connect(ConnectivityManager.TYPE_WIFI);
		mountStorage();
		grantPhoneState();
	}

	/** Runs the main looper in real time until the condition holds; fails after ten seconds. */
	static void waitFor(BooleanSupplier condition)
	{
		// Ten seconds in real time, since the conditions wait on worker threads.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
				throw new AssertionError("condition not met in time");
			// Advances the main looper's clock and runs what is due, so results posted from
			// workers are handled.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			try
			{
				// Gives the worker threads real time between checks.
				Thread.sleep(10);
			}
			catch (InterruptedException e)
			{
				throw new AssertionError(e);
			}
		}
	}

	/** The message of the dialog shown last, or null. */
	static String dialogMessage()
	{
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// A dismissed dialog counts as none, so waiting for a message waits for a new dialog.
		if (dialog == null || !dialog.isShowing())
			return null;
		TextView message = (TextView) dialog.findViewById(android.R.id.message);
		return message == null ? null : message.getText().toString();
	}
}
