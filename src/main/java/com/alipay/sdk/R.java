package com.alipay.sdk;

public final class R {
  private R() {}

  public static final class attr {
    public static int alpha = 0x7f040034;
    public static int font = 0x7f040225;
    public static int fontProviderAuthority = 0x7f040227;
    public static int fontProviderCerts = 0x7f040228;
    public static int fontProviderFetchStrategy = 0x7f04022a;
    public static int fontProviderFetchTimeout = 0x7f04022b;
    public static int fontProviderPackage = 0x7f04022c;
    public static int fontProviderQuery = 0x7f04022d;
    public static int fontStyle = 0x7f04022f;
    public static int fontVariationSettings = 0x7f040230;
    public static int fontWeight = 0x7f040231;
    public static int ttcIndex = 0x7f040529;

    private attr() {}
  }

  public static final class color {
    public static int notification_action_color_filter = 0x7f060341;
    public static int notification_icon_bg_color = 0x7f060342;
    public static int ripple_material_light = 0x7f06034e;
    public static int secondary_text_default_material_light = 0x7f060350;

    private color() {}
  }

  public static final class dimen {
    public static int compat_button_inset_horizontal_material = 0x7f070058;
    public static int compat_button_inset_vertical_material = 0x7f070059;
    public static int compat_button_padding_horizontal_material = 0x7f07005a;
    public static int compat_button_padding_vertical_material = 0x7f07005b;
    public static int compat_control_corner_material = 0x7f07005c;
    public static int compat_notification_large_icon_max_height = 0x7f07005d;
    public static int compat_notification_large_icon_max_width = 0x7f07005e;
    public static int notification_action_icon_size = 0x7f070333;
    public static int notification_action_text_size = 0x7f070334;
    public static int notification_big_circle_margin = 0x7f070335;
    public static int notification_content_margin_start = 0x7f070336;
    public static int notification_large_icon_height = 0x7f070337;
    public static int notification_large_icon_width = 0x7f070338;
    public static int notification_main_column_padding_top = 0x7f070339;
    public static int notification_media_narrow_margin = 0x7f07033a;
    public static int notification_right_icon_size = 0x7f07033b;
    public static int notification_right_side_padding_top = 0x7f07033c;
    public static int notification_small_icon_background_padding = 0x7f07033d;
    public static int notification_small_icon_size_as_large = 0x7f07033e;
    public static int notification_subtext_size = 0x7f07033f;
    public static int notification_top_pad = 0x7f070340;
    public static int notification_top_pad_large_text = 0x7f070341;

    private dimen() {}
  }

  public static final class drawable {
    public static int notification_action_background = 0x7f080167;
    public static int notification_bg = 0x7f080168;
    public static int notification_bg_low = 0x7f080169;
    public static int notification_bg_low_normal = 0x7f08016a;
    public static int notification_bg_low_pressed = 0x7f08016b;
    public static int notification_bg_normal = 0x7f08016c;
    public static int notification_bg_normal_pressed = 0x7f08016d;
    public static int notification_icon_background = 0x7f08016e;
    public static int notification_template_icon_bg = 0x7f080170;
    public static int notification_template_icon_low_bg = 0x7f080171;
    public static int notification_tile_bg = 0x7f080172;
    public static int notify_panel_notification_icon_bg = 0x7f080173;

    private drawable() {}
  }

  public static final class id {
    public static int action_container = 0x7f0a0037;
    public static int action_divider = 0x7f0a0039;
    public static int action_image = 0x7f0a003a;
    public static int action_text = 0x7f0a0040;
    public static int actions = 0x7f0a0041;
    public static int async = 0x7f0a0057;
    public static int blocking = 0x7f0a0068;
    public static int chronometer = 0x7f0a007d;
    public static int forever = 0x7f0a0109;
    public static int icon = 0x7f0a011d;
    public static int icon_group = 0x7f0a011f;
    public static int info = 0x7f0a012b;
    public static int italic = 0x7f0a0130;
    public static int line1 = 0x7f0a0141;
    public static int line3 = 0x7f0a0142;
    public static int normal = 0x7f0a0190;
    public static int notification_background = 0x7f0a0191;
    public static int notification_main_column = 0x7f0a0192;
    public static int notification_main_column_container = 0x7f0a0193;
    public static int right_icon = 0x7f0a01dd;
    public static int right_side = 0x7f0a01de;
    public static int tag_transition_group = 0x7f0a023e;
    public static int tag_unhandled_key_event_manager = 0x7f0a023f;
    public static int tag_unhandled_key_listeners = 0x7f0a0240;
    public static int text = 0x7f0a0242;
    public static int text2 = 0x7f0a0243;
    public static int time = 0x7f0a0257;
    public static int title = 0x7f0a025a;

    private id() {}
  }

  public static final class integer {
    public static int status_bar_notification_info_maxnum = 0x7f0b0049;

    private integer() {}
  }

  public static final class layout {
    public static int notification_action = 0x7f0d0070;
    public static int notification_action_tombstone = 0x7f0d0071;
    public static int notification_template_custom_big = 0x7f0d0072;
    public static int notification_template_icon_group = 0x7f0d0073;
    public static int notification_template_part_chronometer = 0x7f0d0074;
    public static int notification_template_part_time = 0x7f0d0075;

    private layout() {}
  }

  public static final class string {
    public static int alipay_standard_sdk_loading = 0x7f13014e;
    public static int alipay_standard_sdk_loading_go_auth = 0x7f13014f;
    public static int alipay_standard_sdk_loading_go_pay = 0x7f130150;
    public static int status_bar_notification_info_overflow = 0x7f13028d;

    private string() {}
  }

  public static final class style {
    public static int TextAppearance_Compat_Notification = 0x7f140216;
    public static int TextAppearance_Compat_Notification_Info = 0x7f140217;
    public static int TextAppearance_Compat_Notification_Line2 = 0x7f140218;
    public static int TextAppearance_Compat_Notification_Time = 0x7f140219;
    public static int TextAppearance_Compat_Notification_Title = 0x7f14021a;
    public static int Widget_Compat_NotificationActionContainer = 0x7f140383;
    public static int Widget_Compat_NotificationActionText = 0x7f140384;

    private style() {}
  }

  public static final class styleable {
    public static int ColorStateListItem_alpha = 0x00000003;
    public static int ColorStateListItem_android_alpha = 0x00000001;
    public static int ColorStateListItem_android_color = 0x00000000;
    public static int ColorStateListItem_android_lStar = 0x00000002;
    public static int ColorStateListItem_lStar = 0x00000004;
    public static int FontFamilyFont_android_font = 0x00000000;
    public static int FontFamilyFont_android_fontStyle = 0x00000002;
    public static int FontFamilyFont_android_fontVariationSettings = 0x00000004;
    public static int FontFamilyFont_android_fontWeight = 0x00000001;
    public static int FontFamilyFont_android_ttcIndex = 0x00000003;
    public static int FontFamilyFont_font = 0x00000005;
    public static int FontFamilyFont_fontStyle = 0x00000006;
    public static int FontFamilyFont_fontVariationSettings = 0x00000007;
    public static int FontFamilyFont_fontWeight = 0x00000008;
    public static int FontFamilyFont_ttcIndex = 0x00000009;
    public static int FontFamily_fontProviderAuthority = 0x00000000;
    public static int FontFamily_fontProviderCerts = 0x00000001;
    public static int FontFamily_fontProviderFallbackQuery = 0x00000002;
    public static int FontFamily_fontProviderFetchStrategy = 0x00000003;
    public static int FontFamily_fontProviderFetchTimeout = 0x00000004;
    public static int FontFamily_fontProviderPackage = 0x00000005;
    public static int FontFamily_fontProviderQuery = 0x00000006;
    public static int FontFamily_fontProviderSystemFontFamily = 0x00000007;
    public static int GradientColorItem_android_color = 0x00000000;
    public static int GradientColorItem_android_offset = 0x00000001;
    public static int GradientColor_android_centerColor = 0x00000007;
    public static int GradientColor_android_centerX = 0x00000003;
    public static int GradientColor_android_centerY = 0x00000004;
    public static int GradientColor_android_endColor = 0x00000001;
    public static int GradientColor_android_endX = 0x0000000a;
    public static int GradientColor_android_endY = 0x0000000b;
    public static int GradientColor_android_gradientRadius = 0x00000005;
    public static int GradientColor_android_startColor = 0x00000000;
    public static int GradientColor_android_startX = 0x00000008;
    public static int GradientColor_android_startY = 0x00000009;
    public static int GradientColor_android_tileMode = 0x00000006;
    public static int GradientColor_android_type = 0x00000002;
    public static int[] ColorStateListItem = {
        0x010101a5, 0x0101031f, 0x01010647, 0x7f040034, 0x7f04029b
    };
    public static int[] FontFamily = {
        0x7f040227,
        0x7f040228,
        0x7f040229,
        0x7f04022a,
        0x7f04022b,
        0x7f04022c,
        0x7f04022d,
        0x7f04022e
    };
    public static int[] FontFamilyFont = {
        0x01010532, 0x01010533, 0x0101053f, 0x0101056f, 0x01010570, 0x7f040225, 0x7f04022f, 0x7f040230, 0x7f040231,
        0x7f040529
    };
    public static int[] GradientColor = {
        0x0101019d, 0x0101019e, 0x010101a1, 0x010101a2, 0x010101a3, 0x010101a4, 0x01010201, 0x0101020b, 0x01010510,
        0x01010511, 0x01010512, 0x01010513
    };
    public static int[] GradientColorItem = {0x010101a5, 0x01010514};

    private styleable() {}
  }
}
