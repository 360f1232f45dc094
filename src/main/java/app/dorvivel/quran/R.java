package app.dorvivel.quran;

public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int app_name = 0x7f090000;
        public static int google_app_id = 0x7f090013;
    }

    public static final class xml {
        private xml() {}
        public static int network_security_config = 0x7f0c0000;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 0x7f0a0000;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_dorvivel_mark = 0x7f040015;
    }

    public static final class raw {
        private raw() {}
        public static int adhan_cc0 = 0x7f080000;
    }
}
