package com.android.simple;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int icon = 2131099838;
        public static int launch_bg = 2131099846;
        public static int push = 2131099861;
        public static int splash = 2131099877;
        public static int splash_none = 2131099878;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131492873;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131558427;
    }

    public static final class style {
        private style() {}

        public static int DCloudActivityTheme = 2131624100;
        public static int DCloudTheme = 2131624101;
        public static int DCloudTheme_Light = 2131624102;
        public static int TranslucentTheme = 2131624229;
    }
}
