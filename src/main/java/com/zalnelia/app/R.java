package com.zalnelia.app;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int app_icon = 0x7f050001;
        public static int tv_banner = 0x7f050066;
    }
}
