package com.lanvavia.app;

public final class R {
    public static final class drawable {
        public static final int bg_toolbar_icon = 2130837504;
        public static final int lanvavia_splash = 2130837505;
        public static final int ic_launcher_foreground = 2130837506;
        public static final int ic_notification = 2130837507;
        public static final int ic_toolbar_alerts = 2130837508;
        public static final int ic_toolbar_refresh = 2130837509;
        public static final int ic_toolbar_settings = 2130837510;
        public static final int ic_toolbar_share = 2130837511;
        public static final int ic_toolbar_star_filled = 2130837512;
        public static final int ic_toolbar_star_outline = 2130837513;
        public static final int ic_toolbar_store = 2130837514;
        public static final int ic_toolbar_telegram = 2130837515;
    }

    public static final class string {
        public static final int alerts_title = 2130968576;
        public static final int app_name = 2130968577;
        public static final int settings_title = 2130968578;
    }

    public static final class mipmap {
        public static final int ic_launcher = 2130903040;
        public static final int ic_launcher_round = 2130903041;
    }

    public static final class xml {
        public static final int backup_rules = 2131099648;
        public static final int data_extraction_rules = 2131099649;
        public static final int network_security_config = 2131099650;
    }

    public static final class color {
        public static final int lanvavia_dark = 2131165184;
        public static final int lanvavia_icon_background = 2131165185;
        public static final int lanvavia_orange = 2131165186;
        public static final int white = 2131165187;
    }

    public static final class style {
        public static final int AppTheme = 2131034112;
    }
}
