package com.dravato.vnp2;

public final class R {
    private R() {
    }

    public static final class anim {
        public static int bottom_in = 0x7f01000c;
        public static int bottom_out = 0x7f01000d;
        public static int push_left_in = 0x7f010025;
        public static int push_left_out = 0x7f010026;
        public static int push_right_in = 0x7f010027;
        public static int push_right_out = 0x7f010028;
        public static int push_up_in = 0x7f010029;
        public static int push_up_out = 0x7f01002a;
        public static int slide_in_right = 0x7f01002b;
        public static int slider_out_left = 0x7f01002c;
        public static int top_in = 0x7f01002f;
        public static int top_out = 0x7f010030;

        private anim() {
        }
    }

    public static final class animator {
        public static int info = 0x7f020003;

        private animator() {
        }
    }

    public static final class color {
        public static int JYL_GREEN = 0x7f050000;
        public static int NAVIGATION_BAR_BACKGROUND = 0x7f050001;
        public static int bar = 0x7f050020;
        public static int black_overlay = 0x7f050021;
        public static int busy_indicator = 0x7f05002a;
        public static int button_normal = 0x7f05002d;
        public static int button_pressed = 0x7f05002e;
        public static int canvas = 0x7f050030;
        public static int cell_pressed = 0x7f050035;
        public static int cell_white = 0x7f050036;
        public static int colorAccent = 0x7f050038;
        public static int colorPrimary = 0x7f050039;
        public static int colorPrimaryDark = 0x7f05003a;
        public static int defaultBorderFlagColor = 0x7f050047;
        public static int defaultContentColor = 0x7f050048;
        public static int error_message = 0x7f050075;
        public static int page_indicator = 0x7f0500dd;
        public static int pressed_bg = 0x7f0500de;
        public static int seek_progress = 0x7f0500ef;
        public static int seek_thumb = 0x7f0500f0;
        public static int text_border_focused = 0x7f0500fc;
        public static int text_border_normal = 0x7f0500fd;
        public static int text_border_pressed = 0x7f0500fe;
        public static int text_normal = 0x7f050100;
        public static int text_pressed = 0x7f050101;
        public static int thumbnail_selected_background = 0x7f050102;
        public static int toolbar = 0x7f050105;
        public static int transparent_gray = 0x7f050109;
        public static int windowBackground = 0x7f05010b;

        private color() {
        }
    }

    public static final class dimen {
        public static int activity_horizontal_margin = 0x7f06004f;
        public static int activity_vertical_margin = 0x7f060050;
        public static int billing_window_width = 0x7f060053;
        public static int downloaded_preview_image_height = 0x7f060092;
        public static int downloaded_preview_image_width = 0x7f060093;
        public static int fab_margin = 0x7f060094;
        public static int google_1x = 0x7f060098;
        public static int nav_header_height = 0x7f060139;
        public static int nav_header_vertical_spacing = 0x7f06013a;
        public static int page_preview_size = 0x7f06014a;
        public static int preview_button_height = 0x7f06014b;
        public static int preview_button_text_size = 0x7f06014c;
        public static int preview_image_height = 0x7f06014d;
        public static int preview_image_width = 0x7f06014e;
        public static int row_downloaded_magazine_large_text_size = 0x7f060150;
        public static int row_downloaded_magazine_small_text_size = 0x7f060151;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int background_auction_table = 0x7f07005f;
        public static int background_input_text = 0x7f070060;
        public static int bill = 0x7f070061;
        public static int busy = 0x7f07006b;
        public static int cash = 0x7f07006c;
        public static int ccp_down_arrow = 0x7f07006d;
        public static int ccp_selectable_bg = 0x7f07006e;
        public static int chess_game = 0x7f07006f;
        public static int color_state_profile_choices = 0x7f070070;
        public static int darkdenim3 = 0x7f070084;
        public static int gif11 = 0x7f07008f;
        public static int gif13 = 0x7f070090;
        public static int gift = 0x7f070091;
        public static int growth = 0x7f070096;
        public static int ic_action_download = 0x7f070097;
        public static int ic_action_globe = 0x7f070098;
        public static int ic_action_info = 0x7f070099;
        public static int ic_action_list_2 = 0x7f07009a;
        public static int ic_action_reload = 0x7f07009b;
        public static int ic_annot = 0x7f07009c;
        public static int ic_annotation = 0x7f07009d;
        public static int ic_arrow_left = 0x7f07009e;
        public static int ic_arrow_right = 0x7f07009f;
        public static int ic_arrow_up = 0x7f0700a0;
        public static int ic_cancel = 0x7f0700a2;
        public static int ic_check = 0x7f0700a3;
        public static int ic_clipboard = 0x7f0700a5;
        public static int ic_dir = 0x7f0700a6;
        public static int ic_doc = 0x7f0700a7;
        public static int ic_highlight = 0x7f0700a9;
        public static int ic_launcher = 0x7f0700ac;
        public static int ic_launcher_background = 0x7f0700ad;
        public static int ic_launcher_foreground = 0x7f0700ae;
        public static int ic_link = 0x7f0700af;
        public static int ic_list = 0x7f0700b0;
        public static int ic_magnifying_glass = 0x7f0700b1;
        public static int ic_more = 0x7f0700b4;
        public static int ic_pen = 0x7f0700b9;
        public static int ic_print = 0x7f0700ba;
        public static int ic_reflow = 0x7f0700bb;
        public static int ic_select = 0x7f0700bc;
        public static int ic_share = 0x7f0700bd;
        public static int ic_star_empty = 0x7f0700be;
        public static int ic_star_filled = 0x7f0700bf;
        public static int ic_star_half = 0x7f0700c0;
        public static int ic_stat_tray = 0x7f0700c1;
        public static int ic_strike = 0x7f0700c2;
        public static int ic_trash = 0x7f0700c3;
        public static int ic_underline = 0x7f0700c4;
        public static int icon = 0x7f0700c5;
        public static int icon_close2 = 0x7f0700c6;
        public static int icon_select = 0x7f0700c7;
        public static int ll_pizza_logo = 0x7f0700c8;
        public static int menu_hambuerger = 0x7f0700c9;
        public static int message_type_button = 0x7f0700ca;
        public static int mobile_payment = 0x7f0700cb;
        public static int money = 0x7f0700cc;
        public static int money2 = 0x7f0700cd;
        public static int outline_background = 0x7f0700e4;
        public static int outline_background_selected = 0x7f0700e5;
        public static int page_num = 0x7f0700e6;
        public static int paymetode = 0x7f0700e7;
        public static int pos = 0x7f0700e8;
        public static int progress = 0x7f0700e9;
        public static int progress_bar_states = 0x7f0700ea;
        public static int radio_checked = 0x7f0700eb;
        public static int radio_unchecked = 0x7f0700ec;
        public static int rocket_pay = 0x7f0700ee;
        public static int seek_progress = 0x7f0700ef;
        public static int seek_thumb = 0x7f0700f0;
        public static int seekbar_pref_minus = 0x7f0700f1;
        public static int seekbar_pref_plus = 0x7f0700f2;
        public static int side_nav_bar = 0x7f0700f3;
        public static int startlogo = 0x7f0700f4;
        public static int startup = 0x7f0700f5;
        public static int statistic = 0x7f0700f6;
        public static int token_background = 0x7f0700fa;
        public static int transactions = 0x7f0700fd;

        private drawable() {
        }
    }

    public static final class font {
        public static int rubik_bold = 0x7f080000;
        public static int rubik_medium = 0x7f080001;
        public static int rubik_regulaer = 0x7f080002;

        private font() {
        }
    }

    public static final class id {
        public static int PreviewBarHolder = 0x7f090006;
        public static int PreviewPageImageView = 0x7f090007;
        public static int PreviewPageLinearLayout = 0x7f090008;
        public static int PreviewPageNumber = 0x7f090009;
        public static int action_settings = 0x7f090040;
        public static int bottomBar = 0x7f090050;
        public static int buttons_container = 0x7f090052;
        public static int cancel = 0x7f090053;
        public static int clear_button = 0x7f09005f;
        public static int countryCodeHolder = 0x7f09006a;
        public static int docNameText = 0x7f09007d;
        public static int editText_search = 0x7f09007f;
        public static int fab = 0x7f09008a;
        public static int fastscroll = 0x7f09008c;
        public static int ghost = 0x7f090095;
        public static int icon = 0x7f09009e;
        public static int imageView = 0x7f0900a4;
        public static int imageView_arrow = 0x7f0900a5;
        public static int image_flag = 0x7f0900a6;
        public static int img_clear_query = 0x7f0900a7;
        public static int img_dismiss = 0x7f0900a8;
        public static int item0 = 0x7f0900ac;
        public static int item3 = 0x7f0900ad;
        public static int itemImage = 0x7f0900ae;
        public static int linear_flag_border = 0x7f0900b7;
        public static int linear_flag_holder = 0x7f0900b8;
        public static int lowerButtons = 0x7f0900bc;
        public static int mBigImage = 0x7f0900bd;
        public static int mBtnLoad = 0x7f0900be;
        public static int menu = 0x7f0900c3;
        public static int name = 0x7f0900e2;
        public static int outlineButton = 0x7f0900ef;
        public static int outline_collapse = 0x7f0900f0;
        public static int outline_space = 0x7f0900f1;
        public static int outline_title = 0x7f0900f2;
        public static int page = 0x7f0900f4;
        public static int paymentButton = 0x7f0900fa;
        public static int preferenceDivider = 0x7f0900fe;
        public static int progressbar_downloading = 0x7f090103;
        public static int qrCodeView = 0x7f090105;
        public static int recycler = 0x7f090107;
        public static int recycler_countryDialog = 0x7f090108;
        public static int rlClickConsumer = 0x7f09010c;
        public static int rl_holder = 0x7f09010d;
        public static int rl_query_holder = 0x7f09010e;
        public static int rl_title = 0x7f09010f;
        public static int save_button = 0x7f090111;
        public static int searchBack = 0x7f09011b;
        public static int searchButton = 0x7f09011c;
        public static int searchForward = 0x7f09011d;
        public static int searchText = 0x7f09011e;
        public static int signature_pad = 0x7f09012f;
        public static int signature_pad_container = 0x7f090130;
        public static int signature_pad_description = 0x7f090131;
        public static int switcher = 0x7f090148;
        public static int tabcontainer = 0x7f09014a;
        public static int text = 0x7f090155;
        public static int text1 = 0x7f090156;
        public static int text2 = 0x7f090157;
        public static int textView = 0x7f09015c;
        public static int textView1 = 0x7f09015d;
        public static int textView_code = 0x7f09015e;
        public static int textView_countryName = 0x7f09015f;
        public static int textView_noresult = 0x7f090160;
        public static int textView_selectedCountry = 0x7f090161;
        public static int textView_title = 0x7f090162;
        public static int title = 0x7f090169;
        public static int toolbar = 0x7f09016d;
        public static int topBar = 0x7f09016f;
        public static int topBar2 = 0x7f090170;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_big_image = 0x7f0c001c;
        public static int activity_custom_scanner = 0x7f0c001d;
        public static int activity_custom_ssiv = 0x7f0c001e;
        public static int activity_main = 0x7f0c001f;
        public static int activity_recycler_view = 0x7f0c0020;
        public static int app_bar_main = 0x7f0c0022;
        public static int bottom_menu = 0x7f0c0023;
        public static int buttons = 0x7f0c0024;
        public static int contact_token = 0x7f0c0025;
        public static int content_main = 0x7f0c0026;
        public static int custom_barcode_scanner = 0x7f0c0027;
        public static int dropdown = 0x7f0c0038;
        public static int header = 0x7f0c0039;
        public static int item_recycler_view = 0x7f0c003a;
        public static int layout_code_picker = 0x7f0c003b;
        public static int layout_full_width_code_picker = 0x7f0c003c;
        public static int layout_picker_dialog = 0x7f0c003d;
        public static int layout_recycler_country_tile = 0x7f0c003e;
        public static int list_item = 0x7f0c003f;
        public static int nav_header_main = 0x7f0c005c;
        public static int outline_entry = 0x7f0c006c;
        public static int outline_item = 0x7f0c006d;
        public static int picker_entry = 0x7f0c006e;
        public static int preview_pager_item_layout = 0x7f0c006f;
        public static int progressbar = 0x7f0c0070;
        public static int select_autocompete = 0x7f0c0071;
        public static int sign = 0x7f0c0075;
        public static int spinner_color_style = 0x7f0c0076;
        public static int spinner_style = 0x7f0c0077;
        public static int tabs_controller = 0x7f0c0079;
        public static int textentry = 0x7f0c0086;

        private layout() {
        }
    }

    public static final class menu {
        public static int menu_bottom = 0x7f0d0000;
        public static int menu_main = 0x7f0d0001;

        private menu() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0e0000;

        private mipmap() {
        }
    }

    public static final class string {
        public static int about_3dparty_title = 0x7f11001c;
        public static int about_changelog_title = 0x7f11001d;
        public static int about_commmon_title = 0x7f11001e;
        public static int about_fonts_title = 0x7f11001f;
        public static int about_license_title = 0x7f110020;
        public static int about_thanks_title = 0x7f110021;
        public static int about_title = 0x7f110022;
        public static int accept = 0x7f110023;
        public static int add_bookmark_name = 0x7f110024;
        public static int app_name = 0x7f110025;
        public static int book_copy_complete = 0x7f110027;
        public static int book_copy_error = 0x7f110028;
        public static int book_copy_progress = 0x7f110029;
        public static int book_copy_start = 0x7f11002a;
        public static int book_delete_msg = 0x7f11002b;
        public static int book_delete_title = 0x7f11002c;
        public static int book_move_complete = 0x7f11002d;
        public static int book_move_error = 0x7f11002e;
        public static int book_move_progress = 0x7f11002f;
        public static int book_move_start = 0x7f110030;
        public static int book_rename_msg = 0x7f110031;
        public static int book_rename_title = 0x7f110032;
        public static int bookcase_shelves = 0x7f110033;
        public static int bookmark_end = 0x7f110034;
        public static int bookmark_invalid_page = 0x7f110035;
        public static int bookmark_start = 0x7f110036;
        public static int bookmarks_title = 0x7f110037;
        public static int button_goto_page = 0x7f110039;
        public static int cancel = 0x7f11003a;
        public static int cannot_open_buffer = 0x7f11003b;
        public static int cannot_open_document = 0x7f11003c;
        public static int cannot_open_document_Reason = 0x7f11003d;
        public static int cannot_open_file_Path = 0x7f11003e;
        public static int choose_value = 0x7f110043;
        public static int clear_bookmarks_text = 0x7f110044;
        public static int clear_bookmarks_title = 0x7f110045;
        public static int clear_recent_text = 0x7f110046;
        public static int clear_recent_title = 0x7f110047;
        public static int confirmclose_msg = 0x7f11005b;
        public static int confirmclose_title = 0x7f11005c;
        public static int content_description_browser = 0x7f11005d;
        public static int content_description_clear = 0x7f11005e;
        public static int content_description_home = 0x7f11005f;
        public static int content_description_icon = 0x7f110060;
        public static int content_description_left = 0x7f110061;
        public static int content_description_library = 0x7f110062;
        public static int content_description_recent = 0x7f110063;
        public static int content_description_right = 0x7f110064;
        public static int content_description_searchbook = 0x7f110065;
        public static int content_description_settings = 0x7f110066;
        public static int content_description_thumb = 0x7f110067;
        public static int content_description_up = 0x7f110068;
        public static int copied_to_clipboard = 0x7f110069;
        public static int copy = 0x7f11006a;
        public static int copy_book_to_dlg_title = 0x7f11006b;
        public static int copy_text = 0x7f11006c;
        public static int copy_text_to_the_clipboard = 0x7f11006d;
        public static int default_web_client_id = 0x7f11006e;
        public static int del_bookmark_text = 0x7f110072;
        public static int del_bookmark_title = 0x7f110073;
        public static int delete = 0x7f110074;
        public static int dialog_backup_backup = 0x7f110075;
        public static int dialog_backup_name_hint = 0x7f110076;
        public static int dialog_backup_remove = 0x7f110077;
        public static int dialog_backup_restore = 0x7f110078;
        public static int dialog_title_goto_page = 0x7f11007c;
        public static int dismiss = 0x7f11007d;
        public static int document_has_changes_save_them_ = 0x7f11007e;
        public static int draw_annotation = 0x7f11007f;
        public static int edit_annotations = 0x7f110080;
        public static int enter_password = 0x7f110082;
        public static int entering_reflow_mode = 0x7f110083;
        public static int error_close = 0x7f110084;
        public static int error_dlg_title = 0x7f110085;
        public static int error_page_out_of_rande = 0x7f110087;
        public static int fill_out_text_field = 0x7f11008c;
        public static int firebase_database_url = 0x7f11008d;
        public static int folder_books_count = 0x7f11008e;
        public static int font_reminder = 0x7f11008f;
        public static int font_reminder_title = 0x7f110090;
        public static int format_currently_not_supported = 0x7f110091;
        public static int gcm_defaultSenderId = 0x7f110092;
        public static int google_api_key = 0x7f110093;
        public static int google_app_id = 0x7f110094;
        public static int google_crash_reporting_api_key = 0x7f110095;
        public static int highlight = 0x7f110097;
        public static int ink = 0x7f110099;
        public static int leaving_reflow_mode = 0x7f11009a;
        public static int list_clear_recent_mode_clear_recent_list = 0x7f1100b0;
        public static int list_clear_recent_mode_delete_book_settings = 0x7f1100b1;
        public static int list_clear_recent_mode_delete_bookmarks = 0x7f1100b2;
        public static int list_clear_recent_mode_delete_cached_data = 0x7f1100b3;
        public static int menu_opds = 0x7f1100b4;
        public static int more = 0x7f1100b5;
        public static int move_book_to_dlg_title = 0x7f1100b6;
        public static int msg_bad_intent = 0x7f1100b7;
        public static int msg_getting_page_size = 0x7f1100b8;
        public static int msg_loading = 0x7f1100b9;
        public static int msg_no_intent_data = 0x7f1100ba;
        public static int msg_no_text_found = 0x7f1100bb;
        public static int msg_password_required = 0x7f1100bc;
        public static int msg_search_text_on_page = 0x7f1100bd;
        public static int msg_unexpected_error = 0x7f1100be;
        public static int msg_unknown_intent_data_type = 0x7f1100bf;
        public static int msg_wrong_password = 0x7f1100c0;
        public static int no = 0x7f1100e3;
        public static int no_further_occurrences_found = 0x7f1100e4;
        public static int no_media_hint = 0x7f1100e5;
        public static int no_media_warning = 0x7f1100e6;
        public static int no_text_selected = 0x7f1100e7;
        public static int not_supported = 0x7f1100e8;
        public static int nothing_to_save = 0x7f1100e9;
        public static int notification_file_add = 0x7f1100ea;
        public static int notification_file_delete = 0x7f1100eb;
        public static int okay = 0x7f1100ec;
        public static int opds = 0x7f1100ed;
        public static int opds_add_new_feed = 0x7f1100ee;
        public static int opds_addfeed_alias = 0x7f1100ef;
        public static int opds_addfeed_auth = 0x7f1100f0;
        public static int opds_addfeed_msg = 0x7f1100f1;
        public static int opds_addfeed_ok = 0x7f1100f2;
        public static int opds_addfeed_title = 0x7f1100f3;
        public static int opds_addfeed_url = 0x7f1100f4;
        public static int opds_authfeed_msg = 0x7f1100f5;
        public static int opds_authfeed_ok = 0x7f1100f6;
        public static int opds_authfeed_password = 0x7f1100f7;
        public static int opds_authfeed_title = 0x7f1100f8;
        public static int opds_authfeed_username = 0x7f1100f9;
        public static int opds_connecting = 0x7f1100fa;
        public static int opds_deletefeed_msg = 0x7f1100fb;
        public static int opds_deletefeed_ok = 0x7f1100fc;
        public static int opds_deletefeed_title = 0x7f1100fd;
        public static int opds_download_complete = 0x7f1100fe;
        public static int opds_download_error = 0x7f1100ff;
        public static int opds_downloading_dlg_raw_type = 0x7f110100;
        public static int opds_downloading_dlg_title = 0x7f110101;
        public static int opds_downloading_type_dlg_title = 0x7f110102;
        public static int opds_editfeed_msg = 0x7f110103;
        public static int opds_editfeed_ok = 0x7f110104;
        public static int opds_editfeed_title = 0x7f110105;
        public static int opds_error_msg = 0x7f110106;
        public static int opds_error_title = 0x7f110107;
        public static int opds_loading_book = 0x7f110108;
        public static int opds_loading_catalog = 0x7f110109;
        public static int opds_retry_download = 0x7f11010a;
        public static int opds_unpacking_book = 0x7f11010b;
        public static int outline_missed = 0x7f11010c;
        public static int outline_title = 0x7f11010d;
        public static int parent_directory = 0x7f11010e;
        public static int picker_title_App_Ver_Dir = 0x7f110114;
        public static int print = 0x7f110115;
        public static int print_failed = 0x7f110116;
        public static int project_id = 0x7f110117;
        public static int recent_title = 0x7f110118;
        public static int save = 0x7f110119;
        public static int search = 0x7f11011a;
        public static int search_backwards = 0x7f11011b;
        public static int search_book_dlg_title = 0x7f11011c;
        public static int search_document = 0x7f11011d;
        public static int search_forwards = 0x7f11011e;
        public static int search_results_title = 0x7f110120;
        public static int searching_ = 0x7f110121;
        public static int select = 0x7f110122;
        public static int select_text = 0x7f110123;
        public static int strike_out = 0x7f110125;
        public static int tap_zones_clear = 0x7f110126;
        public static int tap_zones_delete = 0x7f110127;
        public static int tap_zones_double_tap = 0x7f110128;
        public static int tap_zones_long_tap = 0x7f110129;
        public static int tap_zones_reset = 0x7f11012a;
        public static int tap_zones_single_tap = 0x7f11012b;
        public static int tap_zones_two_finger_tap = 0x7f11012c;
        public static int text_not_found = 0x7f11012d;
        public static int text_page = 0x7f11012e;
        public static int toggle_links = 0x7f11012f;
        public static int toggle_reflow_mode = 0x7f110130;
        public static int underline = 0x7f110131;
        public static int yes = 0x7f110132;

        private string() {
        }
    }

    public static final class style {
        public static int AppBaseTheme = 0x7f120007;
        public static int AppTheme = 0x7f120008;
        public static int AppTheme_AppBarOverlay = 0x7f120009;
        public static int AppTheme_NoActionBar = 0x7f12000a;
        public static int AppTheme_PopupOverlay = 0x7f12000b;
        public static int App_EditTextStyle = 0x7f12000c;
        public static int DialogStyle = 0x7f1200e1;
        public static int MyAlertDialogStyle = 0x7f1200ed;

        private style() {
        }
    }

    public static final class styleable {
        public static int[] TwoWayView = {16842851, 16842852, 16842853, 16842854, 16842855, 16842856, 16842857, 16842879, 16842948, 16842960, 16842961, 16842962, 16842963, 16842964, 16842965, 16842966, 16842967, 16842968, 16842969, 16842970, 16842971, 16842972, 16842973, 16842974, 16842975, 16842976, 16842977, 16842978, 16842979, 16842980, 16842981, 16842982, 16842983, 16842984, 16842985, 16843003, 16843004, 16843051, 16843071, 16843072, 16843285, 16843286, 16843342, 16843358, 16843375, 16843379, 16843432, 16843433, 16843434, 16843457, 16843460, 16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843572, 16843580, 16843604, 16843685, 16843696, 16843698, 16843699, 16843700};
        public static int TwoWayView_android_alpha = 51;
        public static int TwoWayView_android_background = 13;
        public static int TwoWayView_android_choiceMode = 37;
        public static int TwoWayView_android_clickable = 30;
        public static int TwoWayView_android_contentDescription = 45;
        public static int TwoWayView_android_drawSelectorOnTop = 36;
        public static int TwoWayView_android_drawingCacheQuality = 33;
        public static int TwoWayView_android_duplicateParentState = 34;
        public static int TwoWayView_android_fadeScrollbars = 48;
        public static int TwoWayView_android_fadingEdge = 24;
        public static int TwoWayView_android_fadingEdgeLength = 25;
        public static int TwoWayView_android_filterTouchesWhenObscured = 50;
        public static int TwoWayView_android_fitsSystemWindows = 22;
        public static int TwoWayView_android_focusable = 19;
        public static int TwoWayView_android_focusableInTouchMode = 20;
        public static int TwoWayView_android_hapticFeedbackEnabled = 43;
        public static int TwoWayView_android_id = 9;
        public static int TwoWayView_android_isScrollContainer = 42;
        public static int TwoWayView_android_keepScreenOn = 41;
        public static int TwoWayView_android_layerType = 63;
        public static int TwoWayView_android_layoutDirection = 66;
        public static int TwoWayView_android_listSelector = 35;
        public static int TwoWayView_android_longClickable = 31;
        public static int TwoWayView_android_minHeight = 39;
        public static int TwoWayView_android_minWidth = 38;
        public static int TwoWayView_android_nextFocusDown = 29;
        public static int TwoWayView_android_nextFocusForward = 62;
        public static int TwoWayView_android_nextFocusLeft = 26;
        public static int TwoWayView_android_nextFocusRight = 27;
        public static int TwoWayView_android_nextFocusUp = 28;
        public static int TwoWayView_android_onClick = 44;
        public static int TwoWayView_android_orientation = 8;
        public static int TwoWayView_android_overScrollMode = 49;
        public static int TwoWayView_android_padding = 14;
        public static int TwoWayView_android_paddingBottom = 18;
        public static int TwoWayView_android_paddingEnd = 68;
        public static int TwoWayView_android_paddingLeft = 15;
        public static int TwoWayView_android_paddingRight = 17;
        public static int TwoWayView_android_paddingStart = 67;
        public static int TwoWayView_android_paddingTop = 16;
        public static int TwoWayView_android_requiresFadingEdge = 64;
        public static int TwoWayView_android_rotation = 58;
        public static int TwoWayView_android_rotationX = 59;
        public static int TwoWayView_android_rotationY = 60;
        public static int TwoWayView_android_saveEnabled = 32;
        public static int TwoWayView_android_scaleX = 56;
        public static int TwoWayView_android_scaleY = 57;
        public static int TwoWayView_android_scrollX = 11;
        public static int TwoWayView_android_scrollY = 12;
        public static int TwoWayView_android_scrollbarAlwaysDrawHorizontalTrack = 5;
        public static int TwoWayView_android_scrollbarAlwaysDrawVerticalTrack = 6;
        public static int TwoWayView_android_scrollbarDefaultDelayBeforeFade = 47;
        public static int TwoWayView_android_scrollbarFadeDuration = 46;
        public static int TwoWayView_android_scrollbarSize = 0;
        public static int TwoWayView_android_scrollbarStyle = 7;
        public static int TwoWayView_android_scrollbarThumbHorizontal = 1;
        public static int TwoWayView_android_scrollbarThumbVertical = 2;
        public static int TwoWayView_android_scrollbarTrackHorizontal = 3;
        public static int TwoWayView_android_scrollbarTrackVertical = 4;
        public static int TwoWayView_android_scrollbars = 23;
        public static int TwoWayView_android_soundEffectsEnabled = 40;
        public static int TwoWayView_android_tag = 10;
        public static int TwoWayView_android_textDirection = 65;
        public static int TwoWayView_android_transformPivotX = 52;
        public static int TwoWayView_android_transformPivotY = 53;
        public static int TwoWayView_android_translationX = 54;
        public static int TwoWayView_android_translationY = 55;
        public static int TwoWayView_android_verticalScrollbarPosition = 61;
        public static int TwoWayView_android_visibility = 21;

        private styleable() {
        }
    }

    public static final class xml {
        public static int network_security_config = 0x7f140001;

        private xml() {
        }
    }
}
