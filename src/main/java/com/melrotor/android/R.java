package com.melrotor.android;

public final class R {
  private R() {
  }

  public static final class string {
    public static int app_name = 2131558430;

    private string() {
    }
  }

  public static final class xml {
    public static int data_extraction_rules = 2131755008;

    public static int melrotor_update_paths = 2131755009;

    public static int network_security_config = 2131755010;

    private xml() {
    }
  }

  public static final class drawable {
    public static int melrotor_crystal_logo = 2131230828;

    public static int melrotor_original_body_outline = 2131230829;

    public static int ic_launcher = 2131230838;

    public static int launch_background = 2131230839;

    private drawable() {
    }
  }

  public static final class style {
    public static int Theme_MelroTor = 2131624206;

    public static int Theme_MelroTor_Starting = 2131624207;

    private style() {
    }
  }
}
