package it.cysavia.remoteassist;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int bubble_mine = 2130968579;
        public static int bubble_theirs = 2130968580;
        public static int card = 2130968581;
        public static int btn_primary = 2130968578;
        public static int btn_ghost = 2130968577;
        public static int btn_danger = 2130968576;
        public static int input = 2130968589;
        public static int ic_launcher_fg = 2130968588;
    }

    public static final class color {
        private color() {}
        public static int bg = 2130837508;
        public static int panel = 2130837521;
        public static int border = 2130837509;
        public static int accent = 2130837504;
        public static int accent_soft = 2130837505;
        public static int fg = 2130837513;
        public static int muted = 2130837516;
        public static int ok = 2130837519;
        public static int warn = 2130837522;
        public static int err = 2130837512;
        public static int on_accent = 2130837520;
        public static int line = 2130837515;
        public static int icon_bg = 2130837514;
    }

    public static final class id {
        private id() {}
        public static int dev_id = 2131034165;
        public static int dev_pw = 2131034166;
        public static int btn_share = 2131034156;
        public static int btn_master = 2131034153;
        public static int btn_restricted = 2131034154;
        public static int btn_update = 2131034157;
        public static int update_card = 2131034202;
        public static int update_text = 2131034203;
        public static int control_card = 2131034162;
        public static int control_title = 2131034164;
        public static int control_text = 2131034163;
        public static int btn_control = 2131034152;
        public static int chat_card = 2131034158;
        public static int chat_list = 2131034160;
        public static int chat_input = 2131034159;
        public static int btn_send = 2131034155;
        public static int version = 2131034204;
        public static int state = 2131034184;
        public static int scroll = 2131034183;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 2131165184;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131230720;
    }

    public static final class style {
        private style() {}
        public static int Theme_RemoteAssist = 2131361797;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131296257;
        public static int remoteassist_channel_name = 2131296266;
        public static int remoteassist_channel_description = 2131296265;
        public static int remoteassist_notification_title = 2131296269;
        public static int remoteassist_notification_waiting = 2131296270;
        public static int remoteassist_notification_live = 2131296267;
        public static int remoteassist_notification_stop = 2131296268;
        public static int remotecontrol_service_label = 2131296272;
        public static int remotecontrol_service_description = 2131296271;
    }

    public static final class xml {
        private xml() {}
        public static int remotecontrol_accessibility_config = 2131492865;
        public static int file_paths = 2131492864;
    }
}
