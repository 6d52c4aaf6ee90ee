package com.telnoro;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int background_landscape=0x7f020000;
        public static final int background_portrait=0x7f020001;
        public static final int banner=0x7f020002;
        public static final int button_info=0x7f020003;
        public static final int button_info_opened=0x7f020004;
        public static final int button_msg=0x7f020005;
        public static final int button_msg_on=0x7f020006;
        public static final int button_msg_opened=0x7f020007;
        public static final int button_sos=0x7f020008;
        public static final int button_sos_disabled=0x7f020009;
        public static final int button_sos_pressed=0x7f02000a;
        public static final int gps_off=0x7f02000b;
        public static final int gps_on=0x7f02000c;
        public static final int icon=0x7f02000d;
        public static final int info_image_left=0x7f02000e;
        public static final int info_image_right=0x7f02000f;
        public static final int logo=0x7f020010;
        public static final int message_new=0x7f020011;
        public static final int message_old=0x7f020012;
        public static final int online_off=0x7f020013;
        public static final int online_on=0x7f020014;
        public static final int popup_background_left=0x7f020015;
        public static final int popup_background_message=0x7f020016;
        public static final int popup_background_right=0x7f020017;
        public static final int sos=0x7f020018;
        public static final int sos_widget=0x7f020019;
    }
    public static final class id {
        public static final int bottom_bar=0x7f070004;
        public static final int container=0x7f070003;
        public static final int gps_icon=0x7f070005;
        public static final int info_icon=0x7f070001;
        public static final int info_scroll=0x7f070008;
        public static final int message_container=0x7f07000c;
        public static final int message_scroll=0x7f07000b;
        public static final int messages_container=0x7f07000a;
        public static final int messages_icon=0x7f070002;
        public static final int messages_scroll=0x7f070009;
        public static final int online_icon=0x7f070006;
        public static final int sos=0x7f070007;
        public static final int top_bar=0x7f070000;
    }
    public static final class layout {
        public static final int main=0x7f030000;
        public static final int widget=0x7f030001;
    }
    public static final class raw {
        public static final int certificate=0x7f050000;
    }
    public static final class string {
        public static final int app_name=0x7f060000;
        public static final int info_caption=0x7f060002;
        public static final int info_footer=0x7f060007;
        public static final int info_text1=0x7f060003;
        public static final int info_text2=0x7f060004;
        public static final int info_text3=0x7f060005;
        public static final int info_text4=0x7f060006;
        public static final int info_title=0x7f060001;
    }
    public static final class xml {
        public static final int widget_info=0x7f040000;
    }
}
