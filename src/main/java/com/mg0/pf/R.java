package com.mg0.pf;

public final class R {
    private R() {
    }

    public static final class bool {

        public static int download_res_active = 0x7f050002;

        private bool() {
        }
    }

    public static final class drawable {
        public static int ic_notif = 0x7f0700a3;
        public static int ic_notif_large = 0x7f0700a4;
        public static int splash = 0x7f0700cf;

        private drawable() {
        }
    }

    public static final class layout {

        public static int main = 0x7f0b0040;

        private layout() {
        }
    }

    public static final class mipmap {

        public static int bg = 0x7f0c0000;

        public static int fg = 0x7f0c0001;

        public static int ic_launcher = 0x7f0c0002;

        private mipmap() {
        }
    }

    public static final class string {

        public static int app_http_url = 0x7f0f001c;

        public static int app_launch_activity = 0x7f0f001d;

        public static int app_name = 0x7f0f001e;

        public static int app_store = 0x7f0f001f;

        public static int app_store_url = 0x7f0f0020;

        public static int checkStorage = 0x7f0f0032;

        public static int checkStorageStart = 0x7f0f0033;

        public static int closeButton = 0x7f0f0036;

        public static int default_web_client_id = 0x7f0f0060;

        public static int facebook_app_id = 0x7f0f0065;

        public static int facebook_provider_id = 0x7f0f0066;

        public static int fb_login_protocol_scheme = 0x7f0f0067;

        public static int game_services_project_id = 0x7f0f0069;

        public static int gcm_defaultSenderId = 0x7f0f006b;

        public static int google_api_key = 0x7f0f006c;

        public static int google_app_id = 0x7f0f006d;

        public static int google_crash_reporting_api_key = 0x7f0f006e;

        public static int google_storage_bucket = 0x7f0f006f;

        public static int helpshift_silent_notif_time_begin = 0x7f0f0070;

        public static int helpshift_silent_notif_time_end = 0x7f0f0071;

        public static int hs__confirmation_msg = 0x7f0f0073;

        public static int hs__data_not_found_msg = 0x7f0f0074;

        public static int hs__help_header = 0x7f0f0075;

        public static int identify_server_oauth_client_id = 0x7f0f0077;

        public static int notif_channel_default = 0x7f0f00c3;

        public static int notif_channel_descr_competitions = 0x7f0f00c4;

        public static int notif_channel_descr_events = 0x7f0f00c5;

        public static int notif_channel_descr_lives = 0x7f0f00c6;

        public static int notif_channel_descr_others = 0x7f0f00c7;

        public static int notif_channel_descr_sales = 0x7f0f00c8;

        public static int notif_channel_descr_topical = 0x7f0f00c9;

        public static int notif_channel_helpshift_campaigns_default = 0x7f0f00ca;

        public static int notif_channel_helpshift_support_default = 0x7f0f00cb;

        public static int notif_channel_title_competitions = 0x7f0f00cc;

        public static int notif_channel_title_events = 0x7f0f00cd;

        public static int notif_channel_title_lives = 0x7f0f00ce;

        public static int notif_channel_title_others = 0x7f0f00cf;

        public static int notif_channel_title_sales = 0x7f0f00d0;

        public static int notif_channel_title_topical = 0x7f0f00d1;

        public static int permission_explanaition_WRITE_EXTERNAL_STORAGE = 0x7f0f00d7;

        public static int project_id = 0x7f0f00d9;

        public static int purchase_prefix = 0x7f0f00da;

        private string() {
        }
    }

    public static final class style {

        public static int SylarixTheme = 0x7f100136;

        private style() {
        }
    }

    public static final class xml {

        public static int network_security_config = 0x7f120007;

        public static int network_security_config_off = 0x7f120008;

        public static int window_bg = 0x7f12000f;

        private xml() {
        }
    }
}
