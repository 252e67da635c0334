package com.renlemex.deb;

public final class R {

  private R() {}

  public static final class color {

    private color() {}

    public static int deb_black = 2131034159;

    public static int deb_panel = 2131034160;

    public static int deb_text = 2131034161;

    public static int ui_accent = 2131034888;

    public static int ui_background = 2131034889;

    public static int ui_border = 2131034890;

    public static int ui_on_accent = 2131034891;

    public static int ui_ripple = 2131034892;

    public static int ui_scrim = 2131034893;

    public static int ui_selected = 2131034894;

    public static int ui_success = 2131034895;

    public static int ui_surface = 2131034896;

    public static int ui_surface_variant = 2131034897;

    public static int ui_text_primary = 2131034898;

    public static int ui_text_secondary = 2131034899;
  }

  public static final class drawable {

    private drawable() {}

    public static int bg_setting_item = 2131165305;

    public static int ic_chevron_right = 2131165326;

    public static int ic_contacts = 2131165329;

    public static int ic_language = 2131165331;

    public static int ic_person = 2131165339;

    public static int ic_pokeball = 2131165340;

    public static int ic_preview = 2131165341;

    public static int ic_settings = 2131165343;
  }

  public static final class mipmap {

    private mipmap() {}

    public static int ic_launcher = 2131558400;
  }

  public static final class string {

    private string() {}

    public static int app_name = 2131689500;
  }

  public static final class style {

    private style() {}

    public static int Theme_RenleMexBattle = 2131755636;

    public static int Theme_RenleMexDeb = 2131755637;
  }
}
