package com.calvono.pixverse;

public final class R {
  private R() {}

  public static final class color {
    public static int ic_launcher_background = 0x7f060087;

    private color() {}
  }

  public static final class drawable {
    public static int launch_background = 0x7f080123;

    public static int notification_icon = 0x7f0801cf;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0f0000;

    public static int ic_launcher_background = 0x7f0f0001;

    public static int ic_launcher_foreground = 0x7f0f0002;

    public static int ic_launcher_round = 0x7f0f0003;

    private mipmap() {}
  }

  public static final class string {
    public static int com_crashlytics_android_build_id = 0x7f120046;

    public static int default_notification_channel_id = 0x7f120077;

    public static int default_web_client_id = 0x7f120078;

    public static int facebook_app_id = 0x7f1200c1;

    public static int facebook_client_token = 0x7f1200c2;

    public static int gcm_defaultSenderId = 0x7f1200c7;

    public static int google_api_key = 0x7f1200c8;

    public static int google_app_id = 0x7f1200c9;

    public static int google_crash_reporting_api_key = 0x7f1200ca;

    public static int google_storage_bucket = 0x7f1200cb;

    public static int project_id = 0x7f120115;

    private string() {}
  }

  public static final class style {
    public static int LaunchTheme = 0x7f1300cb;

    public static int NormalTheme = 0x7f1300db;

    private style() {}
  }

  public static final class xml {
    public static int network_security_config = 0x7f150008;

    public static int provider_paths_app = 0x7f15000a;

    private xml() {}
  }
}
