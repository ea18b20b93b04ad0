package com.packetzoom.dummy;

public final class R {
    public static final class drawable {
        public static final int tab_bg_selector = 2130837934;
    }

    public static final class id {
        public static final int label = 2131755302;
        public static final int label_port = 2131755303;
        public static final int ip_address = 2131755304;
        public static final int port = 2131755305;
        public static final int dev_enable = 2131755306;
        public static final int allow_https = 2131755307;
        public static final int use_pz = 2131755308;
        public static final int loglevelrdogrp = 2131755309;
        public static final int btn1 = 2131755310;
        public static final int btn2 = 2131755311;
        public static final int btn3 = 2131755312;
        public static final int btn4 = 2131755313;
        public static final int btn5 = 2131755314;
        public static final int btn6 = 2131755315;
        public static final int cancel_button = 2131755316;
        public static final int save_button = 2131755317;
    }

    public static final class layout {
        public static final int activity_pz_settings = 2130968626;
    }

    public static final class string {
        public static final int action_settings = 2131231282;
        public static final int title_activity_pz_settings = 2131231451;
    }
}
