package com.galratec.chat;

public final class R {
    private R(){}

    public static final class color {
        private color(){}

        public static int bg       = 0x7f020003;
        public static int icon_bg  = 0x7f020011;
        public static int acc      = 0x7f020000;
    }

    public static final class drawable {
        private drawable(){}

        public static int ic_notif          = 0x7f04001b;
        public static int launch_bg         = 0x7f04001c;
        public static int launch_logo       = 0x7f04001d;
        public static int ri_bell           = 0x7f04002b;
        public static int ri_call           = 0x7f04002c;
        public static int ri_camera         = 0x7f04002d;
        public static int ri_check          = 0x7f04002e;
        public static int ri_location       = 0x7f04002f;
        public static int ri_lock           = 0x7f040030;
        public static int ri_map            = 0x7f040031;
        public static int ri_mic            = 0x7f040032;
        public static int ri_nearby         = 0x7f040033;
        public static int ri_phone_android  = 0x7f040034;
        public static int ri_reply          = 0x7f040035;
        public static int ri_signal         = 0x7f040036;
        public static int ri_star           = 0x7f040037;
        public static int ri_update         = 0x7f040038;
        public static int ri_zoom           = 0x7f040039;
        public static int splash_icon       = 0x7f04003a;
    }

    public static final class mipmap {
        private mipmap(){}

        public static int ic_launcher     = 0x7f080000;
        public static int ic_launcher_bg  = 0x7f080001;
        public static int ic_launcher_fg  = 0x7f080002;
    }

    public static final class style {
        private style(){}

        public static int AppTheme = 0x7f0a0000;
    }

    public static final class xml {
        private xml(){}

        public static int files = 0x7f0c0000;
    }
}
