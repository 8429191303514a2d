package com.g5e.secretsociety;

public final class R {
    private R() {}

    public static final class array {
        private array() {}

        public static int com_google_firebase_crashlytics_build_ids_arch = 2130903040;

        public static int com_google_firebase_crashlytics_build_ids_build_id = 2130903041;

        public static int com_google_firebase_crashlytics_build_ids_lib = 2130903042;
    }

    public static final class drawable {
        private drawable() {}

        public static int icon = 2131230841;

        public static int icon_notification = 2131230842;

        public static int icon_round = 2131230843;

        public static int logo = 2131230844;

        public static int pw_notification = 2131230857;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int adaptive_icon_background = 2131558400;

        public static int adaptive_icon_foreground = 2131558401;

        public static int icon = 2131558402;

        public static int icon_round = 2131558403;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131689500;

        public static int com_google_firebase_crashlytics_mapping_file_id = 2131689501;

        public static int default_web_client_id = 2131689545;

        public static int facebook_app_id = 2131689546;

        public static int fb_login_protocol_scheme = 2131689550;

        public static int firebase_database_url = 2131689552;

        public static int gcm_defaultSenderId = 2131689553;

        public static int google_api_key = 2131689555;

        public static int google_app_id = 2131689556;

        public static int google_crash_reporting_api_key = 2131689557;

        public static int google_storage_bucket = 2131689558;

        public static int gpgs_id = 2131689559;

        public static int not_conn = 2131689562;

        public static int project_id = 2131689563;

        public static int signin_failure = 2131689565;

        public static int text_need_storage_permission = 2131689567;
    }

    public static final class xml {
        private xml() {}

        public static int backup = 2131886080;

        public static int locale_config = 2131886083;
    }
}
