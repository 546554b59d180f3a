/*
 * Maps resource names to fixed int identifiers, grouped by kind into nested static classes for
 * strings, view ids, drawables and dimensions. Every field is a static final int set from a
 * literal, so each one is a compile-time constant that javac copies into any class that reads it.
 * Within each nested class all values share the same upper 16 bits, and entries are listed by name
 * rather than by value. Callers read them statically, as R2.string.app_name, without creating an
 * R2 object.
 */
package com.evrolor.icam;

/**
 * Holds only nested classes and no instance state, so an R2 object would gain nothing; final
 * blocks subclassing, and every lookup goes through a nested class name.
 */
public final class R2 {
	/**
	 * String identifiers, each with upper half 0x7f06. Because the list is sorted by name,
	 * neighbouring lines need not hold neighbouring values: app_name is 0x7f060000 yet sits after
	 * acra_mail_report_subject at 0x7f0600a2.
	 */
	public static final class string {
		/**
		 * The three acra_ entries hold consecutive values 0x7f0600a0 to 0x7f0600a2. Because they
		 * are compile-time constants, changing one here without recompiling the classes that read
		 * it leaves those classes with the old number.
		 */
		public static final int acra_crash_dialog_text = 0x7f0600a0;
		public static final int acra_mail_feedback_subject = 0x7f0600a1;
		public static final int acra_mail_report_subject = 0x7f0600a2;
		public static final int app_name = 0x7f060000;
		public static final int app_picker_name = 0x7f060021;
		/**
		 * Name order and value order differ in the auth_client_ group:
		 * auth_client_using_bad_version_title comes last but holds 0x7f060001, the lowest of the
		 * six, so a later line never implies a larger value.
		 */
		public static final int auth_client_needs_enabling_title = 0x7f060002;
		public static final int auth_client_needs_installation_title = 0x7f060003;
		public static final int auth_client_needs_update_title = 0x7f060004;
		public static final int auth_client_play_services_err_notification_msg = 0x7f060005;
		public static final int auth_client_requested_by_msg = 0x7f060006;
		public static final int auth_client_using_bad_version_title = 0x7f060001;
		public static final int bookmark_picker_name = 0x7f060022;
		/**
		 * The button_ entries run one apart, from 0x7f060023 for button_add_calendar to 0x7f060039
		 * for button_wifi, in the same order as their names, so in this stretch line order and
		 * value order agree.
		 */
		public static final int button_add_calendar = 0x7f060023;
		public static final int button_add_contact = 0x7f060024;
		public static final int button_book_search = 0x7f060025;
		public static final int button_cancel = 0x7f060026;
		public static final int button_custom_product_search = 0x7f060027;
		public static final int button_dial = 0x7f060028;
		public static final int button_email = 0x7f060029;
		public static final int button_get_directions = 0x7f06002a;
		public static final int button_mms = 0x7f06002b;
		public static final int button_ok = 0x7f06002c;
		public static final int button_open_browser = 0x7f06002d;
		public static final int button_product_search = 0x7f06002e;
		public static final int button_search_book_contents = 0x7f06002f;
		public static final int button_share_app = 0x7f060030;
		public static final int button_share_bookmark = 0x7f060031;
		public static final int button_share_by_email = 0x7f060032;
		public static final int button_share_by_sms = 0x7f060033;
		public static final int button_share_clipboard = 0x7f060034;
		public static final int button_share_contact = 0x7f060035;
		public static final int button_show_map = 0x7f060036;
		public static final int button_sms = 0x7f060037;
		public static final int button_web_search = 0x7f060038;
		public static final int button_wifi = 0x7f060039;
		/**
		 * The six bye_reason_ values are consecutive from 0x7f0600a3 to 0x7f0600a8. They follow
		 * the acra_ block directly by value and come just before common_apply at 0x7f0600a9.
		 */
		public static final int bye_reason_busy = 0x7f0600a3;
		public static final int bye_reason_invalid_credential = 0x7f0600a4;
		public static final int bye_reason_none = 0x7f0600a5;
		public static final int bye_reason_not_ready = 0x7f0600a6;
		public static final int bye_reason_other = 0x7f0600a7;
		public static final int bye_reason_privacy_mode = 0x7f0600a8;
		/**
		 * common_ names span two value ranges. Short ones such as common_apply, common_ok and
		 * common_yes sit from 0x7f0600a9 upward, while the common_google_play_services_ and
		 * common_signin_ entries lie between 0x7f060007 and 0x7f06001f.
		 */
		public static final int common_apply = 0x7f0600a9;
		public static final int common_cancel = 0x7f0600aa;
		public static final int common_error = 0x7f0600ab;
		/**
		 * Name order splits entries that are close by value: enable_button is 0x7f060012 and
		 * enable_title is 0x7f060010, yet enable_button is listed first. Lookups must go by field
		 * name, not by position.
		 */
		public static final int common_google_play_services_enable_button = 0x7f060012;
		public static final int common_google_play_services_enable_text = 0x7f060011;
		public static final int common_google_play_services_enable_title = 0x7f060010;
		public static final int common_google_play_services_error_notification_requested_by_msg = 0x7f06000b;
		public static final int common_google_play_services_install_button = 0x7f06000f;
		public static final int common_google_play_services_install_text_phone = 0x7f06000d;
		public static final int common_google_play_services_install_text_tablet = 0x7f06000e;
		public static final int common_google_play_services_install_title = 0x7f06000c;
		public static final int common_google_play_services_invalid_account_text = 0x7f060018;
		public static final int common_google_play_services_invalid_account_title = 0x7f060017;
		public static final int common_google_play_services_needs_enabling_title = 0x7f06000a;
		public static final int common_google_play_services_network_error_text = 0x7f060016;
		public static final int common_google_play_services_network_error_title = 0x7f060015;
		public static final int common_google_play_services_notification_needs_installation_title = 0x7f060008;
		public static final int common_google_play_services_notification_needs_update_title = 0x7f060009;
		public static final int common_google_play_services_notification_ticker = 0x7f060007;
		public static final int common_google_play_services_unknown_issue = 0x7f060019;
		public static final int common_google_play_services_unsupported_date_text = 0x7f06001c;
		public static final int common_google_play_services_unsupported_text = 0x7f06001b;
		public static final int common_google_play_services_unsupported_title = 0x7f06001a;
		public static final int common_google_play_services_update_button = 0x7f06001d;
		public static final int common_google_play_services_update_text = 0x7f060014;
		public static final int common_google_play_services_update_title = 0x7f060013;
		/**
		 * common_loading at 0x7f0600ac follows common_google_play_services_update_title at
		 * 0x7f060013 only because of name order, so a value can't be derived from the line above
		 * it.
		 */
		public static final int common_loading = 0x7f0600ac;
		public static final int common_no = 0x7f0600ad;
		public static final int common_ok = 0x7f0600ae;
		public static final int common_option_off = 0x7f0600af;
		public static final int common_option_on = 0x7f0600b0;
		public static final int common_retry = 0x7f0600b1;
		public static final int common_save = 0x7f0600b2;
		public static final int common_setting = 0x7f0600b3;
		public static final int common_setting_fail = 0x7f0600b4;
		public static final int common_share_passcode = 0x7f0600b5;
		public static final int common_share_qrcode = 0x7f0600b6;
		public static final int common_signin_button_text = 0x7f06001e;
		public static final int common_signin_button_text_long = 0x7f06001f;
		public static final int common_timeout = 0x7f0600b7;
		public static final int common_unknown = 0x7f0600b8;
		public static final int common_upgrade_fw_notification = 0x7f0600b9;
		public static final int common_warning = 0x7f0600ba;
		public static final int common_yes = 0x7f0600bb;
		/**
		 * contents_ entries take 0x7f06003a to 0x7f06003f, one apart, continuing straight on from
		 * button_wifi at 0x7f060039.
		 */
		public static final int contents_contact = 0x7f06003a;
		public static final int contents_email = 0x7f06003b;
		public static final int contents_location = 0x7f06003c;
		public static final int contents_phone = 0x7f06003d;
		public static final int contents_sms = 0x7f06003e;
		public static final int contents_text = 0x7f06003f;
		public static final int feedback_email = 0x7f06009c;
		public static final int google_play_url = 0x7f06009f;
		/**
		 * history_clear_one_history_text is 0x7f060041 while history_clear_text is 0x7f060040. The
		 * longer name sorts first because 'o' comes before 't', but its value is the higher one.
		 */
		public static final int history_clear_one_history_text = 0x7f060041;
		public static final int history_clear_text = 0x7f060040;
		public static final int history_email_title = 0x7f060042;
		public static final int history_empty = 0x7f060043;
		public static final int history_empty_detail = 0x7f060044;
		public static final int history_send = 0x7f060045;
		public static final int history_title = 0x7f060046;
		public static final int live_website_url = 0x7f06009e;
		public static final int menu_encode_mecard = 0x7f060047;
		public static final int menu_encode_vcard = 0x7f060048;
		public static final int menu_help = 0x7f060049;
		public static final int menu_history = 0x7f06004a;
		public static final int menu_settings = 0x7f06004b;
		public static final int menu_share = 0x7f06004c;
		/**
		 * msg_ entries cover 0x7f06004d to 0x7f060066 in name order, each exactly one above the
		 * line before it. They follow the menu_ block, which ends at 0x7f06004c.
		 */
		public static final int msg_bulk_mode_scanned = 0x7f06004d;
		public static final int msg_camera_framework_bug = 0x7f06004e;
		public static final int msg_default_format = 0x7f06004f;
		public static final int msg_default_meta = 0x7f060050;
		public static final int msg_default_mms_subject = 0x7f060051;
		public static final int msg_default_status = 0x7f060052;
		public static final int msg_default_time = 0x7f060053;
		public static final int msg_default_type = 0x7f060054;
		public static final int msg_encode_contents_failed = 0x7f060055;
		public static final int msg_error = 0x7f060056;
		public static final int msg_google_books = 0x7f060057;
		public static final int msg_google_product = 0x7f060058;
		public static final int msg_intent_failed = 0x7f060059;
		public static final int msg_invalid_value = 0x7f06005a;
		public static final int msg_redirect = 0x7f06005b;
		public static final int msg_sbc_book_not_searchable = 0x7f06005c;
		public static final int msg_sbc_failed = 0x7f06005d;
		public static final int msg_sbc_no_page_returned = 0x7f06005e;
		public static final int msg_sbc_page = 0x7f06005f;
		public static final int msg_sbc_results = 0x7f060060;
		public static final int msg_sbc_searching_book = 0x7f060061;
		public static final int msg_sbc_snippet_unavailable = 0x7f060062;
		public static final int msg_share_explanation = 0x7f060063;
		public static final int msg_share_text = 0x7f060064;
		public static final int msg_sure = 0x7f060065;
		public static final int msg_unmount_usb = 0x7f060066;
		public static final int preferences_actions_title = 0x7f060067;
		public static final int preferences_auto_focus_title = 0x7f060068;
		public static final int preferences_auto_open_web_title = 0x7f060069;
		public static final int preferences_bulk_mode_summary = 0x7f06006a;
		public static final int preferences_bulk_mode_title = 0x7f06006b;
		public static final int preferences_copy_to_clipboard_title = 0x7f06006c;
		public static final int preferences_custom_product_search_summary = 0x7f06006d;
		public static final int preferences_custom_product_search_title = 0x7f06006e;
		/**
		 * The preferences_decode_ names keep their mixed case, such as 1D, Aztec and PDF417. Java
		 * field names are case-sensitive, so a reference must match each spelling exactly.
		 */
		public static final int preferences_decode_1D_industrial_title = 0x7f06006f;
		public static final int preferences_decode_1D_product_title = 0x7f060070;
		public static final int preferences_decode_Aztec_title = 0x7f060071;
		public static final int preferences_decode_Data_Matrix_title = 0x7f060072;
		public static final int preferences_decode_PDF417_title = 0x7f060073;
		public static final int preferences_decode_QR_title = 0x7f060074;
		public static final int preferences_device_bug_workarounds_title = 0x7f060075;
		public static final int preferences_disable_barcode_scene_mode_title = 0x7f060076;
		public static final int preferences_disable_continuous_focus_summary = 0x7f060077;
		public static final int preferences_disable_continuous_focus_title = 0x7f060078;
		public static final int preferences_disable_exposure_title = 0x7f060079;
		public static final int preferences_disable_metering_title = 0x7f06007a;
		/**
		 * In the front_light entries, auto, off and on hold 0x7f06007d to 0x7f06007f. The summary
		 * and title lines listed after them hold the lower values 0x7f06007b and 0x7f06007c.
		 */
		public static final int preferences_front_light_auto = 0x7f06007d;
		public static final int preferences_front_light_off = 0x7f06007e;
		public static final int preferences_front_light_on = 0x7f06007f;
		public static final int preferences_front_light_summary = 0x7f06007b;
		public static final int preferences_front_light_title = 0x7f06007c;
		public static final int preferences_general_title = 0x7f060080;
		/**
		 * invert_scan_summary at 0x7f060082 is one above invert_scan_title at 0x7f060081, even
		 * though the summary line comes first.
		 */
		public static final int preferences_invert_scan_summary = 0x7f060082;
		public static final int preferences_invert_scan_title = 0x7f060081;
		public static final int preferences_name = 0x7f060083;
		public static final int preferences_orientation_title = 0x7f060084;
		public static final int preferences_play_beep_title = 0x7f060085;
		public static final int preferences_remember_duplicates_summary = 0x7f060086;
		public static final int preferences_remember_duplicates_title = 0x7f060087;
		public static final int preferences_result_title = 0x7f060088;
		public static final int preferences_scanning_title = 0x7f060089;
		public static final int preferences_search_country = 0x7f06008a;
		public static final int preferences_supplemental_summary = 0x7f06008b;
		public static final int preferences_supplemental_title = 0x7f06008c;
		public static final int preferences_vibrate_title = 0x7f06008d;
		/**
		 * Values 0x7f06009b to 0x7f06009f belong to report_email, feedback_email, web_address,
		 * live_website_url and google_play_url. These lines are scattered through the list, so
		 * closeness by value says nothing about closeness by line.
		 */
		public static final int report_email = 0x7f06009b;
		public static final int result_address_book = 0x7f06008e;
		public static final int result_calendar = 0x7f06008f;
		public static final int result_email_address = 0x7f060090;
		public static final int result_geo = 0x7f060091;
		public static final int result_isbn = 0x7f060092;
		public static final int result_product = 0x7f060093;
		public static final int result_sms = 0x7f060094;
		public static final int result_tel = 0x7f060095;
		public static final int result_text = 0x7f060096;
		public static final int result_uri = 0x7f060097;
		public static final int result_wifi = 0x7f060098;
		public static final int sbc_name = 0x7f060099;
		public static final int transfer_download_notify_msg_android = 0x7f0600bd;
		public static final int transfer_notify_msg = 0x7f0600be;
		public static final int wallet_buy_button_place_holder = 0x7f060020;
		public static final int web_address = 0x7f06009d;
		public static final int wifi_changing_network = 0x7f06009a;
		/**
		 * The last string line holds 0x7f0600bc, which is not the largest value;
		 * transfer_notify_msg, two lines up, holds 0x7f0600be.
		 */
		public static final int wifi_max_ssid_length_error = 0x7f0600bc;
	}

	/**
	 * View identifiers, with upper half 0x7f0c. Some names, such as menu_help, menu_history and
	 * history_title, also appear in string. The upper halves keep each pair apart: menu_help is
	 * 0x7f060049 as a string and 0x7f0c0138 as an id, so a field must be qualified by its nested
	 * class.
	 */
	public static final class id {
		/**
		 * action_save comes first by name but holds 0x7f0c013c, the largest id. It sits just above
		 * the seven menu_ ids, which fill 0x7f0c0135 to 0x7f0c013b.
		 */
		public static final int action_save = 0x7f0c013c;
		public static final int app_picker_list_item_icon = 0x7f0c007e;
		public static final int app_picker_list_item_label = 0x7f0c007f;
		public static final int barcode_image_view = 0x7f0c0085;
		public static final int book_now = 0x7f0c0017;
		public static final int bookmark_title = 0x7f0c0080;
		public static final int bookmark_url = 0x7f0c0081;
		public static final int buyButton = 0x7f0c0013;
		public static final int buy_now = 0x7f0c0018;
		public static final int buy_with_google = 0x7f0c0019;
		public static final int classic = 0x7f0c001a;
		public static final int contents_supplement_text_view = 0x7f0c008c;
		public static final int contents_text_view = 0x7f0c008b;
		/**
		 * decode, decode_failed and decode_succeeded hold the three lowest id values, 0x7f0c0000
		 * to 0x7f0c0002. Next by value come launch_product_query, quit, restart_preview and
		 * return_scan_result, at 0x7f0c0003 to 0x7f0c0006.
		 */
		public static final int decode = 0x7f0c0000;
		public static final int decode_failed = 0x7f0c0001;
		public static final int decode_succeeded = 0x7f0c0002;
		/**
		 * down, left, right and up are spread through the list by name but hold consecutive
		 * values: left is 0x7f0c001e, right 0x7f0c001f, down 0x7f0c0020 and up 0x7f0c0021.
		 */
		public static final int down = 0x7f0c0020;
		public static final int fab_expand_menu_button = 0x7f0c0007;
		public static final int fab_label = 0x7f0c0008;
		public static final int format_text_view = 0x7f0c0086;
		public static final int grayscale = 0x7f0c001b;
		public static final int help_contents = 0x7f0c0090;
		public static final int history_detail = 0x7f0c0092;
		public static final int history_title = 0x7f0c0091;
		public static final int holo_dark = 0x7f0c000e;
		public static final int holo_light = 0x7f0c000f;
		public static final int hybrid = 0x7f0c0009;
		public static final int image_view = 0x7f0c008f;
		public static final int launch_product_query = 0x7f0c0003;
		public static final int left = 0x7f0c001e;
		/**
		 * match_parent at 0x7f0c0015 and wrap_content at 0x7f0c0016 are adjacent by value,
		 * although one sits mid-list and the other is the last id line.
		 */
		public static final int match_parent = 0x7f0c0015;
		public static final int menu_encode = 0x7f0c0139;
		public static final int menu_help = 0x7f0c0138;
		public static final int menu_history = 0x7f0c0136;
		public static final int menu_history_clear_text = 0x7f0c013b;
		public static final int menu_history_send = 0x7f0c013a;
		public static final int menu_settings = 0x7f0c0137;
		public static final int menu_share = 0x7f0c0135;
		public static final int meta_text_view = 0x7f0c008a;
		public static final int meta_text_view_label = 0x7f0c0089;
		public static final int mini = 0x7f0c001d;
		public static final int monochrome = 0x7f0c001c;
		public static final int none = 0x7f0c000a;
		public static final int normal = 0x7f0c000b;
		public static final int page_number_view = 0x7f0c012e;
		public static final int preview_view = 0x7f0c0082;
		public static final int production = 0x7f0c0010;
		public static final int query_button = 0x7f0c012c;
		public static final int query_text_view = 0x7f0c012b;
		public static final int quit = 0x7f0c0004;
		public static final int restart_preview = 0x7f0c0005;
		public static final int result_button_view = 0x7f0c008d;
		public static final int result_list_view = 0x7f0c012d;
		public static final int result_view = 0x7f0c0084;
		public static final int return_scan_result = 0x7f0c0006;
		public static final int right = 0x7f0c001f;
		public static final int sandbox = 0x7f0c0011;
		public static final int satellite = 0x7f0c000c;
		public static final int selectionDetails = 0x7f0c0014;
		public static final int share_app_button = 0x7f0c0130;
		public static final int share_bookmark_button = 0x7f0c0131;
		public static final int share_clipboard_button = 0x7f0c0133;
		public static final int share_contact_button = 0x7f0c0132;
		public static final int share_text_view = 0x7f0c0134;
		public static final int snippet_view = 0x7f0c012f;
		public static final int status_view = 0x7f0c008e;
		public static final int strict_sandbox = 0x7f0c0012;
		public static final int terrain = 0x7f0c000d;
		public static final int time_text_view = 0x7f0c0088;
		public static final int type_text_view = 0x7f0c0087;
		public static final int up = 0x7f0c0021;
		public static final int viewfinder_view = 0x7f0c0083;
		public static final int wrap_content = 0x7f0c0016;
	}

	/**
	 * Drawable identifiers, with upper half 0x7f02. Values are sparse here:
	 * alert_history_motion_bg is 0x7f020002, but the next line, common_signin_btn_icon_dark, is
	 * 0x7f02005b, so a drawable's value can't be worked out from its neighbour's.
	 */
	public static final class drawable {
		public static final int alert_history_audio_bg = 0x7f020000;
		public static final int alert_history_emergency_bg = 0x7f020001;
		public static final int alert_history_motion_bg = 0x7f020002;
		/**
		 * The 24 common_signin_btn_ entries, twelve icon and twelve text, run one apart from
		 * 0x7f02005b to 0x7f020072 in name order.
		 */
		public static final int common_signin_btn_icon_dark = 0x7f02005b;
		public static final int common_signin_btn_icon_disabled_dark = 0x7f02005c;
		public static final int common_signin_btn_icon_disabled_focus_dark = 0x7f02005d;
		public static final int common_signin_btn_icon_disabled_focus_light = 0x7f02005e;
		public static final int common_signin_btn_icon_disabled_light = 0x7f02005f;
		public static final int common_signin_btn_icon_focus_dark = 0x7f020060;
		public static final int common_signin_btn_icon_focus_light = 0x7f020061;
		public static final int common_signin_btn_icon_light = 0x7f020062;
		public static final int common_signin_btn_icon_normal_dark = 0x7f020063;
		public static final int common_signin_btn_icon_normal_light = 0x7f020064;
		public static final int common_signin_btn_icon_pressed_dark = 0x7f020065;
		public static final int common_signin_btn_icon_pressed_light = 0x7f020066;
		public static final int common_signin_btn_text_dark = 0x7f020067;
		public static final int common_signin_btn_text_disabled_dark = 0x7f020068;
		public static final int common_signin_btn_text_disabled_focus_dark = 0x7f020069;
		public static final int common_signin_btn_text_disabled_focus_light = 0x7f02006a;
		public static final int common_signin_btn_text_disabled_light = 0x7f02006b;
		public static final int common_signin_btn_text_focus_dark = 0x7f02006c;
		public static final int common_signin_btn_text_focus_light = 0x7f02006d;
		public static final int common_signin_btn_text_light = 0x7f02006e;
		public static final int common_signin_btn_text_normal_dark = 0x7f02006f;
		public static final int common_signin_btn_text_normal_light = 0x7f020070;
		public static final int common_signin_btn_text_pressed_dark = 0x7f020071;
		public static final int common_signin_btn_text_pressed_light = 0x7f020072;
		/**
		 * fab_bg_mini through ic_plusone_tall_off_client run one apart from 0x7f020075 to
		 * 0x7f02007e, after a gap above the last common_signin_btn_ value, 0x7f020072.
		 */
		public static final int fab_bg_mini = 0x7f020075;
		public static final int fab_bg_normal = 0x7f020076;
		public static final int ic_action_save = 0x7f020077;
		public static final int ic_fab_star = 0x7f020078;
		public static final int ic_launcher = 0x7f020079;
		public static final int ic_live_setting = 0x7f02007a;
		public static final int ic_plusone_medium_off_client = 0x7f02007b;
		public static final int ic_plusone_small_off_client = 0x7f02007c;
		public static final int ic_plusone_standard_off_client = 0x7f02007d;
		public static final int ic_plusone_tall_off_client = 0x7f02007e;
		/**
		 * launcher_icon at 0x7f020094 and share_via_barcode at 0x7f0200a0 are split by the two
		 * powered_by_google_ values, 0x7f020099 and 0x7f02009a. share_via_barcode holds the
		 * largest drawable value.
		 */
		public static final int launcher_icon = 0x7f020094;
		public static final int powered_by_google_dark = 0x7f020099;
		public static final int powered_by_google_light = 0x7f02009a;
		public static final int share_via_barcode = 0x7f0200a0;
	}

	/**
	 * Dimension identifiers, with upper half 0x7f0b. standard_padding, the last line, holds the
	 * smallest value, 0x7f0b0000, and half_padding at 0x7f0b0001 comes next by value.
	 */
	public static final class dimen {
		public static final int fab_actions_spacing = 0x7f0b0019;
		public static final int fab_icon_size = 0x7f0b0013;
		public static final int fab_labels_margin = 0x7f0b001a;
		public static final int fab_plus_icon_size = 0x7f0b0014;
		public static final int fab_plus_icon_stroke = 0x7f0b0015;
		public static final int fab_shadow_offset = 0x7f0b0016;
		public static final int fab_shadow_radius = 0x7f0b0017;
		/**
		 * fab_size_normal at 0x7f0b0011 is one below fab_size_mini at 0x7f0b0012, though it is
		 * listed after it. The other fab_ dimens fill 0x7f0b0013 to 0x7f0b001a.
		 */
		public static final int fab_size_mini = 0x7f0b0012;
		public static final int fab_size_normal = 0x7f0b0011;
		public static final int fab_stroke_width = 0x7f0b0018;
		public static final int half_padding = 0x7f0b0001;
		public static final int icam_setting_line_height = 0x7f0b0007;
		/**
		 * image_button_height at 0x7f0b0003 and image_button_margin at 0x7f0b0004 are listed above
		 * image_button_width, yet width holds the lower value, 0x7f0b0002.
		 */
		public static final int image_button_height = 0x7f0b0003;
		public static final int image_button_margin = 0x7f0b0004;
		public static final int image_button_width = 0x7f0b0002;
		public static final int paragraph_margin = 0x7f0b000e;
		public static final int setting_content_margin = 0x7f0b000a;
		public static final int setting_dashline_height = 0x7f0b000d;
		public static final int setting_dashline_vspace = 0x7f0b000b;
		public static final int setting_edittext_height = 0x7f0b0008;
		public static final int setting_item_margin_right = 0x7f0b000f;
		/**
		 * setting_line_height, setting_wifi_list_line_height and icam_setting_line_height hold
		 * consecutive values 0x7f0b0005 to 0x7f0b0007, though the icam_ line is listed well above
		 * the other two.
		 */
		public static final int setting_line_height = 0x7f0b0005;
		public static final int setting_subdashline_leftright_margin = 0x7f0b000c;
		public static final int setting_title_margin = 0x7f0b0009;
		public static final int setting_wifi_list_line_height = 0x7f0b0006;
		public static final int standard_padding = 0x7f0b0000;
		/**
		 * viewer_touchable_item at 0x7f0b0010 is the last value before the fab_ block begins at
		 * 0x7f0b0011 with fab_size_normal.
		 */
		public static final int viewer_touchable_item = 0x7f0b0010;
	}
}
