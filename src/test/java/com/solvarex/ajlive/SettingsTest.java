/*
 * Robolectric tests of the settings screen and of the values that Appli reads back. A test may
 * first set TestAppli.ini to a brand ini that the application copies in place of the asset's own.
 * openSettings then opens SettingsActivity the way the app starts it, from a running ActivityBase.
 * The base controller is shared between openSettings and the test body. tearDown destroys it and
 * clears the brand ini so that neither carries into the next test.
 */
package com.solvarex.ajlive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest
{
	/**
	 * Built on first need by openSettings, or directly by a test that only reads settings.
	 */
	private ActivityController<ActivityBase> base;

	@After
	public void tearDown()
	{
		if (base != null)
			base.pause().stop().destroy();
		// With null, TestAppli.copyIniFile falls back to the asset's ini.
		TestAppli.ini = null;
	}

	private static Appli appli()
	{
		return (Appli) RuntimeEnvironment.getApplication();
	}

	// the settings screen as the app starts it, over a running activity
	private SettingsActivity openSettings()
	{
		if (base == null)
			base = Robolectric.buildActivity(ActivityBase.class).setup();
		// The screen is built from the intent that Appli.startActivity issued, so it gets the same
		// extras the app would pass.
		appli().startActivity(SettingsActivity.class, new Bundle());
		Intent intent = shadowOf(base.get()).getNextStartedActivity();
		return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
	}

	@Test
	public void aChangeIsSavedAndReadBackAfterTheAppStartsAgain()
	{
		SettingsActivity settings = openSettings();
		CheckBoxPreference playInBgd = (CheckBoxPreference) settings.findPreference(SettingsFile.KEY_PLAY_IN_BGD);
		assertFalse(playInBgd.isChecked());
		// Calling the listener stands in for a tap; true means the change was accepted and stored.
		assertTrue(playInBgd.getOnPreferenceChangeListener().onPreferenceChange(playInBgd, true));
		ListPreference subtext = (ListPreference) settings.findPreference(SettingsFile.KEY_SUBTEXT_MODE);
		assertTrue(subtext.getOnPreferenceChangeListener().onPreferenceChange(subtext, "2"));
		// Destroying the only activity must leave no native object behind, so the next build
		// starts from saved settings alone.
		base.pause().stop().destroy();
		assertEquals(0, appli().getNativeObject());

		base = Robolectric.buildActivity(ActivityBase.class).setup();
		Appli.Settings read = new Appli.Settings(10);
		appli().getSettings(read);
		assertTrue(read.playInBgd);
		assertEquals(2, read.subtextMode);
		// Not touched in this test, yet expected on after the restart.
		assertTrue(read.preventScreenOff);
	}

	@Test
	public void rowsForcedByTheBrandIniAreHidden()
	{
		// Forcing both keys removes their rows, and no expert row appears without ExpertMode.
		TestAppli.ini = "PlayInBgd=0\nShowSize=0\n";
		SettingsActivity settings = openSettings();
		assertNull(settings.findPreference(SettingsFile.KEY_SUBTEXT_MODE));
		assertNull(settings.findPreference(SettingsFile.KEY_PLAY_IN_BGD));
		// screen-off rows mean nothing once background play is forced off
		assertNull(settings.findPreference(SettingsFile.KEY_PLAY_WHEN_SCREEN_OFF));
		assertNull(settings.findPreference(SettingsFile.KEY_PREVENT_SCREEN_OFF));
		assertNull(settings.findPreference(SettingsFile.KEY_EXPERT_MODE));
		// With every row hidden, the screen counts as having nothing to show.
		assertFalse(SettingsActivity.isNonEmpty(appli()));
	}

	@Test
	public void aForcedValueWinsOverTheSavedOne()
	{
		TestAppli.ini = "PlayInBgd=1\n";
		base = Robolectric.buildActivity(ActivityBase.class).setup();
		Appli.Settings settings = new Appli.Settings(10);
		appli().getSettings(settings);
		// Saving false does not stick: the read after setSettings still returns the forced value.
		settings.playInBgd = false;
		appli().setSettings(settings);
		appli().getSettings(settings);
		assertTrue(settings.playInBgd);
		// forced on, the row is hidden and its dependants stay
		SettingsActivity screen = openSettings();
		assertNull(screen.findPreference(SettingsFile.KEY_PLAY_IN_BGD));
		assertNotNull(screen.findPreference(SettingsFile.KEY_PLAY_WHEN_SCREEN_OFF));
	}

	@Test
	public void expertRowsOfferTheStreamingQualities()
	{
		TestAppli.ini = "ExpertMode=1\nVideoQualities=auto,high,download-hd\nStreamingQuality=high\n";
		SettingsActivity settings = openSettings();
		ListPreference quality = (ListPreference) settings.findPreference(SettingsFile.KEY_STREAMING_QUALITY);
		// Of the three listed qualities, only auto and high are offered.
		assertArrayEquals(new CharSequence[] { "auto", "high" }, quality.getEntryValues());
		assertEquals("high", quality.getValue());
		// The summary shows the entry label of the chosen value, not the value itself.
		assertEquals("High", quality.getSummary().toString());
		ListPreference resizer = (ListPreference) settings.findPreference(SettingsFile.KEY_RESIZER);
		// With no saved choice, the resizer shows the hardware filter.
		assertEquals(String.valueOf(Appli.Settings.RESIZE_FILTER_HARDWARE), resizer.getValue());
	}
}
