package com.sap.cloud.mobile.foundation;

/**
 * Resource identifiers used by the foundation library.
 */
public final class R {

    private R() {
    }

    /**
     * string resources enumeration
     */
    public static final class string {

        private string() {
        }

        public static final int authentication_required = 2131951709;
        public static final int basic_auth_message = 2131951717;
        public static final int log_in = 2131951974;
        public static final int cancel = 2131951735;
        public static final int cert_choose_alert = 2131951747;
        public static final int cert_file_type_error = 2131951748;
        public static final int cert_init_failed = 2131951749;
        public static final int cert_authentication_failed = 2131951746;
        public static final int cert_password_required = 2131951751;
        public static final int cert_input_passcode = 2131951750;
        public static final int theme_response_body_empty = 2131952368;
        public static final int theme_not_modified_response = 2131952367;
        public static final int theme_not_available = 2131952366;
        public static final int theme_zip_path_traversal_vulnerability = 2131952369;
        public static final int theme_file_unzip_failure = 2131952365;
        public static final int sdk_unknown_error = 2131952294;
        public static final int push_channel_name = 2131952240;
        public static final int username = 2131952388;
        public static final int password = 2131952186;
        public static final int usage_upload_failed_message = 2131952384;
        public static final int usage_upload_too_frequent = 2131952385;
        public static final int usage_upload_empty_data = 2131952383;
        public static final int user_session_not_match = 2131952387;
        public static final int log_retry_too_many_times = 2131951975;
        public static final int push_text = 2131952244;
        public static final int push_message = 2131952243;
        public static final int push_channel_id = 2131952239;
        public static final int push_error = 2131952241;
        public static final int push_invalid_push_format = 2131952242;
        public static final int push_token_upload_failed_detail = 2131952245;
        public static final int push_badge_channel_name = 2131952238;
        public static final int push_badge_channel_description = 2131952237;
        public static final int hintPassword = 2131951935;
    }

    /**
     * dimension resources enumeration
     */
    public static final class dimen {

        private dimen() {
        }

        public static final int h1_text_size = 2131165576;
        public static final int h2_text_size = 2131165578;
        public static final int body1_text_size = 2131165315;
        public static final int address_url_font_size = 2131165269;
        public static final int touch_target_height = 2131166547;
    }

    /**
     * color resources enumeration
     */
    public static final class color {

        private color() {
        }

        public static final int slightly_darker_grey = 2131100764;

        public static final int dialog_colorAccent = 2131099807;
        public static final int dialog_background_color = 2131099805;
        public static final int dialog_text_color = 2131099808;
        public static final int dialog_base_text = 2131099806;

        public static final int webview_bac = 2131100801;
    }

    /**
     * layout resources enumeration
     */
    public static final class layout {

        private layout() {
        }

        public static final int dialog_credentials = 2131558499;
        public static final int activity_user_logout = 2131558454;
        public static final int activity_webview = 2131558455;
        public static final int dialog_input_credentials = 2131558500;
    }

    /**
     * id resources enumeration
     */
    public static final class id {

        private id() {
        }

        public static final int username = 2131362796;
        public static final int password = 2131362465;
        public static final int toolbarConstraintLayout = 2131362769;
        public static final int addressUri = 2131361900;

        public static final int btnPre = 2131361981;
        public static final int btnNext = 2131361980;
        public static final int webview = 2131362808;

    }

    /**
     * style resources enumeration
     */
    public static final class style {

        private style() {
        }

        public static final int DialogButtonStyle = 2132017438;
        public static final int Certificate_Dialog = 2132017434;
        public static final int Certificate_Input_EditText = 2132017435;
        public static final int Body1 = 2132017429;
        public static final int Body1_TextAppearance = 2132017430;
        public static final int H1 = 2132017535;
        public static final int H1_TextAppearance = 2132017536;
        public static final int H2 = 2132017537;
        public static final int H2_TextAppearance = 2132017538;
        public static final int AlertDialogTitleStyle = 2132017155;
        public static final int AlertDialogBodyStyle = 2132017154;

        public static final int WebView_Theme = 2132018133;

    }

    /**
     * drawable resources enumeration
     */
    public static final class drawable {

        private drawable() {
        }

        public static final int ic_keyboard_arrow_left_disabled = 2131230973;
        public static final int ic_keyboard_arrow_right_disabled = 2131230975;
        public static final int selector_webview_navigation_pre = 2131231198;
        public static final int selector_webview_navigation_next = 2131231197;
        public static final int ic_keyboard_arrow_left = 2131230972;
        public static final int ic_keyboard_arrow_right = 2131230974;

    }

    /**
     * attr resources enumeration
     */
    public static final class attr {

        private attr() {
        }

        public static final int foundation_webview_navigation_background_color = 2130969229;
    }
}
