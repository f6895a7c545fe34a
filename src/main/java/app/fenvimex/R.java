package app.fenvimex;

public final class R {
    private R() {}
    public static final class color {
        private color() {}
        public static int cream = 0x7f030004;
        public static int night = 0x7f030005;
    }
    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_foreground = 0x7f050006;
        public static int ic_notification = 0x7f050007;
    }
    public static final class font {
        private font() {}
        public static int lora = 0x7f060000;
        public static int nunito = 0x7f060001;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0a0000;
    }
    public static final class raw {
        private raw() {}
        public static int fallback_tone = 0x7f0b0000;
    }
    public static final class string {
        private string() {}
        public static int app_name = 0x7f0c0001;
    }
    public static final class style {
        private style() {}
        public static int Theme_WakeMe = 0x7f0d0009;
        public static int Theme_WakeMe_Night = 0x7f0d000a;
    }
    public static final class xml {
        private xml() {}
        public static int backup_rules = 0x7f0f0000;
        public static int data_extraction_rules = 0x7f0f0001;
        public static int network_security_config = 0x7f0f0002;
    }
}
