package com.valnetec.pox;

public final class R {
    public static final class attr {
        public static final int enableAudioFocus = 0x7f010161;
        public static final int looping = 0x7f010160;
        public static final int playerBackgroundColor = 0x7f010163;
        public static final int screenScaleType = 0x7f010162;
    }
    public static final class id {
        public static final int type_16_9 = 0x7f0c0047;
        public static final int type_4_3 = 0x7f0c0048;
        public static final int type_center_crop = 0x7f0c0049;
        public static final int type_default = 0x7f0c004a;
        public static final int type_match_parent = 0x7f0c004b;
        public static final int type_original = 0x7f0c004c;
    }
    public static final class string {
        public static final int app_name = 0x7f070015;
    }
    public static final class styleable {
        public static final int[] VideoView = { 0x7f010160, 0x7f010161, 0x7f010162, 0x7f010163 };
        public static final int VideoView_enableAudioFocus = 1;
        public static final int VideoView_looping = 0;
        public static final int VideoView_playerBackgroundColor = 3;
        public static final int VideoView_screenScaleType = 2;
    }
}
