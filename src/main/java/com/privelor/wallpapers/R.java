package com.privelor.wallpapers;

public final class R {
    private R() {}

    public static final class drawable { private drawable() {} public static int ic_notification = 2131230843; }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_aura_iridescent = 2131558400;
        public static int ic_launcher = 2131558401;
        public static int ic_surfaces = 2131558402;
        public static int ic_surfaces_layers = 2131558403;
    }
    public static final class raw { private raw() {} public static int surfaces_notification = 2131623936; }
    public static final class string { private string() {} public static int google_web_client_id = 2131689539; }
}
