/*
 * Runs the app side of an encrypted Bluetooth lock protocol. A per-device origin key is saved in
 * SharedPreferences, and decrypting the lock-supplied characteristic value with it gives the
 * session aesKey. That key encrypts outgoing commands, which BaseCommand.generateCommand builds
 * and IBluetoothManager sends, and it decrypts incoming frames. parseData is the entry point for
 * received data: command 6 captures the origin key, and command 14 decrypts a frame and routes it
 * to parseDecryptCommonData or parseDecryptData, whose handlers report results as broadcast
 * Intents. setCharacteristicValue and setBluetoothManager must be called first, since key
 * derivation and sending depend on the state they set.
 */
package com.velvara.bluetoothunlock.Manager.Lock;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.velvara.bluetoothunlock.Ble4thApplication;
import com.velvara.bluetoothunlock.KeyManage.Bean.CardNumInfo;
import com.velvara.bluetoothunlock.Main.Beans.LockVersionBean;
import com.velvara.bluetoothunlock.Main.Beans.RecordInfo;
import com.velvara.bluetoothunlock.Main.Comand.CommandUtils;
import com.velvara.bluetoothunlock.Main.Comand.VerifyLoginPwdCommand;
import com.velvara.bluetoothunlock.Manager.DB.DeviceBean;
import com.velvara.bluetoothunlock.Manager.DB.DeviceDB;
import com.velvara.bluetoothunlock.Manager.Interfaces.BaseCommand;
import com.velvara.bluetoothunlock.Manager.Interfaces.IBluetoothManager;
import com.velvara.bluetoothunlock.R;
import com.velvara.bluetoothunlock.Utils.LogUtil;
import com.velvara.bluetoothunlock.Utils.Util;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * 第三版本门锁
 */
public class ThirdLockManager extends LockAbstractManager {
    private static final String TAG = "ThirdLockManager";
    private static ThirdLockManager manager;
    private static BluetoothAdapter adapter;
    /**
     * Shared by every method for SharedPreferences, resources and broadcasts; set once by the
     * constructor, but the public static init can replace it at any time.
     */
    private static Context mContext;
    /**
     * Sixteen ASCII bytes passed as the key to Util.Encrypt and Util.Decrypt when the origin key
     * is written to and read from SharedPreferences.
     */
    public static byte[] ENCRYPT_CODE = "0123456789ABCDEF".getBytes();
    private final Queue<BaseCommand> commandQueue = new LinkedBlockingQueue<>();
    private boolean isConnecting = false;
    private boolean isConnectByMacAddress = false;
    private static final int TIME_OUT = 5000;
    private volatile BluetoothGatt mBluetoothGatt;
    private BluetoothDevice mCurrentDevice;
    private BluetoothGattCharacteristic writeCharacteristic;
    private BluetoothGattCharacteristic readCharacteristic;
    /**
     * Every aesKey derivation decrypts this value with the origin key, and locks whose device type
     * is not 3 mix it into Util.getKey instead; it stays a fresh 16-byte array until
     * setCharacteristicValue replaces it.
     */
    private byte[] characteristicValue = new byte[16];
    /**
     * Holds the frames generated most recently; validPassword and sendRecordCommand overwrite it,
     * and sendRecordCommand clears it first.
     */
    private ArrayList<byte[]> datas = new ArrayList<>();
    /**
     * Session key shared by parsing and sending; it is re-derived in parseData, initAesKey and
     * sendLockInteractiveCommand, and may be null when no origin key has been saved.
     */
    private byte[] aesKey;
    /**
     * Receives a copy of the record-query frames each time sendRecordCommand runs.
     */
    private LinkedBlockingQueue<byte[]> mSendData = new LinkedBlockingQueue<>();
    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Transport for outgoing frames; when it is null, most send paths skip silently, but
     * sendRecordCommand broadcasts an error instead.
     */
    private IBluetoothManager bluetoothManager;

    /**
     * Only reachable through getInstance, so the context saved here comes from the first caller.
     */
    private ThirdLockManager(Context context) {
        init(context);
    }

    /**
     * Creates the single instance on first use; later calls ignore their context argument and
     * return the existing instance.
     */
    public static synchronized ThirdLockManager getInstance(Context context) {
        if (manager == null) {
            synchronized (ThirdLockManager.class) {
                if (manager == null) {
                    manager = new ThirdLockManager(context);
                }
            }
        }
        return manager;
    }

    public static void init(Context context) {
        mContext = context;
    }

    /**
     * Records the sending device first, because every branch reads mCurrentDevice. It then
     * re-derives aesKey from any saved origin key, so an encrypted frame handled by case 14 uses
     * the current key. A failed decrypt is printed and leaves the previous aesKey in place. A null
     * device throws a NullPointerException out of this method.
     */
    @Override
    public void parseData(final byte[] revData, int command, BluetoothDevice device) throws Exception {
        this.mCurrentDevice = device;
        byte[] originKey = getSavedOriginKey(mCurrentDevice.getAddress());
        if (originKey != null) {
            try {
                aesKey = Util.Decrypt(characteristicValue, originKey);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        switch (command) {
            case 6:
                String deviceSn = mCurrentDevice.getAddress();
                // The key-seed reply is used only with a non-empty address and more than two
                // bytes; when revData[0] is 1, getOriginKey reads 16 bytes from index 1, so the
                // array must then hold at least 17 bytes or the copy throws.
                if (deviceSn != null && !deviceSn.equals("") && revData.length > 2) {
                    LogUtil.d("ThirdLockManager", "CMD_GET_KEY_SEED");
                    byte[] mOriginKey = getOriginKey(deviceSn, revData);
                    byte[] originKey1 = getSavedOriginKey(deviceSn);
                    // getOriginKey has already saved a freshly sent key, so this check passes both
                    // for a new key and for one stored earlier; only then is the phone MAC command
                    // sent under the new aesKey.
                    if (originKey1 != null) {
                        try {
                            aesKey = Util.Decrypt(characteristicValue, mOriginKey);
                            byte[] cmd = CommandUtils.sendPhoneMacCmd(mContext, aesKey);
                            if (bluetoothManager != null) {
                                bluetoothManager.sendCmd(cmd);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                break;
            case 14:
                parseDataEncryption(revData);
                break;
            case 0x0D:
                // Reads byte 3 without a length check, so revData must hold at least 4 bytes; only
                // a value of 0x73 produces a broadcast, and other values are dropped.
                if ((revData[3] & 0xFF) == 0x73) {
                    Intent broadcastIntent = new Intent("android.intent.action.user_manager");
                    broadcastIntent.putExtra("command", revData[3] & 0xff);
                    broadcastIntent.putExtra("return_data", revData);
                    broadcastIntent.putExtra("result_boolean", true);
                    mContext.sendBroadcast(broadcastIntent);
                }
                break;
            // Builds the DeviceBean for a newly found lock; using the current device count as sort
            // index places it after every stored lock, for example index 3 when three locks exist.
            case 34:
                String name = mCurrentDevice.getName();
                DeviceBean lockBean = new DeviceBean();
                lockBean.setLockName(mContext.getResources().getString(R.string.default_name));
                lockBean.setDeviceType(Util.getLockDeviceType(name));
                lockBean.setMacAddress(mCurrentDevice.getAddress());
                // getName is called again here, so a device with no name throws
                // NullPointerException.
                lockBean.setEncryptionVersion(mCurrentDevice.getName().contains(CommandUtils.LOCK_VERSION_THREE_BIND_NAME));
                lockBean.setSortIndex(DeviceDB.getInstance().getAllDevices().size());
                lockBean.setShakeToOpenEnable(true);
                Intent accessoryIntent = new Intent("action_ble_return_data");
                accessoryIntent.putExtra("command", 1);
                accessoryIntent.putExtra("bind_data", lockBean);
                accessoryIntent.putExtra("result_boolean", true);
                mContext.sendBroadcast(accessoryIntent);
                break;
            // Unhandled codes are forwarded unchanged, so receivers see the raw bytes together
            // with the caller's command number.
            default:
                Intent defaultIntent = new Intent("action_ble_return_data");
                defaultIntent.putExtra("command", command);
                defaultIntent.putExtra("return_data", revData);
                defaultIntent.putExtra("result_boolean", true);
                mContext.sendBroadcast(defaultIntent);
                break;
        }
    }

    /**
     * Uses one preferences file per device, named by address plus "origin_key". Clearing and
     * committing before the write means a null key simply erases the stored one. A non-null key is
     * encrypted with ENCRYPT_CODE, Base64-encoded and committed again.
     */
    private void saveOriginKey(String deviceSn, byte[] originKey) throws Exception {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(deviceSn + "origin_key", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.clear();
        editor.commit();

        if (originKey != null) {
            byte[] tempKey = Util.Encrypt(originKey, ENCRYPT_CODE);
            String userKey = new String(Base64.encode(tempKey, 0));
            editor.putString("origin_key", userKey);
            editor.commit();
        }
    }

    /**
     * Returns null when nothing is stored. Otherwise it Base64-decodes the entry, copies its first
     * 16 bytes into a fresh buffer and decrypts them with ENCRYPT_CODE, so the decoded data must
     * be at least 16 bytes long.
     */
    public byte[] getSavedOriginKey(String deviceSN) throws Exception {
        LogUtil.d(TAG, "getSavedOriginKey deviceSN = " + deviceSN);
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(deviceSN + "origin_key", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (!sharedPreferences.getString("origin_key", "").equals("")) {
                byte[] readUserKeyFromSharedPre = Base64.decode(sharedPreferences.getString("origin_key", "").getBytes(), 0);
                byte readOriginKey[] = new byte[17];
                System.arraycopy(readUserKeyFromSharedPre, 0, readOriginKey, 0, 16);
                byte[] originKey = Util.Decrypt(readOriginKey, ENCRYPT_CODE);
                LogUtil.d(TAG, "getSavedOriginKey");
                return originKey;
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Example: revData {0x01, k0..k15, ...} gives k0..k15, which is saved under deviceSn and
     * returned. Any other first byte, or a length of 2 or less, falls back to the stored key,
     * which may be null.
     */
    private byte[] getOriginKey(String deviceSn, byte[] revData) throws Exception {

        if (revData.length > 2) {
            byte[] originKey = new byte[16];
            if (revData[0] == 0x01) {
                System.arraycopy(revData, 1, originKey, 0, 16);
                saveOriginKey(deviceSn, originKey);
                return originKey;
            } else {
                byte[] savedOriginKey = getSavedOriginKey(deviceSn);
                return savedOriginKey;
            }
        } else {
            byte[] savedOriginKey = getSavedOriginKey(deviceSn);
            return savedOriginKey;
        }
    }

    /**
     * Decrypts the whole packet with aesKey and extracts the frame with Util.getDecryptFrame. It
     * then routes valid frames by byte 3: 128 marks a common response whose real command sits in
     * byte 5. Any exception, such as a missing key, is printed and the frame is dropped with no
     * broadcast.
     */
    private void parseDataEncryption(byte[] value) {
        try {
            byte[] encryptionData = value;
            byte[] dataValue = Util.Decrypt(encryptionData, aesKey);
            if (dataValue == null) {
                return;
            }
            LogUtil.d(TAG, "parseDataEncryption");
            Util.printFrame(dataValue);
            byte[] frame = Util.getDecryptFrame(dataValue);
            if (CommandUtils.isFrameValid(frame)) {
                byte[] response = frame;
                if ((response[3] & 0xff) == 128) {
                    parseDecryptCommonData(response);
                } else {
                    //应用层协议
                    parseDecryptData(response);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void parseDecryptData(byte[] response) {
        LogUtil.d(TAG, "parseDecryptData");
        // The intent is created before the switch, but only cases 75 and default use it; the other
        // handlers build their own.
        int commandType = response[3] & 0xff;
        //发送回复广播
        Intent intent = new Intent("android.intent.action.user_manager");
        switch (commandType) {
            // Both 35 and 36 go to resolveOpenRecord, which marks the batch finished only for 36.
            case 35:
                resolveOpenRecord(response);
                break;
            case 62:
            case 63:
                resolveUserInfo(response);
                break;
            // Fingerprint (82) and card (80) enrolment replies each have their own parser because
            // their id fields differ in layout.
            case 82:
                resolveRequestAddFingerInfo(response);
                break;
            case 80:
                resolveRequestAddCardInfo(response);
                break;
            case 36:
                resolveOpenRecord(response);
                break;
            case 76:
                resolveQuitInfo(response);
                break;
            case 98:
                resolveLockVersion(response);
                break;
            case 37:
                // Byte 5 of the frame is passed on unchanged as an unsigned value under
                // "enter_admin".
                Intent enterAdminIntent = new Intent("action_ble_return_data");
                enterAdminIntent.putExtra("command", commandType);
                enterAdminIntent.putExtra("enter_admin", response[5] & 0xff);
                mContext.sendBroadcast(enterAdminIntent);
                break;
            case 33:
                resolveTempKey(commandType, response);
                break;
            case 66:
                resolveRequestGetPattern(response);
                break;
            case 75:
                intent.putExtra("command", 75);
                // Passes byte 5 as a signed byte extra, unlike the other handlers, which mask it
                // to an int.
                intent.putExtra("response", response[5]);
                mContext.sendBroadcast(intent);
                break;
            case 100:
                resolveDeviceType(response);
                break;
            default:
                LogUtil.d(TAG, "parseDataEncryption error ");
                intent.setAction("android.intent.action.user_manager");
                intent.putExtra("command", commandType);
                intent.putExtra("result_boolean", CommandUtils.isRevFrameValid(response));
                intent.putExtra("return_data", response);
                mContext.sendBroadcast(intent);
                break;
        }
    }

    /**
     * Forwards the whole frame under command 100 for the receiver to decode.
     */
    private void resolveDeviceType(byte[] response) {
        Intent intent = new Intent("action_ble_return_data");
        intent.putExtra("return_data", response);
        intent.putExtra("command", 100);
        mContext.sendBroadcast(intent);
    }

    /**
     * Forwards the raw version frame under command 98; it is not parsed here.
     */
    private void resolveLockVersion(byte[] response) {
        Intent intent = new Intent("action_ble_return_data");
        intent.putExtra("return_data", response);
        intent.putExtra("command", 98);
        mContext.sendBroadcast(intent);

    }

    private void resolveRequestGetPattern(byte[] response) {
        Intent intent = new Intent("android.intent.action.user_manager");
        intent.putExtra("return_data", response);
        intent.putExtra("command", 66);
        mContext.sendBroadcast(intent);
    }

    /**
     * Always broadcasts quit_manager; it disconnects every connection and clears
     * APPLICATION_BACKGROUND_ENABLE only when ACTIVITY_IN_FLAG is 1.
     */
    private void resolveQuitInfo(byte[] response) {
        Intent intent = new Intent("android.intent.action.user_manager");
        intent.putExtra("quit_manager", true);
        mContext.sendBroadcast(intent);
        if (Ble4thApplication.ACTIVITY_IN_FLAG == 1) {
            if (Ble4thApplication.getInstance().getManager() != null) {
                Ble4thApplication.getInstance().getManager().disconnectAll();
            }
            Ble4thApplication.APPLICATION_BACKGROUND_ENABLE = 0;
        }
    }

    /**
     * The command number comes from the caller, so the same forwarder could serve any code.
     */
    private void resolveTempKey(int command, byte[] revData) {
        Intent intent = new Intent("action_ble_return_data");
        intent.putExtra("return_data", revData);
        intent.putExtra("command", command);
        mContext.sendBroadcast(intent);
    }

    /**
     * Needs at least 10 bytes. Byte 5 becomes response_flag, and bytes 6 to 9 become eight hex
     * characters; for example, 00 00 01 2A gives "0000012a". No command extra is set on this
     * broadcast.
     */
    private void resolveRequestAddFingerInfo(byte[] response) {
        Intent intent = new Intent("android.intent.action.user_manager");
        if (response != null) {
            intent.putExtra("response_flag", response[5] & 0xff);
            StringBuffer buffer = new StringBuffer("");
            for (int i = 6; i < 10; i++) {
                int num = response[i] & 0xff;
                buffer.append(String.format("%02x", num));
            }
            LogUtil.d(TAG, "finger id: " + buffer.toString());
            intent.putExtra("response_data", buffer.toString());

            mContext.sendBroadcast(intent);
        }
    }

    /**
     * Byte 6 is the card-number length N, and bytes 7 to 6+N are hex-joined; for example, N=4 with
     * 12 34 56 78 gives "12345678". Because byte 6 is used signed, a value above 127 is negative
     * and yields an empty number.
     */
    private void resolveRequestAddCardInfo(final byte[] response) {
        Intent intent = new Intent("android.intent.action.user_manager");
        if (response != null) {
            intent.putExtra("response_flag", response[5] & 0xff);

            StringBuffer buffer = new StringBuffer("");
            CardNumInfo cardInfo = new CardNumInfo();
            cardInfo.setLength(response[6]);
            //拼接 卡号
            for (int i = 7; i < (7 + response[6]); i++) {
                int num = response[i] & 0xff;
                buffer.append(String.format("%02x", num));
            }
            LogUtil.d(TAG, "card id: " + buffer.toString());
            cardInfo.setCardNum(buffer.toString());
            intent.putExtra("command", 80);
            intent.putExtra("response_data", cardInfo);
            mContext.sendBroadcast(intent);
        }
    }

    private void resolveOpenRecord(byte[] response) {
        LogUtil.d(TAG, "resolveOpenRecord");
        ArrayList<RecordInfo> recordArrayList = new ArrayList<RecordInfo>();
        if (response[5] == 0x00 && (response[3] & 0xff) == 128) {
            LogUtil.d(TAG, "resolveOpenRecord size 0 ");
            Collections.sort(recordArrayList, new Comparator<RecordInfo>() {
                @Override
                public int compare(RecordInfo first, RecordInfo next) {
                    return Long.toString(next.getDateStamp()).compareTo(Long.toString(first.getDateStamp()));
                }
            });
            Intent recordIntent = new Intent("android.intent.action.user_manager");
            if ((response[5] & 0xff) == 36)
                recordIntent.putExtra("record_end", true);
            recordIntent.putExtra("response_data", recordArrayList);
            mContext.sendBroadcast(recordIntent);
        }
        // Copies the payload whose length is in byte 4 from index 5 onward; a length of 51 needs a
        // frame of at least 56 bytes.
        byte[] logData = new byte[response[4] & 0xff];
        for (int i = 5; i < (response[4] & 0xff) + 5; i++) {
            logData[i - 5] = response[i];
        }

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        RecordInfo record = new RecordInfo();
        // each record is 25 bytes: type, time (4), id (4), name (16)
        for (int j = 1; (j + 25) <= logData.length; ) {
            if (Util.isValidUserUnlock(logData[j])) {
                RecordInfo mRecord = new RecordInfo();
                mRecord.setType(logData[j]);

                // The four time bytes are reversed so byte j+4 comes first before
                // Util.byteArrayToLong; the result counts seconds and is multiplied by 1000 for
                // milliseconds.
                byte[] timeTmp1 = new byte[4];
                timeTmp1[0] = logData[j + 4];
                timeTmp1[1] = logData[j + 3];
                timeTmp1[2] = logData[j + 2];
                timeTmp1[3] = logData[j + 1];

                LogUtil.d(TAG, "sl timeDate1");
                Util.printFrame(timeTmp1);
                Date date = new Date((long) Util.byteArrayToLong(timeTmp1) * 1000);
                mRecord.setDateStamp(date.getTime());
                mRecord.setDate(simpleDateFormat.format(date));

                // The id bytes j+5 to j+8 are reversed the same way before
                // Util.unsigned4BytesToInt reads them.
                byte[] IDtmp1 = new byte[4];
                IDtmp1[0] = logData[j + 8];
                IDtmp1[1] = logData[j + 7];
                IDtmp1[2] = logData[j + 6];
                IDtmp1[3] = logData[j + 5];

                LogUtil.d(TAG, "sl IdDate1");
                Util.printFrame(IDtmp1);

                long recordId = Util.unsigned4BytesToInt(IDtmp1, 0);
                // Displays the id plus one, left-padded with zeros to four characters: an id of 6
                // becomes "0007", and 12345 becomes "12346" with no padding.
                mRecord.setUnLockID(String.format("%4s", Long.toString(recordId + 1L)).replace(" ", "0"));
                // The name takes the 16 bytes from j+9 up to j+25, the end of the record.
                String recordName = Util.byte2String(logData, j + 9, j + 25);
                mRecord.setRecordName(recordName);
                recordArrayList.add(mRecord);
            }
            j = j + 25;
        }
        Intent recordIntent = new Intent("android.intent.action.user_manager");
        // Only command 36 ends the record transfer; 35 tells receivers that more batches follow.
        if ((response[3] & 0xff) == 36)
            recordIntent.putExtra("record_end", true);
        else
            recordIntent.putExtra("record_end", false);
        recordIntent.putExtra("response_data", recordArrayList);
        mContext.sendBroadcast(recordIntent);
    }

    /**
     * Byte 4 limits the loop by comparing it with the absolute index, and each entry is 42 bytes
     * from index 6. For a length of 90, entries start at 6 and 48, and i=90 stops the loop.
     * Command 63 marks the final batch through record_end.
     */
    private void resolveUserInfo(final byte[] response) {
        int commandType = response[3] & 0xff;
        int dataLength = response[4] & 0xff;
        byte isSuccess = response[5];
        ArrayList userInfoList = new ArrayList<>();
        switch (commandType) {
            case 62:
            case 63:
                for (int i = 6; i < dataLength; i = i + 42) {
                    userInfoList.add(CommandUtils.resolveSingleUseInfo(response, i, 42));
                }
                break;
            default:
                break;
        }
        Intent intent = new Intent();
        intent.setAction("android.intent.action.user_manager");
        intent.putExtra("command", commandType);
        intent.putExtra("record_end", commandType == 63);
        intent.putExtra("response", userInfoList);
        mContext.sendBroadcast(intent);
    }

    private void resolveBindData(byte[] lockDataArray) {
        LockVersionBean mBindInfo = null;
        mBindInfo = Util.resolveRevData(lockDataArray, LockVersionBean.class);
    }


    /**
     * Builds an 8-byte frame with 0x81 and 0x06 in the first two bytes; the remaining six stay
     * zero.
     */
    public byte[] getOriginKeyCmd() {
        byte[] cmd = new byte[8];
        LogUtil.d(TAG, "getOriginKeyCmd");
        cmd[0] = (byte) 0x81;
        cmd[1] = 0x06;
        return cmd;
    }

    /**
     * Locks of device type 3 need an aesKey derived from the stored origin key and return null
     * when none exists. Other locks use a key that Util.getKey builds from the app UID and
     * characteristicValue. The MAC address must match a stored device, or the lookup result is
     * dereferenced as null.
     */
    public ArrayList<byte[]> validPassword(VerifyLoginPwdCommand cmd) {
        CommandUtils.composeValidPassword(cmd.getPwd());

        if (DeviceDB.getInstance().getDeviceByMacAddress(cmd.getMacAddress()).getDeviceType() == 3) {
            initAesKey(cmd);
            if (aesKey == null) {
                LogUtil.d(TAG, "aesKey is null");
                return null;
            }
            datas = cmd.generateCommand(aesKey);
        } else {
            byte[] mKey1a = Util.getKey(Util.setAppUID(mContext), characteristicValue);
            datas = cmd.generateCommand(mKey1a);
        }
        return datas;
    }

    /**
     * Any failure is printed and leaves aesKey as it was, so callers test it for null afterwards.
     */
    private void initAesKey(BaseCommand cmd) {
        try {
            byte[] originKey = getSavedOriginKey(cmd.getIdentification());
            aesKey = Util.Decrypt(characteristicValue, originKey);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Always generates frames through sendLockInteractiveCommand first, which also refreshes
     * aesKey. Type 49 then regenerates them through validPassword, and type 10 rebuilds them in
     * sendRecordCommand. All other types send the first result, which may be null or empty.
     */
    @Override
    public void sendCommand(BaseCommand cmd) {
        if (cmd == null) return;
        ArrayList<byte[]> datas = null;
        datas = sendLockInteractiveCommand(cmd);
        int command = cmd.getType();
        switch (command) {
            case 1:
                isConnecting = false;
                if (bluetoothManager != null)
                    bluetoothManager.sendCmds(datas);
                break;
            case 49:
                //发送验证
                datas = validPassword((VerifyLoginPwdCommand) cmd);
                if (bluetoothManager != null)
                    bluetoothManager.sendCmds(datas);
                break;
            case 10:
                sendRecordCommand(cmd);
                break;
            default:
                if (bluetoothManager != null)
                    bluetoothManager.sendCmds(datas);
                break;
        }

    }

    /**
     * Byte 5 holds the command being answered, and CommandUtils.isRevFrameValid decides the
     * success flag.
     */
    public void parseDecryptCommonData(byte[] response) {
        LogUtil.d(TAG, "parseDecryptCommonData");
        Util.printFrame(response);
        int truelyCommand = response[5] & 0xff;
        Intent intent = new Intent("action_ble_return_data");
        switch (truelyCommand) {
            // Clears both binding flags before building the same DeviceBean as parseData case 34;
            // it adds bind_result from frame validity.
            case 17: //bind
                Ble4thApplication.getInstance().isBinding = false;
                Ble4thApplication.getInstance().isBindingIn = false;
                String name = mCurrentDevice.getName();
                DeviceBean lockBean = new DeviceBean();
                lockBean.setLockName(mContext.getResources().getString(R.string.default_name));
                lockBean.setDeviceType(Util.getLockDeviceType(name));
                lockBean.setMacAddress(mCurrentDevice.getAddress());
                lockBean.setEncryptionVersion(mCurrentDevice.getName().contains(CommandUtils.LOCK_VERSION_THREE_BIND_NAME));
                lockBean.setSortIndex(DeviceDB.getInstance().getAllDevices().size());
                lockBean.setShakeToOpenEnable(true);
                intent.putExtra("command", 17);
                intent.putExtra("bind_data", lockBean);
                intent.putExtra("bind_result", CommandUtils.isRevFrameValid(response));
                mContext.sendBroadcast(intent);
                break;
            case 64:
                intent.setAction("android.intent.action.user_manager");
                intent.putExtra("command", 64);
                intent.putExtra("result_boolean", CommandUtils.isRevFrameValid(response));
                mContext.sendBroadcast(intent);
                break;
            case 49:
                intent.setAction("android.intent.action.user_manager");
                intent.putExtra("command", 49);
                intent.putExtra("result_boolean", CommandUtils.isRevFrameValid(response));
                mContext.sendBroadcast(intent);
                break;
            case 76:
                resolveQuitInfo(response);
                break;
            // A 1 in byte 6 means the lock accepted the connection. The shared connection flag in
            // BluetoothLockManager is set to match, and the device address is broadcast with the
            // result.
            case 148:
                intent.putExtra("command", truelyCommand);
                intent.putExtra("return_data", mCurrentDevice.getAddress());
                if ((response[6] & 0xff) == 0x01) {
                    intent.putExtra("result_boolean", true);
                    BluetoothLockManager.getInstance().setIsConnected(true);
                } else {
                    intent.putExtra("result_boolean", false);
                    BluetoothLockManager.getInstance().setIsConnected(false);
                }
                mContext.sendBroadcast(intent);
                break;
            case 97:
                intent.putExtra("command", 97);
                intent.putExtra("result_boolean", CommandUtils.isRevFrameValid(response));
                intent.putExtra("return_data", response);
                mContext.sendBroadcast(intent);
                break;
            // Command 36 is consumed here without any broadcast.
            case 36:
                break;
            default:
                LogUtil.d(TAG, "parseDataEncryption error ");
                intent.setAction("android.intent.action.user_manager");
                intent.putExtra("command", truelyCommand);
                intent.putExtra("result_boolean", CommandUtils.isRevFrameValid(response));
                intent.putExtra("return_data", response);
                mContext.sendBroadcast(intent);
                break;
        }
    }

    /**
     * Relies on the aesKey that sendCommand has just refreshed. A null transport produces an error
     * broadcast, but a type-3 lock without a key returns silently. The frames are copied into
     * mSendData, after it is cleared, and then sent.
     */
    private void sendRecordCommand(BaseCommand command) {
        datas.clear();
        if (bluetoothManager == null) {
            LogUtil.d(TAG, "sendRecordCommand failed bluetoothManager == null");
            sendErrorInfo(command);
            return;
        }
        if (DeviceDB.getInstance().getDeviceByMacAddress(command.getMacAddress()).getDeviceType() == 3) {
            if (aesKey == null) {
                LogUtil.d(TAG, "aesKey is null");
                return;
            }
            datas = command.generateCommand(aesKey);
        } else {
            byte[] mKey1a = Util.getKey(Util.setAppUID(mContext), characteristicValue);
            datas = command.generateCommand(mKey1a);
        }
        mSendData.clear();
        for (int i = 0; i < datas.size(); i++) {
            mSendData.add(datas.get(i));
        }

        LogUtil.d(TAG, "send record command");
        bluetoothManager.sendCmds(datas);
    }

    /**
     * Derives aesKey from the origin key stored under command.getIdentification(). An unknown MAC
     * address yields an empty list. A type-3 lock without a key, or any exception, yields null.
     * Each generated frame is logged.
     */
    private ArrayList<byte[]> sendLockInteractiveCommand(BaseCommand command) {
        try {
            byte[] originKey = getSavedOriginKey(command.getIdentification());
            aesKey = Util.Decrypt(characteristicValue, originKey);
            ArrayList<byte[]> datas = new ArrayList<>();

            final DeviceBean lockBean =
                    DeviceDB.getInstance()
                            .getDeviceByMacAddress(command.getMacAddress());
            LogUtil.d(TAG, "sendLockInteractiveCommand");
            if (lockBean != null) {
                if (lockBean.getDeviceType() == 3) {
                    if (aesKey == null) {
                        LogUtil.d(TAG, "aesKey is null");
                        return null;
                    }
                    datas = command.generateCommand(aesKey);
                } else {
                    byte[] mKey1a = Util.getKey(Util.setAppUID(mContext), characteristicValue);
                    datas = command.generateCommand(mKey1a);
                }
                for (int i = 0; i < datas.size(); i++) {
                    Util.printFrame(datas.get(i));
                }
            }
            return datas;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }


    /**
     * Broadcasts key_error 2 and the device address. The reported command is the key format when
     * the Bluetooth format is 14, and the Bluetooth format otherwise.
     */
    public void sendErrorInfo(final BaseCommand cmd) {
        Intent intent = new Intent("com.velvara.bluetoothunlock.action.BLEERROR");
        intent.putExtra("key_error", 2);
        intent.putExtra("command", cmd.getBluetoothFormat() == 14 ? cmd.getKeyFormat() : cmd.getBluetoothFormat());
        intent.putExtra("return_data", cmd.getMacAddress());
        intent.putExtra("result_boolean", false);
        mContext.sendBroadcast(intent);
    }

    public IBluetoothManager getBluetoothManager() {
        return bluetoothManager;
    }

    public void setBluetoothManager(IBluetoothManager bluetoothManager) {
        this.bluetoothManager = bluetoothManager;
    }

    public byte[] getCharacteristicValue() {
        return characteristicValue;
    }

    /**
     * Stores the caller's array itself, so later changes to it affect the next key derivation.
     */
    public void setCharacteristicValue(byte[] characteristicValue) {
        LogUtil.d(TAG, "setCharacteristicValue");
        this.characteristicValue = characteristicValue;
    }
}
