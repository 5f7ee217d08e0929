package nl.galvinor.app;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int leisteen = 2130837512;

    public static int luchtblauw = 2130837513;

    public static int papier = 2130837516;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_fg = 2130968582;

    public static int ic_launcher_mono = 2130968583;
  }

  public static final class id {
    private id() {}

    public static int update_message = 2131034192;

    public static int update_primary = 2131034193;

    public static int update_progress = 2131034194;

    public static int update_secondary = 2131034195;
  }

  public static final class layout {
    private layout() {}

    public static int activity_update = 2131165184;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131230720;

    public static int ic_launcher_round = 2131230721;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131296257;

    public static int asset_statements = 2131296258;

    public static int button_cancel = 2131296259;

    public static int button_close = 2131296260;

    public static int button_later = 2131296261;

    public static int button_retry = 2131296262;

    public static int button_settings = 2131296263;

    public static int button_update = 2131296264;

    public static int update_aborted = 2131296280;

    public static int update_allow = 2131296281;

    public static int update_bad_file = 2131296282;

    public static int update_check_failed = 2131296283;

    public static int update_checking = 2131296284;

    public static int update_current = 2131296286;

    public static int update_download_failed = 2131296287;

    public static int update_downloading = 2131296288;

    public static int update_install_failed = 2131296289;

    public static int update_installing = 2131296290;

    public static int update_ready = 2131296291;

    public static int update_title = 2131296292;

    public static int update_unknown = 2131296293;
  }

  public static final class style {
    private style() {}

    public static int Theme_Galvinor = 2131361797;

    public static int Theme_Galvinor_Update = 2131361798;
  }
}
