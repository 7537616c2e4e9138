package com.zalmebex.companion;

public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0f001c;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background = 0x7f070090;
        public static int ic_launcher_foreground = 0x7f070091;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0d0000;
    }

    public static final class style {
        private style() {}
        public static int Theme_ZalmeBexCompanion = 0x7f100274;
    }

    public static final class xml {
        private xml() {}
        public static int network_security_config = 0x7f120000;
    }
}
