package com.britenia.plugin.manager;

public final class R {
	private R() {
	}

	public static final class color {
		public static final int colorAccent = 0x7f010000;
		public static final int colorBlack = 0x7f010001;
		public static final int colorBlackAlpha = 0x7f010002;
		public static final int colorBtnBorder = 0x7f010003;
		public static final int colorBtnDefault = 0x7f010004;
		public static final int colorPrimary = 0x7f010005;
		public static final int colorPrimaryDark = 0x7f010006;
		public static final int colorText = 0x7f010007;
		public static final int colorTextDefault = 0x7f010008;
		public static final int colorTextFocused = 0x7f010009;
		public static final int colorTransparent = 0x7f01000a;
		public static final int colorWhite = 0x7f01000b;
		public static final int tv_selector = 0x7f01000c;

		private color() {
		}
	}

	public static final class drawable {
		public static final int bg = 0x7f020000;
		public static final int bg_white_circle_corner = 0x7f020001;
		public static final int device_round_btn_selector = 0x7f020002;
		public static final int listitem_round_selector = 0x7f020003;
		public static final int simple_back = 0x7f020004;

		private drawable() {
		}
	}

	public static final class id {
		public static final int graySwitch = 0x7f030000;
		public static final int index = 0x7f030001;
		public static final int lv_plist = 0x7f030002;
		public static final int pluginId = 0x7f030003;
		public static final int pluginName = 0x7f030004;
		public static final int pluginVersion = 0x7f030005;
		public static final int return_page = 0x7f030006;
		public static final int title = 0x7f030007;
		public static final int workMode = 0x7f030008;

		private id() {
		}
	}

	public static final class layout {
		public static final int activity_main = 0x7f040000;
		public static final int plugin_item = 0x7f040001;
		public static final int plugin_item_v = 0x7f040002;

		private layout() {
		}
	}

	public static final class string {
		public static final int app_name = 0x7f050000;

		private string() {
		}
	}

	public static final class style {
		public static final int list_item_tv = 0x7f060000;

		private style() {
		}
	}
}
