package com.tellanex.ambient;

/**
 * Resource ids for the app's resources.
 */
public final class R {

    private R() {}

    public static final class drawable {
        public static int ic_launcher_foreground = 0x7f040008;
        public static int ic_launcher_monochrome = 0x7f040009;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher         = 0x7f080000;
        public static int ic_launcher_round   = 0x7f080001;

        private mipmap() {}
    }

    public static final class color {
        public static int ink            = 0x7f020006;
        public static int ink_soft       = 0x7f020007;
        public static int mist           = 0x7f020008;
        public static int amber          = 0x7f020000;
        public static int icon_background = 0x7f020005;

        private color() {}
    }

    public static final class xml {
        // Backup and data extraction rule resources.
        public static int data_extraction_rules = 0x7f0c0001;
        public static int backup_rules          = 0x7f0c0000;

        private xml() {}
    }

    public static final class string {
        public static int app_name         = 0x7f090001;
        public static int app_short_name   = 0x7f090002;

        private string() {}
    }

    public static final class style {
        public static int Theme_Luma = 0x7f0a000a;

        private style() {}
    }
}
