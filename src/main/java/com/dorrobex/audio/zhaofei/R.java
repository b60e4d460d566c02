package com.dorrobex.audio.zhaofei;

public final class R {

    public static final class attr {
        public static final int fineness=0x7f010174;
        public static final int lineSpeed=0x7f01016d;
        public static final int maxVolume=0x7f010171;
        public static final int middleLine=0x7f01016a;
        public static final int middleLineHeight=0x7f01016b;
        public static final int rectInitHeight=0x7f010170;
        public static final int rectSpace=0x7f01016f;
        public static final int rectWidth=0x7f01016e;
        public static final int sensibility=0x7f010173;
        public static final int viewMode=0x7f010172;
        public static final int voiceLine=0x7f01016c;
    }


    public static final class id {
        public static final int five=0x7f0c004f;
        public static final int four=0x7f0c0050;
        public static final int line=0x7f0c004d;
        public static final int one=0x7f0c0051;
        public static final int rect=0x7f0c004e;
        public static final int three=0x7f0c0052;
        public static final int two=0x7f0c0053;
        public static final int voiceLineactivity=0x7f0c02af;
    }


    public static final class layout {
        public static final int mo_voiceline_view=0x7f0400a9;

    }


    public static final class string {

        public static final int app_name=0x7f070015;

    }

    public static final class styleable {
        public static final int[] voiceView={
            0x7f01016a, 0x7f01016b, 0x7f01016c, 0x7f01016d,
            0x7f01016e, 0x7f01016f, 0x7f010170, 0x7f010171,
            0x7f010172, 0x7f010173, 0x7f010174
        };
        public static final int voiceView_fineness=10;
        public static final int voiceView_lineSpeed=3;
        public static final int voiceView_maxVolume=7;
        public static final int voiceView_middleLine=0;
        public static final int voiceView_middleLineHeight=1;
        public static final int voiceView_rectInitHeight=6;
        public static final int voiceView_rectSpace=5;
        public static final int voiceView_rectWidth=4;
        public static final int voiceView_sensibility=9;
        public static final int voiceView_viewMode=8;
        public static final int voiceView_voiceLine=2;
    }
}
