/*
 * Maps each layout resource name to a fixed int identifier that Android APIs take in place of the
 * layout itself. Every value shares the high half 0x7f0b, and the low half counts up by one from
 * 0x0000 in alphabetical name order, so a name's place in the sorted list fixes its number. The
 * class holds only constants and an empty constructor, so there is no state and no call order to
 * keep.
 */
package com.velvara.bluetoothunlock;

/**
 * Each field is static final int with a literal value, which makes it a compile-time constant.
 * Java copies such constants into every class that reads them, so a value edited here only reaches
 * those classes once they are rebuilt as well.
 */
public final class R$layout {
    /**
     * Under Android's resource ID scheme, the top byte 0x7f marks a resource of the app's own
     * package. The next byte, 0x0b, is the type slot shared by every entry in this class. The low
     * 16 bits are the entry index, which is 0 here.
     */
    public static final int abc_action_bar_title_item = 0x7f0b0000;
    public static final int abc_action_bar_up_container = 0x7f0b0001;
    public static final int abc_action_bar_view_list_nav_layout = 0x7f0b0002;
    public static final int abc_action_menu_item_layout = 0x7f0b0003;
    public static final int abc_action_menu_layout = 0x7f0b0004;
    public static final int abc_action_mode_bar = 0x7f0b0005;
    public static final int abc_action_mode_close_item_material = 0x7f0b0006;
    public static final int abc_activity_chooser_view = 0x7f0b0007;
    public static final int abc_activity_chooser_view_list_item = 0x7f0b0008;
    public static final int abc_alert_dialog_button_bar_material = 0x7f0b0009;
    public static final int abc_alert_dialog_material = 0x7f0b000a;
    public static final int abc_alert_dialog_title_material = 0x7f0b000b;
    public static final int abc_dialog_title_material = 0x7f0b000c;
    public static final int abc_expanded_menu_layout = 0x7f0b000d;
    public static final int abc_list_menu_item_checkbox = 0x7f0b000e;
    public static final int abc_list_menu_item_icon = 0x7f0b000f;
    public static final int abc_list_menu_item_layout = 0x7f0b0010;
    public static final int abc_list_menu_item_radio = 0x7f0b0011;
    public static final int abc_popup_menu_header_item_layout = 0x7f0b0012;
    public static final int abc_popup_menu_item_layout = 0x7f0b0013;
    /**
     * The abc_ names fill indexes 0x0000 through 0x001a, 27 entries in all, and they sort ahead of
     * every other prefix in this class.
     */
    public static final int abc_screen_content_include = 0x7f0b0014;
    public static final int abc_screen_simple = 0x7f0b0015;
    public static final int abc_screen_simple_overlay_action_mode = 0x7f0b0016;
    public static final int abc_screen_toolbar = 0x7f0b0017;
    public static final int abc_search_dropdown_item_icons_2line = 0x7f0b0018;
    public static final int abc_search_view = 0x7f0b0019;
    public static final int abc_select_dialog_material = 0x7f0b001a;
    /**
     * Worked example: 0x7f0b001b has low half 0x001b, which is 27. That is one past the last abc_
     * entry at 26, because sorting puts activity_ right after abc_.
     */
    public static final int activity_about_layout = 0x7f0b001b;
    public static final int activity_add_card = 0x7f0b001c;
    public static final int activity_add_card_commit = 0x7f0b001d;
    public static final int activity_add_door = 0x7f0b001e;
    public static final int activity_add_finger = 0x7f0b001f;
    public static final int activity_add_finger_commit = 0x7f0b0020;
    public static final int activity_add_fingerprint_lock = 0x7f0b0021;
    public static final int activity_add_gesture_lock = 0x7f0b0022;
    public static final int activity_add_password = 0x7f0b0023;
    public static final int activity_base = 0x7f0b0024;
    public static final int activity_bluetooth_list = 0x7f0b0025;
    public static final int activity_capture = 0x7f0b0026;
    public static final int activity_card_list = 0x7f0b0027;
    public static final int activity_edit_layout = 0x7f0b0028;
    public static final int activity_edit_name = 0x7f0b0029;
    public static final int activity_finger_list = 0x7f0b002a;
    public static final int activity_guard_add_result = 0x7f0b002b;
    public static final int activity_help = 0x7f0b002c;
    public static final int activity_key_manage = 0x7f0b002d;
    public static final int activity_local_photo = 0x7f0b002e;
    public static final int activity_lock_info_layout = 0x7f0b002f;
    /**
     * This entry sits at index 0x30, which is 48. Adding or removing any name that sorts before it
     * shifts this value and every later one by one, so an int kept from an older build could point
     * at a different layout.
     */
    public static final int activity_main = 0x7f0b0030;
    public static final int activity_password_list = 0x7f0b0031;
    public static final int activity_pattern_manage = 0x7f0b0032;
    public static final int activity_privacy = 0x7f0b0033;
    public static final int activity_sc_fingerprint = 0x7f0b0034;
    public static final int activity_sc_gesture = 0x7f0b0035;
    public static final int activity_security_center = 0x7f0b0036;
    public static final int activity_setting = 0x7f0b0037;
    public static final int activity_splash = 0x7f0b0038;
    public static final int activity_user_login = 0x7f0b0039;
    public static final int activity_valid_period = 0x7f0b003a;
    public static final int activity_verification_fingerprint_lock = 0x7f0b003b;
    public static final int activity_verify_admin_pwd_manage = 0x7f0b003c;
    public static final int activity_verify_gesture_lock = 0x7f0b003d;
    /**
     * No gap separates the prefixes: the last activity_ entry ends at 0x3d and this one takes
     * 0x3e, so each index from 0 upward is used exactly once.
     */
    public static final int common_progress_dialog_layout = 0x7f0b003e;
    public static final int date_setting = 0x7f0b003f;
    public static final int delete_confirm = 0x7f0b0040;
    /**
     * The design_ names take 0x41 through 0x4e, 14 entries, still in alphabetical order inside the
     * prefix.
     */
    public static final int design_bottom_navigation_item = 0x7f0b0041;
    public static final int design_bottom_sheet_dialog = 0x7f0b0042;
    public static final int design_layout_snackbar = 0x7f0b0043;
    public static final int design_layout_snackbar_include = 0x7f0b0044;
    public static final int design_layout_tab_icon = 0x7f0b0045;
    public static final int design_layout_tab_text = 0x7f0b0046;
    public static final int design_menu_item_action_area = 0x7f0b0047;
    public static final int design_navigation_item = 0x7f0b0048;
    public static final int design_navigation_item_header = 0x7f0b0049;
    public static final int design_navigation_item_separator = 0x7f0b004a;
    public static final int design_navigation_item_subheader = 0x7f0b004b;
    public static final int design_navigation_menu = 0x7f0b004c;
    public static final int design_navigation_menu_item = 0x7f0b004d;
    public static final int design_text_input_password_icon = 0x7f0b004e;
    public static final int detail_record_list_item = 0x7f0b004f;
    /**
     * The dialog_ names run from 0x50 to 0x5b, 12 entries. Their order follows the names exactly
     * as spelled, so a renamed entry can move to a new index.
     */
    public static final int dialog_decrypt_app_hint = 0x7f0b0050;
    public static final int dialog_delete_confirm = 0x7f0b0051;
    public static final int dialog_device_size_exception = 0x7f0b0052;
    public static final int dialog_edit_comfirm = 0x7f0b0053;
    public static final int dialog_key_num = 0x7f0b0054;
    public static final int dialog_loading = 0x7f0b0055;
    public static final int dialog_location_permission = 0x7f0b0056;
    public static final int dialog_message = 0x7f0b0057;
    public static final int dialog_offline_hint = 0x7f0b0058;
    public static final int dialog_privacy = 0x7f0b0059;
    public static final int dialog_scan = 0x7f0b005a;
    public static final int dialog_upgrade_lock = 0x7f0b005b;
    /**
     * Single-word names sort among the prefixed ones by plain character order: foot_view at 0x5c
     * comes before fragment_ at 0x5d because "foo" sorts before "fra".
     */
    public static final int foot_view = 0x7f0b005c;
    public static final int fragment_key = 0x7f0b005d;
    public static final int fragment_record = 0x7f0b005e;
    public static final int head = 0x7f0b005f;
    /**
     * The item_ names cover 0x60 through 0x66, seven entries, between head at 0x5f and the layout_
     * group.
     */
    public static final int item_album_name = 0x7f0b0060;
    public static final int item_footer = 0x7f0b0061;
    public static final int item_key = 0x7f0b0062;
    public static final int item_lock_record = 0x7f0b0063;
    public static final int item_passwords = 0x7f0b0064;
    public static final int item_photo = 0x7f0b0065;
    public static final int item_record_layout = 0x7f0b0066;
    /**
     * The layout_ names span 0x67 to 0x75, 15 entries. Within the group they keep the same
     * character-by-character ordering.
     */
    public static final int layout_album_name = 0x7f0b0067;
    public static final int layout_ble_open_dialog = 0x7f0b0068;
    public static final int layout_card_lock = 0x7f0b0069;
    public static final int layout_date_settings = 0x7f0b006a;
    public static final int layout_decrypt_app_dialog = 0x7f0b006b;
    public static final int layout_gesture_off_dialog = 0x7f0b006c;
    public static final int layout_image_decoding = 0x7f0b006d;
    public static final int layout_init_app_dialog = 0x7f0b006e;
    public static final int layout_key_count_dialog = 0x7f0b006f;
    public static final int layout_lock_manage = 0x7f0b0070;
    public static final int layout_main_has_device = 0x7f0b0071;
    public static final int layout_main_no_device = 0x7f0b0072;
    public static final int layout_permission_notifice_dialog = 0x7f0b0073;
    public static final int layout_record_list = 0x7f0b0074;
    public static final int layout_upgrade_lock_dialog = 0x7f0b0075;
    public static final int line = 0x7f0b0076;
    public static final int modify_confirm = 0x7f0b0077;
    /**
     * The notification_ names run from 0x78 to 0x86, 15 entries, after line at 0x76 and
     * modify_confirm at 0x77.
     */
    public static final int notification_action = 0x7f0b0078;
    public static final int notification_action_tombstone = 0x7f0b0079;
    public static final int notification_media_action = 0x7f0b007a;
    public static final int notification_media_cancel_action = 0x7f0b007b;
    public static final int notification_template_big_media = 0x7f0b007c;
    public static final int notification_template_big_media_custom = 0x7f0b007d;
    public static final int notification_template_big_media_narrow = 0x7f0b007e;
    public static final int notification_template_big_media_narrow_custom = 0x7f0b007f;
    public static final int notification_template_custom_big = 0x7f0b0080;
    public static final int notification_template_icon_group = 0x7f0b0081;
    public static final int notification_template_lines_media = 0x7f0b0082;
    public static final int notification_template_media = 0x7f0b0083;
    public static final int notification_template_media_custom = 0x7f0b0084;
    public static final int notification_template_part_chronometer = 0x7f0b0085;
    public static final int notification_template_part_time = 0x7f0b0086;
    /**
     * The two pager_navigator_ entries are adjacent at 0x87 and 0x88, because the name without a
     * suffix sorts before the one ending in _no_scroll.
     */
    public static final int pager_navigator_layout = 0x7f0b0087;
    public static final int pager_navigator_layout_no_scroll = 0x7f0b0088;
    public static final int record = 0x7f0b0089;
    public static final int record_list_item = 0x7f0b008a;
    /**
     * The three select_dialog_ entries sit at 0x8b, 0x8c and 0x8d, ordered item, multichoice,
     * singlechoice.
     */
    public static final int select_dialog_item_material = 0x7f0b008b;
    public static final int select_dialog_multichoice_material = 0x7f0b008c;
    public static final int select_dialog_singlechoice_material = 0x7f0b008d;
    public static final int support_simple_spinner_dropdown_item = 0x7f0b008e;
    public static final int time_setting = 0x7f0b008f;
    public static final int toast_message = 0x7f0b0090;
    public static final int toast_unbind_success = 0x7f0b0091;
    /**
     * The entries keep climbing by one through the final letters of the alphabet, with tooltip at
     * 0x92 and unbind_confirm at 0x93.
     */
    public static final int tooltip = 0x7f0b0092;
    public static final int unbind_confirm = 0x7f0b0093;
    /**
     * This is the last entry, at index 0x94, which is 148, so the class holds 149 layout
     * identifiers numbered 0 to 148 with no gaps.
     */
    public static final int view_wheel_date_picker = 0x7f0b0094;

    /**
     * The constructor does nothing and instances carry no fields, so creating an object adds
     * nothing; all use goes through the static constants.
     */
    public R$layout() {
    }
}
