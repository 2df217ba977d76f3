/*
 * Maps each string resource name to a fixed int ID so code can refer to a string by constant
 * instead of by its text. The class holds only static final int fields and no logic. Every value
 * shares the high half 0x7f0e and differs only in its low 16 bits, which rise by one per field in
 * declaration order, from 0x0000 to 0x0180. Fields are ordered by name in character-code order, so
 * capitalised names come before lowercase ones. As compile-time constants, the values are copied
 * into any class that reads them when that class is compiled.
 */
package com.velvara.bluetoothunlock;

/**
 * 字符串资源类
 *
 */
public final class R$string {
    /**
     * In the Android resource ID layout, the top byte 0x7f marks the application's own package and
     * the next byte 0x0e is the type index that every field here shares. The low 16 bits are the
     * entry index. So id >>> 24 gives 0x7f, (id >>> 16) & 0xFF gives 0x0e, and id & 0xFFFF gives 0
     * for this first entry. As a decimal int this value is 2131623936, positive because the top
     * byte is below 0x80.
     */
    public static final int Day = 0x7f0e0000;
    public static final int Friday = 0x7f0e0001;
    /**
     * Names that differ only in letter case are separate Java fields with separate IDs. Day, Month
     * and Year sit at entries 0, 3 and 9, while day, month and year sit at entries 124, 266 and
     * 384.
     */
    public static final int Monday = 0x7f0e0002;
    public static final int Month = 0x7f0e0003;
    public static final int Saturday = 0x7f0e0004;
    public static final int Sunday = 0x7f0e0005;
    public static final int Thursday = 0x7f0e0006;
    public static final int Tuesday = 0x7f0e0007;
    public static final int Wednesday = 0x7f0e0008;
    /**
     * Entry 9 is the last capitalised name. The next field starts the lowercase run at entry 10,
     * because uppercase letters have lower character codes than lowercase ones and the list
     * follows that order.
     */
    public static final int Year = 0x7f0e0009;
    /**
     * Entry 10 is written 0x000a because the low part counts in hexadecimal. Entries 10 to 15 use
     * the digits a to f, and 0x0010 (16) is reached only at abc_activity_chooser_view_see_all.
     */
    public static final int abc_action_bar_home_description = 0x7f0e000a;
    public static final int abc_action_bar_home_description_format = 0x7f0e000b;
    public static final int abc_action_bar_home_subtitle_description_format = 0x7f0e000c;
    public static final int abc_action_bar_up_description = 0x7f0e000d;
    public static final int abc_action_menu_overflow_description = 0x7f0e000e;
    public static final int abc_action_mode_done = 0x7f0e000f;
    public static final int abc_activity_chooser_view_see_all = 0x7f0e0010;
    public static final int abc_activitychooserview_choose_application = 0x7f0e0011;
    public static final int abc_capital_off = 0x7f0e0012;
    public static final int abc_capital_on = 0x7f0e0013;
    /**
     * The abc_font_family names are entries 20 to 31 (0x14 to 0x1f), twelve consecutive fields, so
     * the next field begins at 0x20, which is 32.
     */
    public static final int abc_font_family_body_1_material = 0x7f0e0014;
    public static final int abc_font_family_body_2_material = 0x7f0e0015;
    public static final int abc_font_family_button_material = 0x7f0e0016;
    public static final int abc_font_family_caption_material = 0x7f0e0017;
    public static final int abc_font_family_display_1_material = 0x7f0e0018;
    public static final int abc_font_family_display_2_material = 0x7f0e0019;
    public static final int abc_font_family_display_3_material = 0x7f0e001a;
    public static final int abc_font_family_display_4_material = 0x7f0e001b;
    public static final int abc_font_family_headline_material = 0x7f0e001c;
    public static final int abc_font_family_menu_material = 0x7f0e001d;
    public static final int abc_font_family_subhead_material = 0x7f0e001e;
    public static final int abc_font_family_title_material = 0x7f0e001f;
    public static final int abc_search_hint = 0x7f0e0020;
    public static final int abc_searchview_description_clear = 0x7f0e0021;
    public static final int abc_searchview_description_query = 0x7f0e0022;
    public static final int abc_searchview_description_search = 0x7f0e0023;
    public static final int abc_searchview_description_submit = 0x7f0e0024;
    public static final int abc_searchview_description_voice = 0x7f0e0025;
    public static final int abc_shareactionprovider_share_with = 0x7f0e0026;
    public static final int abc_shareactionprovider_share_with_application = 0x7f0e0027;
    public static final int abc_toolbar_collapse_description = 0x7f0e0028;
    /**
     * about is entry 41 (0x29). A value outside this class's range of 0x7f0e0000 to 0x7f0e0180 is
     * not one of the IDs declared here.
     */
    public static final int about = 0x7f0e0029;
    public static final int about_title = 0x7f0e002a;
    /**
     * When one name is a prefix of another, the shorter one sorts first. So add_card (entry 43,
     * 0x2b) precedes add_card_button (entry 44), and ble_not_open precedes ble_not_open1 at
     * entries 104 and 105.
     */
    public static final int add_card = 0x7f0e002b;
    public static final int add_card_button = 0x7f0e002c;
    public static final int add_card_error_0 = 0x7f0e002d;
    public static final int add_card_error_1 = 0x7f0e002e;
    public static final int add_card_error_2 = 0x7f0e002f;
    public static final int add_card_fail_not_to_add = 0x7f0e0030;
    public static final int add_card_fail_re_add = 0x7f0e0031;
    public static final int add_card_num = 0x7f0e0032;
    public static final int add_card_result_fail = 0x7f0e0033;
    public static final int add_card_result_success = 0x7f0e0034;
    public static final int add_card_result_title = 0x7f0e0035;
    public static final int add_card_success_sure = 0x7f0e0036;
    public static final int add_card_tip = 0x7f0e0037;
    public static final int add_card_title = 0x7f0e0038;
    public static final int add_door_fail = 0x7f0e0039;
    public static final int add_door_fail_reason_bind = 0x7f0e003a;
    public static final int add_door_fail_reason_exists = 0x7f0e003b;
    public static final int add_door_fail_reason_search = 0x7f0e003c;
    public static final int add_door_next = 0x7f0e003d;
    public static final int add_door_start = 0x7f0e003e;
    public static final int add_door_step_four = 0x7f0e003f;
    public static final int add_door_step_one = 0x7f0e0040;
    public static final int add_door_step_three = 0x7f0e0041;
    public static final int add_door_step_two = 0x7f0e0042;
    public static final int add_door_tip = 0x7f0e0043;
    public static final int add_finger = 0x7f0e0044;
    /**
     * Numeric suffixes in names do not feed the ID. add_finger_error_0 and add_finger_error_4 are
     * adjacent entries 69 and 70 (0x45 and 0x46), so one of these IDs cannot be computed from a
     * suffix number by adding an offset.
     */
    public static final int add_finger_error_0 = 0x7f0e0045;
    public static final int add_finger_error_4 = 0x7f0e0046;
    public static final int add_finger_error_5 = 0x7f0e0047;
    public static final int add_finger_error_6 = 0x7f0e0048;
    public static final int add_finger_error_7 = 0x7f0e0049;
    /**
     * add_finger_step_1 through add_finger_step_8 are consecutive, entries 74 to 81, so step n is
     * 0x7f0e0049 + n here. That holds only while no field is declared between them.
     */
    public static final int add_finger_step_1 = 0x7f0e004a;
    public static final int add_finger_step_2 = 0x7f0e004b;
    public static final int add_finger_step_3 = 0x7f0e004c;
    public static final int add_finger_step_4 = 0x7f0e004d;
    public static final int add_finger_step_5 = 0x7f0e004e;
    public static final int add_finger_step_6 = 0x7f0e004f;
    public static final int add_finger_step_7 = 0x7f0e0050;
    public static final int add_finger_step_8 = 0x7f0e0051;
    public static final int add_finger_tip = 0x7f0e0052;
    public static final int add_lock_button = 0x7f0e0053;
    public static final int add_lock_tip = 0x7f0e0054;
    public static final int add_lock_title = 0x7f0e0055;
    public static final int add_menu_guard = 0x7f0e0056;
    public static final int add_menu_lock = 0x7f0e0057;
    public static final int add_success = 0x7f0e0058;
    public static final int add_times_too_much = 0x7f0e0059;
    public static final int admin_mode = 0x7f0e005a;
    public static final int all_photo = 0x7f0e005b;
    /**
     * app_name is entry 92 (0x5c). Like every field it is static, so it is read as
     * R$string.app_name without creating an instance.
     */
    public static final int app_name = 0x7f0e005c;
    public static final int app_title = 0x7f0e005d;
    public static final int app_version = 0x7f0e005e;
    public static final int appbar_scrolling_view_behavior = 0x7f0e005f;
    public static final int are_you_sure_to_cancel_the_binding = 0x7f0e0060;
    public static final int atleast_point_please_input_again = 0x7f0e0061;
    public static final int battery_low_tip = 0x7f0e0062;
    public static final int battery_percent = 0x7f0e0063;
    public static final int bind_error = 0x7f0e0064;
    public static final int ble_fingerprint_decrypt_app = 0x7f0e0065;
    public static final int ble_fingerprint_decrypt_app_info = 0x7f0e0066;
    public static final int ble_lock_version = 0x7f0e0067;
    public static final int ble_not_open = 0x7f0e0068;
    public static final int ble_not_open1 = 0x7f0e0069;
    public static final int ble_not_open_cancel = 0x7f0e006a;
    public static final int ble_not_open_ok = 0x7f0e006b;
    public static final int ble_time_out = 0x7f0e006c;
    public static final int ble_version_format = 0x7f0e006d;
    public static final int bottom_sheet_behavior = 0x7f0e006e;
    public static final int button_ok = 0x7f0e006f;
    public static final int cancel = 0x7f0e0070;
    /**
     * character_counter_pattern is entry 113 (0x71). All fields are public, so any class in the
     * program can read any ID, and final stops code from reassigning one at run time.
     */
    public static final int character_counter_pattern = 0x7f0e0071;
    public static final int close_shake_lock = 0x7f0e0072;
    public static final int common_confirm = 0x7f0e0073;
    public static final int common_error_msg_title = 0x7f0e0074;
    public static final int common_msg_title = 0x7f0e0075;
    public static final int connect_failed = 0x7f0e0076;
    public static final int connect_success = 0x7f0e0077;
    public static final int create_gesture_succeeded = 0x7f0e0078;
    public static final int current_version_latest = 0x7f0e0079;
    public static final int dahua_address = 0x7f0e007a;
    public static final int data_integrity_tips = 0x7f0e007b;
    /**
     * day is entry 124 (0x7c), distinct from Day at entry 0. Picking the wrong case selects a
     * different resource with no compile error, since both names exist.
     */
    public static final int day = 0x7f0e007c;
    public static final int decode_fail = 0x7f0e007d;
    public static final int decoding = 0x7f0e007e;
    public static final int decrypt_app_match_failed = 0x7f0e007f;
    public static final int decrypt_app_match_failed_gesture_error = 0x7f0e0080;
    public static final int decrypt_app_match_success = 0x7f0e0081;
    public static final int default_name = 0x7f0e0082;
    public static final int default_open_lock = 0x7f0e0083;
    public static final int defaultname_card = 0x7f0e0084;
    public static final int defaultname_fingerprint = 0x7f0e0085;
    public static final int defaultname_password = 0x7f0e0086;
    public static final int dialog_message_title = 0x7f0e0087;
    public static final int dialog_sure = 0x7f0e0088;
    public static final int download_hint1 = 0x7f0e0089;
    public static final int download_hint2 = 0x7f0e008a;
    public static final int download_updrage_file_failed = 0x7f0e008b;
    public static final int download_updrage_file_failed_network = 0x7f0e008c;
    public static final int download_updrage_file_success = 0x7f0e008d;
    public static final int edit_ble = 0x7f0e008e;
    public static final int edit_card = 0x7f0e008f;
    public static final int edit_default_key_tip = 0x7f0e0090;
    public static final int edit_delete = 0x7f0e0091;
    public static final int edit_delete_cancel = 0x7f0e0092;
    public static final int edit_delete_fail = 0x7f0e0093;
    public static final int edit_delete_key = 0x7f0e0094;
    public static final int edit_delete_success = 0x7f0e0095;
    public static final int edit_delete_sure = 0x7f0e0096;
    public static final int edit_finger = 0x7f0e0097;
    public static final int edit_name_cancel_save = 0x7f0e0098;
    public static final int edit_name_complete = 0x7f0e0099;
    public static final int edit_name_save = 0x7f0e009a;
    public static final int edit_name_save_confirm = 0x7f0e009b;
    public static final int edit_name_tip = 0x7f0e009c;
    public static final int edit_name_title = 0x7f0e009d;
    public static final int edit_pwd = 0x7f0e009e;
    public static final int edit_title = 0x7f0e009f;
    public static final int enable_upgrade = 0x7f0e00a0;
    public static final int end = 0x7f0e00a1;
    public static final int ensure_to_disable_gesture_verification = 0x7f0e00a2;
    public static final int enter_gesture_pw = 0x7f0e00a3;
    public static final int enter_gesture_pw_again = 0x7f0e00a4;
    public static final int enter_name = 0x7f0e00a5;
    public static final int enter_new_pwd = 0x7f0e00a6;
    public static final int enter_new_pwd_again = 0x7f0e00a7;
    /**
     * error_add is entry 168 (0xa8). The error_ names run from 168 to 189 as one block only
     * because of the name sort; the ID format itself has no grouping.
     */
    public static final int error_add = 0x7f0e00a8;
    public static final int error_connect_fail = 0x7f0e00a9;
    public static final int error_crc = 0x7f0e00aa;
    public static final int error_door_in_registration = 0x7f0e00ab;
    public static final int error_download = 0x7f0e00ac;
    public static final int error_gesture_is_invalid = 0x7f0e00ad;
    public static final int error_gesture_less_than_4_points = 0x7f0e00ae;
    public static final int error_name_length = 0x7f0e00af;
    public static final int error_name_null = 0x7f0e00b0;
    public static final int error_not_in_validity = 0x7f0e00b1;
    public static final int error_open_door_fail = 0x7f0e00b2;
    public static final int error_open_door_is_delete = 0x7f0e00b3;
    public static final int error_password = 0x7f0e00b4;
    public static final int error_password_equal = 0x7f0e00b5;
    public static final int error_password_length = 0x7f0e00b6;
    public static final int error_password_null = 0x7f0e00b7;
    public static final int error_size = 0x7f0e00b8;
    public static final int error_time_is_too_early = 0x7f0e00b9;
    public static final int error_time_out = 0x7f0e00ba;
    public static final int error_timeout_device_is_locked = 0x7f0e00bb;
    public static final int error_timeout_try_after_one_minute = 0x7f0e00bc;
    public static final int error_weekday_not_selected = 0x7f0e00bd;
    public static final int exception_card_size = 0x7f0e00be;
    public static final int exception_lock_size = 0x7f0e00bf;
    public static final int exit = 0x7f0e00c0;
    public static final int failed_connection_delete_device = 0x7f0e00c1;
    public static final int fingerprint = 0x7f0e00c2;
    public static final int fingerprint_login = 0x7f0e00c3;
    public static final int flash_light_disable = 0x7f0e00c4;
    public static final int force_lock = 0x7f0e00c5;
    public static final int forget_gesture_or_cant_open_app = 0x7f0e00c6;
    public static final int func_add_finger = 0x7f0e00c7;
    public static final int func_add_password = 0x7f0e00c8;
    public static final int func_bluetooth = 0x7f0e00c9;
    public static final int func_bluetooth_empty = 0x7f0e00ca;
    public static final int func_bluetooth_tip = 0x7f0e00cb;
    public static final int func_card = 0x7f0e00cc;
    public static final int func_card_add_tip = 0x7f0e00cd;
    public static final int func_card_empty = 0x7f0e00ce;
    public static final int func_card_tip = 0x7f0e00cf;
    public static final int func_delete_fail = 0x7f0e00d0;
    public static final int func_delete_success = 0x7f0e00d1;
    public static final int func_edit = 0x7f0e00d2;
    public static final int func_edit_fail = 0x7f0e00d3;
    public static final int func_edit_success = 0x7f0e00d4;
    public static final int func_finger = 0x7f0e00d5;
    public static final int func_finger_add_tip = 0x7f0e00d6;
    public static final int func_finger_empty = 0x7f0e00d7;
    public static final int func_finger_tip = 0x7f0e00d8;
    public static final int func_password = 0x7f0e00d9;
    public static final int func_password_confirm_delete = 0x7f0e00da;
    public static final int func_password_confirm_modify = 0x7f0e00db;
    public static final int func_password_confirm_tip = 0x7f0e00dc;
    public static final int func_password_delete = 0x7f0e00dd;
    public static final int func_password_empty = 0x7f0e00de;
    public static final int func_password_init_tip = 0x7f0e00df;
    public static final int func_password_tip = 0x7f0e00e0;
    public static final int func_password_user_name_tip = 0x7f0e00e1;
    /**
     * function_bluetooth (entry 226, 0xe2) follows every func_ name. Underscore has code 95 and
     * sorts before lowercase letters (code 97 and up), so 'func_' precedes 'funct'.
     */
    public static final int function_bluetooth = 0x7f0e00e2;
    public static final int function_card = 0x7f0e00e3;
    public static final int function_finger = 0x7f0e00e4;
    public static final int function_password = 0x7f0e00e5;
    public static final int gesture = 0x7f0e00e6;
    public static final int gesture_login = 0x7f0e00e7;
    public static final int gesture_pw_error_retry = 0x7f0e00e8;
    public static final int get_lock_capability_failed = 0x7f0e00e9;
    public static final int get_version_failed = 0x7f0e00ea;
    public static final int gps_permission_request = 0x7f0e00eb;
    public static final int help = 0x7f0e00ec;
    public static final int hint_connect_network_first = 0x7f0e00ed;
    public static final int hint_set_to_open_security = 0x7f0e00ee;
    public static final int hour = 0x7f0e00ef;
    public static final int init_app_hint = 0x7f0e00f0;
    public static final int init_app_title = 0x7f0e00f1;
    public static final int key_edit = 0x7f0e00f2;
    public static final int key_management = 0x7f0e00f3;
    public static final int key_share = 0x7f0e00f4;
    /**
     * loading through loading_start are entries 245 to 248. The sort compares the full name, so
     * loading_finished and loading_not_start fall between loading and loading_start.
     */
    public static final int loading = 0x7f0e00f5;
    public static final int loading_finished = 0x7f0e00f6;
    public static final int loading_not_start = 0x7f0e00f7;
    public static final int loading_start = 0x7f0e00f8;
    public static final int local_ble = 0x7f0e00f9;
    public static final int local_ble_delete = 0x7f0e00fa;
    public static final int local_photo_title = 0x7f0e00fb;
    public static final int lock_info = 0x7f0e00fc;
    public static final int lock_manage = 0x7f0e00fd;
    public static final int lock_online_update = 0x7f0e00fe;
    /**
     * lock_sure at 0x00ff (255) is the last entry whose index fits in one byte. lock_upgrade on
     * the next line is 0x0100 (256), where the count carries into the third hex digit. The entry
     * field has 16 bits, so indexes up to 0xffff (65535) fit before reaching the type byte.
     */
    public static final int lock_sure = 0x7f0e00ff;
    public static final int lock_upgrade = 0x7f0e0100;
    public static final int lock_version = 0x7f0e0101;
    public static final int login = 0x7f0e0102;
    public static final int long_period = 0x7f0e0103;
    public static final int long_term_valid = 0x7f0e0104;
    public static final int low_battery = 0x7f0e0105;
    public static final int manager_pw_reset = 0x7f0e0106;
    public static final int max_name_length = 0x7f0e0107;
    public static final int minute = 0x7f0e0108;
    public static final int modify_name_failed = 0x7f0e0109;
    public static final int month = 0x7f0e010a;
    public static final int msg_camera_framework_bug = 0x7f0e010b;
    public static final int msg_scan_tip = 0x7f0e010c;
    public static final int msg_scan_tip1 = 0x7f0e010d;
    public static final int name = 0x7f0e010e;
    public static final int name_cannot_be_null = 0x7f0e010f;
    public static final int name_null_tip = 0x7f0e0110;
    public static final int no_connect = 0x7f0e0111;
    public static final int no_found = 0x7f0e0112;
    public static final int no_record = 0x7f0e0113;
    public static final int not_get_new_version = 0x7f0e0114;
    public static final int num_key = 0x7f0e0115;
    public static final int open_door_success = 0x7f0e0116;
    public static final int open_lock_record = 0x7f0e0117;
    public static final int other_bluetooth = 0x7f0e0118;
    public static final int out_of_validity = 0x7f0e0119;
    public static final int password_not_same = 0x7f0e011a;
    public static final int password_toggle_content_description = 0x7f0e011b;
    public static final int path_password_eye = 0x7f0e011c;
    public static final int path_password_eye_mask_strike_through = 0x7f0e011d;
    public static final int path_password_eye_mask_visible = 0x7f0e011e;
    public static final int path_password_strike_through = 0x7f0e011f;
    public static final int pattern_channel_hint = 0x7f0e0120;
    public static final int pattern_dnd_hint = 0x7f0e0121;
    public static final int pattern_general_hint = 0x7f0e0122;
    public static final int pattern_setting = 0x7f0e0123;
    public static final int period = 0x7f0e0124;
    public static final int permission_gps_tips = 0x7f0e0125;
    public static final int permission_locaion_request_tip = 0x7f0e0126;
    public static final int permission_refused_tips = 0x7f0e0127;
    public static final int permission_request = 0x7f0e0128;
    public static final int permission_storage_tips = 0x7f0e0129;
    public static final int please_enroll_fingerprint = 0x7f0e012a;
    public static final int please_redraw_gesture = 0x7f0e012b;
    public static final int please_relogin = 0x7f0e012c;
    public static final int please_swipe_card = 0x7f0e012d;
    /**
     * privacy_content_1 to privacy_content_3 are entries 302 to 304 (0x12e to 0x130). The step
     * from 0x12f to 0x130 is an ordinary hexadecimal carry and does not mark a new group.
     */
    public static final int privacy_content_1 = 0x7f0e012e;
    public static final int privacy_content_2 = 0x7f0e012f;
    public static final int privacy_content_3 = 0x7f0e0130;
    public static final int privacy_policy = 0x7f0e0131;
    public static final int privacy_read_content = 0x7f0e0132;
    public static final int privacy_software = 0x7f0e0133;
    public static final int privacy_title = 0x7f0e0134;
    public static final int query_lock_record = 0x7f0e0135;
    public static final int record_alarm = 0x7f0e0136;
    public static final int record_all = 0x7f0e0137;
    public static final int record_open_door = 0x7f0e0138;
    public static final int record_ring = 0x7f0e0139;
    public static final int record_searching_100list = 0x7f0e013a;
    public static final int record_searching_today = 0x7f0e013b;
    public static final int record_searching_yestoday = 0x7f0e013c;
    public static final int record_title = 0x7f0e013d;
    public static final int reset_fail = 0x7f0e013e;
    public static final int reset_success = 0x7f0e013f;
    public static final int scan_title = 0x7f0e0140;
    public static final int seach_failed = 0x7f0e0141;
    public static final int search_menu_title = 0x7f0e0142;
    public static final int searching = 0x7f0e0143;
    public static final int security_center = 0x7f0e0144;
    public static final int separator_character = 0x7f0e0145;
    public static final int setting_permission = 0x7f0e0146;
    public static final int setting_permission_deny = 0x7f0e0147;
    public static final int shake_to_open = 0x7f0e0148;
    public static final int shake_to_open_tip = 0x7f0e0149;
    public static final int share_key_hint = 0x7f0e014a;
    public static final int share_text = 0x7f0e014b;
    public static final int start = 0x7f0e014c;
    public static final int start_date_plus_end_date = 0x7f0e014d;
    public static final int start_searching = 0x7f0e014e;
    public static final int start_time_plus_end_time = 0x7f0e014f;
    public static final int start_upgrade = 0x7f0e0150;
    /**
     * status_bar_notification_info_overflow is entry 337 (0x151). There are no gaps between
     * neighbours, so each field's entry index equals its position in this list, counting from
     * zero.
     */
    public static final int status_bar_notification_info_overflow = 0x7f0e0151;
    public static final int stop_upgrade = 0x7f0e0152;
    public static final int temp_password_descriptor = 0x7f0e0153;
    public static final int time = 0x7f0e0154;
    public static final int time_period = 0x7f0e0155;
    public static final int time_period_format = 0x7f0e0156;
    public static final int tip_enter_password = 0x7f0e0157;
    public static final int tip_enter_pwd_to_verify = 0x7f0e0158;
    public static final int unbind_failed = 0x7f0e0159;
    public static final int unbind_succcess = 0x7f0e015a;
    public static final int unclock_to_add_key = 0x7f0e015b;
    public static final int unlock = 0x7f0e015c;
    public static final int unlock_method_alarm = 0x7f0e015d;
    /**
     * The suffixes 80 to 8c are just name text. Their IDs run from 0x015e to 0x0167 (350 to 359),
     * one apart, even where suffixes 84, 88 and 89 are skipped. So alarm_8a sits at 357, not at
     * any offset derived from 0x8a.
     */
    public static final int unlock_method_alarm_80 = 0x7f0e015e;
    public static final int unlock_method_alarm_81 = 0x7f0e015f;
    public static final int unlock_method_alarm_82 = 0x7f0e0160;
    public static final int unlock_method_alarm_83 = 0x7f0e0161;
    public static final int unlock_method_alarm_85 = 0x7f0e0162;
    public static final int unlock_method_alarm_86 = 0x7f0e0163;
    public static final int unlock_method_alarm_87 = 0x7f0e0164;
    public static final int unlock_method_alarm_8a = 0x7f0e0165;
    public static final int unlock_method_alarm_8b = 0x7f0e0166;
    public static final int unlock_method_alarm_8c = 0x7f0e0167;
    public static final int unlock_method_bluetooth = 0x7f0e0168;
    public static final int unlock_method_card = 0x7f0e0169;
    public static final int unlock_method_finger = 0x7f0e016a;
    public static final int unlock_method_password = 0x7f0e016b;
    public static final int unlock_method_ring = 0x7f0e016c;
    public static final int unlock_method_unlock = 0x7f0e016d;
    public static final int update = 0x7f0e016e;
    public static final int upgrade_hint = 0x7f0e016f;
    public static final int upgrade_hint2 = 0x7f0e0170;
    public static final int upgrade_limit_hint = 0x7f0e0171;
    public static final int upgrade_progress = 0x7f0e0172;
    public static final int upgrade_success = 0x7f0e0173;
    public static final int valid_time = 0x7f0e0174;
    public static final int validity_period = 0x7f0e0175;
    public static final int viewfinderview_status_text1 = 0x7f0e0176;
    public static final int viewfinderview_status_text2 = 0x7f0e0177;
    public static final int week = 0x7f0e0178;
    public static final int week_friday = 0x7f0e0179;
    public static final int week_monday = 0x7f0e017a;
    public static final int week_saturday = 0x7f0e017b;
    public static final int week_sunday = 0x7f0e017c;
    public static final int week_thursday = 0x7f0e017d;
    public static final int week_tuesday = 0x7f0e017e;
    public static final int week_wednesday = 0x7f0e017f;
    /**
     * year is the last entry, 0x0180 (384), so the class declares 385 IDs: indexes 0 to 384 with
     * no gaps and no repeats. Its full value is 2131623936 + 384 = 2131624320. Because every ID is
     * unique, these constants can serve as distinct case labels in one switch.
     */
    public static final int year = 0x7f0e0180;

    /**
     * The constructor does nothing and no field belongs to an instance, so an R$string object
     * holds no data beyond the static fields.
     */
    public R$string() {
    }
}
