/*
 * Collects the app's shared constants: Bluetooth LE service, characteristic and descriptor UUIDs,
 * connection states, command codes sent to the lock, preference names, intent actions and extras,
 * and result codes for callbacks and handler messages. Every field is a static final compile-time
 * constant, so its value is inlined into the code that uses it, and that code must be recompiled
 * after any change.
 */
package com.velvara.bluetoothunlock.data;

/**
 * 全局常量
 */
public class AppCode {
    /**
     * The three fff-family UUIDs use the Bluetooth base UUID form with 16-bit ids 0xFFF0 to
     * 0xFFF2, for the service and for sending (fff1) and receiving (fff2) key data.
     */
    public static final String RCV_UUID_KEY_DATA = "0000fff2-0000-1000-8000-00805f9b34fb";
    public static final String SEND_UUID_KEY_DATA = "0000fff1-0000-1000-8000-00805f9b34fb";
    public static final String SERVICE_UUID_KEY_DATA = "0000fff0-0000-1000-8000-00805f9b34fb";
    public static final String NOTIFICATION_DESCRIPTOR = " 00002901-0000-1000-8000-00805f9b34fb";
    /**
     * 0x2902 is the standard Client Characteristic Configuration descriptor, which a client writes
     * to enable notifications. 0x2901 is the standard Characteristic User Description descriptor.
     */
    public static final String NOTIGICATION_DESCRIPTOR = "00002902-0000-1000-8000-00805f9b34fb";

    public static final String BLE_VERSION = "ble_version";
    /**
     * Connection states take the values 1 to 6 and form their own range, apart from the STATE_ and
     * BLE_ result codes further down.
     */
    public static final int BT_STATE_FOUND = 1;//蓝牙找到目标设备，开始建立连接
    public static final int BT_STATE_CONNECTED = 2;//蓝牙连接成功
    public static final int BT_STATE_DISCONNECT_REQUESTED = 3;//蓝牙断开
    public static final int BT_STATE_DISCONNECTED = 4;//蓝牙断开
    public static final int BT_STATE_ON = 5;//蓝牙开
    public static final int BT_STATE_OFF = 6;//蓝牙关

    /**
     * Command codes are single bytes. They are not declared in numeric order: 0x0F comes after
     * 0x10, and 0x2B to 0x2E are spread through the class. Search the whole class for a free value
     * before adding a command.
     */
    public static final int CMD_DEFAULT = 0x06;
    public static final int CMD_BIND = 0x07;
    public static final int CMD_UNBIND = 0x08;
    public static final int CMD_OPEN = 0x09;
    public static final int CMD_RECORD = 0x0A;
    public static final int CMD_LISTENER = 0x0B;
    public static final int CMD_UNBIND_ALL = 0x0C;
    public static final int CMD_CONNECT_ADDRESS = 0x0D;
    public static final int CMD_DISCONNECT_ALL = 0x0E;
    public static final int CMD_ALARM_RECORD = 0x10;
    public static final int CMD_RING_RECORD = 0x0F;
    public static final int CMD_NEXT_RECORD = 0x2B;   //请求下一页记录
    public static final int CMD_USER_UNLOCK_NEXT = 0x1d;
    public static final int CMD_DISCONNECT = 0x1e;
    public static final int CMD_OPEN_NEW = 0x1f;//解密的
    public static final int CMD_OPEN_NEW_ENCRYPT = 0x20;//加密的
    public static final int CMD_RECORD_NEW = 0x21;//unlock
    public static final int CMD_RECORD_NEW_ENCRYPT = 0x22;
    public static final int CMD_VALID_PASSWORD = 0x23;
    public static final int CMD_REQUEST_USER_INFO = 0x24;
    public static final int CMD_ADD_USER_INFO = 0x25;
    public static final int CMD_DELETE_USER_INFO = 0x26;
    public static final int CMD_MODIFY_USER_INFO = 0x27;
    public static final int CMD_REUQEST_ABLITY = 0x28;
    public static final int CMD_REUQEST_BLE_VERSION = 0x29;
    public static final int CMD_REUQEST_ADD_CARD = 0x2A;

    public static final int CMD_REQUEST_ADD_PASSWORD = 0x2E;
    /**
     * OLD_VERSION is passed by KeySwitchAdapter to getSharedPreferences as a preference file name,
     * while the *_SP_KEY strings are keys.
     */
    public static final String SHARE_KEY_SP_KEY = "shareKey";
    public static final String MAC_SP_KEY = "macKey";
    public static final String MAC_DEFAULT_INDEX = "defaultIndex";
    public static final String SP_NAME = "settings";


    public static final String SHAKE_TO_LOCK = "shake";
    public static final String KEY = "key";
    public static final String PRIVATE_KEY = "privatekey";
    /**
     * KeySwitchAdapter stops showing its add page at this same count of five keys.
     */
    public static final int KEY_COUNT = 5;

    public static final String KEY_EXIST_KEY = "key.exist.key";

    /**
     * Senders and receivers must use the same custom action string, since a mismatch means the
     * broadcast never arrives.
     */
    public static final String ACTION_USER_MANAGER = "android.intent.action.user_manager";

    public static final String QUIT_MANAGER = "quit_manager";
    public static final String USER_MANAGER_RESPONSE = "response";
    public static final String USER_MANAGER_TYPE = "type";
    public static final String USER_MANAGER_USER = "user";
    public static final String USER_MANAGER_ID = "id";
    public static final String USER_MANAGER_RESPONSE_DATA = "response_data";
    public static final String USER_MANAGER_RESPONSE_FLAG = "response_flag";
    public static final String USER_MANAGER_PASSWORD = "password";
    /**
     * 用户管理广播返回，具体相应码包含在其中的response
     */
    public static final String ACTION_RESPOND = "android.intent.action.respond";

    public static final String VERSION_SP_KEY = "version";
    public static final String APP_VERSION = "APPVersion";
    public static final String OLD_VERSION = "old_version";
    public static final String UNLOCKING_RECORD = "unlocking_record";
    public static final String RESERVE = "reserve";
    public static final String ACTION_CMD = "android.intent.action.cmd";

    public static final String ERROR_IN_ENTER_ADMIN = "enter_admin";
    public static final String TIME_OUT = "time_out";

    public static final int FORCE_LOCK = 0x04;

    public static final int ADMIN_MODE = 0x05;
    public static final String RECORD_END = "record_end";
    public static final String OPEN_SHAKE = "openshake";
    public static final String VERSION = "version";
    public static final int ERROR = 404;
    public static final int SUCC = 202;
    /**
     * 0x01f4 is 500. STATE_CONNECTED and STATE_DISCONNECTED (20 and 21) share their values with
     * BLE_LISTENER_* and BLE_UNBIND_DEVICE_* below. Code that switches on these values must
     * therefore know from context which kind of result it holds.
     */
    public static final int STATE_BIND_CLEAR = 0x01f4;//500
    public static final int STATE_CONNECTED = 0x14;//20
    public static final int STATE_DISCONNECTED = 0x15;//21

    /**
     * 连接设备失败
     */
    public static final int BLE_CONNECT_DEVICE_ERROR = 0x0C;//12

    /**
     * 连接设备成功
     */
    public static final int BLE_CONNECT_DEVICE_SUCC = 0x0D;//13

    /**
     * 绑定设备失败
     */
    public static final int BLE_BIND_DEVICE_ERROR = 0x0E;//14

    /**
     * 绑定设备成功
     */
    public static final int BLE_BIND_DEVICE_SUCC = 0x0F;//15

    /**
     * 开门失败
     */
    public static final int BLE_OPEN_DOOR_ERROR = 0x10;//16

    /**
     * 开门成功
     */
    public static final int BLE_OPEN_DOOR_SUCC = 0x11;//17
    /**
     * 获取开门记录失败
     */
    public static final int BLE_GET_RECORD_ERROR = 0x12;//18
    /**
     * 获取开门记录成功
     */
    public static final int BLE_GET_RECORD_SUCC = 0x13;//19
    /**
     * 监听开门设备失败
     */
    public static final int BLE_LISTENER_ERROR = 0x14;//20
    /**
     * 监听开门设备成功
     */
    public static final int BLE_LISTENER_SUCC = 0x15;//21

    /**
     * 解绑开门设备失败
     */
    public static final int BLE_UNBIND_DEVICE_ERROR = 0x14;//20
    /**
     * 解绑开门设备成功
     */
    public static final int BLE_UNBIND_DEVICE_SUCC = 0x15;//21

    /**
     * 新版本的蓝牙模块型号
     */
    public static final String BLE_NEW_VERSION = "DH-ASL81XXE";
    /**
     * 新版本的蓝牙模块绑定型号
     */
    public static final String BLE_NEW_VERSION_BIND = "DH-ASL81XXE-B1";
    public static final String ABLITY = "ablity";

    /**
     * The third add-card reply is 0xFF (255), not 2. A reply byte read as a signed Java byte
     * arrives as -1 and must be masked with 0xFF before it is compared.
     */
    public static final int ADD_CARD_RESPONSE_0 = 0;
    public static final int ADD_CARD_RESPONSE_1 = 1;
    public static final int ADD_CARD_RESPONSE_2 = 0xFF;
    public static final int ADD_CARD_RESPONSE_3 = 3;
    public static final String BATTERY_PERCENTAGE = "battery_percentage";
    public static final int ADD_PASSWORD_RESPONSE_0 = 0x00;
    public static final int ADD_PASSWORD_RESPONSE_1 = 0x01;
    /**
     * Add-finger replies run from 0 to 7 and include 9, with 0xFF (255) in the
     * ADD_FINGER_RESPONSE_8 slot; no constant has the value 8.
     */
    public static final int ADD_FINGER_RESPONSE_0 = 0x00;
    public static final int ADD_FINGER_RESPONSE_1 = 0x01;
    public static final int ADD_FINGER_RESPONSE_2 = 0x02;
    public static final int ADD_FINGER_RESPONSE_3 = 0x03;
    public static final int ADD_FINGER_RESPONSE_4 = 0x04;
    public static final int ADD_FINGER_RESPONSE_5 = 0x05;
    public static final int ADD_FINGER_RESPONSE_6 = 0x06;
    public static final int ADD_FINGER_RESPONSE_7 = 0x07;
    public static final int ADD_FINGER_RESPONSE_8 = 0xFF;
    public static final int ADD_FINGER_RESPONSE_9 = 0x09;
    public static final String APPUID = "uid";

    public static final String FIRST_BIND_SP_KEY ="FirstBind";

    /**
     * The add-finger (0x2C) and quit (0x2D) commands fill the gap between CMD_NEXT_RECORD (0x2B)
     * and CMD_REQUEST_ADD_PASSWORD (0x2E).
     */
    public static final int CMD_REQUEST_ADD_FINGER = 0x2C;
    /**
     * Unlock methods are numbered 0 to 3.
     */
    public static final int TYPE_PASSWORD = 0;
    public static final int TYPE_CARD = 1;
    public static final int TYPE_FINGER = 2;
    public static final int TYPE_BLUETOOTH = 3;
    public static final int CMD_REQUEST_QUIT = 0x2D;
    /**
     * The message codes 100 to 108 do not overlap the BLE_ results (12 to 21) or the STATE_ codes
     * (20, 21, 500).
     */
    public static final int WHAT_UNBIND_ERROR = 100;//100
    public static final int WHAT_UNBIND_SUCCESS = 101;//101
    public static final int WHAT_OPEN_ERROR = 102;//102
    public static final int WHAT_OPEN_SUCCESS = 103;//103
    public static final int WHAT_GET_RECORD_ERROR = 104;//104
    public static final int WHAT_GET_RECORD_SUCCESS = 105;//105
    public static final int WHAT_LISTENER_ERROR = 106;//106
    public static final int WHAT_LISTENER_SUCCESS = 107;//107
    public static final int WHAT_DEFAULT = 108;//108
}
