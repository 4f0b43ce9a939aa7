package com.parse;

public final class R {

  public static final class attr {
    public static final int font = 2130968871;
    public static final int fontProviderAuthority = 2130968873;
    public static final int fontProviderCerts = 2130968874;
    public static final int fontProviderFetchStrategy = 2130968875;
    public static final int fontProviderFetchTimeout = 2130968876;
    public static final int fontProviderPackage = 2130968877;
    public static final int fontProviderQuery = 2130968878;
    public static final int fontStyle = 2130968880;
    public static final int fontWeight = 2130968882;

    private attr() {
    }
  }

  public static final class bool {
    public static final int abc_action_bar_embed_tabs = 2131034112;

    private bool() {
    }
  }

  public static final class color {
    public static final int notification_action_color_filter = 2131099832;
    public static final int notification_icon_bg_color = 2131099833;
    public static final int ripple_material_light = 2131099851;
    public static final int secondary_text_default_material_light = 2131099853;

    private color() {
    }
  }

  public static final class dimen {
    public static final int compat_button_inset_horizontal_material = 2131165934;
    public static final int compat_button_inset_vertical_material = 2131165935;
    public static final int compat_button_padding_horizontal_material = 2131165936;
    public static final int compat_button_padding_vertical_material = 2131165937;
    public static final int compat_control_corner_material = 2131165938;
    public static final int notification_action_icon_size = 2131166062;
    public static final int notification_action_text_size = 2131166063;
    public static final int notification_big_circle_margin = 2131166064;
    public static final int notification_content_margin_start = 2131166065;
    public static final int notification_large_icon_height = 2131166066;
    public static final int notification_large_icon_width = 2131166067;
    public static final int notification_main_column_padding_top = 2131166068;
    public static final int notification_media_narrow_margin = 2131166069;
    public static final int notification_right_icon_size = 2131166070;
    public static final int notification_right_side_padding_top = 2131166071;
    public static final int notification_small_icon_background_padding = 2131166072;
    public static final int notification_small_icon_size_as_large = 2131166073;
    public static final int notification_subtext_size = 2131166074;
    public static final int notification_top_pad = 2131166075;
    public static final int notification_top_pad_large_text = 2131166076;

    private dimen() {
    }
  }

  public static final class drawable {
    public static final int notification_action_background = 2131231172;
    public static final int notification_bg = 2131231173;
    public static final int notification_bg_low = 2131231174;
    public static final int notification_bg_low_normal = 2131231175;
    public static final int notification_bg_low_pressed = 2131231176;
    public static final int notification_bg_normal = 2131231177;
    public static final int notification_bg_normal_pressed = 2131231178;
    public static final int notification_icon_background = 2131231179;
    public static final int notification_template_icon_bg = 2131231180;
    public static final int notification_template_icon_low_bg = 2131231181;
    public static final int notification_tile_bg = 2131231182;
    public static final int notify_panel_notification_icon_bg = 2131231183;

    private drawable() {
    }
  }

  public static final class id {
    public static final int action_container = 2131296379;
    public static final int action_divider = 2131296381;
    public static final int action_image = 2131296382;
    public static final int action_text = 2131296389;
    public static final int actions = 2131296390;
    public static final int async = 2131296407;
    public static final int blocking = 2131296417;
    public static final int chronometer = 2131296471;
    public static final int forever = 2131296635;
    public static final int icon = 2131296665;
    public static final int icon_group = 2131296666;
    public static final int info = 2131296688;
    public static final int italic = 2131296700;
    public static final int line1 = 2131296711;
    public static final int line3 = 2131296712;
    public static final int normal = 2131296800;
    public static final int notification_background = 2131296802;
    public static final int notification_main_column = 2131296803;
    public static final int notification_main_column_container = 2131296804;
    public static final int right_icon = 2131296892;
    public static final int right_side = 2131296893;
    public static final int tag_transition_group = 2131296987;
    public static final int text = 2131296991;
    public static final int text2 = 2131296992;
    public static final int time = 2131297052;
    public static final int title = 2131297057;

    private id() {
    }
  }

  public static final class integer {
    public static final int status_bar_notification_info_maxnum = 2131361807;

    private integer() {
    }
  }

  public static final class layout {
    public static final int notification_action = 2131492996;
    public static final int notification_action_tombstone = 2131492997;
    public static final int notification_template_custom_big = 2131493004;
    public static final int notification_template_icon_group = 2131493005;
    public static final int notification_template_part_chronometer = 2131493009;
    public static final int notification_template_part_time = 2131493010;

    private layout() {
    }
  }

  public static final class string {
    public static final int status_bar_notification_info_overflow = 2131755141;

    private string() {
    }
  }

  public static final class style {
    public static final int TextAppearance_Compat_Notification = 2131820832;
    public static final int TextAppearance_Compat_Notification_Info = 2131820833;
    public static final int TextAppearance_Compat_Notification_Line2 = 2131820835;
    public static final int TextAppearance_Compat_Notification_Time = 2131820838;
    public static final int TextAppearance_Compat_Notification_Title = 2131820840;
    public static final int Widget_Compat_NotificationActionContainer = 2131821013;
    public static final int Widget_Compat_NotificationActionText = 2131821014;

    private style() {
    }
  }

  public static final class styleable {
    public static final int[] FontFamily = {2130968873, 2130968874, 2130968875, 2130968876, 2130968877, 2130968878, 2130968879};
    public static final int[] FontFamilyFont = {16844082, 16844083, 16844095, 16844143, 16844144, 2130968871, 2130968880, 2130968881, 2130968882, 2130969213};
    public static final int FontFamilyFont_android_font = 0;
    public static final int FontFamilyFont_android_fontStyle = 2;
    public static final int FontFamilyFont_android_fontVariationSettings = 4;
    public static final int FontFamilyFont_android_fontWeight = 1;
    public static final int FontFamilyFont_android_ttcIndex = 3;
    public static final int FontFamilyFont_font = 5;
    public static final int FontFamilyFont_fontStyle = 6;
    public static final int FontFamilyFont_fontVariationSettings = 7;
    public static final int FontFamilyFont_fontWeight = 8;
    public static final int FontFamilyFont_ttcIndex = 9;
    public static final int FontFamily_fontProviderAuthority = 0;
    public static final int FontFamily_fontProviderCerts = 1;
    public static final int FontFamily_fontProviderFetchStrategy = 2;
    public static final int FontFamily_fontProviderFetchTimeout = 3;
    public static final int FontFamily_fontProviderPackage = 4;
    public static final int FontFamily_fontProviderQuery = 5;
    public static final int FontFamily_fontProviderSystemFontFamily = 6;

    private styleable() {
    }
  }

  private R() {
  }
}
