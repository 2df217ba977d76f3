/*
 * Decodes notification frames from older lock models and turns each one into an in-app broadcast.
 * parseData is the entry point. It records the sending device, applies the open-door reset check
 * to every frame, then dispatches on the low byte of cmd to a resolve method or to inline
 * handling. Each result goes out through sendAppBroadcast, which restricts delivery to this app.
 * The shared lists userInfos, records and rawRecords are cleared and refilled on every matching
 * frame. Per-device firmware versions and the bound address are persisted in the "version" and
 * "settings" preference files.
 */
package com.velvara.bluetoothunlock.base;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;

import com.velvara.bluetoothunlock.Ble4thApplication;
import com.velvara.bluetoothunlock.KeyManage.Bean.CardNumInfo;
import com.velvara.bluetoothunlock.KeyManage.Bean.UserInfo;
import com.velvara.bluetoothunlock.Main.Beans.RecordInfo;
import com.velvara.bluetoothunlock.Main.command.CommandBuilder;
import com.velvara.bluetoothunlock.Manager.DB.DeviceBean;
import com.velvara.bluetoothunlock.Manager.DB.DeviceDbHelper;
import com.velvara.bluetoothunlock.R;
import com.velvara.bluetoothunlock.Utils.AppLog;
import com.velvara.bluetoothunlock.Utils.BleUtils;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Single shared instance, obtained through getInstance, that holds per-connection parse state
 * between calls to parseData.
 */
public class OldDeviceManager extends BaseTask {

    private final String TAG = "OldDeviceManager";
    /**
     * Created lazily by getInstance; the Context passed on the first call is the one kept for the
     * life of the process.
     */
    public static OldDeviceManager instance;
    private Context context;


    /**
     * Compared against 0x1d in resolveRecordsEncrypt; together with value[5] it decides whether
     * the empty-result branch is taken.
     */
    private int state = 7;
    /**
     * Device of the most recent parseData call; its address keys the saved version and the
     * settings entries.
     */
    private BluetoothDevice device;
    private ArrayList<UserInfo> users = new ArrayList<>();
    /**
     * Reused for every user-list frame: cleared before parsing, then sent as the "response" extra.
     */
    private ArrayList<UserInfo> userInfos = new ArrayList<>();
    private ArrayList<RecordInfo> records = new ArrayList<>();
    /**
     * Holds the 9-byte slices of the last plain record frame before they are converted into
     * RecordInfo objects.
     */
    private ArrayList<byte[]> rawRecords = new ArrayList<>();
    private String deviceName = "";
    /**
     * Preference file mapping a device address to the firmware version string built in
     * onBindSuccess.
     */
    private SharedPreferences versionPrefs;

    /**
     * Only the context and the "version" preferences are kept in fields; the other objects built
     * here stay local to the constructor.
     */
    private OldDeviceManager(Context context) {

        this.context = context;
        Handler mhandler = new Handler(this.context.getMainLooper());
        SharedPreferences keyPrefs = context.getSharedPreferences("key", Context.MODE_PRIVATE);
        versionPrefs = this.context.getSharedPreferences("version", Context.MODE_PRIVATE);
        SharedPreferences oldPrefs = context.getSharedPreferences("old_version",
                Context.MODE_PRIVATE);
    }

    /**
     * The method is synchronized on the class, so two concurrent first calls cannot both construct
     * an instance; later Context arguments are ignored.
     */
    public static synchronized OldDeviceManager getInstance(Context context) {
        if (null == instance) {
            synchronized (LockBleManager.class) {
                if (null == instance) {
                    instance = new OldDeviceManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * Setting the package limits delivery to receivers inside this app, so other apps never see
     * lock data.
     */
    private void sendAppBroadcast(Intent intent) {
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    /**
     * Sends the code under the "state" key with action android.intent.action.respond; the
     * open-door path uses 500.
     */
    private void sendRespond(int respondState) {
        AppLog.debug(TAG, "sendRespond state: " + respondState);
        if (20 == respondState) {
            AppLog.debug(TAG, "open test is connected change to true send respond");
        }
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putInt("state", respondState);
        intent.putExtras(bundle);
        intent.setAction("android.intent.action.respond");
        sendAppBroadcast(intent);
    }

    /**
     * Runs for every frame before the command switch. It acts only on command 0x40 with a first
     * payload byte of 0x02. In that case it resets the binding settings and the connection flags.
     */
    private void onOpenDoorSuccess(byte[] value, int cmd) {
        SharedPreferences.Editor editor = context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit();

        // Both checks are needed: value may be null, and an empty array has no first byte to test.
        if ((cmd & 0xFF) == 0x40 && null != value && value.length > 0 && value[0] == 0x02) {
            AppLog.debug(TAG, "open door success ");
            editor.putBoolean("FirstBind", true);
            editor.putString("shareKey", "");
            editor.putString("macKey", "");
            editor.putString("version", "");
            // commit writes synchronously, so the cleared keys are on disk before listeners react
            // to the 500 response.
            editor.commit();
            Ble4thApplication.getInstance().isPaused = false;
            Ble4thApplication.getInstance().isGestureActive = false;
            Ble4thApplication.isConnected = false;

            sendRespond(500);
            return;
        }
    }

    /**
     * Handles command 0x22. It builds a version string from the payload, saves it under the device
     * address, and announces a DeviceBean to the app. It does not write to the device database
     * itself.
     */
    private void onBindSuccess(byte[] value, SharedPreferences.Editor vEditor, SharedPreferences.Editor editor) {
        AppLog.debug(TAG, "bind success");
        Ble4thApplication.getInstance().isScanning = true;
        // The format is "V" + value[3] + "." + value[4] + "." + (value[9] + 2000), followed by
        // value[10] and value[11] padded to two digits. For example, value[10] = 3 becomes ".03"
        // and value[11] = 14 stays ".14".
        String version = "V";
        version += String.valueOf(value[3]) + "." + String.valueOf(value[4]) + "."
                + String.valueOf(Integer.valueOf(value[9]) + 2000);
        if (Integer.valueOf(value[10]) < 10) {
            version += ".0" + value[10];
        } else {
            version += "." + value[10];
        }
        if (Integer.valueOf(value[11]) < 10) {
            version += ".0" + value[11];
        } else {
            version += "." + value[11];
        }
        AppLog.debug(TAG, "Open Door key " + "Version:" + version);
        // Falls back to an empty key when no device or address is known, so the version is then
        // stored under "".
        String address = "";
        if (null != device && null != device.getAddress()) {
            address = device.getAddress();
        }
        vEditor.putString(address, version);
        vEditor.apply();
        editor.putString("macKey", address);
        editor.commit();

        String name = (null != device && null != device.getName()) ? device.getName() : "";
        DeviceBean deviceBean = new DeviceBean();
        deviceBean.setLockName(context.getResources().getString(R.string.name_smart_lock));
        deviceBean.setDeviceType(BleUtils.getDeviceTypeByName(name));
        deviceBean.setMacAddress(address);
        deviceBean.setEncrypted((name.contains(CommandBuilder.ENCRYPTED_PREFIX) || name
                .contains(CommandBuilder.ENCRYPTED_PREFIX_ALT)));
        // Uses the current device count as the sort key, so the new entry sorts after every stored
        // device.
        deviceBean.setKeySort(DeviceDbHelper.getInstance().getAllDevices().size());
        deviceBean.setShakeToOpen(true);

        Intent intent = new Intent("action_ble_return_data");
        intent.putExtra("command", 1);
        intent.putExtra("bind_data", deviceBean);
        intent.putExtra("result_boolean", true);
        sendAppBroadcast(intent);
        AppLog.debug(TAG, "current device name: " + deviceName);
    }

    /**
     * Parses a user-list frame. Byte 3 is the sub-command, byte 4 the payload length, and the
     * payload starts at byte 5. If an exception is thrown, for example by a payload shorter than
     * an entry, it is printed and no broadcast is sent.
     */
    private void resolveUserInfo(byte[] value) {
        try {
            AppLog.debug(TAG, "return end: " + value[3]);
            // The list is cleared even when byte 3 is not 0x35 or 0x36, so stale users never carry
            // over.
            userInfos.clear();
            int cmd = value[3] & 0xFF;
            if (cmd == 0x35 || cmd == 0x36) {
                int len = value[4] & 0xFF;
                AppLog.debug(TAG, "resoloveUserInfo data len: " + len);
                byte[] userArr = new byte[len];
                int k = 0;
                // Copies value[5 .. 5+len) into userArr, so offsets inside an entry are relative
                // to the payload, not the frame.
                for (int i = 5; i < len + 5; i++) {
                    userArr[k++] = value[i];
                }
                BleUtils.bytesToHexString(userArr);
                // each user entry takes 27 bytes
                for (int i = 1; i <= userArr.length - 1; i++, i = i + 26) {
                    // The loop header adds 1 and then 26, so entries start at payload offsets 1,
                    // 28, 55 and so on.
                    UserInfo ui = new UserInfo();
                    ui.setType(userArr[i]);
                    // The user id is a big-endian 16-bit value at entry offsets 2–3, plus one,
                    // left-padded with zeros to four characters: bytes 0x00 0x04 give 4 + 1 = 5,
                    // shown as "0005".
                    String iden = String.format("%4s",
                            Long.toString(BleUtils.readUint16BE(new byte[]{userArr[i +
                                    2], userArr[i + 3]}, 0) + 1)).replace(" ", "0");
                    ui.setUserId(iden);
                    // The name starts at entry offset 5, and its length is the byte at offset 4.
                    String name = BleUtils.bytesToString(userArr, i + 5, i + 5 + userArr[i + 4]);
                    AppLog.debug(TAG, "resoloveUserInfo name: " + name);
                    ui.setName(name);
                    StringBuilder sb = new StringBuilder();
                    // Entry offsets 21 to 26 are rendered as 12 lowercase hex characters.
                    for (int idx = i + 21; idx < i + 27; idx++) {
                        sb.append(String.format("%02x", userArr[idx] & 0xFF));
                    }
                    ui.setDataHex(sb.toString());

                    // The index is one above the displayed id, so the example id "0005" gets index
                    // 6.
                    ui.setIndex(Integer.parseInt(iden) + 1);
                    ui.setSelected(false);
                    ui.setChecked(false);
                    userInfos.add(ui);
                }
                AppLog.debug(TAG, "user length： " + users.size());

                Intent intent = new Intent("android.intent.action.user_manager");
                intent.putExtra("command", cmd);

                // Sub-command 0x36 marks the last batch of the user list; 0x35 means more frames
                // follow.
                if (cmd == 0x36) {
                    intent.putExtra("record_end", true);
                } else {
                    intent.putExtra("record_end", false);
                }

                intent.putExtra("response", userInfos);
                sendAppBroadcast(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true only when byte 6 equals 0x01; a frame too short to reach byte 6 yields false.
     */
    private boolean resolveCardResult(byte[] value) {
        AppLog.debug(TAG, "resolve0x80");
        try {
            BleUtils.bytesToHexString(value);
            AppLog.debug(TAG, "length: " + value.length);
            return value[6] == 0x01;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns byte 5 of the frame as the ability value, or 0 when the frame is too short.
     */
    private byte resolveAbility(byte[] value) {
        AppLog.debug(TAG, "resolveAbility");
        try {
            BleUtils.bytesToHexString(value);
            return value[5];
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Parses the plain record format. Each 9-byte slice holds a type byte and two little-endian
     * 32-bit fields. The result is a list with duplicate timestamps removed, newest first,
     * broadcast with record_end set to true.
     */
    private void resolveRecords(byte[] value) {
        AppLog.debug(TAG, "open test is connected change to true cmd record");
        if (null != rawRecords) {
            rawRecords.clear();
        } else {
            rawRecords = new ArrayList<byte[]>();
        }
        if (null != records) {
            records.clear();
        } else {
            records = new ArrayList<RecordInfo>();
        }
        // A frame that begins 0x81 0x21 is treated as a header, so the broadcast carries an empty
        // list.
        if (value.length > 2 && (value[0] & 0xFF) == 0x81 && value[1] == 0x21) {

        } else {
            byte[] tmp = null;
            // records are 9 bytes each
            for (int i = 0; i < value.length / 9; i++) {
                // Integer division drops trailing bytes: a 20-byte frame yields two slices and
                // ignores the last 2 bytes.
                tmp = new byte[9];
                System.arraycopy(value, i * 9, tmp, 0, 9);
                if (null != rawRecords) {
                    rawRecords.add(tmp);
                }
            }
            for (int i = 0; i < rawRecords.size(); i++) {
                byte[] dt = rawRecords.get(i);
                byte[] typedata = {dt[0]};
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                RecordInfo recordInfo = new RecordInfo();
                // Bytes 1–4 are little-endian; reversing them feeds the big-endian reader. For
                // example, 0x10 0x00 0x00 0x00 gives 16 seconds since the epoch.
                byte[] settingtimedata = {dt[4], dt[3], dt[2], dt[1]};
                byte[] addusertimedata = {dt[8], dt[7], dt[6], dt[5]};
                long tmps = BleUtils.bytesToUint32BE(settingtimedata);
                // Device seconds are scaled to milliseconds; the formatted text uses the phone's
                // default time zone.
                Date time = new Date(tmps * 1000L);
                recordInfo.setDateStamp(time.getTime());
                String dateTime1 = simpleDateFormat.format(time);
                AppLog.debug(TAG, "time1 =" + dateTime1);
                // Records are matched on the formatted second-resolution text, so only the first
                // record of any given second is kept.
                boolean haveInput1 = false;
                if (null != records) {
                    for (RecordInfo temp : records) {
                        if (temp.getDate().equals(dateTime1)) {
                            haveInput1 = true;
                            break;
                        }
                    }
                }
                if (haveInput1) {
                    AppLog.info("jdoe", "time1 i =" + i);
                    continue;
                }
                // Bytes 5–8 are little-endian as well; the value plus one is zero-padded to at
                // least four digits.
                String iden = String.format(
                        "%4s",
                        Long.toString(BleUtils.readUint32BE(addusertimedata, 0) + 1)).replace(" ",
                        "0");
                recordInfo.setDate(dateTime1);
                recordInfo.setType(typedata[0]);
                recordInfo.setUnLockID(iden);
                if (null != records) {
                    records.add(recordInfo);
                }
            }
        }
        // Orders by the decimal text of the stamps, with the larger text first.
        Collections.sort(records, new Comparator<RecordInfo>() {
            @Override
            public int compare(RecordInfo lhs, RecordInfo rhs) {
                return Long.toString(rhs.getDateStamp()).compareTo(
                        Long.toString(lhs.getDateStamp()));
            }
        });
        Intent intent = new Intent("android.intent.action.user_manager");
        intent.putExtra("record_end", true);
        intent.putExtra("response_data", records);
        sendAppBroadcast(intent);
    }

    /**
     * Parses the encrypted record format, commands 0x23 and 0x24. The payload holds 25-byte
     * entries starting at offset 1. Command 0x24 marks the final frame.
     */
    private void resolveRecordsEncrypt(byte[] value) {
        AppLog.debug(TAG, "resolveRecordsEncrypt");
        ArrayList<RecordInfo> data = new ArrayList<RecordInfo>();
        // The empty-result branch is taken only when value[5] is 0 and state equals 0x1d; it still
        // broadcasts, so listeners learn where the data ends.
        if (value[5] != 0 || state != 0x1d) {
            // Payload length comes from byte 4, and the payload is copied from byte 5 onward.
            int len = value[4] & 0xFF;
            byte[] temp = new byte[len];
            int i = 0;
            for (int j = 5; j < len + 5; j++) {
                temp[i++] = value[j];
            }
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // records are 25 bytes each; invalid ones are skipped
            for (int n = 1; n <= temp.length - 25; n += 25) {
                // The loop bound reads only whole entries: with a payload length of 51, n takes
                // the values 1 and 26. Entries whose type byte fails isValidCommand are skipped.
                if (BleUtils.isValidCommand(temp[n])) {
                    RecordInfo recordInfo = new RecordInfo();
                    recordInfo.setType(temp[n]);
                    // The timestamp at entry offsets 1–4 and the user id at offsets 5–8 are
                    // little-endian, decoded as in resolveRecords.
                    byte[] settingtimedata1 = {temp[n + 4], temp[n + 3], temp[n + 2], temp[n + 1]};
                    AppLog.debug(TAG, "timeDate1");
                    BleUtils.bytesToHexString(settingtimedata1);
                    long tmps = BleUtils.bytesToUint32BE(settingtimedata1);
                    Date time = new Date(tmps * 1000L);
                    recordInfo.setDateStamp(time.getTime());
                    recordInfo.setDate(simpleDateFormat.format(time));
                    byte[] addusertimedata1 = {temp[n + 8], temp[n + 7], temp[n + 6], temp[n + 5]};
                    AppLog.debug(TAG, "IdDate1");
                    BleUtils.bytesToHexString(addusertimedata1);
                    String iden = String.format(
                            "%4s",
                            Long.toString(BleUtils.readUint32BE(addusertimedata1, 0) + 1)).replace(
                            " ", "0");
                    recordInfo.setUnLockID(iden);
                    // The record name fills the remaining 16 bytes, entry offsets 9 to 24.
                    String recordname = BleUtils.bytesToString(temp, n + 9, n + 25);
                    recordInfo.setRecordName(recordname);
                    data.add(recordInfo);
                }
            }
            Collections.sort(data, new Comparator<RecordInfo>() {
                @Override
                public int compare(RecordInfo lhs, RecordInfo rhs) {
                    return Long.toString(rhs.getDateStamp()).compareTo(
                            Long.toString(lhs.getDateStamp()));
                }
            });
            Intent intent = new Intent("android.intent.action.user_manager");
            // record_end is true only for command 0x24, read from byte 3 of the frame.
            intent.putExtra("record_end",
                    (value[3] & 0xFF) == 0x24);
            intent.putExtra("response_data", data);
            sendAppBroadcast(intent);
        } else {
            AppLog.debug(TAG, "resolveRecordsEncrypt size 0 ");
            Intent intent = new Intent("android.intent.action.user_manager");
            intent.putExtra("record_end",
                    (value[3] & 0xFF) == 0x24);
            intent.putExtra("response_data", data);
            sendAppBroadcast(intent);
        }
    }

    /**
     * Builds a CardNumInfo from byte 6 (the id length) and the bytes after it. A null frame sends
     * nothing.
     */
    private void resolveCardNum(byte[] result) {
        Intent intent = new Intent("android.intent.action.user_manager");
        if (null != result) {
            intent.putExtra("response_flag", result[5] & 0xFF);
            StringBuffer id = new StringBuffer();
            CardNumInfo card = new CardNumInfo();
            card.setLength(result[6]);
            // Reads result[6] bytes starting at byte 7 as hex: a length of 4 with 0A 1B 2C 3D
            // gives "0a1b2c3d".
            for (int i = 7; i < result[6] + 7; i++) {
                id.append(String.format("%02x", result[i] & 0xFF));
            }
            AppLog.debug(TAG, "card id: " + id.toString());
            card.setCardNum(id.toString());

            intent.putExtra("command", 0x50);
            intent.putExtra("response_data", card);
            sendAppBroadcast(intent);
        }

    }

    /**
     * Logs the frame and returns the same array; null comes back only if logging throws.
     */
    private byte[] resolveRequestAddFinger(byte[] length) {
        AppLog.debug(TAG, "resolveRequestAddFinger");
        try {
            BleUtils.bytesToHexString(length);
            return length;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same pass-through as resolveRequestAddFinger, used for the add-password reply.
     */
    private byte[] resolveRequestAddPassword(byte[] length) {
        AppLog.debug(TAG, "resolveRequestAddPassword");
        try {
            BleUtils.bytesToHexString(length);
            return length;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Entry point for each received frame; cmd is masked to its low byte for dispatch. The device
     * is stored before anything else so the helpers can read its address and name.
     */
    public void parseData(byte[] value, final int cmd, BluetoothDevice d) {
        device = d;
        AppLog.debug(TAG, "parseData cmd = " + cmd);
        SharedPreferences.Editor editor = context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit();
        SharedPreferences.Editor vEditor = versionPrefs.edit();

        // Called ahead of the switch because command 0x40 has no case of its own.
        onOpenDoorSuccess(value, cmd);

        switch (cmd & 0xFF) {
            case 0x02:
                // A repeat of the unbind reply arriving too soon is dropped before any preference
                // is touched.
                if (BleUtils.isDuplicateCall()) {
                    AppLog.debug(TAG, "isFastReceive current time " + System.currentTimeMillis());
                    return;
                }
                // Two reply shapes clear the binding: a single 0x01 byte, or a frame longer than 2
                // bytes whose byte 1 is 2.
                if (null != value && value.length == 1 && value[0] == 0x01) {
                    if (null != device && null != device.getAddress()) {
                        editor.putString(device.getAddress(), "");
                    }
                    editor.putString("macKey", "");
                    editor.commit();
                } else if (null != value && value.length > 2 && value[1] == 2) {
                    if (null != device && null != device.getAddress()) {
                        editor.putString(device.getAddress(), "");
                    }
                    editor.putString("macKey", "");
                    editor.commit();
                    if (value[2] == 1) {
                        AppLog.debug(TAG, "0x01");
                    }
                }
                // The success broadcast goes out for every 0x02 frame that passes the duplicate
                // check, whichever shape it has.
                Intent intent = new Intent();
                intent.setAction("android.intent.action.user_manager");
                intent.putExtra("command", 2);
                intent.putExtra("result_boolean", true);
                sendAppBroadcast(intent);
                break;
            case 0x22:
                onBindSuccess(value, vEditor, editor);
                break;
            case 0x80:
                // Byte 5 carries the sub-command, so a frame shorter than 6 bytes throws here.
                byte subCmd = value[5];
                if (subCmd == 0x4C) {
                    AppLog.debug(TAG, "key return exit quit");
                    intent = new Intent("android.intent.action.user_manager");
                    intent.putExtra("command", cmd & 0xFF);
                    intent.putExtra("quit_manager", true);
                    sendAppBroadcast(intent);
                    // In gesture state 1, the exit also disconnects the key manager and resets
                    // gestureEnabled to 0.
                    if (Ble4thApplication.gestureState == 1) {

                        if (Ble4thApplication.getInstance().getKeyManager() != null)
                            Ble4thApplication.getInstance().getKeyManager().disconnect();
                        Ble4thApplication.gestureEnabled = 0;
                    }
                    break;
                }
                // Only these sub-commands get a success or failure broadcast; any other 0x80 frame
                // is ignored.
                if (subCmd != 0x12 && subCmd != 0x31 && subCmd != 0x33
                        && subCmd != 0x37 && subCmd != 0x38) {
                    return;
                }
                boolean suc = resolveCardResult(value);
                intent = new Intent("android.intent.action.user_manager");
                // The reported command is the sub-command from byte 5, not 0x80.
                intent.putExtra("command", value[5] & 0xFF);
                intent.putExtra("result_boolean", suc);
                sendAppBroadcast(intent);
                break;
            case 0x50:
                resolveCardNum(value);
                break;
            case 0x52:
                resolveRequestAddFinger(value);
                if (null == value) {
                    return;
                }
                // Byte 5 is the status flag. Bytes 6–9 give the fingerprint id as 8 hex
                // characters.
                int sign = value[5] & 0xFF;
                intent = new Intent("android.intent.action.user_manager");
                intent.putExtra("response_flag", sign);
                StringBuffer finger = new StringBuffer();
                for (int i = 6; i < 10; i++) {
                    finger.append(String.format("%02x", value[i] & 0xFF));
                }
                AppLog.debug(TAG, "finger id: " + finger.toString());
                intent.putExtra("command", cmd & 0xFF);
                intent.putExtra("response_data", finger.toString());
                sendAppBroadcast(intent);
                break;
            case 0x54:
                byte[] data = resolveRequestAddPassword(value);
                if (null == data) {
                    return;
                }
                intent = new Intent("android.intent.action.user_manager");
                intent.putExtra("response_flag", data[5] & 0xFF);
                intent.putExtra("command", cmd & 0xFF);
                // The untouched frame is forwarded so the receiver can read more than the status
                // flag.
                intent.putExtra("return_data", value);
                sendAppBroadcast(intent);
                break;
            case 0x4B:
                byte ability = resolveAbility(value);
                intent = new Intent("android.intent.action.user_manager");
                intent.putExtra("command", cmd & 0xFF);
                intent.putExtra("response", ability);
                sendAppBroadcast(intent);

                break;

            case 0x35:
            case 0x36:
                resolveUserInfo(value);
                break;
            // Behaves the same as sub-command 0x4C under command 0x80.
            case 0x4C:
                AppLog.debug(TAG, "key return exit quit");
                Intent checkStatusIntent = new Intent("android.intent.action.user_manager");
                checkStatusIntent.putExtra("command", cmd & 0xFF);
                checkStatusIntent.putExtra("quit_manager", true);

                sendAppBroadcast(checkStatusIntent);
                if (Ble4thApplication.gestureState == 1) {

                    if (Ble4thApplication.getInstance().getKeyManager() != null)
                        Ble4thApplication.getInstance().getKeyManager().disconnect();
                    Ble4thApplication.gestureEnabled = 0;
                }
                break;
            // These commands are passed through raw, with their masked command number, for
            // listeners to decode.
            case 0x05:
            case 0x11:
            case 0x61:
                intent = new Intent("action_ble_return_data");
                intent.putExtra("return_data", value);
                intent.putExtra("command", cmd & 0xFF);
                sendAppBroadcast(intent);
                break;
            case 0x23:
            case 0x24:
                resolveRecordsEncrypt(value);
                break;
            case 0x21:
                // Records are decoded according to the stored device type, so a device must be
                // known first.
                if (null == device) {
                    return;
                }
                DeviceBean dbWarning = DeviceDbHelper.getInstance().findByMacAddress(
                        device.getAddress());
                // Type 1 devices use the 9-byte plain format. Type 2 frames are forwarded raw with
                // the unmasked cmd. Any other type produces no broadcast.
                if (dbWarning.getDeviceType() == 1)

                    resolveRecords(value);
                else if (dbWarning.getDeviceType() == 2) {
                    intent = new Intent("action_ble_return_data");
                    intent.putExtra("return_data", value);
                    intent.putExtra("command", cmd);
                    sendAppBroadcast(intent);
                }
                break;
            case 0x25:
                intent = new Intent("action_ble_return_data");
                intent.putExtra("command", cmd & 0xFF);
                // Byte 5 is sent as a signed int, so values above 0x7F arrive as negative numbers.
                intent.putExtra("enter_admin", (int) value[5]);
                sendAppBroadcast(intent);
                break;
        }

    }

    /**
     * Builds the bind request: 0x87 0x01 followed by this phone's MAC address written from index
     * 2. The caller is responsible for sending it.
     */
    public byte[] bindDoor() {

        AppLog.debug(TAG, "bind door");
        byte[] sendLength = new byte[8];
        sendLength[0] = (byte) 0x87;
        sendLength[1] = (byte) 0x01;
        BleUtils.fillMacAddress(context, 2, sendLength);
        return sendLength;
    }
}
