package com.renranor.datalock_plus;

public final class R {
  private R() {
  }

  public static final class color {
    private color() {
    }

    public static int background = 0x7f06001d;
    public static int background_dark = 0x7f06001e;
    public static int black = 0x7f060024;
    public static int colorAccent_admin = 0x7f060037;
    public static int colorAccent_bt = 0x7f060038;
    public static int colorAccent_plus = 0x7f06003a;
    public static int colorPrimaryDark_admin = 0x7f06003b;
    public static int colorPrimaryDark_bt = 0x7f06003c;
    public static int colorPrimaryDark_plus = 0x7f06003e;
    public static int colorPrimary_admin = 0x7f06003f;
    public static int colorPrimary_bt = 0x7f060040;
    public static int colorPrimary_plus = 0x7f060042;
    public static int color_button = 0x7f060044;
    public static int color_button_text = 0x7f060045;
    public static int color_textview_dark = 0x7f060046;
    public static int color_textview_title = 0x7f060047;
    public static int grey = 0x7f060082;
    public static int splashBackground_Center_admin = 0x7f06032c;
    public static int splashBackground_Center_bt = 0x7f06032d;
    public static int splashBackground_Center_plus = 0x7f06032f;
    public static int splashBackground_End_admin = 0x7f060330;
    public static int splashBackground_End_bt = 0x7f060331;
    public static int splashBackground_End_plus = 0x7f060333;
    public static int splashBackground_Start_admin = 0x7f060334;
    public static int splashBackground_Start_bt = 0x7f060335;
    public static int splashBackground_Start_plus = 0x7f060337;
    public static int toolbar_title_color = 0x7f06033e;
    public static int transparentBackground = 0x7f060341;
    public static int transparentShadowBlack = 0x7f060342;
    public static int transparentShadowGray = 0x7f060343;
  }

  public static final class drawable {
    private drawable() {
    }

    public static int gradient = 0x7f0800d1;
    public static int gradient_button = 0x7f0800d2;
  }

  public static final class id {
    private id() {
    }

    public static int email_address_edit_text_forgot_password_activity = 0x7f0900db;
    public static int submit_button_forgot_password_activity = 0x7f090254;
    public static int toolbar = 0x7f090282;
  }

  public static final class layout {
    private layout() {
    }

    public static int activity_forgot_password = 0x7f0c0021;
  }

  public static final class raw {
    private raw() {
    }

    public static int root_ca = 0x7f110000;
  }

  public static final class xml {
    private xml() {
    }

    public static int network_security_config = 0x7f150002;
    public static int provider_paths = 0x7f150003;
  }
}
