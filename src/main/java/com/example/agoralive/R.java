package com.example.agoralive;

public final class R {
    public static final class drawable {
        public static final int mo_agora_btn_camera = 0x7f0201cb;
        public static final int mo_agora_btn_camera_on = 0x7f0201cc;
        public static final int mo_agora_btn_endcall = 0x7f0201cd;
        public static final int mo_agora_btn_free = 0x7f0201ce;
        public static final int mo_agora_btn_free_on = 0x7f0201cf;
        public static final int mo_agora_btn_voice_mute = 0x7f0201d0;
        public static final int mo_agora_btn_voice_mute_on = 0x7f0201d1;
        public static final int mo_agora_icon_default_avatar = 0x7f0201d2;
        public static final int mo_agora_icon_speak = 0x7f0201d3;
    }
}
