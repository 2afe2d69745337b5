/*
 * Robolectric tests for the Appli application object. They cover the lifetime of the native state
 * across activities, the brand and version values, ini parsing through SettingsFile and the fatal
 * dialog when a mandatory media card is removed. Most tests build ActivityBase through setup() and
 * end it, so the state the application holds for its activities is created and released in each
 * test. tearDown clears the static TestAppli.ini that some tests set.
 */
package com.solvarex.ajlive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppliTest
{
	@After
	public void tearDown()
	{
		TestAppli.ini = null;
	}

	private static Appli appli()
	{
		return (Appli) RuntimeEnvironment.getApplication();
	}

	@Test
	public void nativeStateLivesFromFirstToLastActivity()
	{
		Appli appli = appli();
		// The first live activity makes the native state; getNativeObject returns its handle,
		// which is nonzero while the state exists.
		ActivityController<ActivityBase> first = Robolectric.buildActivity(ActivityBase.class).setup();
		long state = appli.getNativeObject();
		assertNotEquals(0, state);
		assertTrue(appli.getSecurity() != null && appli.getNetMgr() != null && appli.getVolumeManager() != null);

		ActivityController<ActivityBase> second = Robolectric.buildActivity(ActivityBase.class).setup();
		// A second activity shares the same handle rather than making new state.
		assertEquals(state, appli.getNativeObject());
		first.pause().stop().destroy();
		assertEquals(state, appli.getNativeObject());
		second.pause().stop().destroy();
		// Only the last activity's destroy frees the state, and the handle reads 0 again.
		assertEquals(0, appli.getNativeObject());
	}

	@Test
	public void brandVersionLogAndIniAnswerFromTheNativeCore()
	{
		// Static calls, made here before any activity is built.
		assertEquals("ajlive", Appli.getBrand());
		assertEquals("1.00", Appli.getVersionString());
		Appli.log.println("a line through the native log");

		ActivityController<ActivityBase> activity = Robolectric.buildActivity(ActivityBase.class).setup();
		SettingsFile ini = appli().getIniFile();
		// the asset's brand ini, copied to the private folder
		assertEquals("http://localhost:8765/", ini.read("Server", ""));
		// The second argument is the default for a missing key; getting 1 rather than 7 shows that
		// the value came from the file.
		assertEquals(1, ini.read("CellularDownloadPolicy", 7));
		// reset reports false for a key that the file does not have.
		assertFalse(ini.reset("NoSuchKey", new int[] { 5 }));
		assertNull(appli().getWebUiUrl());
		// MakeUrl adds the brand and version as query parameters to the given text, which already
		// ends in '?'; screenWidth and more follow.
		assertTrue(appli().MakeUrl("mobile-ajlive?").startsWith("http://localhost:8765/mobile-ajlive?brand=ajlive&version=1.00&screenWidth="));
		activity.pause().stop().destroy();
	}

	@Test
	public void iniValuesAreParsedByType()
	{
		// Covers a comment line, spaces around '=', yes and 0 as booleans, an integer, text with
		// spaces around it and an empty value.
		TestAppli.ini = "; comment\nFlag = yes\nOff=0\nNumber=42\nText= some words \nEmpty=\n";
		ActivityController<ActivityBase> activity = Robolectric.buildActivity(ActivityBase.class).setup();
		SettingsFile ini = appli().getIniFile();
		assertTrue(ini.read("Flag", false));
		assertFalse(ini.read("Off", true));
		assertEquals(42, ini.read("Number", 0));
		// Spaces around a text value are trimmed.
		assertEquals("some words", ini.read("Text", ""));
		String[] empty = { "default" };
		// An empty value still counts as present: reset returns true and writes "" into slot 0 of
		// the array.
		assertTrue(ini.reset("Empty", empty));
		assertEquals("", empty[0]);
		activity.pause().stop().destroy();
	}

	@Test
	public void removingTheMandatoryMediaCardIsFatal()
	{
		TestAppli.ini = "MediaCardMandatory=1\n";
		// The storage is mounted before setup, so the volume manager starts with mounted media.
		Host.mountStorage();
		ActivityController<ActivityBase> activity = Robolectric.buildActivity(ActivityBase.class).setup();
		assertTrue(appli().getVolumeManager().hasMountedMedia());

		// removed while the app is in the background: the dialog shows when it is back
		activity.pause();
		// Changing the storage state and sending the broadcast together act as a card removal;
		// idling the looper delivers the broadcast.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		File storage = Environment.getExternalStorageDirectory();
		appli().sendBroadcast(new Intent(Intent.ACTION_MEDIA_REMOVED, Uri.fromFile(storage)));
		shadowOf(android.os.Looper.getMainLooper()).idle();

		assertFalse(appli().getVolumeManager().hasMountedMedia());
		assertNull(Host.dialogMessage());
		activity.resume();
		// The message is FATAL_ERROR_NO_MEDIA with the app's name filled in.
		assertEquals(String.format(appli().getString(R.string.FATAL_ERROR_NO_MEDIA), appli().getName()), Host.dialogMessage());
		activity.pause().stop().destroy();
	}
}
