package za.co.lannelin.app;

/** Build-time resource IDs exposed to application code. */
public final class R {
    private R() {}

    /** Raw resources. */
    public static final class raw {
        public static int beep3 = 0x7f0d0000;

        private raw() {}
    }

    /** String resources. */
    public static final class string {
        public static int app_name = 0x7f0e001c;
        public static int base_url = 0x7f0e001d;

        private string() {}
    }

    /** Style resources. */
    public static final class style {
        public static int Theme_LanneLin = 0x7f0f010a;

        private style() {}
    }

    /** Color resources. */
    public static final class color {
        public static int ic_launcher_background = 0x7f050035;
        public static int njt_accent = 0x7f050042;
        public static int njt_status = 0x7f050043;

        private color() {}
    }

    /** Launcher icon resources. */
    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_foreground = 0x7f0c0001;
        public static int ic_launcher_round = 0x7f0c0002;

        private mipmap() {}
    }

    /** Drawable resources. */
    public static final class drawable {
        public static int launch_background = 0x7f07005d;

        private drawable() {}
    }

    /** XML resources. */
    public static final class xml {
        public static int network_security_config = 0x7f110000;

        private xml() {}
    }
}
