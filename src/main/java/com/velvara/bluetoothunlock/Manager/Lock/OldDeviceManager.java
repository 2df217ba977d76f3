/*
 * Drives the older family of Bluetooth LE door locks over GATT. It builds command frames, encrypts
 * most of them with a key made from the app identifier and the 16-byte characteristicValue, and
 * cuts them into 18-byte write frames. Replies become record lists, user lists, share keys and
 * status broadcasts. Request methods set mCurCmd so that parseDataNew knows how to read the
 * reassembled reply, while parseData dispatches on the command code its caller passes in. Results
 * leave mostly as broadcast Intents and SharedPreferences writes, and the shared buffers
 * (mRecordInfos, mByteArrs, the user lists, originData) are cleared when a new request starts.
 */
package com.velvara.bluetoothunlock.Manager.Lock;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;

import com.velvara.bluetoothunlock.Ble4thApplication;
import com.velvara.bluetoothunlock.KeyManage.Bean.CardNumInfo;
import com.velvara.bluetoothunlock.KeyManage.Bean.UserInfo;
import com.velvara.bluetoothunlock.Main.Beans.RecordInfo;
import com.velvara.bluetoothunlock.Main.Comand.CommandUtils;
import com.velvara.bluetoothunlock.Manager.DB.DeviceBean;
import com.velvara.bluetoothunlock.Manager.DB.DeviceDB;
import com.velvara.bluetoothunlock.Manager.Interfaces.BaseCommand;
import com.velvara.bluetoothunlock.R;
import com.velvara.bluetoothunlock.Utils.LogUtil;
import com.velvara.bluetoothunlock.Utils.Util;
import com.google.gson.Gson;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Lock manager for the older devices. Most command methods first check mBluetoothGatt and
 * writeCharacteristic and report Bluetooth state 21 when either is null; requestAbility and
 * requestUserInfo skip that check.
 */
public class OldDeviceManager extends LockAbstractManager{

    private final static String TAG = "OldDeviceManager";

    /**
     * Singleton instance; getInstance creates it once and hands the same object to every later
     * caller.
     */
    public static OldDeviceManager manager;
    //秘钥长度
    private final static int SECRET_KEY_LENGTH = 16;

    /**
     * Stores the adapter for this manager; nothing else in this class reads it.
     */
    public void setAdapter(BluetoothAdapter adapter) {
        this.mAdapter = adapter;
    }
    //超时时间
    private final static int TIME_OUT_TIMEMILL = 4000;
    //锁当前命令
    private int mCurCmd = 7;
    //存储门开关记录
    private ArrayList<RecordInfo> mRecordInfos = new ArrayList<>();
    //分包
    private ArrayList<byte[]> mByteArrs = new ArrayList<>();
    //门锁名称
    private String mCurDeviceName = "";

    /**
     * Scan window in milliseconds, public so callers can use the same timing.
     */
    public final int SCANTIME = 6000;
    /**
     * Reset to true by the delete-lock replies in parseData (command 2), together with
     * isRegisterScan.
     */
    private boolean isFirstScan = true;
    private int mRegisterRSSI = 1;
    private boolean isRegisterScan = true;
    private int mLastRSSI = 1;

    //OpenDoor Manager
    private ArrayList<byte[]> mOpenDoorNew;
    private boolean isSearchComplete = false;
    /**
     * GATT connection every write goes through. Methods that use it null-check it first, except
     * requestAbility and requestUserInfo, and gennerateDeviceSecretKey falls back to a fixed-size
     * array when it is null.
     */
    private BluetoothGatt mBluetoothGatt;
    /**
     * Cleared by getRecordNewEncrypt and broadcast by resolveOldRecords. resolveRecordsEncrypt
     * declares a local with the same name, so it builds its own list and leaves this field
     * untouched.
     */
    private ArrayList<RecordInfo> mRecordInfosNew = new ArrayList<>();
    /**
     * Cleared at the start of getRecordNewEncrypt.
     */
    private ArrayList<byte[]> mRecordDecryptData = new ArrayList<>();
    /**
     * Cleared by requestUserInfo and requestNextRecord before a new user-list exchange.
     */
    private ArrayList<byte[]> mMultiFrameData = new ArrayList<>();

    /**
     * mUserInfos is cleared with each user-list request. resoloveUserInfo fills mNextUserInfos
     * with one page of users and broadcasts it.
     */
    private ArrayList<UserInfo> mUserInfos = new ArrayList<>();
    private ArrayList<UserInfo> mNextUserInfos = new ArrayList<>();
    /**
     * Queue of 18-byte outgoing frames. setMultiFrame clears it, refills it with every frame of
     * one message and writes only the head; the later frames stay queued here.
     */
    private LinkedBlockingQueue<byte[]> mSendData = new LinkedBlockingQueue<byte[]>();

    //蓝牙
    private BluetoothGattCharacteristic readCharacteristic;
    /**
     * Characteristic all outgoing frames are written to. Its value and write type are set just
     * before each write.
     */
    private BluetoothGattCharacteristic writeCharacteristic;


    private TimerTask task;
    private Timer timer;
    /**
     * Device of the reply currently being handled. parseData sets it on each call, and
     * resolveBind, the delete branch and case 33 read its address and name.
     */
    private BluetoothDevice mCurrentDevice;
    private BluetoothDevice mDevice;
    private BluetoothAdapter mAdapter;




    private boolean isBleVersionEnd = false;
    /**
     * originData collects the raw frames of one reply in parseDataNew until the final frame
     * arrives. sendFrameData clears it so each request starts with an empty buffer.
     */
    private ArrayList<byte[]> versionByte = new ArrayList<>();
    private ArrayList<byte[]> originData = new ArrayList<>();
    /**
     * 16-byte value combined by Util.getKey with either the app UID (outgoing encryption) or the
     * reversed MAC bytes (incoming decryption). It starts as all zeros in this class.
     */
    private byte[] characteristicValue = new byte[SECRET_KEY_LENGTH];
    private Context mContext;
    @SuppressLint("HandlerLeak")
    private Handler mHandler;
    private SharedPreferences preferences;
    private SharedPreferences mLockVersionSP;
    private SharedPreferences oldVersionPreferences;

    /**
     * Opens three private preference files, "key", "version" and "old_version". The handler must
     * exist before any multi-frame send, because sendMulitFrameDelay posts to it.
     */
    public OldDeviceManager(Context context){
        this.mContext = context;
        mHandler = new Handler(this.mContext.getMainLooper());
        preferences = context.getSharedPreferences("key", Context.MODE_PRIVATE);
        this.mLockVersionSP = this.mContext.getSharedPreferences("version", Context.MODE_PRIVATE);
        oldVersionPreferences = context.getSharedPreferences("old_version", Context.MODE_PRIVATE);
    }

    /**
     * The method is synchronized and also locks on ThirdLockManager.class inside. Only the context
     * of the first call is kept; later contexts are ignored once the instance exists.
     */
    public static synchronized OldDeviceManager getInstance(Context context) {
        if (manager == null) {
            synchronized (ThirdLockManager.class) {
                if (manager == null) {
                    manager = new OldDeviceManager(context);
                }
            }
        }
        return manager;
    }
    /**
     * Reads the command type and does nothing else: no frame is built or written here.
     */
    @Override
    public void sendCommand(BaseCommand command) {
        command.getType();
    }

    /**
     * Requests door records with an unencrypted 9-byte frame whose last byte is the record type.
     * With no connection it reports state 21 both by broadcast and in Ble4thApplication.BleState.
     * mCurCmd and both record buffers are reset first, so resolveOldRecords starts from an empty
     * list.
     */
    public void getRecord(byte type) {
        if (this.writeCharacteristic == null || mBluetoothGatt == null){
            sendRespond(21);
            Ble4thApplication.BleState = 21;
            return;
        }
        LogUtil.d(TAG, "get door record");
        mCurCmd = 0xa;

        if (mRecordInfos != null){
            mRecordInfos.clear();
        }else {
            mRecordInfos = new ArrayList<>();
        }


        if (mByteArrs!= null) {
            mByteArrs.clear();
        }else {
            mByteArrs = new ArrayList<>();
        }


        byte[] data = new byte[9];
        data[0] = (byte) 0x88;
        data[1] = 0x21;
        data[2] = 0x00;
        data[3] = 0x00;
        data[4] = 0x00;
        data[5] = 0x00;
        data[6] = 0x00;
        data[7] = 0x00;
        data[8] = type;

        // The frame goes through Util.getByteArray with 0x02 before it is written, using the
        // characteristic's current write type.
        Util.getByteArray(mContext, 0x02, data);
        this.writeCharacteristic.setValue(data);
        mBluetoothGatt.writeCharacteristic(this.writeCharacteristic);
    }

    /**
     * Broadcasts "android.intent.action.respond" with an int "state" extra. In this class, 21
     * reports a missing or failed connection and 500 follows a lock reply handled by checkError.
     */
    private void sendRespond(int state) {
        LogUtil.d(TAG,"sendRespond state: " + state);
        if (20 == state) {
            LogUtil.d(TAG,"open test is connected change to true send respond");
        }

        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putInt("state", state);
        intent.putExtras(bundle);
        intent.setAction("android.intent.action.respond");
        mContext.sendBroadcast(intent);
    }

    /**
     * Reassembles old-style record frames. A frame with a positive first byte is buffered in
     * mByteArrs, and a negative first byte (high bit set) marks the last frame. Each buffered
     * frame holds up to two records: type at bytes 2 and 11, seconds at 3–6 and 12–15 (least
     * significant byte first) and unlock number at 7–10 and 16–19. Sorting and the broadcast run
     * once per element of data, inside the outer loop.
     */
    private void resolveOldRecords(ArrayList<byte[]> data) {
        LogUtil.d(TAG,"open test is connected change to true cmd record");

        for (byte[] bs : data) {
            byte[] unlockIDBytes1 = null;
            byte[] unlockIDBytes2 = null;

            if (bs[0] > 0) {
                mByteArrs.add(bs);
            } else {
                // bs[0] + 0x80 - 1 turns the header into a count: 0x81 (−127) gives 0, so a bare
                // end marker is not buffered, while 0x93 (−109) gives 18 (0x12).
                if ((bs[0] + 0x80 - 1) != 0) {
                    if (mByteArrs != null){
                        mByteArrs.add(bs);
                    }
                }

                // Walks every buffered frame each time a final frame arrives, so frames buffered
                // earlier in the same call are parsed again. Repeated entries are skipped only by
                // the date check below.
                for (int i = 0; i < mByteArrs.size(); i++) {
                    boolean isExist = false;
                    byte[] frame = mByteArrs.get(i);
                    byte[] typeByte = {
                            frame[2], frame[11]
                    };

                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    RecordInfo recordInfo = new RecordInfo();
                    byte[] timeDateBytes1 = {
                            frame[6], frame[5], frame[4], frame[3]
                    };
                    unlockIDBytes1 = new byte[4];
                    unlockIDBytes1[0] = frame[10];
                    unlockIDBytes1[1] = frame[9];
                    unlockIDBytes1[2] = frame[8];
                    unlockIDBytes1[3] = frame[7];

                    // The four bytes are reversed into big-endian order and read as Unix seconds;
                    // multiplying by 1000 gives the millisecond stamp Date expects.
                    long timeDate = Util.byteArrayToLong(timeDateBytes1);
                    Date timeDate1 = new Date(timeDate*1000);
                    recordInfo.setDateStamp(timeDate1.getTime());

                    String time1 = simpleDateFormat.format(timeDate1);
                    LogUtil.d(TAG,"time1\ufffd\ufffd\u046f\ufffd\u0279\ufffd=" + time1);

                    // Duplicates are detected by the formatted second only: a second record with
                    // the same "yyyy-MM-dd HH:mm:ss" text is dropped even if its type or unlock
                    // number differs.
                    if (mRecordInfos != null){
                        Iterator<RecordInfo> it = mRecordInfos.iterator();
                        while (it.hasNext()) {
                            RecordInfo value = it.next();
                            if (value.getDate().equals(time1)) {
                                isExist = true;
                                break;
                            }
                        }
                    }

                    if (isExist) {
                        LogUtil.i("zhengcong", "time1\ufffd\u0638\ufffd" + i);
                    } else {
                        // Unlock number is the unsigned 32-bit value plus one, left-padded with
                        // zeros to four digits. Raw 7 becomes "0008"; values above 9998 keep all
                        // their digits.
                        String unLockId = String.format("%4s", Long.toString(Util
                                .unsigned4BytesToInt(
                                        unlockIDBytes1, 0) + 1)).replace(
                                " ", "0");
                        recordInfo.setDate(time1);
                        recordInfo.setType(typeByte[0]);
                        recordInfo.setUnLockID(unLockId);

                        if (mRecordInfos != null){
                            mRecordInfos.add(recordInfo);
                        }

                        // The second record of a frame is read from every frame except the last,
                        // and from the last only when its count byte gives 0x12. For example, a
                        // final header of 0x93 yields both records and 0x92 yields only the first.
                        if (((bs[0] + 0x80 - 1) == 0x12) || (i != (mByteArrs.size() - 1))) {
                            RecordInfo recordInfo2 = new RecordInfo();
                            byte[] timeDateBytes2 = {
                                    frame[15], frame[14], frame[13], frame[12]
                            };

                            unlockIDBytes2 = new byte[4];
                            unlockIDBytes2[0] = frame[19];
                            unlockIDBytes2[1] = frame[18];
                            unlockIDBytes2[2] = frame[17];
                            unlockIDBytes2[3] = frame[16];

                            long timeDate2 = Util.byteArrayToLong(timeDateBytes2);
                            Date timeDate3 = new Date(timeDate2*1000);

                            recordInfo2.setDateStamp(timeDate3.getTime());
                            String time2 = simpleDateFormat.format(timeDate3);
                            LogUtil.d(TAG,"time2\ufffd\ufffd\u046f\ufffd\u0279\ufffd=" + time2);
                            if (mRecordInfos != null){
                                Iterator<RecordInfo> it = mRecordInfos.iterator();
                                while (it.hasNext()) {
                                    if (it.next().getDate().equals(time2)) {
                                        isExist = true;
                                        break;
                                    }
                                }
                            }
                            if (isExist) {
                                LogUtil.i("zhengcong", "time2\ufffd\u0638\ufffd" + i);
                            } else {
                                String unLockId2 = String.format("%4s",
                                        Long.toString(Util.unsigned4BytesToInt(
                                                unlockIDBytes2, 0) + 1)).replace(
                                        " ", "0");
                                recordInfo2.setDate(time2);
                                recordInfo2.setType(typeByte[1]);
                                recordInfo2.setUnLockID(unLockId2);
                                if (mRecordInfos != null){
                                    mRecordInfos.add(recordInfo2);
                                }
                            }
                        }
                    }
                }
            }

            // Sorts newest first by comparing the stamps as decimal strings. This matches numeric
            // order only when the stamps have the same number of digits.
            Collections.sort(mRecordInfos, new Comparator<RecordInfo>() {
                @Override
                public int compare(RecordInfo lhs, RecordInfo rhs) {
                    return Long.toString(rhs.getDateStamp()).compareTo(
                            Long.toString(lhs.getDateStamp()));
                }
            });

            // The "response_data" extra is mRecordInfosNew, with record_end always true.
            Intent intent = new Intent("android.intent.action.user_manager");
            intent.putExtra("record_end", true);
            intent.putExtra("response_data", mRecordInfosNew);
            mContext.sendBroadcast(intent);
        }
    }

    /**
     * Parses a plain record reply made of 9-byte entries: type at 0, seconds at 1–4 and unlock
     * number at 5–8, both least significant byte first. Both buffers are cleared first, so each
     * call reports only this reply's records.
     */
    private void resolveOldRecords2(byte[] data) {
        LogUtil.d(TAG,"open test is connected change to true cmd record");


        if (mByteArrs != null){
            mByteArrs.clear();
        }else {
            mByteArrs = new ArrayList<>();
        }

        if (mRecordInfos != null){
            mRecordInfos.clear();
        }else {
            mRecordInfos = new ArrayList<>();
        }

        // A reply starting 0x81 0x21 and longer than two bytes is not split into records; the list
        // stays empty but is still sorted and broadcast with record_end true.
        if ((data.length <= 2) || ((data[0] & 0xff) != 0x81 || data[1] != 0x21)) {
            // Bytes past the last full 9-byte entry are dropped: 40 bytes give four records and
            // leave 4 bytes unread.
            for (int n = 0; n < data.length / 9; n++) {
                byte[] frame = new byte[9];
                System.arraycopy(data, n * 9, frame, 0, 9);
                if (mByteArrs != null){
                    mByteArrs.add(frame);
                }
            }

            for (int i = 0; i < mByteArrs.size(); i++) {
                boolean isExist = false;
                byte[] bs = mByteArrs.get(i);
                byte[] typeByte = {
                        bs[0]
                };

                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                RecordInfo recordInfo = new RecordInfo();
                byte[] timeDateBytes1 = {
                        bs[4], bs[3], bs[2], bs[1]
                };
                byte[] unlockIDBytes1 = new byte[4];
                unlockIDBytes1[0] = bs[8];
                unlockIDBytes1[1] = bs[7];
                unlockIDBytes1[2] = bs[6];
                unlockIDBytes1[3] = bs[5];


                long timeDate = Util.byteArrayToLong(timeDateBytes1);
                Date timeDate1 = new Date(timeDate*1000);
                recordInfo.setDateStamp(timeDate1.getTime());
                String time1 = simpleDateFormat.format(timeDate1);
                LogUtil.d(TAG,"time1 =" + time1);
                // As in resolveOldRecords, two entries with the same formatted second count as one
                // and the later is skipped.
                if (mRecordInfos != null){
                    Iterator<RecordInfo> it = mRecordInfos.iterator();
                    while (it.hasNext()) {
                        if (it.next().getDate().equals(time1)) {
                            isExist = true;
                            break;
                        }
                    }
                }

                if (isExist) {
                    LogUtil.i("zhengcong", "time1 i =" + i);
                } else {
                    String unLockId = String.format("%4s",
                            Long.toString(Util.unsigned4BytesToInt(
                                    unlockIDBytes1, 0) + 1)).replace(" ",
                            "0");

                    recordInfo.setDate(time1);
                    recordInfo.setType(typeByte[0]);
                    recordInfo.setUnLockID(unLockId);
                    if (mRecordInfos != null){
                        mRecordInfos.add(recordInfo);
                    }
                }
            }
        }
        Collections.sort(mRecordInfos, new Comparator<RecordInfo>() {
            @Override
            public int compare(RecordInfo lhs, RecordInfo rhs) {
                return Long.toString(rhs.getDateStamp()).compareTo(
                        Long.toString(lhs.getDateStamp()));
            }
        });

        Intent intent = new Intent("android.intent.action.user_manager");
        intent.putExtra("record_end", true);
        intent.putExtra("response_data", mRecordInfos);
        mContext.sendBroadcast(intent);
    }

    /**
     * Parses a decrypted record page. Byte 3 is the command (36 marks the last page), byte 4 the
     * payload length, and the payload starts at byte 5. The records are sorted newest first and
     * broadcast under "response_data" with record_end set from byte 3.
     */
    private void resolveRecordsEncrypt(byte[] data) {
        LogUtil.d(TAG,"resolveRecordsEncrypt");

        ArrayList<RecordInfo> mRecordInfosNew = new ArrayList<RecordInfo>();

        // With payload byte 0 and mCurCmd 0x1D, an empty list is broadcast at once; record_end
        // still follows byte 3.
        if (data[5] == 0x00 && mCurCmd == 0x1D) {
            LogUtil.d(TAG,"resolveRecordsEncrypt size 0 ");
            Intent intent = new Intent("android.intent.action.user_manager");
            intent.putExtra("record_end", (data[3] & 0xFF) == 36?true:false);
            intent.putExtra("response_data", mRecordInfosNew);
            mContext.sendBroadcast(intent);
            return;
        }

        // Length is clamped to what follows the 5-byte header. A 30-byte reply that claims 40
        // yields 25, and an unsigned length byte keeps the result from going negative.
        int dataLen = Math.max(0, Math.min(data[4] & 0xff, data.length - 5));
        byte[] dataCon = new byte[dataLen];

        for (int k = 5; k < dataLen + 5; k++) {
            dataCon[k - 5] = data[k];
        }

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        RecordInfo recordInfo = new RecordInfo();

        // 每条记录25字节：类型(1) + 时间(4) + 编号(4) + 名称(16)
        for (int i = 1; i + 25 <= dataCon.length; ) {
            // Records are 25 bytes starting at payload index 1, so payload byte 0 is skipped.
            // Entries whose type fails Util.isValidUserUnlock are jumped over whole. A 51-byte
            // payload holds records at 1 and 26, since 26 + 25 = 51 still fits.
            if (Util.isValidUserUnlock(dataCon[i])) {
                recordInfo = new RecordInfo();
                recordInfo.setType(dataCon[i]);

                byte[] timeDateBytes = {
                        dataCon[i + 4], dataCon[i + 3], dataCon[i + 2], dataCon[i + 1]
                };


                LogUtil.d(TAG,"timeDate" + (1));
                Util.printFrame(timeDateBytes);
                long timeDate = Util.byteArrayToLong(timeDateBytes);
                Date timeDate1 = new Date(timeDate*1000);
                recordInfo.setDateStamp(timeDate1.getTime());

                recordInfo.setDate(simpleDateFormat.format(timeDate1));
                byte[] unlockIDBytes = {
                        dataCon[i + 8], dataCon[i + 7], dataCon[i + 6], dataCon[i + 5]
                };

                LogUtil.d(TAG,"IdDate" + (1));
                Util.printFrame(unlockIDBytes);
                String unLockId = String.format("%4s", Long.toString(Util
                        .unsigned4BytesToInt(
                                unlockIDBytes, 0) + 1)).replace(
                        " ", "0");

                recordInfo.setUnLockID(unLockId);
                // Skips the type, time and number (9 bytes) so the 16-byte name is read from the
                // right offset; the further 16 then lands on the next record.
                i += 9;
                recordInfo.setRecordName(Util.byte2String(dataCon, i, i + 16));
                mRecordInfosNew.add(recordInfo);

                i += 16;
            } else {
                i += 25;
            }
        }
        Collections.sort(mRecordInfosNew, new Comparator<RecordInfo>() {
            @Override
            public int compare(RecordInfo lhs, RecordInfo rhs) {
                return Long.toString(rhs.getDateStamp()).compareTo(
                        Long.toString(lhs.getDateStamp()));
            }
        });

        Intent intent = new Intent("android.intent.action.user_manager");
        intent.putExtra("record_end", (data[3] & 0xFF) == 36?true:false);
        intent.putExtra("response_data", mRecordInfosNew);
        mContext.sendBroadcast(intent);
    }

    /**
     * Derives the share key from an unencrypted open-door reply and needs at least 22 bytes. Byte
     * 1 is only logged as the battery value. Bytes 2–21 form five 4-byte words, each reversed and
     * read unsigned, and the words are saved as a JSON string array under "shareKey" in the
     * "settings" preferences.
     */
    private void resolveOpenOldDoorData(byte[] data) {
        LogUtil.d(TAG,"resolveOpenData");

        ArrayList<String> calUseShareKey = new ArrayList<>();
        ArrayList<byte[]> mKeyBytes = new ArrayList<>();

        SharedPreferences sp = mContext.getSharedPreferences("settings",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();

        int len = data.length;

        ArrayList<byte[]> dataCon = new ArrayList<byte[]>();
        LogUtil.d(TAG, "battery: " + (int) data[1]);
        dataCon.add(new byte[]{
                data[5], data[4], data[3], data[2]
        });
        dataCon.add(new byte[]{
                data[9], data[8], data[7], data[6]
        });
        dataCon.add(new byte[]{
                data[13], data[12], data[11], data[10]
        });
        dataCon.add(new byte[]{
                data[17], data[16], data[15], data[14]
        });

        byte[] mKeyByte = new byte[]{
                data[21], data[20], data[19], data[18]
        };

        for (int i = 0; i < mKeyByte.length; i++) {
            LogUtil.d(TAG,String.valueOf(Integer.toHexString(mKeyByte[i])));
        }

        dataCon.add(mKeyByte);

        for (byte[] vaule : dataCon) {
            String unsignValue = String.valueOf(Util.unsigned4BytesToInt(
                    vaule, 0));
            // Each word becomes exactly eight digits: 4294967295 keeps its last eight, "94967295",
            // and 42 is zero-padded to "00000042".
            if (unsignValue.length() >= 8) {
                calUseShareKey.add(unsignValue.substring(unsignValue.length() - 8, unsignValue
                        .length()));
            } else {
                calUseShareKey.add(String.format("%8s", unsignValue).replace(" ", "0"));
            }
        }
        edit.putString("shareKey", new Gson().toJson(calUseShareKey));
        // commit writes synchronously, so the share key is on disk before this method returns.
        edit.commit();
    }

    /**
     * Decrypts an encrypted open-door reply with the MAC-derived key and acts on payload byte 0.
     * Anything other than 0x40 carries share-key words and a battery value; 0x40 with byte 2 equal
     * to 0x02 clears the stored binding. Any exception, including a payload too short for the
     * fixed offsets, is caught and printed, so nothing is saved or broadcast for it.
     */
    private void resolveOpenDataEncrypt(byte[] ret) {
        LogUtil.d(TAG,"resolveOpenDataEncrypt");

        ArrayList<String> calUseShareKey = new ArrayList<>();
        ArrayList<byte[]> mKeyBytes = new ArrayList<>();

        SharedPreferences sp = mContext.getSharedPreferences("settings",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();


        byte[] realData;
        try {
            realData = Util.Decrypt(ret, Util.getKey(gennerateDeviceSecretKey(), characteristicValue));
            LogUtil.d(TAG,"resolveOpenDataEncrypt");
            Util.printFrame(realData);
            int length = realData.length;

            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < length; i++) {
                sb.append(Integer.toHexString(0xFF & realData[i])).append(" ");
            }

            LogUtil.d(TAG,"realDataDecrypt" + " i:  " + " content: " + sb.toString());
            // The buffer is sized from the unsigned length byte, but filled only when byte 3 is 33
            // and the signed length is positive. Lengths above 127 therefore leave it all zeros.
            int realDataLen = realData[4] & 0xFF;
            byte[] realDataCon = new byte[realDataLen];
            if (realData[3] == 33 && realData[4] > 0) {
                for (int k = 5; k < realData[4] + 5; k++) {
                    realDataCon[k - 5] = realData[k];
                }
            }
            if (realDataCon[0] != 0x40) {
                ArrayList<byte[]> dataCon = new ArrayList<byte[]>();
                // Same five reversed words as resolveOpenOldDoorData, shifted to payload offsets
                // 2–21.
                dataCon.add(new byte[]{
                        realDataCon[5], realDataCon[4], realDataCon[3], realDataCon[2]
                });
                dataCon.add(new byte[]{
                        realDataCon[9], realDataCon[8], realDataCon[7], realDataCon[6]
                });
                dataCon.add(new byte[]{
                        realDataCon[13], realDataCon[12], realDataCon[11], realDataCon[10]
                });
                dataCon.add(new byte[]{
                        realDataCon[17], realDataCon[16], realDataCon[15], realDataCon[14]
                });

                byte[] mKeyByte = new byte[]{
                        realDataCon[21], realDataCon[20], realDataCon[19], realDataCon[18]
                };

                for (int i = 0; i < mKeyByte.length; i++) {
                    LogUtil.d(TAG,String.valueOf(Integer.toHexString(mKeyByte[i])));
                }

                dataCon.add(mKeyByte);
                StringBuffer batteryBuffer = new StringBuffer();

                // Battery is a big-endian 16-bit value from payload bytes 22 and 23: 0x00 0x5A
                // gives 90. It is broadcast as "battery_percentage" before the share key is saved.
                batteryBuffer.append(String.format("%02x", realDataCon[22] & 0xFF));
                batteryBuffer.append(String.format("%02x", realDataCon[23] & 0xFF));
                int batteryData0 = realDataCon[22] & 0xFF;
                int batteryData1 = realDataCon[23] & 0xFF;
                Intent intent = new Intent("android.intent.action.user_manager");
                int battery = batteryData0 * 256 + batteryData1;
                intent.putExtra("battery_percentage", battery);
                LogUtil.d(TAG,"battery: " + battery + " battery0: " + batteryData0 + " battery1: " + batteryData1);
                mContext.sendBroadcast(intent);

                for (byte[] vaule : dataCon) {
                    String unsignValue = String.valueOf(Util.unsigned4BytesToInt(
                            vaule, 0));
                    if (unsignValue.length() >= 8) {
                        calUseShareKey.add(unsignValue.substring(unsignValue.length() - 8, unsignValue
                                .length()));
                    } else {
                        calUseShareKey.add(String.format("%8s", unsignValue).replace(" ", "0"));
                    }
                }

                LogUtil.d(TAG,calUseShareKey.get(4));
                edit.putString("shareKey", new Gson().toJson(calUseShareKey));
                edit.commit();
            } else {
                // Same reset as checkError, but saved with apply (asynchronous), and no state
                // broadcast is sent.
                if (realDataCon[2] == 0x02) {
                    LogUtil.d(TAG,"open door success ");

                    edit.putBoolean("FirstBind", true);
                    edit.putString("shareKey", "");
                    edit.putString("macKey", "");
                    edit.putString("version", "");
                    edit.apply();
                    Ble4thApplication.getInstance().isBindingIn = false;
                    Ble4thApplication.getInstance().isBinding = false;
                    Ble4thApplication.isStopScan = false;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Builds an 8-byte bind request, 0x87 0x01 followed by zeros, and passes it through
     * Util.getByteArray with 0x02. The frame is returned without being written, so the caller has
     * to send it.
     */
    public byte[] bindLock() {
        LogUtil.d(TAG, "bind door");
        byte[] data = new byte[8];
        data[0] = (byte) 0x87;
        data[1] = 0x01;
        data[2] = 0x00;
        data[3] = 0x00;
        data[4] = 0x00;
        data[5] = 0x00;
        data[6] = 0x00;
        data[7] = 0x00;
        Util.getByteArray(mContext, 0x02, data);
        return data;
    }
    /**
     * Calls the hidden BluetoothGatt.refresh method by reflection and returns what it reports. It
     * returns false when the method cannot be found, accessed or run.
     */
    private boolean refreshDeviceCache(BluetoothGatt gatt) {
        try {
            BluetoothGatt localBluetoothGatt = gatt;
            Method localMethod = localBluetoothGatt.getClass().getMethod("refresh", new Class[0]);
            if (localMethod != null) {
                boolean bool = ((Boolean) localMethod.invoke(localBluetoothGatt, new Object[0])).booleanValue();
                return bool;
            }
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Runs before every parseData dispatch. When the command byte is 0x40 and the first data byte
     * is 0x02, it sets FirstBind, empties shareKey, macKey and version, clears the binding flags
     * and broadcasts state 500. Null or empty data is ignored.
     */
    private void checkError(byte[] data, int dataType) {
        SharedPreferences sp = mContext.getSharedPreferences("settings",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        if (data != null && (dataType & 0xFF) == 0x40 && data.length > 0) {
            if (data[0] == 0x02) {
                LogUtil.d(TAG, "open door success ");

                edit.putBoolean("FirstBind", true);
                edit.putString("shareKey", "");
                edit.putString("macKey", "");
                edit.putString("version", "");
                edit.commit();
                Ble4thApplication.getInstance().isBindingIn = false;
                Ble4thApplication.getInstance().isBinding = false;
                Ble4thApplication.isStopScan = false;
                sendRespond(500);
            }
        }
    }
    /**
     * When data[0] is negative, builds the same five-word key list: four words from bytes 4–19 of
     * the first buffered frame in mByteArrs and one from data bytes 2–5. That frame must exist and
     * hold at least 20 bytes.
     */
    private void savePrivateKey(byte[] data, BluetoothDevice device) {

        if (data[0] < 0) {

            ArrayList<byte[]> dataCon = new ArrayList<byte[]>();
            dataCon.add(new byte[]{
                    mByteArrs.get(0)[7], mByteArrs.get(0)[6], mByteArrs.get(0)[5], mByteArrs.get(0)[4]
            });
            dataCon.add(new byte[]{
                    mByteArrs.get(0)[11], mByteArrs.get(0)[10], mByteArrs.get(0)[9], mByteArrs
                    .get(0)
                    [8]
            });
            dataCon.add(new byte[]{
                    mByteArrs.get(0)[15], mByteArrs.get(0)[14], mByteArrs.get(0)[13], mByteArrs
                    .get(0)
                    [12]
            });
            dataCon.add(new byte[]{
                    mByteArrs.get(0)[19], mByteArrs.get(0)[18], mByteArrs.get(0)[17], mByteArrs
                    .get(0)
                    [16]
            });
            byte[] mKeyByte = new byte[]{
                    data[5], data[4], data[3], data[2]
            };

            for (int i = 0; i < mKeyByte.length; i++) {
                LogUtil.d(TAG, String.valueOf(Integer.toHexString(mKeyByte[i])));
            }

            dataCon.add(mKeyByte);

            ArrayList<String> calUseShareKey = new ArrayList<String>();
            for (byte[] vaule : dataCon) {
                String unsignValue = String.valueOf(Util.unsigned4BytesToInt(
                        vaule, 0));
                if (unsignValue.length() >= 8) {
                    calUseShareKey.add(unsignValue.substring(unsignValue.length() - 8, unsignValue
                            .length()));
                } else {
                    calUseShareKey.add(String.format("%8s", unsignValue).replace(" ", "0"));
                }
            }
            LogUtil.d(TAG, calUseShareKey.get(4));

            String privateKey = new Gson().toJson(calUseShareKey);
        }
    }

    /**
     * Entry point for replies whose command code is known to the caller. Only the low 8 bits of
     * dataType are used, and checkError runs before the switch, so a 0x40 reply is checked for the
     * reset case before it reaches any case below.
     */
    @Override
    public void parseData(byte[] data, int dataType, BluetoothDevice device) {
        this.mCurrentDevice = device;
        LogUtil.d(TAG,"parseData cmd = " + dataType);
        SharedPreferences sp = mContext.getSharedPreferences("settings",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        SharedPreferences.Editor mLockVersionEdit = mLockVersionSP.edit();
        checkError(data, dataType);
        int cmd = dataType & 0xFF;
        switch (cmd) {

            case 34:
                // Case 34 is the bind reply; resolveBind stores the version and MAC and broadcasts
                // the new device.
                resolveBind(data, mLockVersionEdit, edit);
                break;
            case 2:
                // Case 2 is the delete-lock reply. When Util.isFastReceive reports true, the reply
                // is dropped with no broadcast.
                if (Util.isFastReceive()) {
                    LogUtil.d(TAG,"isFastReceive current time " + System
                            .currentTimeMillis());
                    return;
                }
                // 删除锁
                if (data != null && data.length == 1 && data[0] == 0x01) {
                    if (mCurrentDevice != null && mCurrentDevice.getAddress()
                            != null) {
                        String address = mCurrentDevice.getAddress();
                        edit.putString(address, "");
                    }
                    edit.putString("macKey", "");
                    edit.commit();
                    isFirstScan = true;
                    isRegisterScan = true;

                } else {

                    // Otherwise data[1] is read as a length, so data must be non-null here. Only
                    // length 2 clears the stored keys; both branches of the data[2] test set the
                    // same flags.
                    int cmdLen = data[1];

                    if (cmdLen == 2) {
                        // 删除锁
                        if (mCurrentDevice != null && mCurrentDevice.getAddress() != null) {
                            String address = mCurrentDevice.getAddress();
                            edit.putString(address, "");
                        }
                        edit.putString("macKey", "");
                        edit.commit();
                        if (data[2] == 0x01) {
                            LogUtil.d(TAG,"0x01");
                            isFirstScan = true;
                            isRegisterScan = true;
                        } else {
                            isFirstScan = true;
                            isRegisterScan = true;
                        }
                    }
                }

                // Success is broadcast for every case-2 reply that gets this far, whether or not
                // anything was cleared.
                Intent intent = new Intent();
                intent.setAction("android.intent.action.user_manager");
                intent.putExtra("command", 2);
                intent.putExtra("result_boolean", true);
                mContext.sendBroadcast(intent);
                break;

            case 33:
            {
                // Case 33 looks up the stored device by address. Type 1 parses plain records
                // locally, type 2 forwards the raw bytes, and other types or a null device produce
                // nothing. The lookup result must be non-null.
                if (mCurrentDevice != null){
                    DeviceBean deviceBean = DeviceDB.getInstance().getDeviceByMacAddress(mCurrentDevice.getAddress());
                    if (deviceBean.getDeviceType() == 1){
                        resolveOldRecords2(data);
                    }else if (deviceBean.getDeviceType() == 2){
                        Intent intentRet = new Intent("action_ble_return_data");
                        intentRet.putExtra("return_data",data);
                        intentRet.putExtra("command", dataType);
                        mContext.sendBroadcast(intentRet);
                    }
                }
            }
            break;

            case 35:
            case 36:
                // Cases 35 and 36 are encrypted record pages; 36 is the last page, which
                // resolveRecordsEncrypt reports through record_end.
                resolveRecordsEncrypt(data);
                break;

            case 53:
            case 54: {
                // Cases 53 and 54 are user-list pages; 54 is the last one.
                resoloveUserInfo(data);
                break;
            }

            case 37: {
                Intent intentRecord = new Intent("action_ble_return_data");
                intentRecord.putExtra("command", cmd & 0xFF);
                // Case 37 forwards byte 5 as an int "enter_admin" extra on the raw-data action.
                intentRecord.putExtra("enter_admin", (int)data[5]);
                mContext.sendBroadcast(intentRecord);
                break;
            }

            case 75:
            {
                byte ret = resolveAbility(data);
                // intent is the variable declared in case 2; all cases share one switch scope, so
                // each later case assigns it before use.
                intent = new Intent("android.intent.action.user_manager");
                intent.putExtra("command", cmd & 0xFF);
                intent.putExtra("response", ret);
                mContext.sendBroadcast(intent);
                break;
            }
            case 80: {
                resolveRequestAddCardInfo(data);
                break;
            }
            case 82: {
                resolveRequestAddFinger(data);
                if (data != null) {
                    // Case 82 reports the finger enrolment flag from byte 5 and the finger id as 8
                    // hex digits from bytes 6–9. For example, 00 00 01 2a gives "0000012a".
                    int flag = data[5] & 0xFF;
                    intent = new Intent("android.intent.action.user_manager");
                    intent.putExtra("response_flag", flag);

                    StringBuffer fingerBuffer = new StringBuffer();
                    for (int i = 6; i < 10; i++) {
                        fingerBuffer.append(String.format("%02x", data[i] & 0xFF));
                    }
                    LogUtil.d(TAG, "finger id: " + fingerBuffer.toString());
                    intent.putExtra("command", cmd & 0xFF);
                    intent.putExtra("response_data", fingerBuffer.toString());
                    mContext.sendBroadcast(intent);
                }
                break;
            }

            case 84: {
                // Case 84: ret is the reply itself, so the flag is data[5] read unsigned and the
                // full reply goes out as "return_data".
                byte[] ret = resolveRequestAddPassword(data);
                if (ret != null) {
                    intent = new Intent("android.intent.action.user_manager");
                    intent.putExtra("response_flag", ret[5] & 0xFF);
                    intent.putExtra("command", cmd & 0xFF);
                    intent.putExtra("return_data", data);
                    mContext.sendBroadcast(intent);
                }
                break;
            }

            case 76:
                LogUtil.d(TAG, "key return exit quit");

                intent = new Intent("android.intent.action.user_manager");
                intent.putExtra("command", cmd);
                intent.putExtra("quit_manager", true);
                mContext.sendBroadcast(intent);

                // Only while ACTIVITY_IN_FLAG is 1 does a quit also disconnect every lock and zero
                // APPLICATION_BACKGROUND_ENABLE.
                if (Ble4thApplication.ACTIVITY_IN_FLAG == 1) {
                    if (Ble4thApplication.getInstance().getManager() != null) {
                        Ble4thApplication.getInstance().getManager().disconnectAll();
                    }
                    Ble4thApplication.APPLICATION_BACKGROUND_ENABLE = 0;
                }

                break;
            case 0x80: {
                // Command 0x80 is a general acknowledgement: byte 5 names the command being
                // answered, and other sub-codes fall through without any broadcast.
                switch (data[5]) {
                    case 49:
                    case 51:
                    case 56:
                    case 55:
                    case 76:
                    case 18: {
                        if (data[5] == 76) {
                            LogUtil.d(TAG, "key return exit quit");

                            intent = new Intent("android.intent.action.user_manager");
                            intent.putExtra("command", cmd);
                            intent.putExtra("quit_manager", true);
                            mContext.sendBroadcast(intent);

                            if (Ble4thApplication.ACTIVITY_IN_FLAG == 1) {
                                if (Ble4thApplication.getInstance().getManager() != null) {
                                    Ble4thApplication.getInstance().getManager().disconnectAll();
                                }
                                Ble4thApplication.APPLICATION_BACKGROUND_ENABLE = 0;
                            }
                        } else {
                            // For sub-codes 18, 49, 51, 55 and 56, success means byte 6 is 0x01.
                            // The broadcast carries the acknowledged sub-code as "command", not
                            // 0x80.
                            boolean result = resolve0x80(data);

                            intent = new Intent("android.intent.action.user_manager");
                            intent.putExtra("command", data[5] & 0xFF);
                            intent.putExtra("result_boolean", result);
                            mContext.sendBroadcast(intent);
                        }

                        break;
                    }

                }
                break;
            }
            case 5:
            case 17: {
                // Commands 5, 17 and 97 are forwarded unchanged on the raw-data action.
                Intent intentRecord = new Intent("action_ble_return_data");
                intentRecord.putExtra("command", cmd);
                intentRecord.putExtra("return_data",data);
                mContext.sendBroadcast(intentRecord);
                break;
            }
            case 97:
            {
                Intent intentEnable = new Intent("action_ble_return_data");
                intentEnable.putExtra("command", cmd & 0xFF);
                intentEnable.putExtra("return_data",data);
                mContext.sendBroadcast(intentEnable);
                break;
            }
        }
    }
    /**
     * Handles a bind reply. It builds the version as "V", byte 3, ".", byte 4, ".", then byte 9
     * plus 2000, then bytes 10 and 11 zero-padded to two digits (7 becomes "07"). Bytes are
     * signed, so values above 127 print as negatives. The version is stored under the device MAC,
     * macKey is set to that MAC, and a new DeviceBean is broadcast. mCurrentDevice must be
     * non-null and have a name.
     */
    private void resolveBind(byte[] data, SharedPreferences.Editor mLockVersionEdit, SharedPreferences.Editor edit) {

        LogUtil.d(TAG,"bind success");
        Ble4thApplication.getInstance();
        Ble4thApplication.isBindingSuccess = true;

        String version = "V" + String.valueOf(data[3]) + "." +
                String.valueOf(data[4]) + "." +
                String.valueOf(Integer.valueOf(data[9]) + 2000);
        if (Integer.valueOf(data[10]) < 10) {
            version = version + ".0" + String.valueOf(data[10]);
        } else {
            version = version + "." + String.valueOf(data[10]);
        }

        if (Integer.valueOf(data[11]) < 10) {
            version = version + ".0" + String.valueOf(data[11]);
        } else {
            version = version + "." + String.valueOf(data[11]);
        }

        LogUtil.d(TAG, "Open Door key Version:" + version);
        String macKey = "";
        if (mCurrentDevice != null && mCurrentDevice.getAddress() != null) {
            macKey = mCurrentDevice.getAddress();
        }
        // The version goes to the "version" file with apply; macKey goes to "settings" with
        // commit.
        mLockVersionEdit.putString(macKey, version);
        mLockVersionEdit.apply();
        edit.putString("macKey", macKey);
        edit.commit();

        DeviceBean deviceBean = new DeviceBean();
        deviceBean.setLockName(mContext.getResources().getString(R.string.default_name));
        // Device type comes from the advertised name, and encryption is flagged when the name
        // contains either newer bind-name marker.
        deviceBean.setDeviceType(Util.getLockDeviceType(mCurrentDevice.getName()));
        deviceBean.setMacAddress(mCurrentDevice.getAddress());
        if (mCurrentDevice.getName().contains(CommandUtils.LOCK_VERSION_TWO_BIND_NAME) || mCurrentDevice.getName().contains(CommandUtils.LOCK_VERSION_THREE_BIND_NAME)){
            deviceBean.setEncryptionVersion(true);
        }else {
            deviceBean.setEncryptionVersion(false);
        }
        // Sort index equals the current number of stored devices, which places the new lock after
        // all existing ones.
        deviceBean.setSortIndex(DeviceDB.getInstance().getAllDevices().size());
        deviceBean.setShakeToOpenEnable(true);
        Intent intent = new Intent("action_ble_return_data");
        intent.putExtra("command", 1);
        intent.putExtra("bind_data", deviceBean);
        intent.putExtra("result_boolean", true);

        mContext.sendBroadcast(intent);

        LogUtil.d(TAG,"current device name: " + mCurDeviceName);
    }
    /**
     * Reports a card read through "response_data". Flag byte 5 is read unsigned, byte 6 is the
     * card length and the card bytes follow as hex. Replies of six bytes or fewer broadcast
     * nothing.
     */
    private void  resolveRequestAddCardInfo(byte[] data) {
        Intent intent = new Intent("android.intent.action.user_manager");
        if (data != null && data.length > 6) {
            int flag = data[5] & 0xFF;
            intent.putExtra("response_flag", flag);

            StringBuffer cardIdBuffer = new StringBuffer();
            CardNumInfo cardNumInfo = new CardNumInfo();
            // Length is clamped to the bytes present: a 12-byte reply claiming 8 yields min(8, 5)
            // = 5, and a negative length byte yields 0.
            int cardLen = Math.max(0, Math.min(data[6], data.length - 7));
            cardNumInfo.setLength((byte) cardLen);
            for (int i = 7; i < cardLen + 7; i++) {
                cardIdBuffer.append(String.format("%02x", data[i] & 0xFF));
            }
            LogUtil.d(TAG, "card id: " + cardIdBuffer.toString());
            cardNumInfo.setCardNum(cardIdBuffer.toString());
            intent.putExtra("command", 80);
            intent.putExtra("response_data", cardNumInfo);
            mContext.sendBroadcast(intent);
        }
    }
    /**
     * 开锁
     */
    public void openDoorNewEncrypt() {
        // Sets mCurCmd to 32, builds the open-door frame, encrypts it with the app-UID key and
        // hands it to sendFrameData. An encryption error is printed, and nothing is sent for that
        // call.
        if (this.writeCharacteristic == null || mBluetoothGatt == null) {
            sendFailAndReconnect();
            return;
        }
        LogUtil.d(TAG, "open door:" + mBluetoothGatt.getDevice().getAddress());
        if (mOpenDoorNew != null) {
            mOpenDoorNew.clear();
        } else {
            mOpenDoorNew = new ArrayList<byte[]>();
        }

        mCurCmd = 32;
        Byte[] bytes = composeOpenData();
        try {
            sendFrameData(Util.Encrypt(bytes, Util.getKey(Util.setAppUID(mContext), characteristicValue)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 拼装开门数据帧
     *
     * @return byte[]
     */
    private Byte[] composeOpenData() {
        // Open frame: header A6 00 06 20, app bytes from Util.getByteArray(mContext), 0x05, the
        // time-zone hour, then the current Unix seconds least significant byte first. A length
        // byte is inserted at index 4 and a checksum byte ends the frame.
        ArrayList<Byte> bytes = new ArrayList<Byte>();

        bytes.add((byte) 0xA6);
        bytes.add((byte) 0x00);
        bytes.add((byte) 0x06);
        bytes.add((byte) 0x20);

        int len = bytes.size();
        bytes.addAll(Util.getByteArray(mContext));
        bytes.add((byte) 0x05);

        LogUtil.d(TAG,"timezone: " + Util.getTimeZoneText(TimeZone.getDefault(), false));
        // Takes characters 3 to 5 of the zone text and expects a sign and two digits there. "+08"
        // gives 8, and "-05" gives −5, sent as 0xFB.
        String timeZoneOffSet = Util
                .getTimeZoneText(TimeZone.getDefault(), false).substring(3, 6);
        if (timeZoneOffSet.contains("+")) {
            bytes.add((byte) Integer.valueOf(timeZoneOffSet.substring(1)).intValue());
        } else {
            bytes.add((byte) Integer.valueOf(timeZoneOffSet).intValue());
        }


        long timeOff = System.currentTimeMillis() / 1000;
        LogUtil.d(TAG, "timezone off: " + timeOff);
        byte[] timeBytes = Util.longToByteArray(timeOff);
        bytes.add(timeBytes[3]);
        bytes.add(timeBytes[2]);
        bytes.add(timeBytes[1]);
        bytes.add(timeBytes[0]);
        // Counts everything after the 4-byte header before the byte is inserted: N app bytes give
        // N + 6.
        bytes.add(4, (byte) (bytes.size() - len));
        //总和校验
        int checkSum = 0;
        // Sums the signed bytes, and the cast keeps the low 8 bits. The same checksum rule is used
        // by every composer in this class.
        for (int i = 0; i < bytes.size(); i++) {
            checkSum += bytes.get(i);
        }
        bytes.add((byte) checkSum);

        return bytes.toArray(new Byte[bytes.size()]);
    }

    /**
     * 获取门锁记录
     */
    public void getRecordNewEncrypt(byte index) {
        // Waits 20 ms on the calling thread, then clears the record, decrypt and frame buffers and
        // sets mCurCmd to 34 before sending an encrypted record request for the given page index.
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (this.writeCharacteristic == null || mBluetoothGatt == null) {
            sendFailAndReconnect();
            return;
        }
        LogUtil.d(TAG, "get door record");
        mCurCmd = 34;

        if (mRecordInfosNew != null) {
            mRecordInfosNew.clear();
        } else {
            mRecordInfosNew = new ArrayList<RecordInfo>();
        }

        mRecordDecryptData.clear();

        if (mByteArrs != null) {
            mByteArrs.clear();
        } else {
            mByteArrs = new ArrayList<byte[]>();
        }

        byte[] data = composeRecordCommandData(index);
        try {
            byte[] realWriteData = Util.Encrypt(data, Util.getKey(Util.setAppUID(mContext), characteristicValue));
            sendFrameData(realWriteData);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    /**
     * 延时发送多帧指令
     *
     * @param writebytes
     */
    private void sendMulitFrameDelay(final byte[] writebytes, final int encodeByte) {
        // Defers setMultiFrame by 100 ms on the main looper, so the write happens after this call
        // has returned.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                setMultiFrame(writebytes, encodeByte);
            }
        }, 100);
    }

    /**
     * 设置多帧写入
     *
     * @param value
     */
    private void setMultiFrame(byte[] value, int encodeByte) {
        // Splits an encrypted message into 16-byte chunks, each inside an 18-byte frame. Byte 0 is
        // 0x51 for every frame but the last, byte 1 carries encodeByte, and unused tail bytes stay
        // zero. A 40-byte message gives x = 3: two 0x51 frames and a final 0x88 frame holding 8
        // bytes.
        LogUtil.d(TAG, "setMultiFrame");
        byte[] frame;
        mSendData.clear();
        int len = value.length;
        // Rounds up: 32 bytes give 2 frames, 33 give 3.
        int x = len % 16 == 0 ? len / 16 : len / 16 + 1;
        for (int i = 0; i < x; i++) {
            if (i < x - 1) {
                frame = new byte[18];
                frame[0] = (byte) 0x51;
                frame[1] = (byte) encodeByte;
                for (int n = i * 16; n < i * 16 + 16; n++) {
                    frame[n - i * 16 + 2] = value[n];
                }
                mSendData.add(frame);
            } else {
                frame = new byte[18];
                // 最后一帧：0x80 + 本帧有效长度
                frame[0] = (byte) (0x80 + len - 16 * (x - 1));
                frame[1] = (byte) encodeByte;
                for (int n = i * 16; n < len; n++) {

                    frame[n - i * 16 + 2] = value[n];
                }
                mSendData.add(frame);
            }
        }

        // Only the head frame is written here, without waiting for a response; the remaining
        // frames stay in mSendData.
        byte[] writeData = mSendData.poll();
        if (writeData != null) {
            this.writeCharacteristic.setValue(writeData);
            this.writeCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            // If the stack refuses the write, the GATT is disconnected and closed and state 21 is
            // reported, so later calls must treat the connection as gone.
            if (!mBluetoothGatt.writeCharacteristic(this.writeCharacteristic)) {
                LogUtil.d(TAG, "setMultiFrame writeCharacteristic return false");
                mBluetoothGatt.disconnect();
                mBluetoothGatt.close();


                sendRespond(21);
                Ble4thApplication.BleState = 21;
            }
        }

    }

    /**
     * 拼装获取记录命令数据帧
     *
     * @return byte[]
     */
    private byte[] composeRecordCommandData(int index) {
        // Record request: A6 00 06 22, a length byte of 9, the page index, eight zero bytes and a
        // checksum, 15 bytes in all. With index 0 the checksum is −90 + 6 + 34 + 9 = −41, sent as
        // 0xD7.
        ArrayList<Byte> bytes = new ArrayList<Byte>();
        bytes.add((byte) 0xA6);
        bytes.add((byte) 0x00);
        bytes.add((byte) 0x06);
        bytes.add((byte) 0x22);

        int len = bytes.size();
        bytes.add((byte) index);
        for (int i = 0; i < 8; i++) {
            bytes.add((byte) 0x00);
        }

        bytes.add(len, (byte) (bytes.size() - len));
        //总和校验
        int checkSum = 0;
        for (int i = 0; i < bytes.size(); i++) {
            checkSum += bytes.get(i);
        }
        bytes.add((byte) checkSum);

        byte[] realWriteData = new byte[bytes.size()];
        for (int t = 0; t < bytes.size(); t++) {
            realWriteData[t] = bytes.get(t);
        }

        return realWriteData;
    }

    /**
     * 生成设备秘钥
     *
     * @return byte[]
     */
    private byte[] gennerateDeviceSecretKey() {
        // Turns the connected device's MAC into key bytes: each hex pair is parsed and the order
        // is reversed, so p0:p1:…:p5 becomes {p5, …, p0}. Without a GATT it returns a fresh
        // eight-byte array instead.
        if (mBluetoothGatt == null) {
            return new byte[8];
        }
        String deviceAddress = mBluetoothGatt.getDevice().getAddress();
        String[] addrArray = deviceAddress.split(":");
        byte[] finalByte = new byte[addrArray.length];
        for (int i = 0; i < addrArray.length; i++) {
            int value = Integer.parseInt(addrArray[i], 16);
            finalByte[addrArray.length - i - 1] = ((byte) value);
        }
        return finalByte;
    }

    /**
     * 动态密码
     */
    public void validPassword(String password) {
        // Sends a password check and sets mCurCmd to 49, so parseDataNew reads the reply with
        // resolve0x80. sendFrameData runs even when Encrypt throws, with data still holding the
        // unencrypted frame.
        if (this.writeCharacteristic == null || mBluetoothGatt == null) {
            LogUtil.d(TAG, "writeCharacteristic is null");
            sendFailAndReconnect();
            return;
        }
        LogUtil.d(TAG, "open door:" + mBluetoothGatt.getDevice().getAddress());
        mCurCmd = 49;

        byte[] data = composeValidPassword(password);
        Util.printFrame(data);
        try {
            data = Util.Encrypt(data, Util.getKey(Util.setAppUID(mContext), characteristicValue));
        } catch (Exception e) {
            e.printStackTrace();
        }
        sendFrameData(data);
    }

    /**
     * 拼装开门密码
     *
     * @return byte[]
     */
    private byte[] composeValidPassword(String password) {
        // Password frame: A6 00 06 31, a length byte, the password's byte count, then its bytes in
        // the platform default charset, and a checksum. "123456" gives a count of 6 and a length
        // of 7.
        byte[] passwordByte = password.getBytes();
        ArrayList<Byte> bytes = new ArrayList<Byte>();
        bytes.add((byte) 0xA6);
        bytes.add((byte) 0x00);
        bytes.add((byte) 0x06);
        bytes.add((byte) 0x31);

        int len = bytes.size();
        bytes.add((byte) passwordByte.length);
        for (int i = 0; i < passwordByte.length; i++) {
            bytes.add(passwordByte[i]);
        }

        bytes.add(len, (byte) (bytes.size() - len));
        //总和校验
        int checkSum = 0;
        for (int i = 0; i < bytes.size(); i++) {
            checkSum += bytes.get(i);
        }

        bytes.add((byte) checkSum);

        byte[] realWriteData = new byte[bytes.size()];
        for (int t = 0; t < bytes.size(); t++) {
            realWriteData[t] = bytes.get(t);
        }

        return realWriteData;
    }


    /**
     * Collects incoming frames in originData until one arrives with a negative first byte, then
     * joins and decrypts them. Invalid frames broadcast a timeout failure. Reply commands 76
     * (quit) and 37 (admin) are handled first; everything else is routed by the mCurCmd value of
     * the last request.
     */
    private void parseDataNew(byte[] data) {
        LogUtil.d(TAG,"parseDataNew cmd: " + mCurCmd);
        Intent intent = new Intent("android.intent.action.user_manager");

        originData.add(data);
        if (data[0] < 0) {
            byte[] realData = resolveData(originData);
            originData.clear();
            Util.printFrame(realData);
            // resolveData returns null on a decryption error, and CommandUtils.isFrameValid
            // decides whether the decrypted frame is usable; either failure ends with
            // sendFailResponse.
            if (realData == null || !CommandUtils.isFrameValid(realData)) {
                LogUtil.d(TAG,"frame valid");
                sendFailResponse();
                return;
            }

            if (realData != null){
                if (realData[3] == 76) {
                    LogUtil.d(TAG, "key return exit");
                    Util.printFrame(realData);
                    LogUtil.d(TAG, "quit");
                    intent.putExtra("quit_manager", true);
                    mContext.sendBroadcast(intent);
                    return;
                } else if (realData[3] == 37) {
                    intent.putExtra("enter_admin", realData[5]);
                    mContext.sendBroadcast(intent);
                    return;
                }
            }
            // Routing uses the request that was sent, not the reply's own command byte, so a reply
            // that arrives after another request has started is read with the newer request's
            // rules.
            switch (mCurCmd) {
                case 36:
                case 43:
                    resoloveUserInfo(realData);
                    break;
                case 37:
                case 38:
                case 39:
                    // Add, delete and modify user (37, 38, 39) all report success as byte 6 equal
                    // to 0x01.
                    boolean result = resolve0x80(realData);
                    intent.putExtra("response", result);
                    mContext.sendBroadcast(intent);
                    break;
                case 49:
                    LogUtil.d(TAG, "CMD_VALID_PASSWORD");
                    result = resolve0x80(realData);
                    intent.putExtra("response", result);
                    mContext.sendBroadcast(intent);
                    break;
                case 40:
                    LogUtil.d(TAG, "CMD_REUQEST_ABLITY");
                    // An ability reply must carry command 75 in byte 3; anything else is reported
                    // as a failure.
                    if ((realData[3] & 0xFF) == 75) {
                        byte abilityValue = resolveAbility(realData);
                        intent.putExtra("response", abilityValue);
                        mContext.sendBroadcast(intent);
                    } else {
                        sendFailResponse();
                    }
                    break;
                case 44:
                    byte[] ret = resolveRequestAddFinger(realData);
                    if (ret != null) {
                        intent.putExtra("response_flag", ret[5] & 0xFF);

                        StringBuffer fingerBuffer = new StringBuffer();
                        for (int i = 6; i < 10; i++) {
                            fingerBuffer.append(String.format("%02x", ret[i] & 0xFF));
                        }
                        LogUtil.d(TAG, "finger id: " + fingerBuffer.toString());
                        intent.putExtra("response_data", fingerBuffer.toString());
                        mContext.sendBroadcast(intent);
                    }
                    break;
                case 46:
                    byte[] pwdRet = resolveRequestAddPassword(realData);
                    if (pwdRet != null) {
                        // Here the flag is the signed byte 5, so values above 127 arrive negative,
                        // unlike the unsigned flag in parseData case 84.
                        intent.putExtra("response_flag", (int) pwdRet[5]);
                        mContext.sendBroadcast(intent);
                    }
                    break;
                case 42:
                    LogUtil.d(TAG, "CMD_REUQEST_ADD_CARD");
                    byte[] retFinger = resolveRequestAddCard(realData);
                    Util.printFrame(retFinger);
                    // Same card decoding as resolveRequestAddCardInfo, read from the decrypted
                    // frame.
                    if (retFinger != null && retFinger.length > 6) {
                        intent.putExtra("response_flag", retFinger[5] & 0xFF);

                        StringBuffer cardIdBuffer = new StringBuffer();
                        CardNumInfo cardNumInfo = new CardNumInfo();
                        int cardLen = Math.max(0, Math.min(retFinger[6], retFinger.length - 7));
                        cardNumInfo.setLength((byte) cardLen);
                        for (int i = 7; i < cardLen + 7; i++) {
                            cardIdBuffer.append(String.format("%02x", retFinger[i] & 0xFF));
                        }
                        LogUtil.d(TAG, "card id: " + cardIdBuffer.toString());
                        cardNumInfo.setCardNum(cardIdBuffer.toString());
                        intent.putExtra("response_data", cardNumInfo);
                        mContext.sendBroadcast(intent);
                    }
                    break;
                case 45:
                    LogUtil.d(TAG, "parseData quitLogin");
                    break;
            }
        }
    }

    /**
     * Decrypts a single frame with the MAC-derived key. A final frame (negative byte 0) is copied
     * from byte 2 up to the bound Util.intToBinary returns for its header; any other frame is
     * copied from byte 2 to its end. The 18-byte buffer keeps zero padding. Returns null on any
     * exception.
     */
    private byte[] resoloveData(byte[] data) {
        LogUtil.d(TAG,"resoloveData");
        byte[] realData;
        try {
            Util.printFrame(data);
            byte[] readData = new byte[18];

            if (data[0] < 0) {
                for (int i = 2; i < Util.intToBinary(data[0]) + 1; i++) {
                    readData[i - 2] = data[i];
                }
            } else {
                for (int i = 2; i < data.length; i++) {
                    readData[i - 2] = data[i];
                }
            }
            Util.printFrame(readData);

            realData = Util.Decrypt(readData, Util.getKey(gennerateDeviceSecretKey(), characteristicValue));

            Util.printFrame(realData);

            LogUtil.d(TAG,"length: " + data.length);
            int realDataLen = realData[4] & 0xFF;
            return realData;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Concatenates the bytes after the two-byte header of every collected frame, using the same
     * end bound as resoloveData for final frames, and decrypts the result with the MAC-derived
     * key. Outgoing frames use the app-UID key instead. Returns null on any exception.
     */
    private byte[] resolveData(ArrayList<byte[]> originData) {
        int originDataLen = originData.size();
        byte[] bs;

        ArrayList<Byte> realDataCD = new ArrayList<Byte>();
        for (int n = 0; n < originDataLen; n++) {
            bs = originData.get(n);
            if (bs[0] < 0) {
                for (int i = 2; i < Util.intToBinary(bs[0]) + 1; i++) {
                    realDataCD.add(bs[i]);
                }
            } else {
                for (int i = 2; i < bs.length; i++) {
                    realDataCD.add(bs[i]);
                }
            }
        }

        Byte[] realDataCDB = realDataCD.toArray(new Byte[realDataCD.size()]);

        int realDataCDLen = realDataCDB.length;
        byte[] realData;
        try {
            byte[] realDataCDBB = new byte[realDataCDB.length];
            for (int i = 0; i < realDataCDB.length; i++) {
                realDataCDBB[i] = realDataCDB[i];
            }
            realData = Util
                    .Decrypt(realDataCDBB, Util.getKey(gennerateDeviceSecretKey(), characteristicValue));
            return realData;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Success means byte 6 equals 0x01. A null or short array throws inside the try and yields
     * false.
     */
    private boolean resolve0x80(byte[] data) {
        LogUtil.d(TAG,"resolve0x80");
        try {
            Util.printFrame(data);

            LogUtil.d(TAG,"length: " + data.length);
            int cmd = data[4] & 0xFF;

            return data[6] == 0x01;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * 获取用户列表
     *
     * @return
     */
    public byte[] requestUserInfo(int index) {
        // Fetches a user-list page without checking the connection. It clears the paging buffers,
        // sets mCurCmd to 36 and returns what sendFrameData returns: the single frame for short
        // data, or the encrypted data after scheduling a multi-frame write.
        LogUtil.d(TAG, "requestUserInfo");
        mMultiFrameData.clear();
        mByteArrs.clear();
        mUserInfos.clear();
        mNextUserInfos.clear();
        mCurCmd = 36;

        byte[] data = composeRequstUserInfo(index);
        Util.printFrame(data);
        try {
            data = Util.Encrypt(data, Util.getKey(Util.setAppUID(mContext), characteristicValue));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return sendFrameData(data);
    }



    /**
     * 拼装获取用户列表
     *
     * @return byte[]
     */
    private byte[] composeRequstUserInfo(int index) {
        // One-byte payload with command 52: A6 00 06 34 01 index, then the checksum.
        byte[] data = new byte[1];
        data[0] = (byte) index;
        byte[] resultData = composeSendData(52, data);
        return resultData;
    }

    /**
     * Parses a user-list page. Command 53 means more pages follow and 54 marks the last
     * (record_end). Each user takes 27 bytes starting at payload index 1: type, id at +2 and +3,
     * name length at +4, name from +5, and six MAC bytes at +21 to +26. A trailing partial record
     * throws and is caught, and then nothing is broadcast.
     */
    private void resoloveUserInfo(byte[] data) {
        try {
            LogUtil.d(TAG,"return end: " + data[3]);

            mNextUserInfos.clear();
            int cmd = data[3] & 0xFF;
            if (cmd == 53 || cmd == 54) {
                int dataLen = data[4] & 0xff;

                LogUtil.d(TAG, "resoloveUserInfo data len: " + dataLen);
                byte[] dataCon = new byte[dataLen];
                for (int k = 5; k < dataLen + 5; k++) {
                    dataCon[k - 5] = data[k];
                }
                Util.printFrame(dataCon);


                UserInfo userInfo = new UserInfo();
                for (int i = 1; i <= dataCon.length - 1; i = i + 27) {
                    userInfo = new UserInfo();
                    userInfo.setType(dataCon[i]);

                    byte[] userIDbyte = new byte[2];
                    userIDbyte[0] = dataCon[2 + i];
                    userIDbyte[1] = dataCon[3 + i];

                    // User id is the unsigned 2-byte value plus one, padded to four digits; setId
                    // adds one more, so raw 0 gives user id "0001" and id 2.
                    String userId = String.format("%4s",
                            Long.toString(Util.unsigned2BytesToInt(
                                    userIDbyte, 0) + 1)).replace(" ", "0");
                    userInfo.setUserId(userId);

                    int nameLen = dataCon[4 + i];
                    String userName = Util.byte2String(dataCon, 5 + i, 5 + i
                            + nameLen);
                    LogUtil.d(TAG, "resoloveUserInfo name: " + userName);
                    userInfo.setUserName(userName);

                    StringBuffer sb = new StringBuffer();
                    for (int j = i + 15 + 6 ; j < i + 15 + 6 + 6; j++) {
                        sb.append(String.format("%02x", dataCon[j] & 0xFF));
                    }
                    userInfo.setMacAddress(sb.toString());
                    userInfo.setId(Integer.parseInt(userId) + 1);
                    userInfo.setValidityEnable(false);
                    userInfo.setInValidity(false);
                    mNextUserInfos.add(userInfo);
                }

                LogUtil.d(TAG, "user length\uff1a " + mUserInfos.size());

                Intent intent = new Intent("android.intent.action.user_manager");
                intent.putExtra("command", cmd);

                if(cmd == 54){
                    intent.putExtra("record_end", true);
                }else {
                    intent.putExtra("record_end", false);
                }

                intent.putExtra("response", mNextUserInfos);
                mContext.sendBroadcast(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds a password user: mCurCmd becomes 37 and the payload is built by composeAddUserInfo with
     * command 51.
     */
    public void addUserInfo(int type, String name, String password) {
        LogUtil.d(TAG, "addUserInfo type: " + type + " name: " + name);
        if (this.writeCharacteristic == null || mBluetoothGatt == null) {
            sendFailAndReconnect();
            return;
        }
        mCurCmd = 37;
        byte[] data = composeAddUserInfo(type, name, password);
        Util.printFrame(data);
        try {
            data = Util.Encrypt(data, Util.getKey(Util.setAppUID(mContext), characteristicValue));
            LogUtil.d(TAG, "En");
            Util.printFrame(data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        sendFrameData(data);
    }

    /**
     * Card variant of addUserInfo; same command 51 and mCurCmd 37. cardNumInfo must be non-null,
     * since the first log line reads it.
     */
    public void addUserInfo(int type, String name, CardNumInfo cardNumInfo) {
        LogUtil.d(TAG, "addUserInfo type: " + type + " name: " + name + " passwrod: " + cardNumInfo.getCardNum());
        if (this.writeCharacteristic == null || mBluetoothGatt == null) {
            sendFailAndReconnect();
            return;
        }
        mCurCmd = 37;
        byte[] data = composeAddUserInfo(type, name, cardNumInfo);
        Util.printFrame(data);
        try {
            data = Util.Encrypt(data, Util.getKey(Util.setAppUID(mContext), characteristicValue));
            LogUtil.d(TAG, "En");
            Util.printFrame(data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        sendFrameData(data);
    }

    /**
     * 拼装增加用户数据帧
     *
     * @return byte[]
     */
    private byte[] composeAddUserInfo(int type, String lockName, String password) {

        // Payload: type, 0x00, name length, then the name padded with zeros to 16 bytes. Type 0
        // appends a password length and the password padded to 12 bytes, and type 2 appends the
        // password read as hex pairs. For type 0 the payload is 3 + 16 + 1 + 12 = 32 bytes, giving
        // a 38-byte frame and three write frames.
        LogUtil.d(TAG, "composeAddUserInfo type" + type + " lockName: " + lockName);
        ArrayList<Byte> bytes = new ArrayList<Byte>();
        bytes.add((byte) type);
        bytes.add((byte) 0x00);
        byte[] lockByte = lockName.getBytes();
        bytes.add((byte) lockByte.length);
        int lockNameLen = lockByte.length;

        for (int i = 0; i < lockByte.length; i++) {
            bytes.add((byte) lockByte[i]);
        }

        // Pads only when the name is shorter than 16 bytes; a longer name is sent whole and shifts
        // every later field.
        for (int i = 0; i < 16 - lockNameLen; i++) {
            bytes.add((byte) 0x00);
        }

        byte[] passwordByte = password.getBytes();

        if (type == 0) {
            bytes.add((byte) passwordByte.length);
            for (int i = 0; i < passwordByte.length; i++) {
                bytes.add((byte) passwordByte[i]);
            }

            for (int i = 0; i < 12 - passwordByte.length; i++) {
                bytes.add((byte) 0x00);
            }
        } else if (type == 2) {
            // Reads two hex characters per byte, so an odd-length password throws at the last
            // pair.
            for (int i = 0; i < password.length(); i = i + 2) {
                LogUtil.d(TAG, "index : " + i + " byte: " + (byte) Integer
                        .parseInt(password.substring(i, i + 2), 16));
                bytes.add((byte) Integer.parseInt(password.substring(i, i + 2), 16));
            }
        }
        byte[] data = new byte[bytes.size()];
        for (int t = 0; t < bytes.size(); t++) {
            data[t] = bytes.get(t);
        }
        byte[] realWriteData = composeSendData(51, data);

        return realWriteData;
    }

    /**
     * Card payload: type, 0x00, the name padded to 16 bytes and, only for type 1, the card length,
     * the card bytes parsed from hex pairs and zeros up to 8 bytes. "0a1b2c3d" with length 4 gives
     * 0A 1B 2C 3D then four zeros.
     */
    private byte[] composeAddUserInfo(int type, String lockName, CardNumInfo cardNumInfo) {

        String cardNum = cardNumInfo.getCardNum();
        int cardLen = cardNumInfo.getLength();
        LogUtil.d(TAG, "composeAddUserInfo type" + type + " lockName: " + lockName + " password: " + cardNum);
        ArrayList<Byte> bytes = new ArrayList<Byte>();
        bytes.add((byte) type);
        bytes.add((byte) 0x00);
        byte[] lockByte = lockName.getBytes();
        bytes.add((byte) lockByte.length);
        int lockNameLen = lockByte.length;

        for (int i = 0; i < lockByte.length; i++) {
            bytes.add((byte) lockByte[i]);
        }

        for (int i = 0; i < 16 - lockNameLen; i++) {
            bytes.add((byte) 0x00);
        }

        byte[] cardByte = cardNum.getBytes();

        if (type == 1) {
            bytes.add((byte) cardLen);
            for(int i = 0; i < cardLen; i++) {
                int d1 = Integer.parseInt(cardNum.substring(i * 2, (i + 1) * 2), 16);
                LogUtil.d(TAG, "d1:" + d1);
                bytes.add((byte) d1);
            }

            for (int i = 0; i < 8 - cardLen; i++) {
                bytes.add((byte) 0x00);
            }
        }
        byte[] data = new byte[bytes.size()];
        for (int t = 0; t < bytes.size(); t++) {
            data[t] = bytes.get(t);
        }
        byte[] realWriteData = composeSendData(51, data);
        return realWriteData;
    }

    /**
     * 删除用户
     *
     * @param id
     */
    public void deleteUserInfo(int type, String id) {
        // Deletes a user: mCurCmd becomes 38 and the frame uses command 56.
        LogUtil.d(TAG, "deleteUserInfo id: " + id + " type: " + type);
        if (this.writeCharacteristic == null || mBluetoothGatt == null) {
            sendFailAndReconnect();
            return;
        }
        LogUtil.d(TAG, "open door:" + mBluetoothGatt.getDevice().getAddress());
        mCurCmd = 38;

        byte[] data = composeDeleteUserInfo(type, id);
        Util.printFrame(data);
        try {
            data = Util.Encrypt(data, Util.getKey(Util.setAppUID(mContext), characteristicValue));
        } catch (Exception e) {
            e.printStackTrace();
        }
        sendFrameData(data);
    }

    /**
     * 拼装删除用户数据帧
     *
     * @return byte[]
     */
    private byte[] composeDeleteUserInfo(int type, String id) {
        // The four-digit id is split into two decimal pairs, each sent as one byte: "0123" becomes
        // 1 and 23. Ids shorter than four characters throw.
        LogUtil.d(TAG, "composeDeleteUserInfo: " + id);
        ArrayList<Byte> bytes = new ArrayList<Byte>();
        bytes.add((byte) type);
        bytes.add((byte) 0x00);
        bytes.add((byte) 1);
        int tens = Integer.valueOf(id.substring(0, 2));
        int units = Integer.valueOf(id.substring(2, 4));
        bytes.add((byte) tens);
        bytes.add((byte) units);

        byte[] data = new byte[bytes.size()];
        for (int t = 0; t < bytes.size(); t++) {
            data[t] = bytes.get(t);
        }
        byte[] realWriteData = composeSendData(56, data);

        return realWriteData;
    }

    /**
     * 修改用户
     *
     * @param id   用户id
     * @param name 用户名字
     */
    public void modifyUserInfo(int type, String id, String name) {
        // On a missing connection it reports state 21 and a timeout failure itself, the same as
        // sendFailAndReconnect. mCurCmd 39 sends the reply through resolve0x80.
        LogUtil.d(TAG, "modifyUserInfo type： " + type + " id: " + id + " name: " + name + " cmd: 39");
        if (this.writeCharacteristic == null || mBluetoothGatt == null) {
            LogUtil.d(TAG, "disconnect");

            sendRespond(21);
            Ble4thApplication.BleState = 21;
            sendFailResponse();
            return;
        }
        LogUtil.d(TAG, "open door:" + mBluetoothGatt.getDevice().getAddress());
        mCurCmd = 39;

        byte[] data = composeModifyUserInfo(type, id, name);
        Util.printFrame(data);
        try {
            data = Util.Encrypt(data, Util.getKey(Util.setAppUID(mContext), characteristicValue));
        } catch (Exception e) {
            e.printStackTrace();
        }
        sendFrameData(data);
    }

    /**
     * 拼装修改用户数据帧
     *
     * @return byte[]
     */
    private byte[] composeModifyUserInfo(int type, String id, String name) {
        // Modify payload: type, 0x00, the id as two decimal pairs (as in composeDeleteUserInfo),
        // then the name length and the name padded to 16 bytes, under command 55.
        ArrayList<Byte> bytes = new ArrayList<Byte>();
        bytes.add((byte) type);
        bytes.add((byte) 0x00);

        bytes.add((byte) Long.parseLong(id.substring(0, 2)));
        bytes.add((byte) Long.parseLong(id.substring(2, 4)));

        byte[] lockNameByte = name.getBytes();
        int lockNameLen = lockNameByte.length;
        bytes.add((byte) lockNameLen);
        for (int i = 0; i < lockNameLen; i++) {
            bytes.add(lockNameByte[i]);
        }

        for (int i = 0; i < 16 - lockNameLen; i++) {
            bytes.add((byte) 0x00);
        }

        byte[] data = new byte[bytes.size()];
        for (int t = 0; t < bytes.size(); t++) {
            data[t] = bytes.get(t);
        }

        byte[] realWriteData = composeSendData(55, data);

        return realWriteData;
    }

    /**
     * 获取锁能力值
     *
     * @return
     */
    public byte[] requestAbility(int index) {
        // Sends the ability query (command 74) whether or not a GATT is present; mCurCmd 40 makes
        // parseDataNew expect a command-75 reply.
        LogUtil.d(TAG, "requestAblity reserverd: " + index);
        if (mBluetoothGatt != null) {
            LogUtil.d(TAG, "open door:" + mBluetoothGatt.getDevice().getAddress());
        }
        mCurCmd = 40;

        byte[] data = composeAbility(index);
        Util.printFrame(data);
        try {
            data = Util.Encrypt(data, Util.getKey(Util.setAppUID(mContext), characteristicValue));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sendFrameData(data);
    }


    /**
     * 拼装能力值命令数据帧
     *
     * @return byte[]
     */
    private byte[] composeAbility(int index) {
        byte[] data = new byte[1];
        data[0] = (byte) index;
        byte[] resultData = composeSendData(74, data);

        return resultData;
    }

    /**
     * The ability is byte 5 of the reply; 0 is returned when the array is null or too short.
     */
    private byte resolveAbility(byte[] data) {
        LogUtil.d(TAG,"resolveAbility");
        try {
            Util.printFrame(data);
            byte value = data[5];
            return value;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }


    /**
     * 获取蓝牙版本号
     */
    public void requestBluetoothVersion() {
        // Writes an unencrypted 18-byte frame, 0x81 0x05 followed by zeros, straight to the
        // characteristic. It also clears versionByte and sets mCurCmd to 41.
        if (this.writeCharacteristic == null || mBluetoothGatt == null) {
            sendFailAndReconnect();
            return;
        }
        LogUtil.d(TAG,"open door:" + mBluetoothGatt.getDevice().getAddress());
        mCurCmd = 41;

        versionByte.clear();

        byte[] data = new byte[18];
        data[0] = (byte) 0x81;
        data[1] = (byte) 0x05;
        Util.printFrame(data);
        this.writeCharacteristic.setValue(data);
        mBluetoothGatt.writeCharacteristic(this.writeCharacteristic);
    }


    /**
     * 请求添加卡
     */
    public void requestAddCard(byte reserved) {
        // Starts card enrolment with command 79 and a reserved byte. mCurCmd 42 routes the reply
        // to the card decoder in parseDataNew.
        LogUtil.d(TAG, "requestAddCard");
        if (this.writeCharacteristic == null || mBluetoothGatt == null) {
            sendFailAndReconnect();
            return;
        }
        mCurCmd = 42;
        byte[] data = composeSendData(79, new byte[]{reserved});
        try {
            data = Util.Encrypt(data, Util.getKey(Util.setAppUID(mContext), characteristicValue));
            sendFrameData(data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Returns the frame unchanged after logging it; any decoding happens in the callers.
     */
    private byte[] resolveRequestAddCard(byte[] data) {
        LogUtil.d(TAG, "resolveRequestAddCard");
        try {
            Util.printFrame(data);
            return data;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 请求添加指纹
     */
    public void requestAddFinger(byte reserverd) {
        // Starts finger enrolment with command 81; mCurCmd 44 makes parseDataNew read the flag and
        // finger id.
        LogUtil.d(TAG, "requestAddCard");
        if (this.writeCharacteristic == null || mBluetoothGatt == null) {
            sendFailAndReconnect();
            return;
        }
        mCurCmd = 44;

        byte[] data = composeSendData(81, new byte[]{reserverd});

        try {
            data = Util.Encrypt(data, Util.getKey(Util.setAppUID(mContext), characteristicValue));
            sendFrameData(data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private byte[] resolveRequestAddFinger(byte[] data) {
        LogUtil.d(TAG, "resolveRequestAddFinger");
        try {
            Util.printFrame(data);
            return data;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 请求添加密码
     */
    public void requestAddPassword(byte reserved) {
        // Starts password enrolment with command 83; mCurCmd 46 makes parseDataNew broadcast the
        // flag byte.
        LogUtil.d(TAG, "requestAddCard");
        if (this.writeCharacteristic == null || mBluetoothGatt == null) {
            sendFailAndReconnect();
            return;
        }
        mCurCmd = 46;

        byte[] data = composeSendData(83, new byte[]{reserved});

        try {
            data = Util.Encrypt(data, Util.getKey(Util.setAppUID(mContext), characteristicValue));
            sendFrameData(data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private byte[] resolveRequestAddPassword(byte[] data) {
        LogUtil.d(TAG, "resolveRequestAddPassword");
        try {
            Util.printFrame(data);
            return data;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }


    /**
     * 退出用户管理
     */
    public void quitLogin() {
        // Leaves user management: the isInUserManager flag is cleared before the connection check,
        // so it is cleared even when nothing can be sent. Sends command 76 with payload 0x02 and
        // sets mCurCmd to 45.
        LogUtil.d(TAG, "quitLogin");
        Ble4thApplication.isInUserManager = false;
        if (this.writeCharacteristic == null || mBluetoothGatt == null) {
            sendFailAndReconnect();
            return;
        }


        byte[] data = composeSendData(76, new byte[]{0x02});
        Util.printFrame(data);
        mCurCmd = 45;
        try {
            byte[] realWriteData = Util.Encrypt(data, Util.getKey(Util.setAppUID(mContext), characteristicValue));
            Util.printFrame(realWriteData);
            sendFrameData(realWriteData);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Asks for the next user-list page with a prebuilt frame: command 0x80, length 2, payload 0x35
     * 0x01. Its checksum is −90 + 6 − 128 + 2 + 53 + 1 = −156, which wraps to 0x64. Returns
     * silently when disconnected, and mCurCmd 43 routes the reply to resoloveUserInfo.
     */
    public void requestNextRecord() {
        if (this.writeCharacteristic == null || mBluetoothGatt == null) {
            return;
        }

        byte[] data = new byte[8];
        data[0] = (byte) 0xA6;
        data[1] = (byte) 0x00;
        data[2] = (byte) 0x06;
        data[3] = (byte) 0x80;
        data[4] = (byte) 0x02;
        data[5] = (byte) 0x35;
        data[6] = (byte) 0x01;
        data[7] = (byte) 0x64;
        Util.printFrame(data);
        mMultiFrameData.clear();
        mNextUserInfos.clear();
        mByteArrs.clear();
        mCurCmd = 43;
        try {
            byte[] realWriteData = Util.Encrypt(data, Util.getKey(Util.setAppUID(mContext), characteristicValue));
            Util.printFrame(realWriteData);
            sendFrameData(realWriteData);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same frame form as requestNextRecord with payload 0x23 0x01; the checksum −90 + 6 − 128 + 2
     * + 35 + 1 = −174 wraps to 0x52.
     */
    public void requestNextUnlockRecord() {
        byte[] data = new byte[8];
        data[0] = (byte) 0xA6;
        data[1] = (byte) 0x00;
        data[2] = (byte) 0x06;
        data[3] = (byte) 0x80;
        data[4] = (byte) 0x02;
        data[5] = (byte) 0x23;
        data[6] = (byte) 0x01;
        data[7] = (byte) 0x52;
    }

    /**
     * 拼装所发数据
     *
     * @param cmd
     * @return
     */
    private  byte[] composeSendData(int cmd, byte[] data) {
        // Common frame builder: A6 00 06, the command, a payload-length byte inserted at index 4,
        // the payload and a trailing checksum. Command 74 with payload {0} gives A6 00 06 4A 01 00
        // F7, since −90 + 6 + 74 + 1 = −9 wraps to 0xF7.
        ArrayList<Byte> bytes = new ArrayList<Byte>();
        bytes.add((byte) 0xA6);
        bytes.add((byte) 0x00);
        bytes.add((byte) 0x06);
        bytes.add((byte) cmd);

        int len = bytes.size();
        for (int i = 0; i < data.length; i++) {
            bytes.add((byte) data[i]);
        }

        bytes.add(len, (byte) (bytes.size() - len));
        //总和校验
        int checkSum = 0;
        for (int i = 0; i < bytes.size(); i++) {
            checkSum += bytes.get(i);
        }
        LogUtil.d(TAG, "composeSendData cmd: " + cmd + " sum: " + checkSum);
        bytes.add((byte) checkSum);
        byte[] realWriteData = new byte[bytes.size()];
        for (int t = 0; t < bytes.size(); t++) {
            realWriteData[t] = bytes.get(t);
        }

        return realWriteData;
    }

    /**
     * Clears originData so the next reply is assembled from scratch. Data over 16 bytes is handed
     * to the delayed multi-frame writer and returned unchanged. Data of 16 bytes or less is
     * wrapped in one 18-byte frame, with header 0x80 + length + 1 and encode byte 14, and returned
     * without being written. A 16-byte value gets header 0x91.
     */
    private  byte[] sendFrameData(byte[] value) {
        originData.clear();
        LogUtil.d(TAG, "sendFrameData");
        byte[] frame;

        int len = value.length;
        if (len > 16) {
            sendMulitFrameDelay(value, 14);
        } else {
            frame = new byte[18];
            frame[0] = (byte) (0x80 + len + 1);
            frame[1] = 14;
            for (int n = 0; n < len; n++) {
                frame[n + 2] = value[n];
            }

            Util.printFrame(frame);
            return frame;
        }
        return  value;
    }


    /**
     * Broadcasts a failed result flagged as a timeout on the user-manager action; listeners get
     * this for both lost connections and invalid frames.
     */
    private void sendFailResponse() {
        LogUtil.d(TAG,"sendFailResponse: ");
        Intent intent = new Intent("android.intent.action.user_manager");
        intent.putExtra("result_boolean", false);
        intent.putExtra("time_out", true);
        mContext.sendBroadcast(intent);
    }

    /**
     * Reports state 21 both by broadcast and in Ble4thApplication.BleState, then sends the timeout
     * failure; no connection attempt is made here.
     */
    private void sendFailAndReconnect() {

        LogUtil.d(TAG,"disconnect");

        sendRespond(21);
        Ble4thApplication.BleState = 21;
        sendFailResponse();
    }




}
