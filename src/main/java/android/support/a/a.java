/*
 * Declares only constants: int values in seven nested classes and, in h, two int arrays with named
 * index constants into them. Nothing here runs logic or holds changing state. Every int field is a
 * static final primitive set from a literal, so code that reads one gets the value copied in at
 * compile time. A value changed here therefore only reaches callers that are recompiled.
 */
package android.support.a;

/**
 * The outer class has no fields or methods of its own, only the nested holder classes.
 */
public final class a {
  public static final class a_2 {
    public static final int notification_action_color_filter = 2131623936;
    public static final int notification_icon_bg_color = 2131624172;
    public static final int ripple_material_light = 2131624241;
    public static final int secondary_text_default_material_light = 2131624243;
  }

  public static final class c {
    public static final int notification_action_background = 2130837673;
    public static final int notification_bg = 2130837674;
    public static final int notification_bg_low = 2130837675;
    public static final int notification_bg_low_normal = 2130837676;
    public static final int notification_bg_low_pressed = 2130837677;
    public static final int notification_bg_normal = 2130837678;
    public static final int notification_bg_normal_pressed = 2130837679;
    public static final int notification_icon_background = 2130837680;
    public static final int notification_template_icon_bg = 2130837699;
    public static final int notification_template_icon_low_bg = 2130837700;
    public static final int notification_tile_bg = 2130837681;
    public static final int notify_panel_notification_icon_bg = 2130837682;
  }

  public static final class b {
    public static final int compat_button_inset_horizontal_material = 2131361899;
    public static final int compat_button_inset_vertical_material = 2131361900;
    public static final int compat_button_padding_horizontal_material = 2131361901;
    public static final int compat_button_padding_vertical_material = 2131361902;
    public static final int compat_control_corner_material = 2131361903;
    public static final int notification_action_icon_size = 2131361968;
    public static final int notification_action_text_size = 2131361969;
    public static final int notification_big_circle_margin = 2131361970;
    public static final int notification_content_margin_start = 2131361820;
    public static final int notification_large_icon_height = 2131361971;
    public static final int notification_large_icon_width = 2131361972;
    public static final int notification_main_column_padding_top = 2131361821;
    public static final int notification_media_narrow_margin = 2131361822;
    public static final int notification_right_icon_size = 2131361973;
    public static final int notification_right_side_padding_top = 2131361818;
    public static final int notification_small_icon_background_padding = 2131361974;
    public static final int notification_small_icon_size_as_large = 2131361975;
    public static final int notification_subtext_size = 2131361976;
    public static final int notification_top_pad = 2131361977;
    public static final int notification_top_pad_large_text = 2131361978;
  }

  public static final class f {
    public static final int notification_action = 2130903149;
    public static final int notification_action_tombstone = 2130903150;
    public static final int notification_template_custom_big = 2130903157;
    public static final int notification_template_icon_group = 2130903158;
    public static final int notification_template_part_chronometer = 2130903162;
    public static final int notification_template_part_time = 2130903163;
  }

  public static final class g {
    public static final int status_bar_notification_info_overflow = 2131230761;
  }

  public static final class e {
    public static final int status_bar_notification_info_maxnum = 2131558410;
  }

  public static final class d {
    public static final int action_container = 2131689762;
    public static final int action_divider = 2131689769;
    public static final int action_image = 2131689763;
    public static final int action_text = 2131689764;
    public static final int actions = 2131689778;
    public static final int async = 2131689618;
    public static final int blocking = 2131689619;
    public static final int chronometer = 2131689774;
    public static final int forever = 2131689620;
    public static final int icon = 2131689656;
    public static final int icon_group = 2131689779;
    public static final int info = 2131689775;
    public static final int italic = 2131689621;
    public static final int line1 = 2131689504;
    public static final int line3 = 2131689505;
    public static final int normal = 2131689590;
    public static final int notification_background = 2131689777;
    public static final int notification_main_column = 2131689771;
    public static final int notification_main_column_container = 2131689770;
    public static final int right_icon = 2131689776;
    public static final int right_side = 2131689772;
    public static final int tag_transition_group = 2131689527;
    public static final int text = 2131689528;
    public static final int text2 = 2131689529;
    public static final int time = 2131689773;
    public static final int title = 2131689535;
  }

  /**
   * Pairs each int array with index constants. The indices are positions into the arrays, which is
   * why they are small numbers while the array entries carry the large values.
   */
  public static final class h {
    /**
     * These are indices into FontFamilyFont below, not values. They are not in name order:
     * FontFamilyFont_android_fontWeight is 1 while FontFamilyFont_android_fontStyle is 2, so look
     * each index up rather than assuming alphabetical slots.
     */
    public static final int FontFamilyFont_android_font = 0;
    public static final int FontFamilyFont_android_fontStyle = 2;
    public static final int FontFamilyFont_android_fontWeight = 1;
    public static final int FontFamilyFont_font = 4;
    public static final int FontFamilyFont_fontStyle = 3;
    public static final int FontFamilyFont_fontWeight = 5;
    /**
     * Indices into FontFamily. Each of the values 0 to 5 appears exactly once, so every slot of
     * the six-entry array has exactly one name.
     */
    public static final int FontFamily_fontProviderAuthority = 0;
    public static final int FontFamily_fontProviderCerts = 3;
    public static final int FontFamily_fontProviderFetchStrategy = 4;
    public static final int FontFamily_fontProviderFetchTimeout = 5;
    public static final int FontFamily_fontProviderPackage = 1;
    public static final int FontFamily_fontProviderQuery = 2;
    /**
     * Six entries, matching the six FontFamily_ indices. For example,
     * FontFamily[FontFamily_fontProviderCerts] reads index 3, the fourth entry. Adding or
     * reordering entries here shifts which value each index constant selects, so the array and the
     * constants must change together.
     */
    public static final int[] FontFamily = {
            2130772315,
            2130772316,
            2130772317,
            2130772318,
            2130772319,
            2130772320
    };
    /**
     * By the index constants above, slots 0 to 2 are the ones named with the android_ prefix and
     * slots 3 to 5 the unprefixed ones. For example, FontFamilyFont_fontWeight is 5 and selects
     * the last entry.
     */
    public static final int[] FontFamilyFont = {
            16844082,
            16844083,
            16844095,
            2130772321,
            2130772322,
            2130772323
    };
  }
}
