/*
 * Shared constants: one-byte command codes, result, response and state codes, string keys,
 * broadcast action names and the Bluetooth service, characteristic and descriptor UUIDs. Nothing
 * is computed here; each value matters only to code that compares against it. Several groups reuse
 * the same numbers, so a code has to be read within the group it belongs to.
 */
package com.velvara.bluetoothunlock.Utils;

public class AppCode {

    /**
     * String keys for a user's name, type, id and password.
     */
    public static final String USER_MANAGER_USER = "user";
    public static final String USER_MANAGER_TYPE = "type";
    public static final String USER_MANAGER_ID = "id";
    public static final String USER_MANAGER_PASSWORD = "password";

    /**
     * Command codes, each a single byte from 0x06 to 0x2f with no value repeated; they are not
     * listed in value order, for example CMD_USER_UNLOCK_NEXT is 0x1d and CMD_DEFAULT is 0x06.
     */
    public static final int CMD_BIND = 0x07;
    public static final int CMD_UNBIND = 0x08;
    public static final int CMD_OPEN = 0x09;
    public static final int CMD_RECORD = 0x0a;
    public static final int CMD_LISTENER = 0x0b;
    public static final int CMD_UNBIND_ALL = 0x0c;
    public static final int CMD_CONNECT_ADDRESS = 0x0d;
    public static final int CMD_DISCONNECT_ALL = 0x0e;
    public static final int CMD_RING_RECORD = 0x0f;
    public static final int CMD_ALARM_RECORD = 0x10;
    public static final int CMD_DISCONNECT = 0x1e;
    public static final int CMD_OPEN_NEW = 0x1f;
    public static final int CMD_OPEN_NEW_ENCRYPT = 0x20;
    public static final int CMD_RECORD_NEW = 0x21;
    public static final int CMD_RECORD_NEW_ENCRYPT = 0x22;
    public static final int CMD_VALID_PASSWORD = 0x23;
    public static final int CMD_REQUEST_USER_INFO = 0x24;
    public static final int CMD_ADD_USER_INFO = 0x25;
    public static final int CMD_DELETE_USER_INFO = 0x26;
    public static final int CMD_MODIFY_USER_INFO = 0x27;
    public static final int CMD_REUQEST_ABLITY = 0x28;
    public static final int CMD_REUQEST_BLE_VERSION = 0x29;
    public static final int CMD_REUQEST_ADD_CARD = 0x2a;
    public static final int CMD_NEXT_RECORD = 0x2b;
    public static final int CMD_USER_UNLOCK_NEXT = 0x1d;
    public static final int CMD_REQUEST_ADD_FINGER = 0x2c;
    public static final int CMD_REQUEST_QUIT = 0x2d;
    public static final int CMD_REQUEST_ADD_PASSWORD = 0x2e;
    public static final int CMD_REUQEST_LOCK_VERSION = 0x2f;
    public static final int CMD_DEFAULT = 0x06;

    /**
     * Codes 100 to 107 pair an error and a success code per operation, and 108 is the default.
     */
    public static final int WHAT_UNBIND_ERROR = 100;
    public static final int WHAT_UNBIND_SUCCESS = 101;
    public static final int WHAT_OPEN_ERROR = 102;
    public static final int WHAT_OPEN_SUCCESS = 103;
    public static final int WHAT_GET_RECORD_ERROR = 104;
    public static final int WHAT_GET_RECORD_SUCCESS = 105;
    public static final int WHAT_LISTENER_ERROR = 106;
    public static final int WHAT_LISTENER_SUCCESS = 107;
    public static final int WHAT_DEFAULT =  108;

    /**
     * Error and success pairs for connect, bind, open, record and unbind run from 12 to 21; the
     * listener pair holds the same values 20 and 21 as the unbind pair.
     */
    public static final int BLE_CONNECT_DEVICE_ERROR = 12;
    public static final int BLE_CONNECT_DEVICE_SUCC = 13;
    public static final int BLE_BIND_DEVICE_ERROR = 14;
    public static final int BLE_BIND_DEVICE_SUCC = 15;
    public static final int BLE_OPEN_DOOR_ERROR = 16;
    public static final int BLE_OPEN_DOOR_SUCC = 17;
    public static final int BLE_GET_RECORD_ERROR = 18;
    public static final int BLE_GET_RECORD_SUCC = 19;
    public static final int BLE_UNBIND_DEVICE_ERROR = 20;
    public static final int BLE_UNBIND_DEVICE_SUCC = 21;
    public static final int BLE_LISTENER_ERROR = 20;
    public static final int BLE_LISTENER_SUCC = 21;

    public static final int SUCC = 202;
    public static final int ERROR = 404;
    public static final String ERROR_IN_ENTER_ADMIN = "enter_admin";
    public static final String QUIT_MANAGER = "quit_manager";


    //add card
    public static final int ADD_CARD_RESPONSE_0 = 0x00;
    public static final int ADD_CARD_RESPONSE_1 = 0x01;
    public static final int ADD_CARD_RESPONSE_2 = 0x02;
    public static final int ADD_CARD_RESPONSE_3 = 0x03;
    /**
     * 0xff is also ADD_FINGER_RESPONSE_8, and 0x00 to 0x03 recur in the finger and password
     * groups, so a response byte only has meaning within its own group.
     */
    public static final int ADD_CARD_RESPONSE_ff = 0xff;

    //add finger
    public static final int ADD_FINGER_RESPONSE_0 = 0x00;
    public static final int ADD_FINGER_RESPONSE_1 = 0x01;
    public static final int ADD_FINGER_RESPONSE_2 = 0x02;
    public static final int ADD_FINGER_RESPONSE_3 = 0x03;
    public static final int ADD_FINGER_RESPONSE_4 = 0x04;
    public static final int ADD_FINGER_RESPONSE_5 = 0x05;
    public static final int ADD_FINGER_RESPONSE_6 = 0x06;
    public static final int ADD_FINGER_RESPONSE_7 = 0x07;
    /**
     * The suffix does not give the value: _8 is 0xff, and _81 to _88 count down from 0x88 to 0x81,
     * so match on the value, not the name.
     */
    public static final int ADD_FINGER_RESPONSE_8 = 0xff;
    public static final int ADD_FINGER_RESPONSE_9 = 0x09;
    public static final int ADD_FINGER_RESPONSE_81 = 0x88;
    public static final int ADD_FINGER_RESPONSE_82 = 0x87;
    public static final int ADD_FINGER_RESPONSE_83 = 0x86;
    public static final int ADD_FINGER_RESPONSE_84 = 0x85;
    public static final int ADD_FINGER_RESPONSE_85 = 0x84;
    public static final int ADD_FINGER_RESPONSE_86 = 0x83;
    public static final int ADD_FINGER_RESPONSE_87 = 0x82;
    public static final int ADD_FINGER_RESPONSE_88 = 0x81;


    //add password
    public static final int ADD_PASSWORD_RESPONSE_0 = 0x00;
    public static final int ADD_PASSWORD_RESPONSE_1 = 0x01;

    /**
     * STATE_CONNECTED and STATE_DISCONNECTED hold 20 and 21, the same numbers as the BLE unbind
     * and listener codes; STATE_BIND_CLEAR stands apart at 500.
     */
    public static final int STATE_CONNECTED = 20;
    public static final int STATE_DISCONNECTED = 21;
    public static final int STATE_BIND_CLEAR = 500;

    public static final String OLD_VERSION = "old_version";
    /**
     * VERSION has the same text as VERSION_SP_KEY, so either one names the same key.
     */
    public static final String VERSION = "version";
    public static final String KEY = "key";
    public static final String USER_MANAGER_RESPONSE_FLAG = "response_flag";
    public static final String USER_MANAGER_RESPONSE = "response";
    public static final String OPEN_SHAKE = "openshake";
    public static final String SHAKE_TO_LOCK = "shake";
    public static final String APPUID = "uid";
    public static final String USER_MANAGER_RESPONSE_DATA = "response_data";
    public static final String RESERVE = "reserve";
    public static final String TIME_OUT = "time_out";
    public static final int KEY_COUNT = 5;
    public static final String APP_VERSION = "APPVersion";
    public static final String LOCK_VERSION = "lock_version";
    public static final String TARGET_LOCK_VERSION = "target_lock_version";
    public static final String BLE_VERSION = "ble_version";
    public static final String TARGET_BLE_VERSION = "target_ble_version";
    public static final String BATTERY_PERCENTAGE = "battery_percentage";
    public static final String UNLOCKING_RECORD = "unlocking_record";
    public static final String PRIVATE_KEY = "privatekey";
    public static final String ABLITY = "ablity";
    public static final String ACTION_RESPOND = "android.intent.action.respond";
    public static final String ACTION_CMD = "android.intent.action.cmd";
    /** The manifest's signature permission, held by the app alone: below Android 13 a receiver registered with it takes the app's own broadcasts only. */
    public static final String PERMISSION_OWN_BROADCAST = "com.velvara.bluetoothunlock.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION";
    public static final String ACTION_USER_MANAGER = "android.intent.action.user_manager";

    public static final String RECORD_END = "record_end";
    public static final String KEY_EXIST_KEY = "key.exist.key";

    /**
     * Credential type codes 0 to 3 for password, card, finger and Bluetooth.
     */
    public static final int TYPE_PASSWORD = 0;
    public static final int TYPE_CARD = 1;
    public static final int TYPE_FINGER = 2;
    public static final int TYPE_BLUETOOTH = 3;

    public static final String SP_NAME = "settings";
        public static final String FIRST_BIND_SP_KEY = "FirstBind";
    public static final String MAC_SP_KEY = "macKey";
    public static final String SHARE_KEY_SP_KEY = "shareKey";
    public static final String VERSION_SP_KEY = "version";
    public static final String MAC_DEFAULT_INDEX= "defaultIndex";

    /**
     * These UUIDs use the Bluetooth base form 0000xxxx-0000-1000-8000-00805f9b34fb, so each one
     * stands for the 16-bit value in its first group, such as 0xfff0 for the service.
     */
    public static final String SERVICE_UUID_KEY_DATA="0000fff0-0000-1000-8000-00805f9b34fb";
    public static final String RCV_UUID_KEY_DATA = "0000fff2-0000-1000-8000-00805f9b34fb"; //读
    public static final String SEND_UUID_KEY_DATA = "0000fff1-0000-1000-8000-00805f9b34fb";//写
    /**
     * 0x2902 is the standard Client Characteristic Configuration descriptor, which a client writes
     * to turn on notifications for a characteristic.
     */
    public static final String NOTIGICATION_DESCRIPTOR=  "00002902-0000-1000-8000-00805f9b34fb";
    public static final String NOTIFICATION_DESCRIPTOR=  " 00002901-0000-1000-8000-00805f9b34fb";
    /**
     * Bluetooth state codes 1 to 6, kept apart from the STATE_ and BLE_ codes above.
     */
    public static final int BT_STATE_FOUND = 1;
    public static final int BT_STATE_CONNECTED = 2;
    public static final int BT_STATE_DISCONNECT_REQUESTED = 3;
    public static final int BT_STATE_DISCONNECTED = 4;
    public static final int BT_STATE_ON = 5;
    public static final int BT_STATE_OFF = 6;
    public static final String NO_NEED_TO_DECRYPT_APP = "no_need_to_decrypt_app";

}
