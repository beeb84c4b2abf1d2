package com.talvelin.buaawifi;

public final class R {
    public static final class attr {
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f040000;
        public static final int activity_vertical_margin=0x7f040001;
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f020000;
    }
    public static final class id {
        public static final int action_info=0x7f06000e;
        public static final int action_login=0x7f06000d;
        public static final int brief_info_text=0x7f06000b;
        public static final int connect_button=0x7f060006;
        public static final int ip_addr=0x7f060002;
        public static final int ip_connecttime=0x7f060003;
        public static final int ip_force_logout=0x7f06000c;
        public static final int keep_password=0x7f060007;
        public static final int label_info=0x7f06000a;
        public static final int label_status=0x7f060008;
        public static final int password=0x7f060005;
        public static final int status_box=0x7f060009;
        public static final int tag_button_action=0x7f060000;
        public static final int tag_button_uname=0x7f060001;
        public static final int username=0x7f060004;
    }
    public static final class layout {
        public static final int activity_main=0x7f030000;
        public static final int ip_status=0x7f030001;
    }
    public static final class menu {
        public static final int main=0x7f080000;
    }
    public static final class string {
        public static final int action_settings=0x7f050001;
        public static final int app_name=0x7f050000;
        public static final int brief_info=0x7f05000c;
        public static final int button_connect=0x7f050003;
        public static final int button_disconnect=0x7f050004;
        public static final int keep_password=0x7f050009;
        public static final int logout=0x7f05000b;
        public static final int status=0x7f05000a;
        public static final int toast_connect_success=0x7f050002;
        public static final int toast_password_empty=0x7f050006;
        public static final int toast_user_droped=0x7f05000d;
        public static final int toast_username_empty=0x7f050005;
        public static final int user_name=0x7f050007;
        public static final int user_password=0x7f050008;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f070000;
        public static final int AppTheme=0x7f070001;
    }
}
