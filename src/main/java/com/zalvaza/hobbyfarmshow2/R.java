package com.zalvaza.hobbyfarmshow2;

public final class R {

    public static final class color {
        public static int colorAccent = 2131099720;
        public static int colorPrimary = 2131099721;
        public static int colorPrimaryDark = 2131099722;
        public static int ic_launcher_background = 2131099789;

        private color() {
        }
    }

    public static final class drawable {
        public static int branding = 2131230901;

        public static int launch_screen = 2131231042;

        public static int start = 2131231115;

        public static int status_bar_icon = 2131231116;

        private drawable() {
        }
    }

    public static final class id {
        public static int edittext = 2131361983;

        private id() {
        }
    }

    public static final class layout {
        public static int main = 2131558466;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131755008;
        public static int ic_launcher_foreground = 2131755009;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131951645;
        public static int channel_description = 2131951671;
        public static int channel_name = 2131951672;
        public static int com_google_firebase_crashlytics_mapping_file_id = 2131951678;
        public static int com_google_firebase_crashlytics_version_control_info = 2131951679;
        public static int default_web_client_id = 2131951699;
        public static int gcm_defaultSenderId = 2131951761;
        public static int google_api_key = 2131951762;
        public static int google_app_id = 2131951763;
        public static int google_crash_reporting_api_key = 2131951764;
        public static int google_storage_bucket = 2131951765;
        public static int project_id = 2131951878;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2132017163;

        private style() {
        }
    }

    public static final class xml {
        public static int game_backup_rules = 2132148227;
        public static int network_security_config = 2132148229;

        private xml() {
        }
    }

    private R() {
    }
}
