package in.lanbevel.app;

/**
 * Resource identifier table.
 */
public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int app_name = 0x7f090000;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_stat = 0x7f040001;
        public static int ic_mark = 0x7f040000;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f080000;
    }

    public static final class color {
        private color() {}
        public static int bg = 0x7f020000;
        public static int tile = 0x7f020006;
        public static int sky = 0x7f020005;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 0x7f0a0000;
    }
}
