package com.example.update.downUpdater;

public final class R {
    private R() {
    }
    public static final class anim {
        public static final int xupdate_app_window_in = 2130771998;
        public static final int xupdate_app_window_out = 2130771999;

        private anim() {
        }
    }
    public static final class attr {
        public static final int xnpb_current = 2130903397;
        public static final int xnpb_max = 2130903398;
        public static final int xnpb_reached_bar_height = 2130903399;
        public static final int xnpb_reached_color = 2130903400;
        public static final int xnpb_text_color = 2130903401;
        public static final int xnpb_text_offset = 2130903402;
        public static final int xnpb_text_size = 2130903403;
        public static final int xnpb_text_visibility = 2130903404;
        public static final int xnpb_unreached_bar_height = 2130903405;
        public static final int xnpb_unreached_color = 2130903406;

        private attr() {
        }
    }
    public static final class drawable {
        public static final int dialog_title_bg = 2131165370;
        public static final int dialog_update_bg = 2131165371;
        public static final int progressbar = 2131165394;
        public static final int rounded_bg_white = 2131165395;
        public static final int xupdate_bg_app_info = 2131165462;
        public static final int xupdate_bg_app_top = 2131165463;
        public static final int xupdate_icon_app_close = 2131165464;

        private drawable() {
        }
    }
    public static final class id {
        public static final int btn_update = 2131230777;
        public static final int down_msg_tip = 2131230851;
        public static final int goBacUpdate = 2131230879;
        public static final int invisible = 2131230897;
        public static final int iv_close = 2131230903;
        public static final int iv_top = 2131230912;
        public static final int line = 2131230917;
        public static final int ll_close = 2131230923;
        public static final int ll_top = 2131230926;
        public static final int progress_bar_h = 2131230958;
        public static final int progress_bg = 2131230959;
        public static final int tv_title = 2131231065;
        public static final int tv_update_info = 2131231066;
        public static final int visible = 2131231074;

        private id() {
        }
    }
    public static final class layout {
        public static final int xupdate_dialog_app = 2131361902;

        private layout() {
        }
    }
    public static final class string {
        public static final int app_updater_error_notification_content = 2131558440;
        public static final int app_updater_error_notification_content_re_download = 2131558441;
        public static final int app_updater_error_notification_title = 2131558442;
        public static final int app_updater_finish_notification_content = 2131558443;
        public static final int app_updater_finish_notification_title = 2131558444;
        public static final int app_updater_progress_notification_content = 2131558445;
        public static final int app_updater_progress_notification_title = 2131558446;
        public static final int app_updater_start_notification_content = 2131558447;
        public static final int app_updater_start_notification_title = 2131558448;
        public static final int xupdate_connecting_service = 2131558794;
        public static final int xupdate_download_complete = 2131558795;
        public static final int xupdate_error_check_apk_cache_dir_empty = 2131558796;
        public static final int xupdate_error_check_ignored_version = 2131558797;
        public static final int xupdate_error_check_json_empty = 2131558798;
        public static final int xupdate_error_check_net_request = 2131558799;
        public static final int xupdate_error_check_no_network = 2131558800;
        public static final int xupdate_error_check_no_new_version = 2131558801;
        public static final int xupdate_error_check_no_wifi = 2131558802;
        public static final int xupdate_error_check_parse = 2131558803;
        public static final int xupdate_error_check_updating = 2131558804;
        public static final int xupdate_error_download_failed = 2131558805;
        public static final int xupdate_error_download_permission_denied = 2131558806;
        public static final int xupdate_error_install_failed = 2131558807;
        public static final int xupdate_error_prompt_activity_destroy = 2131558808;
        public static final int xupdate_error_prompt_unknown = 2131558809;
        public static final int xupdate_lab_background_update = 2131558810;
        public static final int xupdate_lab_downloading = 2131558811;
        public static final int xupdate_lab_ignore = 2131558812;
        public static final int xupdate_lab_install = 2131558813;
        public static final int xupdate_lab_new_version_size = 2131558814;
        public static final int xupdate_lab_ready_update = 2131558815;
        public static final int xupdate_lab_update = 2131558816;
        public static final int xupdate_start_download = 2131558817;
        public static final int xupdate_tip_download_url_error = 2131558818;
        public static final int xupdate_tip_permissions_reject = 2131558819;

        private string() {
        }
    }
    public static final class style {
        public static final int update_theme_alert = 2131624316;

        private style() {
        }
    }
    public static final class styleable {
        public static final int[] XNumberProgressBar = {2130903397, 2130903398, 2130903399, 2130903400, 2130903401, 2130903402, 2130903403, 2130903404, 2130903405, 2130903406};
        public static final int XNumberProgressBar_xnpb_current = 0;
        public static final int XNumberProgressBar_xnpb_max = 1;
        public static final int XNumberProgressBar_xnpb_reached_bar_height = 2;
        public static final int XNumberProgressBar_xnpb_reached_color = 3;
        public static final int XNumberProgressBar_xnpb_text_color = 4;
        public static final int XNumberProgressBar_xnpb_text_offset = 5;
        public static final int XNumberProgressBar_xnpb_text_size = 6;
        public static final int XNumberProgressBar_xnpb_text_visibility = 7;
        public static final int XNumberProgressBar_xnpb_unreached_bar_height = 8;
        public static final int XNumberProgressBar_xnpb_unreached_color = 9;

        private styleable() {
        }
    }
    public static final class xml {
        public static final int app_updater_paths = 2131755008;

        private xml() {
        }
    }
}
