/*
 * Stores paired lock devices in one SQLite table. The MAC address, lock name, card ID and joined
 * key list are encrypted with the key from Aes256Utiles.getUniqueId before writing, and decrypted
 * when rows are read back. init must be called with a Context before the first getInstance,
 * because the lazily built singleton and every encrypt or decrypt call use that static Context.
 * Reads go through extractDeviceData, which turns a cursor row into a DeviceBean. insert rejects a
 * duplicate MAC, picks a free lock index and the next sort position, then hands off to
 * insertDevice; deleteDevice and modifyDevice find rows by the autoincrement _id.
 */
package com.velvara.bluetoothunlock.Manager.DB;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.velvara.bluetoothunlock.Utils.Aes256Utiles;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DeviceDB extends SQLiteOpenHelper {

    private static final String TAG = "DeviceDB";


    /**
     * Static so that getInstance and every cipher call can reach it; it stays null until init
     * runs.
     */
    private static Context mContext;
    /**
     * Lazily created singleton, built once by getInstance and shared by all callers.
     */
    private static DeviceDB deviceDB;
    private static final String DATABASE_NAME = "device.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_NAME = "device";
    /**
     * Holds the writable handle opened by insertDevice; the other methods open local handles
     * instead.
     */
    private SQLiteDatabase db;

    /**
     *  数据库列名称定义
     */
    private static final String COLUMN_DEFAULT_KEY = "default_key";

    private static final String COLUMN_ADDRESS = "mac_address";
    private static final String COLUMN_LOCK_NAME = "lock_name";
    private static final String COLUMN_eKEY = "eKey";
    private static final String COLUMN_CARD_ID = "card_id";
    private static final String COLUMN_ENCRYPTION = "encryption";
    private static final String COLUMN_SHAKE_TO_OPEN = "shake_to_open";
    private static final String COLUMN_TYPE = "type";
    private static final String COLUMN_PATTERN_TYPE = "pattern_type";
    private static final String COLUMN_DEVICE_TYPE = "device_type";
    private static final String COLUMN_INDEX = "lock_index";
    private static final String COLUMN_SORT = "key_sort";

    /**
     * Text columns hold Aes256Utiles ciphertext, except eKey, which may also be a plain empty
     * string; the encryption and shake columns hold 0 or 1.
     */
    private static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME +
            " (" + "_id" +   " INTEGER PRIMARY KEY AUTOINCREMENT," +
            COLUMN_ADDRESS +    " TEXT, " +
            COLUMN_LOCK_NAME +   " TEXT, " +
            COLUMN_CARD_ID + " TEXT, " +
            COLUMN_eKEY + " TEXT, " +
            COLUMN_ENCRYPTION +    " INTEGER, " +
            COLUMN_SHAKE_TO_OPEN +    " INTEGER, " +
            COLUMN_TYPE +    " INTEGER, " +
            COLUMN_PATTERN_TYPE +    " INTEGER, " +
            COLUMN_DEVICE_TYPE +    " INTEGER, " +
            COLUMN_INDEX +   " INTEGER, " +
            COLUMN_SORT +   " INTEGER, " +
            COLUMN_DEFAULT_KEY +   " INTEGER " +
            ")";

    public static void init(Context context) {
        mContext = context;
    }


    /**
     * Builds the helper on the first call with whatever Context init stored, so a call before init
     * passes a null Context to SQLiteOpenHelper.
     */
    public static DeviceDB getInstance() {
        if(deviceDB == null) {
            synchronized (DeviceDB.class) {
                if(deviceDB == null) {
                    deviceDB = new DeviceDB(mContext, DATABASE_NAME, null, DATABASE_VERSION);
                }
            }
        }
        return deviceDB;
    }


    private DeviceDB(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    private DeviceDB(Context context, String name, SQLiteDatabase.CursorFactory factory, int version, DatabaseErrorHandler errorHandler) {
        super(context, name, factory, version, errorHandler);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // Runs only when the database file is first created; IF NOT EXISTS keeps it harmless if
        // the table is already there.
        sqLiteDatabase.execSQL(CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {
    }



    /**
     * Sorts the given list in place by ascending sort index; Collections.sort is stable, so
     * devices with equal sort indexes keep their relative order.
     */
    public void sortDeviceBySortIndex(List<DeviceBean> oldList) {
        Collections.sort(oldList, new Comparator<DeviceBean>() {
            @Override
            public int compare(DeviceBean lhs, DeviceBean rhs) {
                int flag = 0;

                if(lhs.getSortIndex() < rhs.getSortIndex()) {
                    flag =  -1;
                } else if(lhs.getSortIndex() == rhs.getSortIndex()) {
                    flag = 0;
                } else {
                    flag = 1;
                }
                return flag;
            }
        });
    }

    /**
     * Returns false without writing when getDeviceByMacAddress finds a row for this MAC; otherwise
     * returns the result of insertDevice.
     */
    public boolean insert(DeviceBean deviceBean, boolean isRecoveryApp) {
        if(getDeviceByMacAddress(deviceBean.getMacAddress()) != null) {
            return false;
        }

        ArrayList<DeviceBean> olds = getAllDevices();

        // The gap scan below advances only on exact matches, so the list must be in ascending
        // lock-index order for it to find the first free index.
        Collections.sort(olds, new Comparator<DeviceBean>() {
            @Override
            public int compare(DeviceBean lhs, DeviceBean rhs) {
                int flag = 0;

                if(lhs.getIndex() < rhs.getIndex()) {
                    flag =  -1;
                } else if(lhs.getIndex() == rhs.getIndex()) {
                    flag = 0;
                } else {
                    flag = 1;
                }
                return flag;
            }
        });

        // Lock indexes start at 1; sortIndex starts at -1 so that an empty table gives the first
        // device sort position 0.
        int index = 1;
        int sortIndex = -1;
        if(olds.size() == 0) {
            return insertDevice(deviceBean, index, sortIndex + 1, isRecoveryApp);
        }

        // first free lock index and the next sort position
        for(DeviceBean old : olds) {
            if(sortIndex < old.getSortIndex()) {
                sortIndex = old.getSortIndex();
            }
            // With existing indexes 1, 2, 4 the scan moves index to 2, then 3, and 4 does not
            // match, so 3 is used; with sort indexes 0, 1, 5 the new device gets sort position 6.
            if(index == old.getIndex()) {
                index ++;
            }
        }

        return insertDevice(deviceBean, index, sortIndex + 1, isRecoveryApp);
    }

    /**
     * Any exception from the cipher or the database is caught and reported as false, so a failed
     * encryption writes nothing.
     */
    private boolean insertDevice(DeviceBean deviceBean, int index, int sortIndex, boolean isRecoveryApp) {
        boolean flag = false;
        try{
            db = this.getWritableDatabase();
            ContentValues contentValues = new ContentValues();

            contentValues.put(COLUMN_ADDRESS, Aes256Utiles.encrypt(Aes256Utiles.getUniqueId(mContext), deviceBean.getMacAddress()));

            contentValues.put(COLUMN_INDEX, index);
            contentValues.put(COLUMN_TYPE, deviceBean.getType());
            contentValues.put(COLUMN_PATTERN_TYPE, deviceBean.getPatternType());
            contentValues.put(COLUMN_DEVICE_TYPE, deviceBean.getDeviceType());

            contentValues.put(COLUMN_ENCRYPTION, deviceBean.isEncryptionVersion() ? 1 : 0);
            contentValues.put(COLUMN_SHAKE_TO_OPEN, deviceBean.isShakeToOpenEnable() ? 1 : 0);
            // When isRecoveryApp is true the name is stored as given; otherwise the index is
            // appended, so "Lock" with index 3 is saved as "Lock 3".
            if(isRecoveryApp) {
                contentValues.put(COLUMN_LOCK_NAME, Aes256Utiles.encrypt(Aes256Utiles.getUniqueId(mContext), deviceBean.getLockName()));
            } else {
                contentValues.put(COLUMN_LOCK_NAME, Aes256Utiles.encrypt(Aes256Utiles.getUniqueId(mContext),deviceBean.getLockName() +" " + index));
            }
            contentValues.put(COLUMN_CARD_ID, Aes256Utiles.encrypt(Aes256Utiles.getUniqueId(mContext),deviceBean.getCardID()));

            // New rows are never flagged here; only modifyDevice can set this column to 1.
            contentValues.put(COLUMN_DEFAULT_KEY, 0);
            contentValues.put(COLUMN_SORT, sortIndex);

            // Keys are joined with single spaces, and extractDeviceData splits on spaces, so a key
            // that contains a space will not read back unchanged.
            StringBuilder builder = new StringBuilder();
            ArrayList<String> keys = deviceBean.geteKeys();
            if(keys != null && keys.size() > 0) {
                for(int i = 0 ; i < keys.size(); i++) {
                    String key = keys.get(i);
                    builder.append(key);
                    if(i != keys.size() - 1) {
                        builder.append(" ");
                    }
                }
                contentValues.put(COLUMN_eKEY, Aes256Utiles.encrypt(Aes256Utiles.getUniqueId(mContext), builder.toString()));
            } else {
                // An empty key list is stored as a plain empty string, not encrypted;
                // extractDeviceData treats that as no keys.
                contentValues.put(COLUMN_eKEY, "");
            }

            // SQLiteDatabase.insert returns -1 on failure and the new row id otherwise.
            long result = db.insert(TABLE_NAME, null, contentValues);
            db.close();
            if(result == -1) {
                flag = false;
            } else {
                flag = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            flag = false;
        }
        return flag;
    }


    /**
     * Returns rows in _id order. Rows that extractDeviceData cannot decode are skipped, so the
     * list can be shorter than the table.
     */
    public ArrayList<DeviceBean> getAllDevices() {
        SQLiteDatabase db = getReadableDatabase();
        ArrayList<DeviceBean> list = new ArrayList<DeviceBean>();
        Cursor mCursor;
        DeviceBean bean = new DeviceBean();

        mCursor = db.query(TABLE_NAME, null, null, null, null, null, "_id");
        if (mCursor.moveToFirst())
        {
            while (!mCursor.isAfterLast())
            {
                DeviceBean device = extractDeviceData(mCursor);
                if (device != null) {
                    list.add(device);
                }
                mCursor.moveToNext();
            }
        }
        mCursor.close();
        db.close();
        return list;
    }

    /**
     *  根据Mac 查询device
     */
    public DeviceBean getDeviceByMacAddress(String mac) {
        DeviceBean bean = null;
        Cursor mCursor;
        try {
            SQLiteDatabase db = getReadableDatabase();
            // The column holds ciphertext, so the argument is encrypted with the same key and
            // compared for equality; a row matches only when the encryption of mac equals its
            // stored value.
            mCursor = db.query(TABLE_NAME, null, COLUMN_ADDRESS + " =? ", new String[]{Aes256Utiles.encrypt(Aes256Utiles.getUniqueId(mContext), mac)}, null, null, null);

            if (mCursor.moveToFirst())
            {
                // If several rows match, the last one read is returned; the result is null when
                // none match or any step throws.
                while (!mCursor.isAfterLast())
                {
                    bean = extractDeviceData(mCursor);
                    mCursor.moveToNext();
                }
            }
            mCursor.close();
        } catch (Exception e) {
            bean = null;
            e.printStackTrace();
        }

        return bean;
    }

    public DeviceBean getDeviceByCardID(String cardID) {
        DeviceBean bean = null;
        Cursor mCursor;
        try {
            SQLiteDatabase db = getReadableDatabase();
            // Matches the same way as the MAC lookup, by the encrypted card ID; the last matching
            // row wins, and null is returned on no match or on an exception.
            mCursor = db.query(TABLE_NAME, null, COLUMN_CARD_ID + " =? ", new String[]{Aes256Utiles.encrypt(Aes256Utiles.getUniqueId(mContext), cardID)}, null, null, null);

            if (mCursor.moveToFirst())
            {
                while (!mCursor.isAfterLast())
                {
                    bean = extractDeviceData(mCursor);
                    mCursor.moveToNext();
                }
            }
            mCursor.close();
        } catch (Exception e) {
            e.printStackTrace();
            bean = null;

        }

        return bean;
    }

    /**
     * Any exception, such as a missing column or a decryption failure, makes this return null
     * rather than a partly filled bean.
     */
    private DeviceBean extractDeviceData(Cursor c) {
        DeviceBean bean = new DeviceBean();
        try {
            int _id = c.getInt(c.getColumnIndex("_id"));

            String macADD = c.getString(c.getColumnIndex(COLUMN_ADDRESS));
            macADD = Aes256Utiles.decrypt(Aes256Utiles.getUniqueId(mContext), macADD);

            String lockName = c.getString(c.getColumnIndex(COLUMN_LOCK_NAME));
            lockName = Aes256Utiles.decrypt(Aes256Utiles.getUniqueId(mContext), lockName);

            int used_as_type = c.getInt(c.getColumnIndex(COLUMN_TYPE));
            int pattern = c.getInt(c.getColumnIndex(COLUMN_PATTERN_TYPE));
            int deviceType = c.getInt(c.getColumnIndex(COLUMN_DEVICE_TYPE));
            int index = c.getInt(c.getColumnIndex(COLUMN_INDEX));
            int encryp = c.getInt(c.getColumnIndex(COLUMN_ENCRYPTION));
            int shake = c.getInt(c.getColumnIndex(COLUMN_SHAKE_TO_OPEN));

            String cardID = c.getString(c.getColumnIndex(COLUMN_CARD_ID));
            cardID = Aes256Utiles.decrypt(Aes256Utiles.getUniqueId(mContext), cardID);

            boolean defaultKey = (c.getInt(c.getColumnIndex(COLUMN_DEFAULT_KEY)) == 1);
            int sortedIndex = c.getInt(c.getColumnIndex(COLUMN_SORT));

            ArrayList<String> eKeys = new ArrayList<>();

            // A null or empty column means no keys. Otherwise the decrypted text is split on
            // single spaces and empty pieces are dropped, so "a  b" yields [a, b] and an encrypted
            // empty string yields an empty list.
            if(c.getString(c.getColumnIndex(COLUMN_eKEY)) != null && !c.getString(c.getColumnIndex(COLUMN_eKEY)).equals("")) {
                String eKey = c.getString(c.getColumnIndex(COLUMN_eKEY));
                eKey = Aes256Utiles.decrypt(Aes256Utiles.getUniqueId(mContext), eKey);
                String[] strings = eKey.split(" "); // blank space

                for(int i = 0; i < strings.length; i++) {
                    if(!strings[i].equals("")) {
                        eKeys.add(strings[i]);
                    }
                }
            }

            bean.setMacAddress(macADD);

            bean.setType(used_as_type);
            bean.setPatternType(pattern);
            bean.setDeviceType(deviceType);
            bean.setIndex(index);

            bean.setLockName(lockName);
            // Each flag is true only when the stored value is exactly 1.
            bean.setEncryptionVersion(encryp == 1?true:false);
            bean.setShakeToOpenEnable(shake == 1?true:false);
            bean.setCardID(cardID);
            bean.setDefaultKey(defaultKey);
            bean.seteKeys(eKeys);
            // The row id is kept on the bean so that deleteDevice and modifyDevice can find this
            // row later.
            bean.set_id(_id);

            bean.setSortIndex(sortedIndex);

        } catch (Exception e) {
            return null;
        }

        return bean;
    }

    /**
     *  根据所选的项去删除该device 的信息
     */
    public boolean deleteDevice(DeviceBean infor) {
        boolean flag = false;
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            int result = db.delete(TABLE_NAME, "_id = ? ", new String[]{infor.get_id() + ""});
            db.close();
            if (result != 0) {
                flag = true;
            } else {
                flag = false;
            }
        } catch (Exception e) {
            flag = false;
        }
        return flag;
    }

    /**
     * Overwrites every column of the row with the bean's _id, including lock index and sort index,
     * taking the lock name exactly as given with no index suffix. Returns true when a row was
     * updated.
     */
    public boolean modifyDevice(DeviceBean infor) {
        boolean flag = false;
        try{
            ContentValues contentValues = new ContentValues();

            contentValues.put(COLUMN_ADDRESS, Aes256Utiles.encrypt(Aes256Utiles.getUniqueId(mContext), infor.getMacAddress()));
            contentValues.put(COLUMN_LOCK_NAME, Aes256Utiles.encrypt(Aes256Utiles.getUniqueId(mContext), infor.getLockName()));
            contentValues.put(COLUMN_TYPE, infor.getType());
            contentValues.put(COLUMN_PATTERN_TYPE, infor.getPatternType());
            contentValues.put(COLUMN_DEVICE_TYPE, infor.getDeviceType());
            contentValues.put(COLUMN_INDEX, infor.getIndex());
            contentValues.put(COLUMN_ENCRYPTION, infor.isEncryptionVersion() ? 1 : 0);
            contentValues.put(COLUMN_SHAKE_TO_OPEN, infor.isShakeToOpenEnable() ? 1 : 0);

            contentValues.put(COLUMN_CARD_ID, Aes256Utiles.encrypt(Aes256Utiles.getUniqueId(mContext),infor.getCardID()));
            contentValues.put(COLUMN_DEFAULT_KEY, infor.isDefaultKey() ? 1 : 0);

            contentValues.put(COLUMN_SORT, infor.getSortIndex());
            StringBuilder builder = new StringBuilder();
            ArrayList<String> keys = infor.geteKeys();
            if(keys != null && keys.size() > 0) {
                for(int i = 0; i < keys.size(); i++) {
                    builder.append(keys.get(i));
                    if(i != keys.size() - 1) {
                        builder.append(" ");
                    }
                }
                contentValues.put(COLUMN_eKEY, Aes256Utiles.encrypt(Aes256Utiles.getUniqueId(mContext),builder.toString()));
            } else {
                // Unlike insertDevice, an empty key list is stored as the ciphertext of an empty
                // string; extractDeviceData reads both forms as an empty list.
                contentValues.put(COLUMN_eKEY, Aes256Utiles.encrypt(Aes256Utiles.getUniqueId(mContext), ""));
            }


            SQLiteDatabase db = this.getWritableDatabase();
            int result = db.update(TABLE_NAME, contentValues, "_id = ?", new String[]{infor.get_id() + ""});
            if (result != 0) {
                flag = true;
            } else {
                flag = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            flag = false;
        }
        return flag;
    }


    /**
     * True only when the lookup finds a row; an exception inside the lookup also yields false.
     */
    public boolean isDeviceExists(String macAddress) {
        return getDeviceByMacAddress(macAddress) != null;
    }

    /**
     * Returns the device with the lowest sort index, without consulting the default_key column.
     * Ties go to the lowest _id, since getAllDevices returns rows in _id order and the sort is
     * stable; the result is null for an empty table.
     */
    public DeviceBean getFirstDefaultDevice() {
        ArrayList<DeviceBean> allDevices = getAllDevices();
        Collections.sort(allDevices, new Comparator<DeviceBean>() {
            @Override
            public int compare(DeviceBean lhs, DeviceBean rhs) {
                int flag = 0;

                if(lhs.getSortIndex() < rhs.getSortIndex()) {
                    flag =  -1;
                } else if(lhs.getSortIndex() == rhs.getSortIndex()) {
                    flag = 0;
                } else {
                    flag = 1;
                }
                return flag;
            }
            });

        if(allDevices.size() == 0) {
            return null;
        } else {
            return allDevices.get(0);
        }
    }

    /**
     * Counts rows whose type column equals 1 directly in SQL, without decoding any row.
     */
    public int getDeviceCountByType() {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;
        int count = 0;
        cursor = db.rawQuery("SELECT COUNT(*) FROM "+TABLE_NAME +" WHERE type = 1",null);
        if(cursor != null) {
            cursor.moveToFirst();
            count = cursor.getInt(0);
            cursor.close();
        } else {
            cursor.close();
        }
        return count;
    }
}
