package rbi.android.app;

/** Wrapper class for generate resource file. */
public final class R {

  private R() {}

  public static final class bool {

    private bool() {}

    public static int com_braze_enable_location_collection = 2130968578;

    public static int com_braze_firebase_cloud_messaging_registration_enabled = 2130968579;

    public static int com_braze_handle_push_deep_links_automatically = 2130968580;

    public static int geofences_enabled = 2130968584;
  }

  public static final class color {

    private color() {}

    public static int com_braze_default_notification_accent_color = 2131034184;

    public static int iconBackground = 2131034238;

    public static int notificationBGColor = 2131034251;

    public static int splashBGColor = 2131034275;
  }

  public static final class drawable {

    private drawable() {}

    public static int com_braze_push_large_notification_icon = 2131165291;

    public static int com_braze_push_small_notification_icon = 2131165292;

    public static int ic_launcher_background = 2131165346;

    public static int ic_stat_notify = 2131165347;

    public static int ic_stat_notify_large = 2131165348;

    public static int launch_splash = 2131165350;

    public static int splash_background = 2131165368;
  }

  public static final class integer {

    private integer() {}

    public static int com_braze_trigger_action_minimum_time_interval_seconds = 2131296259;
  }

  public static final class layout {

    private layout() {}

    public static int activity_main = 2131427356;
  }

  public static final class mipmap {

    private mipmap() {}

    public static int ic_launcher = 2131492864;

    public static int ic_launcher_foreground = 2131492865;

    public static int ic_launcher_round = 2131492866;
  }

  public static final class string {

    private string() {}

    public static int appConfigStage = 2131623964;

    public static int app_name = 2131623965;

    public static int appsflyer_dev_key = 2131623966;

    public static int attribution_provider = 2131623967;

    public static int branch_live_key = 2131623968;

    public static int branch_test_key = 2131623969;

    public static int cdp_provider = 2131623977;

    public static int cdp_provider_env = 2131623978;

    public static int com_braze_api_key = 2131623980;

    public static int com_braze_custom_endpoint = 2131623981;

    public static int com_braze_firebase_cloud_messaging_sender_id = 2131623985;

    public static int com_crashlytics_android_build_id = 2131623979;

    public static int custom_url_scheme = 2131624035;

    public static int default_web_client_id = 2131624036;

    public static int facebook_app_id = 2131624037;

    public static int facebook_client_token = 2131624038;

    public static int fb_login_protocol_scheme = 2131624042;

    public static int forceCodeForRefreshToken = 2131624044;

    public static int gcm_defaultSenderId = 2131624045;

    public static int google_api_key = 2131624046;

    public static int google_app_id = 2131624047;

    public static int google_crash_reporting_api_key = 2131624048;

    public static int google_storage_bucket = 2131624049;

    public static int package_name = 2131624052;

    public static int project_id = 2131624053;

    public static int push_notification_provider = 2131624054;

    public static int server_client_id = 2131624056;

    public static int title_activity_main = 2131624058;
  }

  public static final class style {

    private style() {}

    public static int AppTheme = 2131689477;

    public static int AppTheme_NoActionBar = 2131689478;

    public static int AppTheme_NoActionBarLaunch = 2131689479;
  }

  public static final class xml {

    private xml() {}

    public static int config = 2131820546;

    public static int file_paths = 2131820547;
  }
}
