package com.alririx.ivanova;

public final class R {
	public static final class array {
		public static final int background_patternprefix = 0x7f050003;
		public static final int background_patterns = 0x7f050002;
		public static final int random_face_time = 0x7f050004;
		public static final int random_face_timeprefix = 0x7f050005;
		public static final int wallpaper_facenames = 0x7f050000;
		public static final int wallpaper_faceprefix = 0x7f050001;
	}

	public static final class attr {
	}

	public static final class drawable {
		public static final int brokenglass_bg = 0x7f020000;
		public static final int color_picker_frame = 0x7f020001;
		public static final int ds_bg_black = 0x7f020002;
		public static final int ds_bg_white = 0x7f020003;
		public static final int eg_bg_black = 0x7f020004;
		public static final int eg_bg_white = 0x7f020005;
		public static final int gradient_bg_black = 0x7f020006;
		public static final int gradient_bg_white = 0x7f020007;
		public static final int grid_bg = 0x7f020008;
		public static final int gridpaper_bg = 0x7f020009;
		public static final int hh_bg_black = 0x7f02000a;
		public static final int hh_bg_white = 0x7f02000b;
		public static final int icon = 0x7f02000c;
		public static final int if_bg_black = 0x7f02000d;
		public static final int if_bg_white = 0x7f02000e;
		public static final int lod_ad = 0x7f02000f;
		public static final int lod_ad2 = 0x7f020010;
		public static final int lod_ad3 = 0x7f020011;
		public static final int lod_ad4 = 0x7f020012;
		public static final int lod_bg_black = 0x7f020013;
		public static final int lod_bg_white = 0x7f020014;
		public static final int mod_bg_black = 0x7f020015;
		public static final int mod_bg_white = 0x7f020016;
		public static final int paisley_bg = 0x7f020017;
		public static final int regal_bg = 0x7f020018;
		public static final int rod_bg_black = 0x7f020019;
		public static final int rod_bg_white = 0x7f02001a;
		public static final int roundgrid_bg = 0x7f02001b;
		public static final int royal_bg = 0x7f02001c;
		public static final int splash = 0x7f02001d;
		public static final int thumbnail = 0x7f02001e;
		public static final int tod_bg_black = 0x7f02001f;
		public static final int tod_bg_white = 0x7f020020;
		public static final int toj_bg_black = 0x7f020021;
		public static final int toj_bg_white = 0x7f020022;
		public static final int wheel = 0x7f020023;
	}

	public static final class id {
		public static final int alpha = 0x7f070004;
		public static final int hue = 0x7f070001;
		public static final int preview = 0x7f070000;
		public static final int saturation = 0x7f070002;
		public static final int value = 0x7f070003;
	}

	public static final class layout {
		public static final int color_picker = 0x7f030000;
		public static final int main = 0x7f030001;
	}

	public static final class string {
		public static final int app_name = 0x7f060000;
		public static final int background_pattern_settings_summary = 0x7f060009;
		public static final int background_pattern_settings_title = 0x7f060008;
		public static final int description = 0x7f060003;
		public static final int set_preferences = 0x7f060001;
		public static final int settings_bg_color_confirm = 0x7f06000c;
		public static final int settings_bg_color_dialog = 0x7f06000a;
		public static final int settings_default_color_confirm = 0x7f06000b;
		public static final int wallpaper = 0x7f060004;
		public static final int wallpaper_settings = 0x7f060005;
		public static final int wallpaper_settings_summary = 0x7f060007;
		public static final int wallpaper_settings_title = 0x7f060006;
		public static final int wallpapers = 0x7f060002;
	}

	public static final class xml {
		public static final int wallpaper = 0x7f040000;
		public static final int wallpaper_settings = 0x7f040001;
	}
}
