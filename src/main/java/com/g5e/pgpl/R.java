package com.g5e.pgpl;

public final class R {
    private R() { }

    public static final class attr {
        public static int com_facebook_auxiliary_view_position = 2130968677;
        public static int com_facebook_foreground_color        = 2130968678;
        public static int com_facebook_horizontal_alignment    = 2130968679;
        public static int com_facebook_object_id               = 2130968680;
        public static int com_facebook_object_type             = 2130968681;
        public static int com_facebook_style                   = 2130968682;

        private attr() { }
    }

    public static final class color {
        public static int com_facebook_blue                              = 2131099697;
        public static int com_facebook_button_background_color           = 2131099698;
        public static int com_facebook_button_background_color_disabled   = 2131099699;
        public static int com_facebook_button_background_color_pressed    = 2131099700;
        public static int com_facebook_button_send_background_color       = 2131099701;
        public static int com_facebook_button_send_background_color_pressed = 2131099702;
        public static int com_facebook_button_text_color                  = 2131099703;
        public static int com_facebook_device_auth_text                   = 2131099704;
        public static int com_facebook_likeboxcountview_border_color      = 2131099705;
        public static int com_facebook_likeboxcountview_text_color        = 2131099706;
        public static int com_facebook_likeview_text_color                = 2131099707;
        public static int com_facebook_messenger_blue                     = 2131099708;
        public static int com_facebook_primary_button_disabled_text_color = 2131099709;
        public static int com_facebook_primary_button_pressed_text_color  = 2131099710;
        public static int com_facebook_primary_button_text_color          = 2131099711;
        public static int com_facebook_send_button_text_color             = 2131099712;
        public static int com_smart_login_code                            = 2131099713;

        private color() { }
    }

    public static final class dimen {
        public static int com_facebook_auth_dialog_corner_radius         = 2131165270;
        public static int com_facebook_auth_dialog_corner_radius_oversized = 2131165271;
        public static int com_facebook_button_corner_radius              = 2131165272;
        public static int com_facebook_likeboxcountview_border_radius    = 2131165273;
        public static int com_facebook_likeboxcountview_border_width     = 2131165274;
        public static int com_facebook_likeboxcountview_caret_height     = 2131165275;
        public static int com_facebook_likeboxcountview_caret_width      = 2131165276;
        public static int com_facebook_likeboxcountview_text_padding     = 2131165277;
        public static int com_facebook_likeboxcountview_text_size        = 2131165278;
        public static int com_facebook_likeview_edge_padding             = 2131165279;
        public static int com_facebook_likeview_internal_padding         = 2131165280;
        public static int com_facebook_likeview_text_size                = 2131165281;

        private dimen() { }
    }

    public static final class drawable {
        public static int com_facebook_auth_dialog_background              = 2131230807;
        public static int com_facebook_auth_dialog_cancel_background       = 2131230808;
        public static int com_facebook_auth_dialog_header_background       = 2131230809;
        public static int com_facebook_button_background                   = 2131230810;
        public static int com_facebook_button_icon                         = 2131230811;
        public static int com_facebook_button_like_background              = 2131230812;
        public static int com_facebook_button_like_icon_selected           = 2131230813;
        public static int com_facebook_button_send_background              = 2131230814;
        public static int com_facebook_button_send_icon_blue               = 2131230815;
        public static int com_facebook_button_send_icon_white              = 2131230816;
        public static int com_facebook_close                               = 2131230817;
        public static int com_facebook_favicon_blue                        = 2131230818;
        public static int com_facebook_send_button_icon                    = 2131230819;

        private drawable() { }
    }

    public static final class id {
        public static int bottom                       = 2131296323;
        public static int box_count                    = 2131296324;
        public static int button                       = 2131296330;
        public static int cancel_button                = 2131296332;
        public static int center                       = 2131296333;
        public static int com_facebook_device_auth_instructions  = 2131296339;
        public static int com_facebook_fragment_container        = 2131296340;
        public static int com_facebook_login_fragment_progress_bar = 2131296341;
        public static int com_facebook_smart_instructions_0      = 2131296342;
        public static int com_facebook_smart_instructions_or     = 2131296343;
        public static int confirmation_code            = 2131296344;
        public static int inline                       = 2131296369;
        public static int left                         = 2131296371;
        public static int open_graph                   = 2131296388;
        public static int page                         = 2131296389;
        public static int progress_bar                 = 2131296391;
        public static int right                        = 2131296396;
        public static int standard                     = 2131296424;
        public static int top                          = 2131296449;
        public static int unknown                      = 2131296453;

        private id() { }
    }

    public static final class layout {
        public static int com_facebook_activity_layout               = 2131492894;
        public static int com_facebook_device_auth_dialog_fragment   = 2131492895;
        public static int com_facebook_login_fragment                = 2131492896;
        public static int com_facebook_smart_device_dialog_fragment  = 2131492897;

        private layout() { }
    }

    public static final class string {
        public static int com_facebook_device_auth_instructions            = 2131689502;
        public static int com_facebook_image_download_unknown_error        = 2131689503;
        public static int com_facebook_internet_permission_error_message   = 2131689504;
        public static int com_facebook_internet_permission_error_title     = 2131689505;
        public static int com_facebook_like_button_liked                  = 2131689506;
        public static int com_facebook_like_button_not_liked              = 2131689507;
        public static int com_facebook_loading                            = 2131689508;
        public static int com_facebook_loginview_cancel_action            = 2131689509;
        public static int com_facebook_loginview_log_in_button            = 2131689510;
        public static int com_facebook_loginview_log_in_button_continue   = 2131689511;
        public static int com_facebook_loginview_log_in_button_long       = 2131689512;
        public static int com_facebook_loginview_log_out_action           = 2131689513;
        public static int com_facebook_loginview_log_out_button           = 2131689514;
        public static int com_facebook_loginview_logged_in_as             = 2131689515;
        public static int com_facebook_loginview_logged_in_using_facebook = 2131689516;
        public static int com_facebook_send_button_text                   = 2131689517;
        public static int com_facebook_share_button_text                  = 2131689518;
        public static int com_facebook_smart_device_instructions          = 2131689519;
        public static int com_facebook_smart_device_instructions_or       = 2131689520;
        public static int com_facebook_smart_login_confirmation_cancel    = 2131689521;
        public static int com_facebook_smart_login_confirmation_continue_as = 2131689522;
        public static int com_facebook_smart_login_confirmation_title     = 2131689523;
        public static int com_facebook_tooltip_default                    = 2131689524;
        public static int com_g5e_pgpl_asset_statements                   = 2131689525;

        private string() { }
    }

    public static final class style {
        public static int com_facebook_activity_theme        = 2131755363;
        public static int com_facebook_auth_dialog           = 2131755364;
        public static int com_facebook_auth_dialog_instructions_textview = 2131755365;
        public static int com_facebook_button                = 2131755366;
        public static int com_facebook_button_like           = 2131755367;
        public static int com_facebook_button_send           = 2131755368;
        public static int com_facebook_button_share          = 2131755369;

        private style() { }
    }

    public static final class styleable {
        public static int   com_facebook_like_view_com_facebook_auxiliary_view_position;
        public static int   com_facebook_like_view_com_facebook_foreground_color = 1;
        public static int   com_facebook_like_view_com_facebook_horizontal_alignment = 2;
        public static int   com_facebook_like_view_com_facebook_object_id = 3;
        public static int   com_facebook_like_view_com_facebook_object_type = 4;
        public static int   com_facebook_like_view_com_facebook_style = 5;
        public static int[] com_facebook_like_view = {2130968677, 2130968678, 2130968679, 2130968680, 2130968681,
                2130968682};

        private styleable() { }
    }
}
