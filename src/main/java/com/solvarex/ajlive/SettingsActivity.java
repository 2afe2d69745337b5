/*
 * Builds the settings screen from an XML preference resource, showing only the items that the
 * settings file and the current playback state allow, and writes every change straight back to the
 * application object. onCreate loads the current values into the settings field, removes hidden or
 * locked preferences and wires the rest to onPreferenceChange. onPreferenceChange updates the same
 * field and pushes the whole object through setSettings. isNonEmpty repeats onCreate's removal
 * rules without building any UI, so callers can tell whether the screen would show anything.
 */
package com.solvarex.ajlive;

import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.text.TextUtils;

public class SettingsActivity
  extends PreferenceActivity
  implements Preference.OnPreferenceChangeListener
{

  /**
   * Returns true when at least one top-level item would survive onCreate's removals, so each
   * condition here must stay in step with the matching branch there; a true result from reset
   * hides that preference in both places.
   */
  static boolean isNonEmpty(Appli appli)
  {
    Appli.Settings settings = new Appli.Settings(10);
    appli.getSettings(settings);

    SettingsFile iniFile = appli.getIniFile();

    boolean subtextMode = iniFile.read(SettingsFile.KEY_SHOW_SIZE, true);

    boolean[] playInBgdIni = new boolean[1];
    playInBgdIni[0] = settings.playInBgd;
    boolean playInBgd = iniFile.reset(SettingsFile.KEY_PLAY_IN_BGD, playInBgdIni) ? false : true;

    boolean[] playWhenScreenOffIni = new boolean[1];
    playWhenScreenOffIni[0] = settings.playWhenScreenOff;
    boolean playWhenScreenOff = iniFile.reset(SettingsFile.KEY_PLAY_WHEN_SCREEN_OFF, playWhenScreenOffIni) ? false : true;
    // Screen-off play stays visible only if background play is shown or its value after reset is
    // true, e.g. background play locked with a false value hides it even when its own key is free.
    playWhenScreenOff = playWhenScreenOff && (playInBgd || playInBgdIni[0]);

    boolean[] preventScreenOffIni = new boolean[1];
    preventScreenOffIni[0] = settings.preventScreenOff;
    boolean preventScreenOff = iniFile.reset(SettingsFile.KEY_PREVENT_SCREEN_OFF, preventScreenOffIni) ? false : true;
    // Screen-off prevention needs both parent options to be shown or true after reset, matching
    // the three-way test in onCreate.
    preventScreenOff = preventScreenOff && (playWhenScreenOff || playWhenScreenOffIni[0]) && (playInBgd || playInBgdIni[0]);

    boolean expert = iniFile.read(SettingsFile.KEY_EXPERT_MODE, false);

    boolean r =
      subtextMode ||
      playInBgd ||
      playWhenScreenOff ||
      preventScreenOff ||
      expert;

    return r;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    addPreferencesFromResource(R.xml.settings);

    PreferenceScreen ps = getPreferenceScreen();
    Appli appli = (Appli )getApplicationContext();
    SettingsFile iniFile = appli.getIniFile();
    // In tablet mode the orientation follows the device sensor.
    if (appli.useTabletMode())
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

    // Fills the field with the application's current values; every control below is initialised
    // from it.
    appli.getSettings(settings);

    // Options that affect playback set-up are disabled while something plays; the subtext,
    // background, screen-off and loop options stay editable.
    boolean notPlaying = !appli.isPlaying();

    ListPreference subtextMode = (ListPreference )findPreference(SettingsFile.KEY_SUBTEXT_MODE);
    if (!iniFile.read(SettingsFile.KEY_SHOW_SIZE, true))
      ps.removePreference(subtextMode);
    else
    {
      // subtextMode is kept as an index into the list entries, so the one number selects both the
      // value and the summary text.
      subtextMode.setValueIndex(settings.subtextMode);
      subtextMode.setSummary(subtextMode.getEntries()[settings.subtextMode]);
      subtextMode.setOnPreferenceChangeListener(this);
    }

    CheckBoxPreference playInBgd = (CheckBoxPreference )findPreference(SettingsFile.KEY_PLAY_IN_BGD);
    boolean[] playInBgdIni = new boolean[1]; 
    playInBgdIni[0] = settings.playInBgd;
    // A true result removes the preference and nulls the local, which lets the later items tell
    // that it is gone.
    if (iniFile.reset(SettingsFile.KEY_PLAY_IN_BGD, playInBgdIni))
    {
      ps.removePreference(playInBgd);
      playInBgd = null;
    }
    else
    {
      playInBgd.setChecked(settings.playInBgd);
      playInBgd.setOnPreferenceChangeListener(this);
    }

    CheckBoxPreference playWhenScreenOff = (CheckBoxPreference )findPreference(SettingsFile.KEY_PLAY_WHEN_SCREEN_OFF);
    boolean[] playWhenScreenOffIni = new boolean[1]; 
    playWhenScreenOffIni[0] = settings.playWhenScreenOff;
    // Hidden when locked, or when background play is both removed and false.
    if (
      iniFile.reset(SettingsFile.KEY_PLAY_WHEN_SCREEN_OFF, playWhenScreenOffIni) ||
      playInBgd == null && !playInBgdIni[0]
      )
    {
      ps.removePreference(playWhenScreenOff);
      playWhenScreenOff = null;
    }
    else
    {
      playWhenScreenOff.setChecked(settings.playWhenScreenOff);
      playWhenScreenOff.setOnPreferenceChangeListener(this);
      // The dependency greys this option out while background play is unchecked; it is set only
      // while that parent preference still exists.
      if (playInBgd != null)
        playWhenScreenOff.setDependency(SettingsFile.KEY_PLAY_IN_BGD);
    }

    CheckBoxPreference preventScreenOff = (CheckBoxPreference )findPreference(SettingsFile.KEY_PREVENT_SCREEN_OFF);
    boolean[] preventScreenOffIni = new boolean[1]; 
    preventScreenOffIni[0] = settings.preventScreenOff;
    // Hidden when locked, or when either parent is removed with a false value.
    if (
      iniFile.reset(SettingsFile.KEY_PREVENT_SCREEN_OFF, preventScreenOffIni) ||
      playWhenScreenOff == null && !playWhenScreenOffIni[0] ||
      playInBgd == null && !playInBgdIni[0]
      )
    {
      ps.removePreference(preventScreenOff);
    }
    else
    {
      preventScreenOff.setChecked(settings.preventScreenOff);
      preventScreenOff.setOnPreferenceChangeListener(this);
      preventScreenOff.setEnabled(notPlaying);
      if (playWhenScreenOff != null)
        preventScreenOff.setDependency(SettingsFile.KEY_PLAY_WHEN_SCREEN_OFF);
    }

    Preference expertMode = findPreference(SettingsFile.KEY_EXPERT_MODE);
    // Expert options appear only when the settings file turns expert mode on; the default is off.
    if (!iniFile.read(SettingsFile.KEY_EXPERT_MODE, false))
      ps.removePreference(expertMode);
    else
    {
      // Counts qualities without "download" in their name, in any case, so the arrays below are
      // sized exactly; e.g. auto, high and download_hd give n = 2.
      int n = settings.videoQualities.length;
      for (String q : settings.videoQualities)
      {
        if (q.toLowerCase().contains("download"))
          --n;
      }

      CharSequence[] entries = new String[n];
      CharSequence[] values = new String[n];
      // k advances only for kept qualities, keeping entries and values aligned by index.
      for (int i = 0, k = 0; i < settings.videoQualities.length; ++i)
      {
        String q = settings.videoQualities[i];
        if (!q.toLowerCase().contains("download"))
        {
          entries[k] = getStreamingQualityName(q);
          values[k] = q;
          ++k;
        }
      }

      ListPreference streamingQuality = (ListPreference )findPreference(SettingsFile.KEY_STREAMING_QUALITY);
      streamingQuality.setEntries(entries);
      streamingQuality.setEntryValues(values);
      // The stored quality key is the selected value, and its display name is the summary.
      streamingQuality.setValue(settings.videoQuality);
      streamingQuality.setSummary(getStreamingQualityName(settings.videoQuality));
      streamingQuality.setOnPreferenceChangeListener(this);
      streamingQuality.setEnabled(notPlaying);

      CheckBoxPreference playLoop = (CheckBoxPreference )findPreference(SettingsFile.KEY_PLAY_LOOP);
      playLoop.setChecked(settings.playbackLoop);
      playLoop.setOnPreferenceChangeListener(this);

      CheckBoxPreference enableDeblocking = (CheckBoxPreference )findPreference(SettingsFile.KEY_ENABLE_DEBLOCKER);
      enableDeblocking.setChecked(settings.deblocking);
      enableDeblocking.setOnPreferenceChangeListener(this);
      enableDeblocking.setEnabled(notPlaying);

      ListPreference resizer = (ListPreference )findPreference(SettingsFile.KEY_RESIZER);
      {
        // resizeFilter is one-based with 0 treated as the second entry: 0 gives value 2 and index
        // 1, while 3 gives index 2; onPreferenceChange stores index plus one back.
        int value = settings.resizeFilter;
        if (value == 0)
          value = 2;
        resizer.setValueIndex(value - 1);
        resizer.setSummary(resizer.getEntries()[value - 1]);
      }
      resizer.setOnPreferenceChangeListener(this);
      resizer.setEnabled(notPlaying);

      CheckBoxPreference renderThread = (CheckBoxPreference )findPreference(SettingsFile.KEY_RENDER_THREAD);
      renderThread.setChecked(settings.renderThread);
      renderThread.setOnPreferenceChangeListener(this);
      renderThread.setEnabled(notPlaying);
    }
  }

  @Override
  public void onApplyThemeResource(Resources.Theme theme, int resid, boolean first)
  {
    // The requested resid is ignored, so this theme is always applied.
    super.onApplyThemeResource(theme, R.style.Solvarex_Theme_Preference, first);
  }

  /**
   * Maps the five known quality keys to localised labels and returns any other key unchanged, e.g.
   * "auto" gets its string resource while an unlisted key is shown as it is.
   */
  private CharSequence getStreamingQualityName(CharSequence key)
  {
    int id = 0;

    if (TextUtils.equals(key, "auto"))
      id = R.string.SETTINGS_STREAMING_QUALITY_ENTRY_AUTO;
    else if (TextUtils.equals(key, "highest"))
      id = R.string.SETTINGS_STREAMING_QUALITY_ENTRY_HIGHEST;
    else if (TextUtils.equals(key, "high"))
      id = R.string.SETTINGS_STREAMING_QUALITY_ENTRY_HIGH;
    else if (TextUtils.equals(key, "standard"))
      id = R.string.SETTINGS_STREAMING_QUALITY_ENTRY_STANDARD;
    else if (TextUtils.equals(key, "medium"))
      id = R.string.SETTINGS_STREAMING_QUALITY_ENTRY_MEDIUM;

    CharSequence n = key;
    if (id != 0)
      n = getResources().getText(id).toString();

    return n;
  }

  @Override
  public boolean onPreferenceChange(Preference preference, Object newValue)
  {
    // Each branch updates the settings field and, for list preferences, the summary; after the
    // branches the whole object is sent to the application.
    String key = preference.getKey();
    if (TextUtils.equals(key, SettingsFile.KEY_STREAMING_QUALITY))
    {
      String value = (String )newValue;
      preference.setSummary(getStreamingQualityName(value));
      settings.videoQuality = value;
    }
    else if (TextUtils.equals(key, SettingsFile.KEY_SUBTEXT_MODE))
    {
      // Stores the index of the chosen value, the same index onCreate passes to setValueIndex.
      ListPreference lp = (ListPreference )preference;
      int i = lp.findIndexOfValue((String )newValue);
      preference.setSummary(lp.getEntries()[i]);
      settings.subtextMode = i;
    }
    else if (TextUtils.equals(key, SettingsFile.KEY_PLAY_IN_BGD))
    {
      settings.playInBgd = (Boolean )newValue;
      // Turning background play off also clears screen-off play and turns screen-off prevention
      // on, updating the check boxes only if they are still on screen, since findPreference
      // returns null for removed ones.
      if (!settings.playInBgd)
      {
        settings.playWhenScreenOff = false;
        CheckBoxPreference cbp = (CheckBoxPreference )findPreference(SettingsFile.KEY_PLAY_WHEN_SCREEN_OFF);
        if (cbp != null)
          cbp.setChecked(false);
        settings.preventScreenOff = true;
        cbp = (CheckBoxPreference )findPreference(SettingsFile.KEY_PREVENT_SCREEN_OFF);
        if (cbp != null)
          cbp.setChecked(true);
      }
    }
    else if (TextUtils.equals(key, SettingsFile.KEY_PLAY_WHEN_SCREEN_OFF))
    {
      settings.playWhenScreenOff = (Boolean )newValue;
      // Turning screen-off play off forces screen-off prevention back on.
      if (!settings.playWhenScreenOff)
      {
        settings.preventScreenOff = true;
        CheckBoxPreference cbp = (CheckBoxPreference )findPreference(SettingsFile.KEY_PREVENT_SCREEN_OFF);
        if (cbp != null)
          cbp.setChecked(true);
      }
    }
    else if (TextUtils.equals(key, SettingsFile.KEY_PREVENT_SCREEN_OFF))
      settings.preventScreenOff = (Boolean )newValue;
    else if (TextUtils.equals(key, SettingsFile.KEY_PLAY_LOOP))
      settings.playbackLoop = (Boolean )newValue;
    else if (TextUtils.equals(key, SettingsFile.KEY_ENABLE_DEBLOCKER))
      settings.deblocking = (Boolean )newValue;
    else if (TextUtils.equals(key, SettingsFile.KEY_RESIZER))
    {
      ListPreference lp = (ListPreference )preference;
      int i = lp.findIndexOfValue((String )newValue);
      preference.setSummary(lp.getEntries()[i]);
      // Stored one-based, the inverse of the mapping in onCreate.
      settings.resizeFilter = i + 1;
    }
    else if (TextUtils.equals(key, SettingsFile.KEY_RENDER_THREAD))
      settings.renderThread = (Boolean )newValue;

    ((Appli )getApplicationContext()).setSettings(settings);

    // Returning true lets the preference keep the new value.
    return true;
  }

  /**
   * Working copy of the settings, filled in onCreate and sent whole to the application after every
   * change.
   */
  private Appli.Settings settings = new Appli.Settings(10);
}
