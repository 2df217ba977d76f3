package com.velvara.bluetoothunlock.Main.command;

import android.content.Context;

import com.velvara.bluetoothunlock.KeyManage.Bean.CardNumInfo;
import com.velvara.bluetoothunlock.KeyManage.Bean.UserInfo;
import com.velvara.bluetoothunlock.Utils.BleUtils;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;

/**
 * Builds the payloads of the lock commands and reads the lock's replies.
 *
 * <p>An application frame is {@code A6 00 06 CMD LEN DATA[LEN] SUM}, SUM being the low byte of the
 * sum of all bytes before it. Commands of an encrypted key carry such a frame (encrypted by the
 * command object); a plain key (type-1 lock) sends the frame or its typed packet as it is.</p>
 */
public class CommandBuilder {

    /** Advertised names: a lock in pairing mode shows its bind name. */
    public static final String LOCK_VERSION_ONE_NAME = "VL-LOCK1";
    public static final String LOCK_VERSION_TWO_NAME = "VL-LOCK2";
    public static final String LOCK_VERSION_THREE_NAME = "VL-LOCK3";
    public static final String LOCK_VERSION_ONE_BIND_NAME = "VL-LOCK1-P";
    public static final String LOCK_VERSION_TWO_BIND_NAME = "VL-LOCK2-P";
    public static final String LOCK_VERSION_THREE_BIND_NAME = "VL-LOCK3-P";
    /** A type-3 lock bound under this name takes encrypted commands. */
    public static final String PASSWORD_ENCRYPT_CHAR = LOCK_VERSION_THREE_BIND_NAME;
    /** A type-1/2 lock bound under one of these names takes encrypted commands. */
    public static final String ENCRYPTED_PREFIX = LOCK_VERSION_TWO_BIND_NAME;
    public static final String ENCRYPTED_PREFIX_ALT = LOCK_VERSION_THREE_BIND_NAME;

    private static final String GESTURE_PREFS = "DECRYPT_APP";
    private static final String GESTURE_ENABLED = "GESTURE_ENABLED";
    private static final int CMD_QUIT_ADMIN = 0x4C;

    public static byte[] frame(int cmd, byte... data) {
        byte[] frame = new byte[data.length + 6];
        frame[0] = (byte) 0xA6;
        frame[2] = 0x06;
        frame[3] = (byte) cmd;
        frame[4] = (byte) data.length;
        System.arraycopy(data, 0, frame, 5, data.length);
        frame[frame.length - 1] = checksum(frame, frame.length - 1);
        return frame;
    }

    private static byte checksum(byte[] bytes, int length) {
        int sum = 0;
        for (int i = 0; i < length; i++) {
            sum += bytes[i] & 0xFF;
        }
        return (byte) sum;
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    private static byte[] fixed(byte[] bytes, int size) {
        return Arrays.copyOf(bytes, size);
    }

    private static byte[] utf8(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    /** A name as UTF-8, at most 16 bytes, not splitting a character. */
    private static byte[] name16(String name) {
        byte[] bytes = utf8(name);
        int length = Math.min(bytes.length, 16);
        while (length > 0 && length < bytes.length && (bytes[length] & 0xC0) == 0x80) {
            length--;
        }
        return Arrays.copyOf(bytes, length);
    }

    /** [time zone hours][unix seconds, little-endian]. */
    private static byte[] clock() {
        byte zone = (byte) (TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 3600000);
        return concat(new byte[]{zone}, BleUtils.longToBytesLE(4, System.currentTimeMillis() / 1000));
    }

    /** A user id as the lists show it ("0012"), as two decimal bytes; "ffff" is the user being added. */
    private static byte[] userId(String id) {
        if (id == null || id.equalsIgnoreCase("ffff")) {
            return new byte[]{(byte) 0xFF, (byte) 0xFF};
        }
        int value = Integer.parseInt(id.trim());
        return new byte[]{(byte) (value / 100), (byte) (value % 100)};
    }

    // ---- replies -------------------------------------------------------------------------

    public static boolean isValidFrame(byte[] frame) {
        if (frame == null || frame.length < 6 || (frame[0] & 0xFF) != 0xA6 || frame[2] != 0x06) {
            return false;
        }
        int end = (frame[4] & 0xFF) + 5;
        return end < frame.length && frame[end] == checksum(frame, end);
    }

    /** An admin password is 6 to 12 characters. */
    public static boolean isValidFrame(String password) {
        return password != null && password.length() >= 6 && password.length() <= 12;
    }

    /** A common reply (CMD 0x80) succeeds with result 1; other replies with status 0. */
    public static boolean isSuccess(byte[] frame) {
        if ((frame[3] & 0xFF) == 0x80) {
            return frame.length > 6 && frame[6] == 1;
        }
        return frame.length > 5 && frame[5] == 0;
    }

    public static byte[] subArray(byte[] src, int offset, int length) {
        return Arrays.copyOfRange(src, offset, offset + length);
    }

    /** The DATA part of a frame. */
    public static byte[] decode(byte[] frame) {
        return Arrays.copyOfRange(frame, 5, 5 + (frame[4] & 0xFF));
    }

    /**
     * The five shared keys of an unlock reply: 32-bit little-endian numbers at DATA[2..21],
     * each shown as eight digits. Null when the reply is too short.
     */
    public static ArrayList<String> parseKeyList(byte[] data, boolean encrypted) {
        if (data == null || data.length < 22) {
            return null;
        }
        ArrayList<String> keys = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            byte[] key = {data[5 + i * 4], data[4 + i * 4], data[3 + i * 4], data[2 + i * 4]};
            String text = String.format("%08d", BleUtils.bytesToUint32BE(key));
            keys.add(text.substring(text.length() - 8));
        }
        return keys;
    }

    /** Battery volts: millivolts, big-endian, at DATA[22..23] (framed: the whole reply frame). */
    public static double parseBattery(byte[] data, boolean framed) {
        int at = (framed ? 5 : 0) + 22;
        if (data == null || data.length < at + 2) {
            return 0;
        }
        return ((data[at] & 0xFF) * 256 + (data[at + 1] & 0xFF)) / 1000.0;
    }

    /** Lock version of a common reply to 0x61: the text after SUB and RESULT. */
    public static String parse(byte[] frame) {
        if (frame == null || frame.length < 8) {
            return null;
        }
        int end = Math.min(frame.length - 1, 5 + (frame[4] & 0xFF));
        return new String(frame, 7, Math.max(0, end - 7), StandardCharsets.US_ASCII).trim();
    }

    /**
     * One 42-byte user entry of a type-3 list: type, flags, id (2 bytes, big-endian, from 0),
     * name length, name[16], owner uid[6], period type, start and end (unix seconds,
     * little-endian), start and end time (BCD hour, minute), week mask, valid flag.
     */
    public static UserInfo parseUser(byte[] entry) {
        UserInfo user = new UserInfo();
        user.setType(entry[0]);
        user.setUserId(String.format("%04d", BleUtils.readUint16BE(entry, 2) + 1));
        user.setName(BleUtils.bytesToString(entry, 5, 5 + Math.min(16, entry[4] & 0xFF)));
        StringBuilder uid = new StringBuilder();
        for (int i = 21; i < 27; i++) {
            uid.append(String.format("%02x", entry[i] & 0xFF));
        }
        user.setDataHex(uid.toString());
        user.setPeriodType(entry[27]);
        java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        user.setStartDate(format.format(new Date(readSeconds(entry, 28) * 1000L)));
        user.setEndDate(format.format(new Date(readSeconds(entry, 32) * 1000L)));
        user.setStartTime(BleUtils.bitPairToString(entry[37], entry[36]));
        user.setEndTime(BleUtils.bitPairToString(entry[39], entry[38]));
        user.setWeekMask(entry[40] & 0xFF);
        user.setValid(entry[41] != 0);
        user.setChecked(true);
        return user;
    }

    private static long readSeconds(byte[] bytes, int offset) {
        return BleUtils.bytesToUint32BE(new byte[]{bytes[offset + 3], bytes[offset + 2], bytes[offset + 1], bytes[offset]});
    }

    // ---- gesture lock --------------------------------------------------------------------

    public static boolean isGestureEnabled(Context context) {
        return context.getSharedPreferences(GESTURE_PREFS, Context.MODE_PRIVATE).getBoolean(GESTURE_ENABLED, false);
    }

    public static void setGestureEnabled(Context context, boolean enabled) {
        context.getSharedPreferences(GESTURE_PREFS, Context.MODE_PRIVATE).edit().putBoolean(GESTURE_ENABLED, enabled).commit();
    }

    public static void saveState(Context context, boolean enabled) {
        setGestureEnabled(context, enabled);
    }

    // ---- link, bind, unlock --------------------------------------------------------------

    /** 0x94: the app's uid, so the lock knows the phone that connects. */
    public static byte[] buildConnectPayload(Context context) {
        return frame(0x94, BleUtils.getOrCreateAppUid(context));
    }

    /** Bind of a type-3 lock: frame 0x11 with the app's uid, encrypted with the new key, one packet. */
    public static byte[] buildKeyCommand(Context context, byte[] aesKey) throws Exception {
        byte[] cipher = BleUtils.aesEncrypt(frame(0x11, BleUtils.getOrCreateAppUid(context)), aesKey);
        byte[] packet = new byte[cipher.length + 2];
        packet[0] = (byte) (0x80 + cipher.length + 1);
        packet[1] = 0x0E;
        System.arraycopy(cipher, 0, packet, 2, cipher.length);
        return packet;
    }

    /**
     * Unlock: uid[6], 05, time zone, unix seconds (LE). An admin key sends frame 0x20; a plain
     * key sends the typed packet 0x11 as it is.
     */
    public static byte[] buildUnlockPayload(Context context, boolean admin) {
        byte[] data = concat(BleUtils.getOrCreateAppUid(context), new byte[]{0x05}, clock());
        if (admin) {
            return frame(0x20, data);
        }
        return concat(new byte[]{(byte) (0x80 + data.length + 1), 0x11}, data);
    }

    /** Unbind (0x12) for an encrypted key. */
    public static byte[] buildOpenCommand(Context context) {
        return frame(0x12, BleUtils.getOrCreateAppUid(context));
    }

    /** Unbind for a plain key: the typed packet 0x02 with the app's uid. */
    public static byte[] buildCloseCommand(Context context) {
        return concat(new byte[]{(byte) 0x87, 0x02}, BleUtils.getOrCreateAppUid(context));
    }

    /** Raw BLE version request: typed packet 0x05, padded to 18 bytes. */
    public static byte[] buildBleVersionRequest() {
        byte[] packet = new byte[18];
        packet[0] = (byte) 0x81;
        packet[1] = 0x05;
        return packet;
    }

    public static byte[] buildDeviceTypeRequest() {
        return frame(0x60, (byte) 0);
    }

    public static byte[] buildThirdLockVersionRequest() {
        return frame(0x63, (byte) 0);
    }

    // ---- records and patterns ------------------------------------------------------------

    /** 0x22: record type (1 unlock, 2 alarm, 3 all) and the app's uid. */
    public static byte[] buildRecordRequest(Context context, byte type, byte[] uid) {
        return frame(0x22, concat(new byte[]{type}, uid));
    }

    /** A common reply acknowledging cmd: it asks for the next page (0x23, 0x35, 0x3E) or stops cmd. */
    public static byte[] buildPayload(byte cmd) {
        return frame(0x80, cmd, (byte) 1);
    }

    public static byte[] buildSyncData(byte cmd) {
        return buildPayload(cmd);
    }

    public static byte[] buildLoadMoreData(byte cmd) {
        return buildPayload(cmd);
    }

    public static byte[] buildPageRequest(byte cmd) {
        return buildPayload(cmd);
    }

    public static byte[] buildCommandData(byte cmd) {
        return buildPayload(cmd);
    }

    public static byte[] buildExit(byte cmd) {
        return buildPayload(cmd);
    }

    /** The lock has answered every record request of this session. */
    public static boolean shouldIgnoreResponse() {
        return false;
    }

    /** 0x41: read the open mode. */
    public static byte[] buildClearPatterns() {
        return frame(0x41, (byte) 0);
    }

    /** 0x40: set the open mode (0 normal, 1 automatic, 2 manual). */
    public static byte[] buildPatternMode(byte mode) {
        return frame(0x40, mode);
    }

    // ---- admin session -------------------------------------------------------------------

    /** 0x4C: leave the admin session. */
    public static byte[] buildDisconnect() {
        return frame(CMD_QUIT_ADMIN, (byte) 0x02);
    }

    public static byte[] buildDisconnectData() {
        return buildDisconnect();
    }

    public static byte[] buildSyncQuery() {
        return buildDisconnect();
    }

    public static byte[] buildQueryData() {
        return buildDisconnect();
    }

    public static byte[] buildEmptyData() {
        return buildDisconnect();
    }

    public static byte[] buildDeviceInfoData() {
        return buildDisconnect();
    }

    public static byte[] buildStatusRequest() {
        return buildDisconnect();
    }

    public static byte[] buildSyncCode() {
        return buildDisconnect();
    }

    /** 0x31: [length][password]. */
    public static byte[] encodeLoginPassword(String password) {
        return frame(0x31, concat(new byte[]{(byte) password.length()}, utf8(password)));
    }

    /** 0x32: [length][new password]. */
    public static byte[] encodeNewPassword(String password) {
        return frame(0x32, concat(new byte[]{(byte) password.length()}, utf8(password)));
    }

    /** A command with one parameter byte: 0x4F read card, 0x51 enrol finger, 0x53, list requests. */
    public static byte[] buildCommandData(int cmd, int parameter) {
        return frame(cmd, (byte) parameter);
    }

    public static byte[] buildReadCardData(int cmd, int parameter) {
        return buildCommandData(cmd, parameter);
    }

    public static byte[] buildFingerprintEnroll(int cmd, byte parameter) {
        return buildCommandData(cmd, parameter);
    }

    public static byte[] buildAbilityQuery(int parameter) {
        return buildCommandData(0x4A, parameter);
    }

    /** User list: cmd 0x34 (type-1/2 lock) or 0x3D (type 3) with the user type. */
    public static byte[] buildListRequestData(int cmd, int type) {
        return buildCommandData(cmd, type);
    }

    public static byte[] buildPageRequest(int cmd, int type) {
        return buildCommandData(cmd, type);
    }

    public static byte[] buildReadUserData(int cmd, int type) {
        return buildCommandData(cmd, type);
    }

    public static byte[] buildListRequest(int cmd, int type) {
        return buildCommandData(cmd, type);
    }

    // ---- users ---------------------------------------------------------------------------

    /** 0x38 delete: [type][00][01][id]. */
    public static byte[] buildUserCommand(int type, String id, int deviceType) {
        return frame(0x38, concat(new byte[]{(byte) type, 0, 1}, userId(id)));
    }

    public static byte[] buildDeleteUserData(int type, String id, int deviceType) {
        return buildUserCommand(type, id, deviceType);
    }

    public static byte[] buildDeleteUser(int type, String id, int deviceType) {
        return buildUserCommand(type, id, deviceType);
    }

    public static byte[] buildUserInfo(int type, String id, int deviceType) {
        return buildUserCommand(type, id, deviceType);
    }

    /** 0x37 rename: [type][00][id][name length][name, 16 bytes]. */
    public static byte[] buildModifyUserCommand(int type, String id, String name, int deviceType) {
        byte[] nameBytes = name16(name);
        return frame(0x37, concat(new byte[]{(byte) type, 0}, userId(id), new byte[]{(byte) nameBytes.length}, fixed(nameBytes, 16)));
    }

    /** 0x33 add: [type][00][name length][name, 16 bytes] then the credential. */
    private static byte[] addUser(int type, String name, byte[] credential) {
        byte[] nameBytes = name16(name);
        return frame(0x33, concat(new byte[]{(byte) type, 0, (byte) nameBytes.length}, fixed(nameBytes, 16), credential));
    }

    /** Password: [length][password, 12 bytes]. */
    public static byte[] buildPasswordData(int type, String name, String password) {
        return addUser(type, name, concat(new byte[]{(byte) password.length()}, fixed(utf8(password), 12)));
    }

    /** Card: [length][card number, 8 bytes]. */
    public static byte[] buildAddCardData(int type, String name, CardNumInfo card) {
        byte[] number = hex(card.getCardNum());
        return addUser(type, name, concat(new byte[]{(byte) number.length}, fixed(number, 8)));
    }

    /** Fingerprint: the id the lock gave at enrolment (hex text). */
    public static byte[] buildAddUser(int type, String name, String fingerId) {
        return addUser(type, name, hex(fingerId));
    }

    private static byte[] hex(String text) {
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(text.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    /** Weekday codes "1 3 " (1 = Sunday) as a mask, code n on bit n - 1. */
    public static int formatWeek(String week) {
        int mask = 0;
        for (char c : week.toCharArray()) {
            if (c >= '1' && c <= '7') {
                mask |= 1 << (c - '1');
            }
        }
        return mask;
    }

    /**
     * 0x3C validity: [type][id][period type][start][end] (unix seconds, LE), start and end time
     * (BCD hour, minute), week mask. A permanent period (type 0) is sent as given.
     */
    public static byte[] buildValidPeriodCommand(int type, String id, int periodType, Date start, Date end,
                                                 String startTime, String endTime, String week) {
        return frame(0x3C, concat(new byte[]{(byte) type}, userId(id), new byte[]{(byte) periodType},
                BleUtils.longToBytesLE(4, start.getTime() / 1000), BleUtils.longToBytesLE(4, end.getTime() / 1000),
                BleUtils.encodeBitString(startTime), BleUtils.encodeBitString(endTime),
                new byte[]{(byte) formatWeek(week)}));
    }

    public static byte[] buildValidPeriodData(int type, String id, int periodType, Date start, Date end,
                                              String startTime, String endTime, String week) {
        return buildValidPeriodCommand(type, id, periodType, start, end, startTime, endTime, week);
    }

    public static byte[] buildAddKeyData(int type, String id, int periodType, Date start, Date end,
                                         String startTime, String endTime, String week) {
        return buildValidPeriodCommand(type, id, periodType, start, end, startTime, endTime, week);
    }

    public static byte[] buildValidityPeriod(int type, String id, int periodType, Date start, Date end,
                                             String startTime, String endTime, String week) {
        return buildValidPeriodCommand(type, id, periodType, start, end, startTime, endTime, week);
    }

    // ---- firmware ------------------------------------------------------------------------

    /** Sum of the bytes, 16 bits, little-endian. */
    public static byte[] calculateChecksum(ArrayList<Byte> bytes) {
        int sum = 0;
        for (Byte b : bytes) {
            sum += b & 0xFF;
        }
        return BleUtils.longToBytesLE(2, sum & 0xFFFF);
    }

    /** 0x70: [size LE4][checksum LE2][part]. */
    public static byte[] buildFirmwareInfo(byte[] size, byte[] checksum, byte part) {
        return frame(0x70, concat(size, checksum, new byte[]{part}));
    }

    /** A firmware command with no data (0x74 finish). */
    public static byte[] buildCommand(int cmd) {
        return frame(cmd, (byte) 0);
    }

    /** The last firmware data: [offset LE4][the rest of data]. offset counts 32-byte blocks. */
    public static byte[] buildFirmwareBlock(int cmd, byte[] data, long offset) {
        return buildFirmwareChunk(cmd, data, offset, data.length);
    }

    /** Firmware data: [offset LE4][up to size bytes from offset]. offset counts 32-byte blocks. */
    public static byte[] buildFirmwareChunk(int cmd, byte[] data, long offset, int size) {
        int from = (int) Math.min(data.length, offset * 32);
        byte[] chunk = Arrays.copyOfRange(data, from, Math.min(data.length, from + size));
        return frame(cmd, concat(BleUtils.longToBytesLE(4, offset), chunk));
    }
}
