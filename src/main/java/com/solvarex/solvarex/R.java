package com.solvarex.solvarex;

// =======================================================================================
//  FILE:   R.java
//  AIM:    Main app ID description file.
//  NOTES:  DO NOT EDIT.
// =======================================================================================
public final class R
{
  // -------------------------------------------------------------------------------------
  public static final class attr { }
  // -------------------------------------------------------------------------------------

  // -------------------------------------------------------------------------------------
  public static final class drawable
  {
    public static final int about_dialog_background             = 0x7F020000;
    public static final int catalog_background                  = 0x7F020001;
    public static final int catalog_background_raw              = 0x7F020002;
    public static final int catalog_list_view_item_background                     = 0x7F020003;
    public static final int catalog_list_view_item_background_highlighted         = 0x7F020004;
    public static final int catalog_list_view_item_background_highlighted_raw     = 0x7F020005;
    public static final int catalog_list_view_item_background_normal              = 0x7F020006;
    public static final int catalog_list_view_item_background_normal_raw          = 0x7F020007;
    public static final int catalog_status_text_background      = 0x7F020008;
    public static final int catalog_status_view_status_frame_background       = 0x7F020009;
    
    public static final int icon                       = 0x7F02000A;
    public static final int icon_download              = 0x7F02000B;
    public static final int icon_downloading           = 0x7F02000C;
    public static final int icon_folder                = 0x7F02000D;
    public static final int icon_local                 = 0x7F02000E;
    public static final int icon_locked                = 0x7F02000F;
    public static final int icon_menu_refresh          = 0x7F020010;
    public static final int icon_menu_stop             = 0x7F020011;
    public static final int icon_stream                = 0x7F020012;
    public static final int item_selector              = 0x7F020013;

    public static final int background_solvarex_web_app       = 0x7F020014;
  }
  // -------------------------------------------------------------------------------------

  // -------------------------------------------------------------------------------------
  public static final class array
  {
    public static final int SETTINGS_SUBTEXT_MODE_ENTRIES     = 0x7f060000;
    public static final int SETTINGS_SUBTEXT_MODE_VALUES      = 0x7f060001;
    
    public static final int SETTINGS_RESIZER_ENTRIES          = 0x7f060002;
    public static final int SETTINGS_RESIZER_VALUES           = 0x7f060003;
  }
  // -------------------------------------------------------------------------------------

  // -------------------------------------------------------------------------------------
  public static final class id
  {
    public static final int catalog_view_cell_tag_key_item    = 0x7F080000;
    public static final int ad_view_tag_key_ad                = 0x7F080001;

    public static final int about_dialog                      = 0x7F080002;
    public static final int about_dialog_content              = 0x7F080003;
    public static final int about_dialog_icon                 = 0x7F080004;
    public static final int about_dialog_app_name             = 0x7F080005;
    public static final int about_dialog_version              = 0x7F080006;
    public static final int about_dialog_copyright            = 0x7F080007;
    public static final int about_dialog_web_frame            = 0x7F080008;

    public static final int catalog_gallery_view_item_icons        = 0x7F080009;
    public static final int catalog_gallery_view_item_title        = 0x7F08000A;
    public static final int catalog_gallery_view_item_subtitle     = 0x7F08000B;
    public static final int catalog_gallery_view_item_progress     = 0x7F08000C;

    public static final int catalog_list_view_item_icon       = 0x7F08000D;
    public static final int catalog_list_view_item_status     = 0x7F08000E;
    public static final int catalog_list_view_item_titles     = 0x7F08000F;
    public static final int catalog_list_view_item_title      = 0x7F080010;
    public static final int catalog_list_view_item_subtitle   = 0x7F080011;

    public static final int catalog_view_content_frame        = 0x7F080012;
    public static final int catalog_view_empty                = 0x7F080013;

    public static final int registration_dialog               = 0x7F080014;
    public static final int registration_dialog_prompt        = 0x7F080015;
    public static final int registration_dialog_pin           = 0x7F080016;
    public static final int registration_dialog_buttons       = 0x7F080017;
    public static final int registration_dialog_button_ok     = 0x7F080018;
    public static final int registration_dialog_button_cancel = 0x7F080019;

    public static final int ad_view                      = 0x7F08001A;
    public static final int ad_view_top_ads              = 0x7F08001B;
    public static final int ad_view_bottom_ads           = 0x7F08001D;
    public static final int ad_view_ad_top               = 0x7F08001C;
    public static final int ad_view_ad_bottom1           = 0x7F08001E;
    public static final int ad_view_ad_bottom2           = 0x7F08001F;
    public static final int ad_view_content_frame        = 0x7F080020;
    
    public static final int status_view                 = 0x7F080021;
    public static final int status_view_status_frame    = 0x7F080022;
    public static final int status_view_spacer_left     = 0x7F080023;
    public static final int status_view_progress        = 0x7F080024;
    public static final int status_view_spacer_right    = 0x7F080025;
    public static final int status_view_text_frame      = 0x7F080026;
    public static final int status_view_title           = 0x7F080027;
    public static final int status_view_status          = 0x7F080028;
    public static final int status_view_content_frame   = 0x7F080029;
    public static final int webview_layout              = 0x7F08002A;
    
    public static final int webview                     = 0x7F08002C;
    public static final int adview_top                  = 0x7F08002B;
    public static final int adview_middle               = 0x7F08002D;
    public static final int adview_bottom               = 0x7F08002E;
  }
  // -------------------------------------------------------------------------------------

  // -------------------------------------------------------------------------------------
  public static final class layout
  {
    public static final int about_dialog                      = 0x7F030000;
    public static final int catalog_gallery_view_item         = 0x7F030001;
    public static final int catalog_list_view                 = 0x7F030002;
    public static final int catalog_list_view_item            = 0x7F030003;
    public static final int catalog_view                      = 0x7F030004;
    public static final int registration_dialog               = 0x7F030005;
    public static final int sofialys_view                     = 0x7F030006;
    public static final int status_view                       = 0x7F030007;
    public static final int webview_layout                    = 0x7F030008;
  }
  // -------------------------------------------------------------------------------------

  // -------------------------------------------------------------------------------------
  public static final class color
  {
    public static final int color_normal            = 0x7F070000;
    public static final int color_active            = 0x7F070001;
    public static final int color_disable           = 0x7F070002;
    
    public static final int color_opacity           = 0x7F070003;
    public static final int color_normal_l1         = 0x7F070004;
    public static final int color_active_l1         = 0x7F070005;
    public static final int color_normal_l2         = 0x7F070006;
    public static final int color_active_l2         = 0x7F070007;
    public static final int color_about             = 0x7F070008;
    public static final int color_about_detail      = 0x7F070009;
    
    public static final int text_color_normal       = 0x7F07000A;
    public static final int text_color_selected     = 0x7F07000B;
    public static final int text_color_disable      = 0x7F07000C;
    public static final int text_color_normal_l1    = 0x7F07000D;
    public static final int text_color_selected_l1  = 0x7F07000E;
    public static final int text_color_normal_l2    = 0x7F07000F;
    public static final int text_color_selected_l2  = 0x7F070010;
    public static final int text_color_about        = 0x7F070011;
    public static final int text_color_about_detail = 0x7F070012;
    
    public static final int dialog_color_background = 0x7F070013;
    public static final int catalog_view_item_subtitle = 0x7F070014;
    
    public static final int text_item = 0x7F070015;
    
  }
  // -------------------------------------------------------------------------------------

  
  // -------------------------------------------------------------------------------------
  public static final class string
  {
    public static final int app_name                                          = 0x7F050000;
    public static final int launcher_name                                     = 0x7F050001;

    public static final int SETTINGS_SUBTEXT_MODE_VALUE_DESCR                 = 0x7F050002;
    public static final int SETTINGS_SUBTEXT_MODE_VALUE_SIZE                  = 0x7F050003;

    public static final int SETTINGS_RESIZER_VALUE_NONE                       = 0x7F050004;
    public static final int SETTINGS_RESIZER_VALUE_HARDWARE                   = 0x7F050005;
    public static final int SETTINGS_RESIZER_VALUE_SOFTWARE_DEFAULT           = 0x7F050006;
    public static final int SETTINGS_RESIZER_VALUE_SOFTWARE_QPEL1             = 0x7F050007;
    public static final int SETTINGS_RESIZER_VALUE_SOFTWARE_QPEL2             = 0x7F050008;
    public static final int SETTINGS_RESIZER_VALUE_SOFTWARE_LANCZOS           = 0x7F050009;
    
    public static final int FATAL_ERROR_NO_NETWORK                            = 0x7F05000A;
    public static final int FATAL_ERROR_NO_MEDIA                              = 0x7F05000B;

    public static final int NOTIF_DIALOG_OK_BTN                               = 0x7F05000C;
    public static final int ERROR_DIALOG_TITLE                                = 0x7F05000D;
    // -------------------------------------------------------------------------------
    public static final int ERROR_GENERIC                                     = 0x7F05000E;
    public static final int ERROR_LICENSE_INVALID_FORMAT                      = 0x7F05000F;
    public static final int ERROR_LICENSE_COULDNT_LOAD                        = 0x7F050010;
    public static final int ERROR_LICENSE_MISSING_PERMIT                      = 0x7F050011;
    public static final int ERROR_LICENSE_EXPIRED                             = 0x7F050012;
    public static final int ERROR_LICENSE_WRONG_OWNER                         = 0x7F050013;
    public static final int ERROR_LICENSE_EXPIRATION_WARNING                  = 0x7F050014;
    public static final int ERROR_UPGRADE                                     = 0x7F050015;
    public static final int ERROR_INVALID_CLIP_FORMAT                         = 0x7F050016;
    public static final int ERROR_WRONG_CLIP_OWNER                            = 0x7F050017;
    public static final int ERROR_MISSING_KEY                                 = 0x7F050018;
    public static final int ERROR_MISSING_PUBLISHER                           = 0x7F050019;
    public static final int ERROR_ILLEGAL_MEDIA                               = 0x7F05001A;
    public static final int ERROR_UNLOCK_WRONG_KEY                            = 0x7F05001B;
    public static final int ERROR_MODEL_NOT_COMPATIBLE                        = 0x7F05001C;
    public static final int ERROR_INVALID_SYSTEM_TIME                         = 0x7F05001D;
    public static final int ERROR_ACTIVATION_EXPIRED                          = 0x7F05001E;
    public static final int ERROR_CLIP_EXPIRED                                = 0x7F05001F;
    public static final int ERROR_LOCK_UNINITIALIZED                          = 0x7F050020;
    public static final int ERROR_UNAVAILABLE_DRM_SERVER                      = 0x7F050021;
    public static final int ERROR_NO_NETWORK                                  = 0x7F050022;
    // -------------------------------------------------------------------------------
    public static final int PLAYER_NOTIFY_PLAYBACK_ERROR_GENERIC              = 0x7F050023;
    public static final int PLAYER_NOTIFY_PLAYBACK_ERROR_CONTENT_NOT_FOUND    = 0x7F050024;
    public static final int PLAYER_NOTIFY_PLAYBACK_ERROR_NO_NETWORK           = 0x7F050025;
    public static final int PLAYER_NOTIFY_PLAYBACK_ERROR_TIMEOUT              = 0x7F050026;
    public static final int PLAYER_NOTIFY_PLAYBACK_ERROR_UNEXPECTED_END_OF_SOURCE = 0x7F050027;
    public static final int PLAYER_NOTIFY_PLAYBACK_ERROR_UNSUPPORTED_FORMAT   = 0x7F050028;
    public static final int PLAYER_NOTIFY_PLAYBACK_ERROR_FROZEN               = 0x7F050029;
    // -------------------------------------------------------------------------------
    public static final int PLAYER_QUERY_RESUME_FROM                          = 0x7F05002A;
    public static final int PLAYER_QUERY_DOWNGRADE_QUALITY                    = 0x7F05002B;
    // -------------------------------------------------------------------------------
    public static final int CATALOG_EMPTY                                     = 0x7F05002D;
    public static final int CATALOG_SUBTEXT_DOWNLOAD_PARTIAL                  = 0x7F05002E;
    public static final int CATALOG_SUBTEXT_DOWNLOAD_PROGRESS                 = 0x7F05002F;
    public static final int CATALOG_SUBTEXT_DOWNLOAD_QUEUED                   = 0x7F050030;
    public static final int CATALOG_SUBTEXT_NEW_PREFIX                        = 0x7F050031;
    public static final int CATALOG_SUBTEXT_SIZE_REMOTE                       = 0x7F050032;
    public static final int CATALOG_SUBTEXT_SIZE_LOCAL                        = 0x7F050033;
    // -------------------------------------------------------------------------------
    public static final int CATALOG_STATUS_READING_LOCAL                      = 0x7F050034;
    public static final int CATALOG_STATUS_OBTAINING_KEYS                     = 0x7F050036;
    public static final int CATALOG_STATUS_SYNCING                            = 0x7F050035;
    // -------------------------------------------------------------------------------
    public static final int CATALOG_MENU_OPEN                                 = 0x7F050038;
    public static final int CATALOG_MENU_PLAY                                 = 0x7F050037;
    public static final int CATALOG_MENU_DOWNLOAD_START                       = 0x7F050039;
    public static final int CATALOG_MENU_DOWNLOAD_STOP                        = 0x7F05003A;
    public static final int CATALOG_MENU_DELETE                               = 0x7F05003B;
    public static final int CATALOG_MENU_SYNC_START                           = 0x7F05003C;
    public static final int CATALOG_MENU_SYNC_STOP                            = 0x7F05003D;
    public static final int CATALOG_MENU_SETTINGS                             = 0x7F05003E;
    public static final int CATALOG_MENU_HELP                                 = 0x7F05003F;
    public static final int CATALOG_MENU_ABOUT                                = 0x7F050040;
    public static final int CATALOG_MENU_BACK                                 = 0x7F050041;
    public static final int CATALOG_MENU_EXIT                                 = 0x7F050042;
    // -------------------------------------------------------------------------------
    public static final int CATALOG_DELETE_CONFIRMATION                       = 0x7F050043;
    public static final int CATALOG_DOWNLOAD_CONFIRMATION                     = 0x7F050044;
    // -------------------------------------------------------------------------------
    public static final int WEBVIEW_NETWORK_ERROR                             = 0x7F05002C;
    // -------------------------------------------------------------------------------
    public static final int CATALOG_WARNING_DOWNLOAD_NON_WIFI                 = 0x7F050045;
    public static final int CATALOG_ERROR_DOWNLOAD                            = 0x7F050046;
    public static final int CATALOG_ERROR_DOWNLOAD_MULTIPLE                   = 0x7F050047;
    public static final int CATALOG_ERROR_OUT_OF_STORAGE                      = 0x7F050048;
    public static final int CATALOG_ERROR_DOWNLOAD_WIFI_ONLY                  = 0x7F050049;
    public static final int CATALOG_ERROR_SYNC_FAILURE                        = 0x7F05004A;
    // -------------------------------------------------------------------------------
    public static final int REGISTRATION_TITLE                                = 0x7F05004B;
    public static final int REGISTRATION_PROMPT                               = 0x7F05004C;
    public static final int REGISTRATION_CODE_HINT                            = 0x7F05004D;
    public static final int REGISTRATION_BUTTON_OK                            = 0x7F05004E;
    public static final int REGISTRATION_BUTTON_CANCEL                        = 0x7F05004F;
    public static final int REGISTRATION_DEFAULT_PROMPT                       = 0x7F050050;
    // -------------------------------------------------------------------------------
    public static final int YESNO_DIALOG_YES_BTN                              = 0x7F050051;
    public static final int YESNO_DIALOG_NO_BTN                               = 0x7F050052;
    // -------------------------------------------------------------------------------
    public static final int OKCANCEL_DIALOG_OK_BTN                            = 0x7F050053;
    public static final int OKCANCEL_DIALOG_CANCEL_BTN                        = 0x7F050054;
    // -------------------------------------------------------------------------------
    public static final int SETTINGS_TITLE                                    = 0x7F050055;
    public static final int SETTINGS_STREAMING_QUALITY_LABEL                  = 0x7F050056;
    public static final int SETTINGS_STREAMING_QUALITY_ENTRY_AUTO             = 0x7F050057;
    public static final int SETTINGS_STREAMING_QUALITY_ENTRY_MEDIUM           = 0x7F050058;
    public static final int SETTINGS_STREAMING_QUALITY_ENTRY_STANDARD         = 0x7F050059;
    public static final int SETTINGS_STREAMING_QUALITY_ENTRY_HIGH             = 0x7F05005A;
    public static final int SETTINGS_STREAMING_QUALITY_ENTRY_HIGHEST          = 0x7F05005B;
    public static final int SETTINGS_SUBTEXT_MODE_LABEL                       = 0x7F05005C;
    public static final int SETTINGS_SUBTEXT_MODE_ENTRY_DESCR                 = 0x7F05005D;
    public static final int SETTINGS_SUBTEXT_MODE_ENTRY_SIZE                  = 0x7F05005E;
    public static final int SETTINGS_SUBTEXT_MODE_ENTRY_TIME                  = 0x7F05005F;
    public static final int SETTINGS_PLAY_IN_BGD_LABEL                        = 0x7F050060;
    public static final int SETTINGS_PLAY_IN_BGD_SUMMARY                      = 0x7F050061;
    public static final int SETTINGS_PLAY_WHEN_SCREEN_OFF_LABEL               = 0x7F050062;
    public static final int SETTINGS_PLAY_WHEN_SCREEN_OFF_SUMMARY             = 0x7F050063;
    public static final int SETTINGS_PREVENT_SCREEN_OFF_LABEL                 = 0x7F050064;
    public static final int SETTINGS_PREVENT_SCREEN_OFF_SUMMARY               = 0x7F050065;
    public static final int SETTINGS_EXPERT_MODE_LABEL                        = 0x7F050066;
    public static final int SETTINGS_PLAYBACK_LOOP_LABEL                      = 0x7F050067;
    public static final int SETTINGS_DEBLOCKING_LABEL                         = 0x7F050068;
    public static final int SETTINGS_RESIZER_LABEL                            = 0x7F050069;
    public static final int SETTINGS_RESIZER_ENTRY_NONE                       = 0x7F05006A;
    public static final int SETTINGS_RESIZER_ENTRY_HARDWARE                   = 0x7F05006B;
    public static final int SETTINGS_RESIZER_ENTRY_SOFTWARE_DEFAULT           = 0x7F05006C;
    public static final int SETTINGS_RESIZER_ENTRY_SOFTWARE_QPEL1             = 0x7F05006D;
    public static final int SETTINGS_RESIZER_ENTRY_SOFTWARE_QPEL2             = 0x7F05006E;
    public static final int SETTINGS_RESIZER_ENTRY_SOFTWARE_LANCZOS           = 0x7F05006F;
    public static final int SETTINGS_RENDER_THREAD_LABEL                      = 0x7F050070;
    // -------------------------------------------------------------------------------
    public static final int UPGRADE_PROMPT_OPTIONAL                           = 0x7F050071;
    public static final int UPGRADE_PROMPT_MANDATORY                          = 0x7F050072;
    // -------------------------------------------------------------------------------
    public static final int ABOUT_TITLE                                       = 0x7F050073;
    public static final int ABOUT_VERSION                                     = 0x7F050074;
    public static final int ABOUT_USER_NAME                                   = 0x7F050075;
    // -------------------------------------------------------------------------------
  }
  // -------------------------------------------------------------------------------------

  // -------------------------------------------------------------------------------------
  public static final class style
  {
    public static final int Solvarex_Theme            = 0x7F090000;
    public static final int Solvarex_Theme_Preference = 0x7F090001;
    public static final int Solvarex_Theme_Dialog     = 0x7F090002;
  }
  // -------------------------------------------------------------------------------------
  
  // -------------------------------------------------------------------------------------
  public static final class xml
  {
    public static final int settings = 0x7F040000;
  }
  // -------------------------------------------------------------------------------------
}
