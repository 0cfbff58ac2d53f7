package com.tordedex.jqymq.game.resources;

/**
 * 自动生成，别动我
*/
public final class R {
    private R() {
	}

	public static final class drawable {
		private drawable() {
		}

		public static final int app_banner = 0x7f010001;
		public static final int app_icon = 0x7f010002;

	}

	public static final class string {
		private string() {
		}

		public static final int app_name = 0x7f040005;

	}

	public static final class style {
		private style() {
		}

		public static final int UnityThemeSelector = 0x7f050001;

	}

}
