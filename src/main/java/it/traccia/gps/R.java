package it.traccia.gps;

public final class R {
    public static final class color {
        public static final int rosso = 0x7f010000;
        public static final int sfondo = 0x7f010001;
    }
    public static final class drawable {
        public static final int ic_bg = 0x7f020000;
        public static final int ic_fg = 0x7f020001;
        public static final int ic_launcher = 0x7f020002;
        public static final int ic_stat = 0x7f020003;
    }
    public static final class style {
        public static final int Traccia = 0x7f030000;
    }
}
