package com.example.link_check;

public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int ic_launcher_background = 2131034219;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_launcher_foreground = 2131165321;
        public static int ic_launcher_monochrome = 2131165322;
        public static int ic_stat_ribica = 2131165323;
        public static int launch_background = 2131165324;
        public static int nep_ribica = 2131165325;
        public static int sig_ribica = 2131165339;
        public static int uku_ribica = 2131165343;
        public static int widget_background = 2131165344;
        public static int zab_ribica = 2131165345;
    }

    public static final class id {
        private id() {
        }

        public static int widget_container = 2131231023;
        public static int widget_phishing_count = 2131231024;
        public static int widget_status_text = 2131231025;
        public static int widget_total_count = 2131231026;
    }

    public static final class layout {
        private layout() {
        }

        public static int link_check_widget = 2131427952;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131492864;
        public static int ic_stat_ribica = 2131492865;
    }

    public static final class string {
        private string() {
        }

        public static int accessibility_service_description = 2131623963;
        public static int app_name = 2131623965;
        public static int widget_description = 2131623999;
    }

    public static final class style {
        private style() {
        }

        public static int LaunchTheme = 2131689664;
        public static int NormalTheme = 2131689665;
    }

    public static final class xml {
        private xml() {
        }

        public static int accessibility_service_config = 2131820544;
        public static int link_check_widget_info = 2131820548;
    }
}
