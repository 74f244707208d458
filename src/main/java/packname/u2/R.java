package packname.u2;

public final class R {
    private R() {
    }

    public static final class drawable {
        private drawable() {
        }

        public static final int bu1a = 0x7f010000;
        public static final int bu2a = 0x7f010001;
        public static final int ic_action_search = 0x7f010002;
        public static final int ic_launcher = 0x7f010003;
        public static final int states_shapes = 0x7f010004;
    }

    public static final class id {
        private id() {
        }

        public static final int a = 0x7f020000;
        public static final int b = 0x7f020001;
        public static final int bu_continue = 0x7f020002;
        public static final int bu_exit = 0x7f020003;
        public static final int bu_how = 0x7f020004;
        public static final int bu_new = 0x7f020005;
        public static final int c = 0x7f020006;
        public static final int capthi = 0x7f020007;
        public static final int cb1 = 0x7f020008;
        public static final int cbir = 0x7f020009;
        public static final int city = 0x7f02000a;
        public static final int country = 0x7f02000b;
        public static final int d = 0x7f02000c;
        public static final int e = 0x7f02000d;
        public static final int eme = 0x7f02000e;
        public static final int imageView1 = 0x7f02000f;
        public static final int message = 0x7f020010;
        public static final int nik = 0x7f020011;
        public static final int solvez = 0x7f020012;
        public static final int tableLayout1 = 0x7f020013;
        public static final int tableRow1 = 0x7f020014;
        public static final int tableRow21 = 0x7f020015;
        public static final int tableRow22 = 0x7f020016;
        public static final int tableRow281 = 0x7f020017;
        public static final int tableRow3 = 0x7f020018;
        public static final int tr00 = 0x7f020019;
        public static final int tr1 = 0x7f02001a;
        public static final int tr3 = 0x7f02001b;
        public static final int tr4 = 0x7f02001c;
        public static final int tr4ch = 0x7f02001d;
        public static final int tr5 = 0x7f02001e;
        public static final int tr5f = 0x7f02001f;
        public static final int tr7 = 0x7f020020;
        public static final int yearb = 0x7f020021;
    }

    public static final class layout {
        private layout() {
        }

        public static final int app = 0x7f030000;
        public static final int appi = 0x7f030001;
    }

    public static final class string {
        private string() {
        }

        public static final int app_name = 0x7f040000;
        public static final int bu_continue = 0x7f040001;
        public static final int bu_exit = 0x7f040002;
        public static final int bu_how = 0x7f040003;
        public static final int bu_new = 0x7f040004;
        public static final int city = 0x7f040005;
        public static final int country = 0x7f040006;
        public static final int descr = 0x7f040007;
        public static final int eme = 0x7f040008;
        public static final int eng = 0x7f040009;
        public static final int ert = 0x7f04000a;
        public static final int intera = 0x7f04000b;
        public static final int menu_settings = 0x7f04000c;
        public static final int nik = 0x7f04000d;
        public static final int notp = 0x7f04000e;
        public static final int te12 = 0x7f04000f;
        public static final int te25 = 0x7f040010;
        public static final int te42 = 0x7f040011;
        public static final int te5 = 0x7f040012;
        public static final int te7 = 0x7f040013;
        public static final int tick = 0x7f040014;
        public static final int title_activity_main = 0x7f040015;
        public static final int tx1 = 0x7f040016;
        public static final int tx2 = 0x7f040017;
        public static final int tx3 = 0x7f040018;
        public static final int tx4 = 0x7f040019;
        public static final int tx5 = 0x7f04001a;
        public static final int tx6 = 0x7f04001b;
        public static final int txar = 0x7f04001c;
        public static final int txm = 0x7f04001d;
        public static final int yearb = 0x7f04001e;
    }

    public static final class style {
        private style() {
        }

        public static final int AppTheme = 0x7f050000;
    }
}
