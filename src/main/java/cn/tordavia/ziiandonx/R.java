package cn.tordavia.ziiandonx;

/**
 * 自动生成的资源类
 * 包含应用程序中所有资源的ID定义
 */
public final class R {
    private R() {}

    /**
     * 颜色资源ID定义
     */
    public static final class color {
        private color() {}
        public static final int black = 0x7f050021;
        public static final int gray_333 = 0x7f050060;
        public static final int gray_666 = 0x7f050061;
        public static final int gray_888 = 0x7f050062;
        public static final int gray_AAA = 0x7f050063;
        public static final int gray_CCC = 0x7f050064;
        public static final int gray_DDD = 0x7f050065;
        public static final int gray_EEE = 0x7f050066;
        public static final int green = 0x7f050067;
        public static final int green_50 = 0x7f050068;
        public static final int orange = 0x7f05023f;
        public static final int orange_50 = 0x7f050240;
        public static final int primary = 0x7f050241;
        public static final int primary_10 = 0x7f050242;
        public static final int primary_50 = 0x7f050243;
        public static final int primary_80 = 0x7f050244;
        public static final int red = 0x7f05024e;
        public static final int red_50 = 0x7f05024f;
        public static final int second = 0x7f050252;
        public static final int second_10 = 0x7f050253;
        public static final int second_50 = 0x7f050254;
        public static final int second_80 = 0x7f050255;
        public static final int transparent = 0x7f050265;
        public static final int white = 0x7f050269;
        public static final int white_10 = 0x7f05026a;
        public static final int white_50 = 0x7f05026b;
    }

    /**
     * 可绘制资源ID定义
     */
    public static final class drawable {
        private drawable() {}
        public static final int btn_primary_normal = 0x7f07005b;
        public static final int btn_primary_press = 0x7f07005c;
        public static final int btn_primary_shape = 0x7f07005d;
        public static final int btn_second_normal = 0x7f070062;
        public static final int btn_second_press = 0x7f070063;
        public static final int btn_second_shape = 0x7f070064;
        public static final int input_block_style = 0x7f070073;
        public static final int input_cursor_style = 0x7f070074;
        public static final int pg_initing_shape = 0x7f07009e;
        public static final int sw_thumb_off = 0x7f0700a1;
        public static final int sw_thumb_on = 0x7f0700a2;
        public static final int sw_thumb_shape = 0x7f0700a3;
        public static final int sw_track_off = 0x7f0700a4;
        public static final int sw_track_on = 0x7f0700a5;
        public static final int sw_track_shape = 0x7f0700a6;
    }

    /**
     * ID资源ID定义
     */
    public static final class id {
        private id() {}
        public static final int config_btn_back = 0x7f080083;
        public static final int config_btn_save = 0x7f080084;
        public static final int config_et_server_host = 0x7f080085;
        public static final int config_et_server_message_port = 0x7f080086;
        public static final int config_et_server_web_port = 0x7f080087;
        public static final int config_sw_photo_quality_high_selected = 0x7f080088;
        public static final int config_tv_message = 0x7f080089;
        public static final int exit_iv_config = 0x7f0800c5;
        public static final int exit_ll_config = 0x7f0800c6;
        public static final int exit_tv_app_name = 0x7f0800c7;
        public static final int exit_tv_progress = 0x7f0800c8;
        public static final int message_btn_exit = 0x7f08011f;
        public static final int message_iv_image = 0x7f080120;
        public static final int message_tv_message = 0x7f080121;
        public static final int message_tv_status = 0x7f080122;
        public static final int message_tv_title = 0x7f080123;
        public static final int permission_activity_tv_description = 0x7f08016a;
        public static final int photo_btn_cancel = 0x7f08016b;
        public static final int photo_btn_take_photo = 0x7f08016c;
        public static final int photo_ttv_camera_view = 0x7f08016d;
        public static final int photo_tv_camera_size = 0x7f08016e;
        public static final int privacy_btn_agree = 0x7f080172;
        public static final int privacy_btn_cancel = 0x7f080173;
        public static final int privacy_tv_title = 0x7f080174;
        public static final int privacy_wv_web_view = 0x7f080175;
        public static final int scan_btn_back = 0x7f080195;
        public static final int scan_ttv_camera_view = 0x7f080196;
        public static final int scan_tv_camera_size = 0x7f080197;
        public static final int start_iv_config = 0x7f0801cc;
        public static final int start_ll_config = 0x7f0801cd;
        public static final int start_pg_init_progress = 0x7f0801ce;
        public static final int start_tv_app_name = 0x7f0801cf;
        public static final int start_tv_copyright = 0x7f0801d0;
        public static final int start_tv_init_progress = 0x7f0801d1;
        public static final int upgrade_pg_download_progress = 0x7f080213;
        public static final int upgrade_tv_app_name = 0x7f080214;
        public static final int upgrade_tv_download_progress = 0x7f080215;
        public static final int web_error_btn_reload = 0x7f080221;
        public static final int web_error_tv_code = 0x7f080222;
        public static final int web_error_tv_content = 0x7f080223;
        public static final int web_error_tv_title = 0x7f080224;
        public static final int web_error_tv_url = 0x7f080225;
        public static final int web_srl_swipe_refresh_layout = 0x7f080226;
        public static final int web_wv_web_view = 0x7f080227;
    }

    /**
     * 布局资源ID定义
     */
    public static final class layout {
        private layout() {}
        public static final int activity_config = 0x7f0b001c;
        public static final int activity_exit = 0x7f0b001e;
        public static final int activity_permission = 0x7f0b001f;
        public static final int activity_photo = 0x7f0b0020;
        public static final int activity_privacy = 0x7f0b0021;
        public static final int activity_scan = 0x7f0b0022;
        public static final int activity_start = 0x7f0b0023;
        public static final int activity_upgrade = 0x7f0b0024;
        public static final int activity_web = 0x7f0b0025;
        public static final int activity_web_error = 0x7f0b0026;
        public static final int service_message = 0x7f0b0079;
    }

    /**
     * 多版本分辨率图片资源ID定义
     */
    public static final class mipmap {
        private mipmap() {}
        public static final int background = 0x7f0d0000;
        public static final int close_black = 0x7f0d0001;
        public static final int close_white = 0x7f0d0002;
        public static final int face_recognition_black = 0x7f0d0003;
        public static final int face_recognition_blue = 0x7f0d0004;
        public static final int face_recognition_white = 0x7f0d0005;
        public static final int home_black = 0x7f0d0006;
        public static final int home_white = 0x7f0d0007;
        public static final int launcher = 0x7f0d0008;
        public static final int logo_blue = 0x7f0d0009;
        public static final int logo_white = 0x7f0d000a;
        public static final int logo_tordavia = 0x7f0d000b;
        public static final int setting_black = 0x7f0d000c;
        public static final int setting_blue = 0x7f0d000d;
        public static final int setting_white = 0x7f0d000e;
    }

    /**
     * 原始二进制文件资源ID定义
     */
    public static final class raw {
        private raw() {}
        public static final int mute = 0x7f0f0000;
        public static final int tone = 0x7f0f0001;
    }

    /**
     * 字符串资源ID定义
     */
    public static final class string {
        private string() {}
        public static final int app_copyright = 0x7f10001c;
        public static final int app_name = 0x7f10001d;
        public static final int config_button_back = 0x7f100027;
        public static final int config_button_save = 0x7f100028;
        public static final int config_button_server_check = 0x7f100029;
        public static final int config_photo_quality_high_selected = 0x7f10002a;
        public static final int config_server_check_error = 0x7f10002b;
        public static final int config_server_check_sucess = 0x7f10002c;
        public static final int config_server_host = 0x7f10002d;
        public static final int config_server_message_port = 0x7f10002e;
        public static final int config_server_title = 0x7f10002f;
        public static final int config_server_web_port = 0x7f100030;
        public static final int config_title = 0x7f100031;
        public static final int exit_progress = 0x7f100034;
        public static final int message_button_exit = 0x7f10008c;
        public static final int message_log = 0x7f10008d;
        public static final int message_status = 0x7f10008e;
        public static final int message_title = 0x7f10008f;
        public static final int permission_check = 0x7f1000b9;
        public static final int permission_error = 0x7f1000ba;
        public static final int permission_error_CAMERA = 0x7f1000bb;
        public static final int permission_error_INTERNET = 0x7f1000bc;
        public static final int permission_error_READ_EXTERNAL_STORAGE = 0x7f1000bd;
        public static final int permission_error_READ_PHONE_STATE = 0x7f1000be;
        public static final int permission_error_WRITE_EXTERNAL_STORAGE = 0x7f1000bf;
        public static final int permission_request_camera = 0x7f1000c0;
        public static final int permission_request_internet = 0x7f1000c1;
        public static final int permission_request_storage = 0x7f1000c2;
        public static final int permission_success = 0x7f1000c3;
        public static final int photo_button_cancel = 0x7f1000c4;
        public static final int photo_button_take_photo = 0x7f1000c5;
        public static final int photo_button_upload = 0x7f1000c6;
        public static final int photo_title = 0x7f1000c7;
        public static final int privacy_button_agree = 0x7f1000c8;
        public static final int privacy_button_cancel = 0x7f1000c9;
        public static final int privacy_title = 0x7f1000ca;
        public static final int scan_button_back = 0x7f1000cd;
        public static final int scan_title = 0x7f1000ce;
        public static final int start_progress_config_load = 0x7f1000d0;
        public static final int start_progress_finished = 0x7f1000d1;
        public static final int start_progress_permission_check = 0x7f1000d2;
        public static final int start_progress_privacy_check = 0x7f1000d3;
        public static final int start_progress_server_check = 0x7f1000d4;
        public static final int start_progress_server_check_error = 0x7f1000d5;
        public static final int start_progress_server_check_retry = 0x7f1000d6;
        public static final int start_progress_server_not_active = 0x7f1000d7;
        public static final int start_progress_server_not_support = 0x7f1000d8;
        public static final int start_progress_upgrade_check = 0x7f1000d9;
        public static final int upgrade_download = 0x7f1000dc;
        public static final int upgrade_download_error = 0x7f1000dd;
        public static final int web_error_button_reload = 0x7f1000f5;
        public static final int web_error_code = 0x7f1000f6;
        public static final int web_error_content = 0x7f1000f7;
        public static final int web_error_title = 0x7f1000f8;
        public static final int web_error_url = 0x7f1000f9;
        public static final int web_exit_click_again = 0x7f1000fa;
        public static final int web_file_choose = 0x7f1000fb;
    }

    /**
     * 样式资源ID定义
     */
    public static final class style {
        private style() {}
        public static final int CameraTheme = 0x7f110112;
        public static final int ConfigTheme = 0x7f110116;
        public static final int EditViewTheme = 0x7f110117;
        public static final int PermissionTheme = 0x7f11012c;
        public static final int WebTheme = 0x7f1102a4;
    }

    /**
     * XML资源ID定义
     */
    public static final class xml {
        private xml() {}
        public static final int backup_rules = 0x7f130000;
        public static final int data_extraction_rules = 0x7f130001;
        public static final int file_paths = 0x7f130002;
    }
}
