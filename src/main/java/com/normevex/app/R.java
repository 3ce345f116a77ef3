package com.normevex.app;

public final class R {
    private R() {
    }

    public static final class color {
        public static int brand_black = 2130837506;
        public static int brand_green = 2130837507;
        public static int icon_bg = 2130837521;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 2130968603;
        public static int ic_notif_large = 2130968604;
        public static int ic_stat_pluto = 2130968605;
        public static int notif_bg = 2130968606;

        private drawable() {
        }
    }

    public static final class id {
        public static int notif_body = 2131034171;
        public static int notif_label = 2131034172;
        public static int notif_title = 2131034173;

        private id() {
        }
    }

    public static final class layout {
        public static int notif_pluto = 2131165187;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131230720;
        public static int ic_launcher_round = 2131230721;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int notification_default = 2131296257;
        public static int pluto_like = 2131296258;
        public static int rescue_descending_alert = 2131296259;

        private raw() {
        }
    }

    public static final class string {
        public static int app_name = 2131361792;
        public static int channel_calls = 2131361800;
        public static int channel_likes = 2131361801;
        public static int channel_notices = 2131361802;
        public static int channel_rescue = 2131361803;
        public static int gcm_defaultSenderId = 2131361823;
        public static int google_api_key = 2131361824;
        public static int google_app_id = 2131361825;
        public static int google_crash_reporting_api_key = 2131361826;
        public static int google_storage_bucket = 2131361827;
        public static int project_id = 2131361828;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131427328;

        private style() {
        }
    }

    public static final class xml {
        public static int file_paths = 2131558400;

        private xml() {
        }
    }
}
