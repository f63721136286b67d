package com.prinodor.wallpaper.makibee.free;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int background=0x7f020000;
        public static final int book1=0x7f020001;
        public static final int book2=0x7f020002;
        public static final int book3=0x7f020003;
        public static final int book4=0x7f020004;
        public static final int bright=0x7f020005;
        public static final int eye1=0x7f020006;
        public static final int eye2=0x7f020007;
        public static final int eye3=0x7f020008;
        public static final int falling1=0x7f020009;
        public static final int falling2=0x7f02000a;
        public static final int falling3=0x7f02000b;
        public static final int falling4=0x7f02000c;
        public static final int falling5=0x7f02000d;
        public static final int falling7=0x7f02000e;
        public static final int icon=0x7f02000f;
        public static final int sleep1=0x7f020010;
        public static final int sleep2=0x7f020011;
        public static final int tail1=0x7f020012;
        public static final int tail2=0x7f020013;
        public static final int tail3=0x7f020014;
        public static final int wake1=0x7f020015;
        public static final int wake2=0x7f020016;
        public static final int wake3=0x7f020017;
    }
    public static final class id {
        public static final int TextView01=0x7f060000;
    }
    public static final class layout {
        public static final int additional_preferences=0x7f030000;
        public static final int main=0x7f030001;
    }
    public static final class string {
        public static final int app_name=0x7f050000;
        public static final int description=0x7f050001;
    }
    public static final class xml {
        public static final int wallpaper=0x7f040000;
        public static final int wallpaper_settings=0x7f040001;
    }
}
