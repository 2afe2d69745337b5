/*
 * Wraps a native settings-file handle and reads typed values by key. Each reset overload passes a
 * one-element array that the native side can fill in, and returns the native result. When the
 * handle is 0, as after close, reset returns false and leaves the array untouched. The read
 * methods seed the array with a default and return whatever it holds afterwards, ignoring the
 * boolean result.
 */
package com.solvarex.ajlive;

class SettingsFile
{
  static final String KEY_SHOW_SIZE = "ShowSize";
  static final String KEY_STREAMING_QUALITY = "StreamingQuality";
  static final String KEY_SUBTEXT_MODE = "SubtextMode";
  static final String KEY_WEB_UI = "WebUi";
  static final String KEY_PLAY_IN_BGD = "PlayInBgd";
  static final String KEY_PLAY_WHEN_SCREEN_OFF = "PlayWhenScreenOff";
  static final String KEY_PREVENT_SCREEN_OFF = "PreventScreenOff";
  static final String KEY_EXPERT_MODE = "ExpertMode";
  static final String KEY_TABLET_SUPPORT = "TabletSupport";
  static final String KEY_PLAY_LOOP = "PlayLoop";
  static final String KEY_ENABLE_DEBLOCKER = "EnableDeblocker";
  static final String KEY_RESIZER = "Resizer";
  static final String KEY_RENDER_THREAD = "RenderThread";

  static final int VALUE_TABLET_SUPPORT_NONE = 0;
  static final int VALUE_TABLET_SUPPORT_LIST = 1;
  static final int VALUE_TABLET_SUPPORT_GALLERY = 2;

  /**
   * Zero means no open file; every reset checks it before calling native code.
   */
  private long nativeFile = 0;

  private SettingsFile(long nativeFile)
  {
    super();

    this.nativeFile = nativeFile;
  }

  void close()
  {
    nativeClose(nativeFile);
    // Clearing the handle makes later reads return their defaults.
    nativeFile = 0;
  }

  boolean reset(String key, boolean[] value)
  {
    // The array is an in/out slot and must hold exactly one element.
    assert value.length == 1;
    return nativeFile != 0 ? nativeResetBoolean(nativeFile, key, value) : false;
  }

  boolean reset(String key, int[] value)
  {
    assert value.length == 1;
    return nativeFile != 0 ? nativeResetInteger(nativeFile, key, value) : false;
  }

  boolean reset(String key, String[] value)
  {
    assert value.length == 1;
    return nativeFile != 0 ? nativeResetString(nativeFile, key, value) : false;
  }

  boolean read(String key, boolean defaultValue)
  {
    boolean[] value = { defaultValue };
    reset(key, value);
    return value[0];
  }

  int read(String key, int defaultValue)
  {
    int[] value = { defaultValue };
    reset(key, value);
    return value[0];
  }

  String read(String key, String defaultValue)
  {
    String[] value = { defaultValue };
    reset(key, value);
    return value[0];
  }

  native void nativeClose(long nativeFile);
  native boolean nativeResetBoolean(long nativeFile, String key, boolean[] value);
  native boolean nativeResetInteger(long nativeFile, String key, int[] value);
  native boolean nativeResetString(long nativeFile, String key, String[] value);
};
