package com.ralvemex.apk;

public final class R {
    private R() {
    }

    public static final class color {
        public static int black = 2131099711;
        public static int colorAccent = 2131099730;
        public static int colorPrimary = 2131099731;
        public static int colorPrimaryDark = 2131099732;
        public static int purple_200 = 2131100457;
        public static int purple_500 = 2131100458;
        public static int purple_700 = 2131100459;
        public static int teal_200 = 2131100472;
        public static int teal_700 = 2131100473;
        public static int update_background_light_gray = 2131100476;
        public static int update_button_blue = 2131100477;
        public static int update_card_dark_gray = 2131100478;
        public static int update_text_primary_white = 2131100479;
        public static int update_text_secondary_gray = 2131100480;
        public static int white = 2131100481;

        private color() {
        }
    }

    public static final class drawable {
        public static int app_banner_320x180 = 2131230897;
        public static int ic_download_white = 2131231028;
        public static int ic_launcher_background = 2131231030;
        public static int ic_launcher_foreground = 2131231031;
        public static int icon_background = 2131231044;
        public static int rounded_button = 2131231120;
        public static int splash = 2131231121;

        private drawable() {
        }
    }

    public static final class id {
        public static int banner_ads = 2131361944;
        public static int drawer_layout = 2131362018;
        public static int footer_item_text = 2131362061;
        public static int menu_items_container = 2131362135;
        public static int nav_view_container = 2131362178;
        public static int progressBar = 2131362235;
        public static int splash_image = 2131362293;
        public static int swipeRefresh = 2131362316;
        public static int toolbar = 2131362354;
        public static int toolbar_title = 2131362355;
        public static int update_button = 2131362374;
        public static int update_card = 2131362375;
        public static int update_icon = 2131362376;
        public static int update_message = 2131362377;
        public static int update_title = 2131362378;
        public static int webview = 2131362388;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131558428;
        public static int activity_splash = 2131558429;
        public static int activity_update = 2131558430;
        public static int nav_footer_main = 2131558536;
        public static int nav_header_main = 2131558537;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131755008;
        public static int ic_launcher_background = 2131755009;
        public static int ic_launcher_foreground = 2131755010;
        public static int ic_launcher_round = 2131755011;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int adblockserverlist = 2131886080;

        private raw() {
        }
    }

    public static final class string {
        public static int admob_app_id = 2131951643;
        public static int app_name = 2131951701;
        public static int applovin_ad_unit_id = 2131951703;
        public static int applovin_interstitial_ad_unit_id = 2131951709;
        public static int applovin_sdk_key = 2131951714;
        public static int gcm_defaultSenderId = 2131951762;
        public static int google_api_key = 2131951763;
        public static int google_app_id = 2131951764;
        public static int google_crash_reporting_api_key = 2131951765;
        public static int google_storage_bucket = 2131951766;
        public static int navigation_drawer_close = 2131951877;
        public static int navigation_drawer_open = 2131951878;
        public static int onesignal_app_id = 2131951892;
        public static int project_id = 2131951901;
        public static int update_json_url = 2131951916;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_Webview = 2132017822;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2132148224;
        public static int data_extraction_rules = 2132148225;

        private xml() {
        }
    }
}
