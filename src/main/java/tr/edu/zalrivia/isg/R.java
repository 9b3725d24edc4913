package tr.edu.zalrivia.isg;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    private R() {}

    public static final class color {
        public static int simge_zemin=0x7f020006;
        public static int zemin=0x7f020007;

        private color() {}
    }
    public static final class drawable {
        public static int simge_on=0x7f040013;

        private drawable() {}
    }
    public static final class mipmap {
        public static int ic_launcher=0x7f080000;

        private mipmap() {}
    }
    public static final class string {
        public static int app_name=0x7f090001;
        public static int esitleme_dosyasi=0x7f090009;
        public static int klasor=0x7f09000a;

        private string() {}
    }
    public static final class style {
        public static int Tema=0x7f0a0000;

        private style() {}
    }
    public static final class xml {
        public static int dosya_yollari=0x7f0c0000;

        private xml() {}
    }
}
