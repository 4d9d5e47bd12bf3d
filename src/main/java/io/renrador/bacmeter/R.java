package io.renrador.bacmeter;

public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int app_name = 2131820572;
        public static int tab_local = 2131820749;
        public static int tab_cloud = 2131820748;
        public static int bac_result = 2131820574;
        public static int no_bac_result = 2131820721;
        public static int reset_password = 2131820733;
        public static int reset_password_instructions = 2131820734;
        public static int reset_token = 2131820735;
        public static int new_password = 2131820719;
        public static int confirm_password = 2131820594;
        public static int cancel = 2131820589;
        public static int send = 2131820741;
        public static int no_serial = 2131820722;
        public static int login = 2131820613;
        public static int forgot_password = 2131820607;
        public static int back_to_login = 2131820575;
        public static int logout = 2131820615;
        public static int logout_confirmation = 2131820616;
        public static int yes = 2131820766;
        public static int no = 2131820720;
        public static int logging_out = 2131820612;
        public static int forgot_password_instructions = 2131820608;
        public static int email = 2131820601;
        public static int password = 2131820723;
        public static int login_subtitle = 2131820614;
        public static int device_status = 2131820599;
        public static int device_serial = 2131820598;
        public static int device_battery = 2131820597;
        public static int connect_breathalyzer = 2131820595;
        public static int disconnect = 2131820600;
        public static int status_disconnected = 2131820747;
        public static int status_connected = 2131820746;
        public static int title_results = 2131820761;
        public static int title_device = 2131820760;
        public static int ready_to_test = 2131820730;
        public static int take_test = 2131820750;
        public static int reminder_turn_off_device = 2131820731;
        public static int test_countdown = 2131820755;
        public static int test_warming_up = 2131820759;
        public static int test_get_ready = 2131820756;
        public static int test_blow = 2131820752;
        public static int test_blow_progress = 2131820753;
        public static int test_keep_blowing = 2131820757;
        public static int test_keep_blowing_progress = 2131820758;
        public static int test_analyzing = 2131820751;
        public static int test_complete = 2131820754;
        public static int uploading_video = 2131820765;
        public static int saving_test_result = 2131820736;
        public static int uploading_test_result = 2131820764;
        public static int upload_completed = 2131820762;
        public static int upload_failed = 2131820763;
        public static int preparing_upload = 2131820729;
        public static int requesting_upload_url = 2131820732;
        public static int settings = 2131820742;
    }

    public static final class color {
        private color() {}
        public static int black = 2131034148;
        public static int white = 2131034867;
        public static int purple_200 = 2131034848;
        public static int purple_500 = 2131034849;
        public static int purple_700 = 2131034850;
        public static int teal_200 = 2131034863;
        public static int teal_700 = 2131034864;
        public static int bac_safe = 2131034143;
        public static int bac_caution = 2131034141;
        public static int bac_danger = 2131034142;
    }

    public static final class dimen {
        private dimen() {}
        public static int activity_horizontal_margin = 2131099729;
        public static int activity_vertical_margin = 2131099730;
    }

    public static final class id {
        private id() {}
        public static int action_settings = 2131230788;
        public static int action_logout = 2131230782;
        public static int tab_layout = 2131231206;
        public static int view_pager = 2131231299;
        public static int progress_loading = 2131231121;
        public static int swipe_refresh_layout = 2131231203;
        public static int recycler_cloud_results = 2131231125;
        public static int recycler_local_results = 2131231126;
        public static int text_no_results = 2131231242;
        public static int bac_badge = 2131230810;
        public static int text_date = 2131231233;
        public static int bac_value = 2131230811;
        public static int text_app_version = 2131231229;
        public static int text_privacy_policy = 2131231244;
        public static int text_terms_of_service = 2131231249;
        public static int text_result_title = 2131231245;
        public static int text_video_title = 2131231251;
        public static int text_date_label = 2131231234;
        public static int text_id_label = 2131231238;
        public static int text_serial_label = 2131231247;
        public static int text_bac_label = 2131231230;
        public static int text_id = 2131231237;
        public static int text_serial = 2131231246;
        public static int text_email = 2131231235;
        public static int text_video_note = 2131231250;
        public static int video_view = 2131231297;
        public static int text_bac_value = 2131231231;
        public static int btnLogin = 2131230826;
        public static int navigation_results = 2131231070;
        public static int navigation_device = 2131231068;
        public static int layout_new_email = 2131230985;
        public static int edit_new_email = 2131230916;
        public static int layout_password = 2131230986;
        public static int edit_password = 2131230917;
        public static int switch_notifications = 2131231204;
        public static int nav_host_fragment_activity_main = 2131231059;
        public static int uploadProgressOverlay = 2131231291;
        public static int uploadTitleTextView = 2131231292;
        public static int uploadMessageTextView = 2131231289;
        public static int uploadProgressBar = 2131231290;
        public static int tvAppName = 2131231279;
        public static int tvLoginSubtitle = 2131231282;
        public static int tilEmail = 2131231259;
        public static int etEmail = 2131230926;
        public static int tilPassword = 2131231260;
        public static int etPassword = 2131230927;
        public static int tvForgotPassword = 2131231281;
        public static int progressBar = 2131231118;
        public static int nav_view = 2131231061;
        public static int serial_value = 2131231160;
        public static int battery_icon = 2131230814;
        public static int battery_value = 2131230816;
        public static int status_value = 2131231197;
        public static int button_connect = 2131230832;
        public static int test_progress_card = 2131231220;
        public static int test_progress_label = 2131231221;
        public static int btn_play = 2131230828;
        public static int btn_view_details = 2131230830;
        public static int camera_preview_card = 2131230839;
        public static int camera_preview = 2131230838;
        public static int card_result_info = 2131230843;
        public static int card_video = 2131230844;
        public static int button_view_details = 2131230835;
        public static int serial_label = 2131231159;
        public static int battery_label = 2131230815;
        public static int status_label = 2131231196;
        public static int button_disconnect = 2131230833;
        public static int card_about = 2131230841;
        public static int text_dashboard = 2131231232;
        public static int text_notifications = 2131231243;
        public static int button_take_test = 2131230834;
        public static int card_app_settings = 2131230842;
        public static int btnResetPassword = 2131230827;
        public static int tvResetSubtitle = 2131231283;
        public static int til_email_reset = 2131231262;
        public static int et_email_reset = 2131230929;
        public static int tvResetTitle = 2131231284;
        public static int video_thumbnail = 2131231296;
        public static int upload_progress_overlay = 2131231293;
        public static int tilToken = 2131231261;
        public static int container = 2131230868;
        public static int text_status = 2131231248;
        public static int etToken = 2131230928;
        public static int tilConfirmPassword = 2131231258;
        public static int etConfirmPassword = 2131230925;
        public static int device_status_card = 2131230893;
        public static int text_home = 2131231236;
        public static int mobile_navigation = 2131231026;
        public static int tvBackToLogin = 2131231280;
        public static int btn_reset_password = 2131230829;
    }

    public static final class xml {
        private xml() {}
        public static int backup_rules = 2132017152;
        public static int data_extraction_rules = 2132017153;
        public static int network_security_config = 2132017154;
    }

    public static final class drawable {
        private drawable() {}
        public static int app_icon = 2131165304;
        public static int ic_battery = 2131165321;
        public static int ic_dashboard_black_24dp = 2131165330;
        public static int ic_device_24dp = 2131165331;
        public static int ic_email = 2131165332;
        public static int ic_home_black_24dp = 2131165333;
        public static int ic_launcher_background = 2131165335;
        public static int ic_launcher_foreground = 2131165336;
        public static int ic_lock = 2131165337;
        public static int ic_notifications_black_24dp = 2131165345;
        public static int ic_results_24dp = 2131165346;
    }

    public static final class layout {
        private layout() {}
        public static int activity_login = 2131427356;
        public static int activity_main = 2131427357;
        public static int activity_reset_password = 2131427358;
        public static int activity_result_detail = 2131427359;
        public static int activity_settings = 2131427360;
        public static int dialog_change_email = 2131427377;
        public static int dialog_forgot_password = 2131427378;
        public static int dialog_loading = 2131427379;
        public static int fragment_cloud_results = 2131427380;
        public static int fragment_dashboard = 2131427381;
        public static int fragment_device = 2131427382;
        public static int fragment_home = 2131427383;
        public static int fragment_local_results = 2131427384;
        public static int fragment_notifications = 2131427385;
        public static int fragment_results = 2131427386;
        public static int item_result = 2131427387;
        public static int item_test_result = 2131427388;
        public static int layout_upload_progress = 2131427389;
    }

    public static final class menu {
        private menu() {}
        public static int bottom_nav_menu = 2131558400;
        public static int main_menu = 2131558401;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_round = 2131623937;
    }

    public static final class navigation {
        private navigation() {}
        public static int mobile_navigation = 2131689472;
    }

    public static final class style {
        private style() {}
        public static int Theme_BACMeter = 2131886626;
    }
}
