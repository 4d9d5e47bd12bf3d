package com.lanranix.mivevia;

public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int app_name = 2131820572;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 2131886091;
    }

    public static final class color {
        private color() {}
        public static int colorPrimary = 2131034164;
        public static int colorPrimaryDark = 2131034165;
        public static int colorAccent = 2131034163;
    }
}
