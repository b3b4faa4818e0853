package com.welvidex.qrcode;

public final class R {

    public static final class color {
        public static final int black_01 = 2131034112;
        public static final int black_02 = 2131034113;
        public static final int black_03 = 2131034114;
        public static final int blue_01 = 2131034115;
        public static final int blue_02 = 2131034116;
        public static final int blue_03 = 2131034117;
        public static final int blue_04 = 2131034118;
        public static final int consult_01 = 2131034121;
        public static final int consultfontcolor = 2131034122;
        public static final int gray_01 = 2131034128;
        public static final int gray_02 = 2131034129;
        public static final int gray_03 = 2131034130;
        public static final int gray_04 = 2131034131;
        public static final int gray_05 = 2131034132;
        public static final int gray_06 = 2131034133;
        public static final int gray_07 = 2131034134;
        public static final int gray_08 = 2131034135;
        public static final int gray_09 = 2131034136;
        public static final int green_01 = 2131034139;
        public static final int green_02 = 2131034140;
        public static final int green_03 = 2131034141;
        public static final int orange = 2131034145;
        public static final int red_01 = 2131034147;
        public static final int red_02 = 2131034148;
        public static final int red_03 = 2131034149;
        public static final int regbtncolor = 2131034150;
        public static final int transparent_01 = 2131034162;
        public static final int transparent_02 = 2131034163;
        public static final int transparent_03 = 2131034164;
        public static final int transparent_04 = 2131034165;
        public static final int transparent_05 = 2131034166;
        public static final int white_01 = 2131034171;
        public static final int white_02 = 2131034172;
        public static final int possible_result_points = 2131034146;
        public static final int result_view = 2131034151;
        public static final int viewfinder_mask = 2131034167;
    }

    public static final class drawable {
        public static final int mm_title_back_btn = 2130837583;
        public static final int mm_title_back_focused = 2130837584;
        public static final int mm_title_back_normal = 2130837585;
        public static final int mm_title_back_pressed = 2130837586;
        public static final int mm_title_bg_alpha = 2130837587;
    }

    public static final class id {
        public static final int about_version_code = 2131165184;
        public static final int encode_failed = 2131165189;
        public static final int encode_succeeded = 2131165190;
        public static final int gridview = 2131165191;
        public static final int include1 = 2131165209;
        public static final int search_book_contents_failed = 2131165196;
        public static final int search_book_contents_succeeded = 2131165197;
        public static final int split = 2131165198;
        public static final int webview = 2131165199;
        public static final int auto_focus = 2131165185;
        public static final int decode = 2131165186;
        public static final int decode_failed = 2131165187;
        public static final int decode_succeeded = 2131165188;
        public static final int launch_product_query = 2131165192;
        public static final int quit = 2131165193;
        public static final int restart_preview = 2131165194;
        public static final int return_scan_result = 2131165195;
        public static final int viewfinder_view = 2131165208;
        public static final int preview_view = 2131165207;
        public static final int errorLL = 2131165210;
        public static final int button_back = 2131165211;
        public static final int textview_title = 2131165212;
    }

    public static final class layout {
        public static final int activity_qrcode_capture = 2130903041;
        public static final int activity_title = 2130903042;
    }

    public static final class raw {
        public static final int qrcode_completed = 2130968578;
    }

    public static final class string {
        public static final int title_return = 2131230728;
        public static final int title_scan = 2131230729;
        public static final int app_name = 2131230720;
        public static final int text_scan = 2131230727;
    }
}
