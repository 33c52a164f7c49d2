package cloud.alralix.app;

/**
 * Holds app resource identifiers.
 */
public final class R {

    private R() {
        // No instances
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131558429;
        public static int app_description = 2131558428;
        public static int no_browser_error = 2131558437;
        public static int offline_message = 2131558440;
        public static int notification_channel_general = 2131558438;
        public static int notification_channel_updates = 2131558439;
        public static int shortcut_billing = 2131558442;
        public static int shortcut_settings = 2131558444;
        public static int shortcut_dashboard = 2131558443;
    }

    public static final class color {
        private color() {}
        public static int colorAccent = 2131034155;
        public static int colorBackground = 2131034156;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 2131623941;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_round = 2131492865;
    }
}
