package com.mineto.androidmvp;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int ic_anchor_profile = 2131165318;
        public static int ic_check_circle = 2131165326;
        public static int ic_chevron_right = 2131165327;
        public static int ic_feedback = 2131165330;
        public static int ic_knowledge = 2131165332;
        public static int ic_live_room = 2131165333;
        public static int ic_live_status = 2131165334;
        public static int ic_liveprep_broadcast = 2131165335;
        public static int ic_liveprep_check_circle = 2131165336;
        public static int ic_liveprep_chevron_right = 2131165337;
        public static int ic_liveprep_cloud = 2131165338;
        public static int ic_liveprep_danmaku = 2131165339;
        public static int ic_liveprep_explanation = 2131165340;
        public static int ic_liveprep_live_room = 2131165341;
        public static int ic_liveprep_microphone = 2131165342;
        public static int ic_liveprep_person = 2131165343;
        public static int ic_liveprep_qa = 2131165344;
        public static int ic_liveprep_voice = 2131165345;
        public static int ic_logout = 2131165346;
        public static int ic_script_strategy = 2131165354;
        public static int ic_settings = 2131165356;
        public static int ic_update = 2131165357;
        public static int ic_voice_pause = 2131165358;
        public static int ic_voice_play = 2131165359;
        public static int ic_voice_setting = 2131165360;
        public static int login_brand_signal_bg = 2131165362;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;

        private mipmap() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131755019;
        public static int AppTheme_Base = 2131755020;
        public static int SecondaryToolbarTitleTextAppearance = 2131755351;

        private style() {
        }
    }

    public static final class string {
        public static int app_name = 2131689500;

        private string() {
        }
    }
}
