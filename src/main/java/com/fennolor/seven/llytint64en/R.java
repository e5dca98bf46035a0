package com.fennolor.seven.llytint64en;

public final class R {
	private R() {
	}

	public static final class mipmap {
		public static int app_icon = 0x7f060000;
		public static int app_icon_round = 0x7f060001;
		public static int ic_launcher_background = 0x7f060002;
		public static int ic_launcher_foreground = 0x7f060003;

		private mipmap() {
		}
	}

	/**
	 * string相关类
	 */
	public static final class string {
		// 应用名称
		public static int app_name = 0x7f070018;

		private string() {
		}
	}
}
