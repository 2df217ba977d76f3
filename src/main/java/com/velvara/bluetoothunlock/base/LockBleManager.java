/*
 * Runs the encrypted Bluetooth exchange with a lock. Outgoing command frames become encrypted
 * packets written to the current connection, and incoming characteristic data becomes broadcast
 * intents for the UI. Incoming data enters through onCharacteristicData, which remembers the
 * sending device and refreshes the session key. Encrypted payloads then go through
 * parseEncryptedData, either to parseCommonData for acknowledgement frames whose command byte is
 * 0x80 or to dispatchDecryptedData and its per-command parsers. Outgoing frames enter through
 * handleCommand, which picks a packet builder by command code and writes through the
 * DeviceConnection given to setConnection. Both directions share the singleton's session key, made
 * by decrypting the seed from setKeySeed with the lock's origin key kept encrypted in
 * SharedPreferences, so for type-3 locks setKeySeed and a stored origin key must come before any
 * traffic.
 */
package com.velvara.bluetoothunlock.base;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.velvara.bluetoothunlock.Ble4thApplication;
import com.velvara.bluetoothunlock.KeyManage.Bean.CardNumInfo;
import com.velvara.bluetoothunlock.KeyManage.Bean.UserInfo;
import com.velvara.bluetoothunlock.Main.Beans.RecordInfo;
import com.velvara.bluetoothunlock.Main.command.CommandBuilder;
import com.velvara.bluetoothunlock.Main.command.SessionCommand;
import com.velvara.bluetoothunlock.Manager.DB.DeviceBean;
import com.velvara.bluetoothunlock.Manager.DB.DeviceDbHelper;
import com.velvara.bluetoothunlock.R;
import com.velvara.bluetoothunlock.Utils.Aes256Utiles;
import com.velvara.bluetoothunlock.Utils.AppLog;
import com.velvara.bluetoothunlock.Utils.BleUtils;
import com.velvara.bluetoothunlock.Utils.PreferenceUtils;
import com.velvara.bluetoothunlock.ble.CommandFrame;
import com.velvara.bluetoothunlock.ble.DeviceConnection;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * One shared instance per process, so the session key, seed, connection and last device are shared
 * by every caller; results are reported as broadcasts sent through the static context.
 */
public class LockBleManager extends BaseTask {
    private static LockBleManager instance;
    public static byte[] defaultKey = Aes256Utiles.getEncryptCode().getBytes();
    /**
     * Session key for type-3 locks: the seed decrypted with the lock's origin key. It is
     * recomputed on each incoming packet, each outgoing command and each key-seed reply, and
     * prepareAesKey sets it to null on failure, which makes the senders abort.
     */
    private byte[] aseKey;
    /**
     * Seed from setKeySeed; type-3 locks turn it into the packet key through the origin key, other
     * types XOR it with the app uid.
     */
    private byte[] randomKey;
    private DeviceConnection spDeviceConnection;
    /**
     * Device of the most recent incoming data; parseCommonData reads its name and address for bind
     * and auto-reconnect replies, so data must have arrived before those acknowledgements.
     */
    private BluetoothDevice device;
    /**
     * Static so setContext can swap it without an instance; every broadcast and preference access
     * goes through it.
     */
    private static Context appContext;
    /**
     * Packets of the last record fetch or record command; replaced, not appended to, on each send.
     */
    private ArrayList<byte[]> sendingCache;

    /**
     * Starts with a 16-byte seed buffer until setKeySeed replaces it.
     */
    private LockBleManager(Context appContext) {
        new LinkedBlockingQueue<byte[]>();
        this.randomKey = new byte[16];
        this.sendingCache = new ArrayList<>();
        Handler handler = new Handler(Looper.getMainLooper());
        setContext(appContext);
    }

    /**
     * Only the context from the first call reaches the constructor; later calls return the same
     * instance and ignore their argument.
     */
    public static synchronized LockBleManager getInstance(Context appContext) {
        if (LockBleManager.instance == null) {
            synchronized (LockBleManager.class) {
                if (LockBleManager.instance == null) {
                    LockBleManager.instance = new LockBleManager(appContext);
                }
            }
        }
        return LockBleManager.instance;
    }

    public static void setContext(Context c) {
        appContext = c;
    }

    /**
     * Picks the origin key from a key-seed reply. When the reply is longer than two bytes and its
     * first byte is 1, bytes 1 to 16 are a new key that replaces the stored one; otherwise the
     * stored key is returned, null if none was saved. A new-key reply must therefore hold at least
     * 17 bytes. Example: 01 followed by 16 key bytes stores and returns those 16 bytes.
     */
    private byte[] processReceiveData(String sn, byte[] value) throws Exception {
        byte[] lockKey = null;
        if (value.length > 2) {
            lockKey = new byte[16];
            if (value[0] == 1) {//新key
                System.arraycopy(value, 1, lockKey, 0, 16);
                saveOriginKey(sn, lockKey);
            } else {// 旧key
                lockKey = loadSavedOriginKey(sn);
            }
        } else {// 旧key
            lockKey = loadSavedOriginKey(sn);
        }
        return lockKey;
    }

    /**
     * Keeps one key per device in a preferences file named by the serial plus a fixed suffix,
     * cleared first so no older value survives. The key is AES-encrypted with the bytes of the
     * app's short id and Base64 encoded; commit writes synchronously so loadSavedOriginKey can
     * read it right after. A null key only clears the file.
     */
    private void saveOriginKey(String sn, byte[] originKey) throws Exception {
        PreferenceUtils.clearPreferences(appContext, sn + "origin_key_new");

        SharedPreferences prefs = appContext.getSharedPreferences(sn + "origin_key_new", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        if (originKey != null) {
            byte[] result = BleUtils.aesEncrypt(originKey,
                    Aes256Utiles.getShortId(appContext).getBytes());

            String base64Key = new String(android.util.Base64.encode(result, android.util.Base64.DEFAULT));
            editor.putString("origin_key", base64Key);
            editor.commit();
        }
    }

    /**
     * Derives the session key for the frame's label by decrypting the seed with that label's
     * stored origin key; any exception leaves the key null, so fetchRecords stops.
     */
    private void prepareAesKey(CommandFrame frame) {
        try {
            byte[] originKey = loadSavedOriginKey(frame.getLabel());
            aseKey = BleUtils.aesDecryptNoPadding(this.randomKey, originKey);
        } catch (Exception e) {
            e.printStackTrace();
            aseKey = null;
        }
    }

    /**
     * Decrypts an incoming payload with the current session key and extracts the frame. A valid
     * frame goes to parseCommonData when command byte 3 is 0x80 and to dispatchDecryptedData
     * otherwise. A null decrypt result or any exception drops the packet without a broadcast.
     */
    private void parseEncryptedData(byte[] value) {
        try {
            byte[] bytes = BleUtils.aesDecryptNoPadding(value, this.aseKey);
            if (bytes == null)
                return;
            AppLog.debug("ThirdLockManager", "parseDataEncryption");
            BleUtils.bytesToHexString(bytes);
            byte[] decryptData = BleUtils.extractFrame(bytes);
            if (CommandBuilder.isValidFrame(decryptData)) {
                if ((decryptData[3] & 0xff) == 0x80) {
                    parseCommonData(decryptData);
                } else {
                    dispatchDecryptedData(decryptData);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Refreshes the session key from the frame's label, then splits the frame into packets keyed
     * by the device type in the database: type 3 uses the session key and gives null if it is
     * missing, other types use the app uid XORed with the seed. With no database record for the
     * address the result is an empty list, and any exception gives null. The key set here is also
     * what sendRecordCommand reads when handleCommand routes code 10.
     */
    private ArrayList<byte[]> buildCommandPackets(CommandFrame frame) {
        try {
            byte[] originKey = this.loadSavedOriginKey(frame.getLabel());
            this.aseKey = BleUtils.aesDecryptNoPadding(this.randomKey, originKey);
            ArrayList<byte[]> datas = new ArrayList<>();
            DeviceBean keyBean = DeviceDbHelper.getInstance().findByMacAddress(frame.getAddress());

            AppLog.debug("ThirdLockManager", "sendLockInteractiveCommand");
            if (keyBean != null)
                if (keyBean.getDeviceType() == 3) {
                    if (this.aseKey == null) {
                        AppLog.debug("ThirdLockManager", "aesKey is null");
                        return null;
                    }
                    datas = frame.parse(this.aseKey);
                } else {
                    datas = frame.parse(BleUtils.xorWithKey(BleUtils.getOrCreateAppUid(appContext), randomKey));
                }
            for (int i = 0; i < datas.size(); ++i) {
                byte[] bytes = datas.get(i);
                BleUtils.bytesToHexString(bytes);
            }
            return datas;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Routes a decrypted non-acknowledgement frame by its command byte at index 3; byte 4 is read
     * as a length by the record parsers and byte 5 starts the payload. Unlisted commands fall to a
     * generic user_manager broadcast carrying the success flag and the whole frame.
     */
    private void dispatchDecryptedData(byte[] data) {
        AppLog.debug("ThirdLockManager", "parseDecryptData");
        int command = data[3] & 0xff;
        Intent intent = new Intent("android.intent.action.user_manager");
        switch (command) {
            case 33:
                broadcastReturnData(33, data);
                break;
            case 37:
                // Reports only byte 5 as the admin entry result rather than the whole frame.
                Intent enterAdminIntent = new Intent("action_ble_return_data");
                enterAdminIntent.putExtra("command", command);
                enterAdminIntent.putExtra("enter_admin", data[5] & 0xff);
                appContext.sendBroadcast(enterAdminIntent);
                break;
            case 66:
                forwardRawData(data);
                break;
            case 75:
                intent.putExtra("command", 75);
                // Byte 5 is sent as a signed byte, not masked like the other fields.
                intent.putExtra("response", data[5]);
                appContext.sendBroadcast(intent);
                break;
            // Both codes carry open records; parseOpenRecords flags 36 as the final batch.
            case 35:
            case 36:
                parseOpenRecords(data);
                break;
            // Both codes carry user lists; recordData flags 63 as the final batch.
            case 62:
            case 63:
                recordData(data);
                break;
            case 100:
                broadcastRecordData(data);
                break;
            case 98:
                broadcastDeleteResult(data);
                break;
            case 80:
                parseCardNumber(data);
                break;
            case 82:
                parseFingerId(data);
                break;
            case 76:
                quitManager(data);
                break;
            default:
                AppLog.debug("ThirdLockManager", "parseDataEncryption error ");
                intent.setAction("android.intent.action.user_manager");
                intent.putExtra("command", command);
                intent.putExtra("result_boolean", CommandBuilder.isSuccess(data));
                intent.putExtra("return_data", data);
                appContext.sendBroadcast(intent);
                break;
        }
    }

    /**
     * Encodes the frame into sendingCache and writes it; the type-3 branch relies on the session
     * key that buildCommandPackets set just before in handleCommand. Without a connection it
     * broadcasts an error, while a write that fails to start is only logged.
     */
    private void sendRecordCommand(final CommandFrame frame) {
        sendingCache.clear();
        if (spDeviceConnection != null) {
            // The address must have a database record here, since the lookup result is used
            // directly.
            if (DeviceDbHelper.getInstance().findByMacAddress(frame.getAddress()).getDeviceType() == 3) {
                if (aseKey == null) {
                    AppLog.debug("ThirdLockManager", "aesKey is null");
                    return;
                }
                sendingCache = frame.parse(aseKey);
            } else {
                sendingCache = frame.parse(BleUtils.xorWithKey(BleUtils.getOrCreateAppUid(appContext), randomKey));
            }
            // The connection writes the first packet and the rest as each write completes.
            final boolean writeCharacteristic = spDeviceConnection.writePackets(sendingCache);
            AppLog.debug("ThirdLockManager", "send command isSendCommandSuccess: " + writeCharacteristic);
            if (!writeCharacteristic)
                AppLog.debug("ThirdLockManager", "sendRecordCommand failed");
        } else {
            AppLog.debug("ThirdLockManager", "sendRecordCommand failed: no connection");
            broadcastError(frame);
        }
    }

    private void broadcastReturnData(int cmd, byte[] data) {
        Intent returnIntent = new Intent("action_ble_return_data");
        returnIntent.putExtra("return_data", data);
        returnIntent.putExtra("command", cmd);
        appContext.sendBroadcast(returnIntent);
    }

    private void broadcastRecordData(byte[] data) {
        Intent recordIntent = new Intent("action_ble_return_data");
        recordIntent.putExtra("return_data", data);
        recordIntent.putExtra("command", 100);
        appContext.sendBroadcast(recordIntent);
    }

    private void broadcastDeleteResult(byte[] data) {
        Intent deleteIntent = new Intent("action_ble_return_data");
        deleteIntent.putExtra("return_data", data);
        deleteIntent.putExtra("command", 98);
        appContext.sendBroadcast(deleteIntent);
    }

    /**
     * Decodes open records and broadcasts them as one list. The payload is min(byte 4, bytes after
     * index 5) bytes starting at index 5; its first byte is skipped and 25-byte records follow.
     */
    private void parseOpenRecords(byte[] data) {
        AppLog.debug("ThirdLockManager", "resolveOpenRecord");
        ArrayList<RecordInfo> dat = new ArrayList<>();
        if (data[5] == 0 && (data[3] & 0xff) == 0x80) {
            AppLog.debug("ThirdLockManager", "resolveOpenRecord size 0 ");
            Collections.sort(dat, new Comparator<RecordInfo>() {
                @Override
                public int compare(RecordInfo first, RecordInfo second) {
                    return Long.toString(second.getDateStamp()).compareTo(Long.toString(first.getDateStamp()));
                }
            });
            Intent endIntent = new Intent("android.intent.action.user_manager");
            if ((data[5] & 0xff) == 36)
                endIntent.putExtra("record_end", true);
            endIntent.putExtra("response_data", dat);
            appContext.sendBroadcast(endIntent);
        }
        // Example: a 60-byte frame with byte 4 equal to 51 gives min(51, 55) = 51 payload bytes,
        // so records start at 1 and 26 and the loop stops at 51.
        int recordLen = Math.min(data[4] & 0xff, Math.max(data.length - 5, 0));
        byte[] allRecords = new byte[recordLen];
        for (int j = 5; j < recordLen + 5; ++j)
            allRecords[j - 5] = data[j];
        // Formats in the device's default time zone.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        RecordInfo recordInfo = new RecordInfo();
        // each record is 25 bytes: type, time (4), id (4), name (16)
        for (int i = 1; i + 25 <= allRecords.length; i += 25) {
            // A record whose type byte fails the check is skipped, but the offset still advances
            // by 25.
            if (BleUtils.isValidCommand(allRecords[i])) {
                RecordInfo newRecord = new RecordInfo();
                newRecord.setType(allRecords[i]);
                // Time and id are stored little-endian; reversing the four bytes lets the
                // big-endian readers decode them. The time is in seconds since the epoch, so it is
                // scaled to milliseconds.
                byte[] timeArray = new byte[]{allRecords[i + 4], allRecords[i + 3], allRecords[i + 2], allRecords[i + 1]};
                AppLog.debug("ThirdLockManager", "sl timeDate1");
                BleUtils.bytesToHexString(timeArray);
                long timeVal = BleUtils.bytesToUint32BE(timeArray);
                Date dateTime = new Date(timeVal * 1000L);
                newRecord.setDateStamp(dateTime.getTime());
                newRecord.setDate(simpleDateFormat.format(dateTime));
                byte[] idArray = new byte[]{allRecords[i + 8], allRecords[i + 7], allRecords[i + 6], allRecords[i + 5]};
                AppLog.debug("ThirdLockManager", "sl IdDate1");
                BleUtils.bytesToHexString(idArray);
                long id = BleUtils.readUint32BE(idArray, 0);
                // The displayed id is the stored id plus one, zero-padded to four digits: stored 6
                // becomes 0007, and values of five or more digits are not padded.
                String formattedId = String.format("%4s", Long.toString(id + 1L)).replace(" ", "0");
                newRecord.setUnLockID(formattedId);
                // The name is the 16 bytes after the id.
                String recordName = BleUtils.bytesToString(allRecords, i + 9, i + 9 + 16);
                newRecord.setRecordName(recordName);
                dat.add(newRecord);
            }
        }
        byte cmd = (byte) (data[3] & 0xff);
        Intent recordEndIntent = new Intent("android.intent.action.user_manager");
        // record_end is true only for command 36, marking the final batch.
        recordEndIntent.putExtra("record_end", (byte) (cmd & 0xff) == 36);
        recordEndIntent.putExtra("response_data", dat);
        appContext.sendBroadcast(recordEndIntent);
    }

    /**
     * Broadcasts that management mode ended. When gestureState is 1 it also disconnects the key
     * manager, if there is one, and sets gestureEnabled to 0. Reached from both a 76 frame and a
     * 76 acknowledgement.
     */
    private void quitManager(byte[] data) {
        Intent offIntent = new Intent("android.intent.action.user_manager");
        offIntent.putExtra("quit_manager", true);
        appContext.sendBroadcast(offIntent);
        if (Ble4thApplication.gestureState == 1) {
            if (Ble4thApplication.getInstance().getKeyManager() != null)
                Ble4thApplication.getInstance().getKeyManager().disconnect();
            Ble4thApplication.gestureEnabled = 0;
        }

    }

    /**
     * Needs at least 7 bytes: byte 5 is the response flag, byte 6 the card number length, then the
     * number, rendered as lowercase hex. The count is capped by the bytes present, and a length
     * byte above 127 reads as negative, so no digits are added. Example: length 4 with bytes 12 AB
     * 00 7F gives 12ab007f.
     */
    private void parseCardNumber(byte[] data) {
        Intent intent = new Intent("android.intent.action.user_manager");
        if (data != null && data.length > 6) {

            intent.putExtra("response_flag", data[5] & 0xff);
            StringBuffer stringBuffer = new StringBuffer();

            CardNumInfo cardNum = new CardNumInfo();
            cardNum.setLength(data[6]);
            int cardLen = Math.min(data[6], data.length - 7);
            for (int i = 7; i < (cardLen + 7); i++) {
                stringBuffer.append(String.format("%02x", data[i] & 0xff));
            }
            AppLog.debug("ThirdLockManager", "card id: " + stringBuffer.toString());
            cardNum.setCardNum(stringBuffer.toString());
            intent.putExtra("command", 80);
            intent.putExtra("response_data", cardNum);
            appContext.sendBroadcast(intent);
        }
    }

    /**
     * Reads the fingerprint id from the four bytes at indexes 6 to 9 as eight lowercase hex
     * digits, with byte 5 as the response flag; the frame must hold at least 10 bytes.
     */
    private void parseFingerId(byte[] data) {
        Intent intent = new Intent("android.intent.action.user_manager");
        if (data != null) {
            intent.putExtra("response_flag", data[5] & 0xff);
            StringBuffer stringBuffer = new StringBuffer();

            for (int i = 6; i < 10; i++) {
                stringBuffer.append(String.format("%02x", data[i] & 0xff));
            }
            AppLog.debug("ThirdLockManager", "finger id: " + stringBuffer.toString());
            intent.putExtra("response_data", stringBuffer.toString());
            appContext.sendBroadcast(intent);
        }
    }

    private void forwardRawData(byte[] data) {
        Intent forwardIntent = new Intent("android.intent.action.user_manager");
        forwardIntent.putExtra("return_data", data);
        forwardIntent.putExtra("command", 66);
        appContext.sendBroadcast(forwardIntent);
    }

    /**
     * Splits a user-list frame into 42-byte entries starting at index 6. It stops when the start
     * index reaches the value of byte 4 or an entry would run past the frame. Example: byte 4
     * equal to 90 in a 100-byte frame gives entries at 6 and 48, then stops at 90.
     */
    private void recordData(byte[] data) {
        int command = data[3] & 0xff;
        int temp = data[4] & 0xff;
        byte cardNumber = data[5];
        ArrayList<UserInfo> files = new ArrayList<>();
        if (command == 62 || command == 63) {
            for (int num = 6; num < temp && num + 42 <= data.length; num += 42) {
                byte[] bytes = CommandBuilder.subArray(data, num, 42);
                files.add(CommandBuilder.parseUser(bytes));
            }
        }
        Intent intent = new Intent();
        intent.setAction("android.intent.action.user_manager");
        intent.putExtra("command", command);
        intent.putExtra("record_end", command == 63);
        intent.putExtra("response", files);
        appContext.sendBroadcast(intent);
    }

    /**
     * Encodes a session command into packets by the same device-type rule as buildCommandPackets,
     * but derives the session key through prepareAesKey and returns null when a type-3 key cannot
     * be made. The address must have a database record. The packets are kept in sendingCache, and
     * that same list is returned.
     */
    public ArrayList<byte[]> fetchRecords(SessionCommand data) {
        CommandBuilder.isValidFrame(data.getSessionKey());
        ArrayList<byte[]> datas = new ArrayList<>();
        if (DeviceDbHelper.getInstance().findByMacAddress(data.getAddress()).getDeviceType() == 3) {
            this.prepareAesKey(data);
            if (this.aseKey == null) {
                AppLog.debug("ThirdLockManager", "aesKey is null");
                return null;
            }
            datas = data.parse(aseKey);
        } else {
            datas = data.parse(BleUtils.xorWithKey(BleUtils.getOrCreateAppUid(appContext), randomKey));
        }
        this.sendingCache = datas;
        return this.sendingCache;
    }

    /**
     * Entry point for outgoing frames; null frames are ignored. Packets are always built first,
     * which also refreshes the session key, even for codes 10 and 49, whose branches build their
     * own packets.
     */
    public void handleCommand(CommandFrame data) {
        if (data != null) {
            ArrayList<byte[]> datas = buildCommandPackets(data);
            switch (data.getCode()) {
                // Without a connection the frame is dropped silently; a null packet list is
                // reported through broadcastError.
                default:// 普通指令
                    if (this.spDeviceConnection == null) {
                        return;
                    }
                    if (datas == null) {
                        broadcastError(data);
                        return;
                    }
                    this.spDeviceConnection.writePackets(datas);
                    break;
                // sendRecordCommand encodes again into sendingCache and handles the
                // missing-connection case itself.
                case 10:
                    sendRecordCommand(data);
                    break;
                // Code 49 frames must be SessionCommand instances, or the cast throws; here the
                // key is derived before the connection is checked.
                case 49:
                    ArrayList<byte[]> batchList = fetchRecords((SessionCommand) data);
                    if (this.spDeviceConnection == null) {
                        return;
                    }
                    if (batchList == null) {
                        broadcastError(data);
                        return;
                    }
                    this.spDeviceConnection.writePackets(batchList);
                    break;
            }
        }
    }

    /**
     * Must be set before sending; with no connection, codes 10 and 49 and default frames are
     * dropped or reported as errors, depending on the code.
     */
    public void setConnection(DeviceConnection deviceConnection) {
        this.spDeviceConnection = deviceConnection;
    }

    /**
     * Handles acknowledgement frames, whose byte 5 names the acknowledged command. Most cases fill
     * one intent that is broadcast at the end; 76 and 36 return early, and 76 goes to quitManager
     * instead.
     */
    public void parseCommonData(byte[] data) {
        AppLog.debug("ThirdLockManager", "parseDecryptCommonData");
        BleUtils.bytesToHexString(data);
        int commandCode = data[5] & 0xff;

        // Starts on the return-data action; cases 64 and 49 and the default switch it to
        // user_manager.
        Intent intent = new Intent("action_ble_return_data");

        switch (commandCode) {
            // Bind acknowledgement: builds the new lock record from the device that last sent
            // data, with a sort index equal to the current device count, and clears the app's
            // gesture and pause flags.
            case 17:
                Ble4thApplication.getInstance().isGestureActive = false;
                Ble4thApplication.getInstance().isPaused = false;
                DeviceBean keyBean = new DeviceBean();
                keyBean.setLockName(appContext.getResources().getString(R.string.default_lock_name));
                keyBean.setDeviceType(BleUtils.getDeviceTypeByName(device.getName()));
                keyBean.setMacAddress(device.getAddress());
                keyBean.setEncrypted(device.getName().contains(CommandBuilder.PASSWORD_ENCRYPT_CHAR));
                keyBean.setKeySort(DeviceDbHelper.getInstance().getAllDevices().size());
                keyBean.setShakeToOpen(true);//默认开启摇一摇开锁
                intent.putExtra("command", 17);
                intent.putExtra("bind_data", keyBean);
                intent.putExtra("bind_result", CommandBuilder.isSuccess(data));
                break;
            case 64:
                intent.setAction("android.intent.action.user_manager");
                intent.putExtra("command", 64);
                intent.putExtra("result_boolean", CommandBuilder.isSuccess(data));
                break;
            case 49:
                intent.setAction("android.intent.action.user_manager");
                intent.putExtra("command", 49);
                intent.putExtra("result_boolean", CommandBuilder.isSuccess(data));
                break;
            case 97:
                intent.putExtra("command", 97);
                intent.putExtra("result_boolean", CommandBuilder.isSuccess(data));
                intent.putExtra("return_data", data);
                break;
            case 76:
                quitManager(data);
                return;
            case 36:
                return;
            // Byte 6 equal to 1 means success and turns automatic reconnection on; any other value
            // turns it off.
            case 148:

                intent.putExtra("command", 148);
                intent.putExtra("return_data", device.getAddress());
                if ((data[6] & 0xff) == 1) {
                    intent.putExtra("result_boolean", true);
                    BluetoothLockManager.getInstance().setAutoReconnect(true);
                } else {
                    intent.putExtra("result_boolean", false);
                    BluetoothLockManager.getInstance().setAutoReconnect(false);
                }
                break;
            default:
                AppLog.debug("ThirdLockManager", "parseDataEncryption error ");
                intent.setAction("android.intent.action.user_manager");
                intent.putExtra("command", commandCode);
                intent.putExtra("result_boolean", CommandBuilder.isSuccess(data));
                intent.putExtra("return_data", data);
                break;
        }
        appContext.sendBroadcast(intent);
    }

    /**
     * Entry point for incoming data, branched on STATUS. It records the device and rebuilds the
     * session key from that address's stored origin key first, so status 14 decrypts with the
     * sending lock's key. A decryption failure here is only logged and keeps the previous key.
     */
    public void onCharacteristicData(byte[] data, int STATUS, BluetoothDevice deviceX) throws Exception {
        this.device = deviceX;
        byte[] originKey = this.loadSavedOriginKey(this.device.getAddress());
        if (originKey != null) {
            try {
                this.aseKey = BleUtils.aesDecryptNoPadding(this.randomKey, originKey);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        switch (STATUS) {
            // Status 34 reports a successful bind, under command 1, with a fresh record for the
            // device.
            case 34:
                DeviceBean keyBean = new DeviceBean();
                keyBean.setLockName(appContext.getResources().getString(R.string.default_lock_name));
                keyBean.setDeviceType(BleUtils.getDeviceTypeByName(device.getName()));
                keyBean.setMacAddress(device.getAddress());
                keyBean.setEncrypted(device.getName().contains(CommandBuilder.PASSWORD_ENCRYPT_CHAR));
                keyBean.setKeySort(DeviceDbHelper.getInstance().getAllDevices().size());
                keyBean.setShakeToOpen(true);//默认开启摇一摇开锁
                Intent bindIntent = new Intent("action_ble_return_data");
                bindIntent.putExtra("command", 1);
                bindIntent.putExtra("bind_data", keyBean);
                bindIntent.putExtra("result_boolean", true);
                appContext.sendBroadcast(bindIntent);
                break;
            // Key-seed reply: stores or loads the origin key, derives the session key from it and
            // writes the key command in one write. Nothing is sent without an address, with a
            // reply of two bytes or fewer, or when no origin key ends up stored.
            case 6:
                String address = device.getAddress();
                if (address != null && !address.equals("") && data.length > 2) {
                    AppLog.debug("ThirdLockManager", "CMD_GET_KEY_SEED");
                    byte[] lockKey = processReceiveData(address, data);
                    // Checked after processReceiveData, so a key saved just now counts.
                    if (loadSavedOriginKey(address) != null) {
                        try {
                            aseKey = BleUtils.aesDecryptNoPadding(randomKey, lockKey);
                            byte[] key = CommandBuilder.buildKeyCommand(appContext, aseKey);

                            if (spDeviceConnection != null) {
                                spDeviceConnection.write(key);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                break;
            case 13:
                // Status 13 is broadcast only when command byte 3 is 115; other frames are
                // dropped.
                if ((data[3] & 0xff) != 115) {
                    return;
                }
                Intent manageIntent = new Intent("android.intent.action.user_manager");
                manageIntent.putExtra("command", data[3] & 0xff);
                manageIntent.putExtra("return_data", data);
                manageIntent.putExtra("result_boolean", true);
                appContext.sendBroadcast(manageIntent);
                break;
            case 14:
                parseEncryptedData(data);
                break;
            // Any other status is forwarded raw, with the status as the command.
            default:
                Intent intent = new Intent("action_ble_return_data");
                intent.putExtra("command", STATUS);
                intent.putExtra("return_data", data);
                intent.putExtra("result_boolean", true);
                appContext.sendBroadcast(intent);
                break;
        }
    }

    /**
     * Builds an 8-byte request whose first byte is 0x81 (-127 as a signed byte) and whose second
     * byte is 6; the rest stay zero.
     */
    public byte[] buildOriginKeyCommand() {
        AppLog.debug("ThirdLockManager", "getOriginKeyCmd");
        byte[] keyCmd = new byte[8];
        keyCmd[0] = -127;
        keyCmd[1] = 6;
        return keyCmd;
    }

    /**
     * Returns null when the device has no stored key. Otherwise the Base64 text is decoded, its
     * first 16 bytes are copied into a 17-byte buffer whose last byte stays zero, and that buffer
     * is decrypted with the short id bytes, reversing saveOriginKey. The stored text must decode
     * to at least 16 bytes, or the copy throws.
     */
    public byte[] loadSavedOriginKey(String sn) throws Exception {
        AppLog.debug("ThirdLockManager", "getSavedOriginKey deviceSN = " + sn);
        byte[] key = null;
        SharedPreferences prefs = appContext.getSharedPreferences(sn + "origin_key_new", Context.MODE_PRIVATE);
        if (prefs != null && !prefs.getString("origin_key", "").equals("")) {
            byte[] base64EncodedAndEncryptedKey = android.util.Base64.decode(prefs.getString("origin_key", "").getBytes(), android.util.Base64.DEFAULT);
            byte[] keyAesKey = new byte[17];
            System.arraycopy(base64EncodedAndEncryptedKey, 0, keyAesKey, 0, 16);
            byte[] result = BleUtils.aesDecryptNoPadding(keyAesKey, Aes256Utiles.getShortId(appContext).getBytes());
            key = result;
            AppLog.debug("ThirdLockManager", "getSavedOriginKey");
            BleUtils.bytesToHexString(key);
        }
        return key;
    }

    /**
     * Reports a failed send on the error action with key_error 2. The command is the subtype for
     * type-14 frames and the type otherwise, narrowed to a byte, and the lock address goes in
     * return_data.
     */
    public void broadcastError(CommandFrame data) {
        Intent errorIntent = new Intent("com.velvara.bluetoothunlock.action.BLEERROR");
        errorIntent.putExtra("key_error", 2);

        int commandLabel;
        if (data.getType() == 14) {
            commandLabel = data.getSubType();
        } else {
            commandLabel = data.getType();
        }
        errorIntent.putExtra("command", (byte) commandLabel);
        errorIntent.putExtra("return_data", data.getAddress());
        errorIntent.putExtra("result_boolean", false);
        appContext.sendBroadcast(errorIntent);
    }

    /**
     * Stores the given array itself, not a copy. It takes effect at the next key derivation;
     * changing the seed alone does not rebuild the current session key.
     */
    public void setKeySeed(byte[] seed) {
        AppLog.debug("ThirdLockManager", "setCharacteristicValue");
        this.randomKey = seed;
    }
}
