package com.bf.xkfyzol;

public final class R {
    public static final class attr {
    }
    public static final class mipmap {
        public static final int btn_skip=0x7f020000;
        public static final int icon=0x7f020001;
        public static final int launch_screen=0x7f020002;
    }
    public static final class string {
        public static final int app_name=0x7f040000;
    }
    public static final class xml {
        public static final int network_security_config=0x7f030000;
    }
}
