/*
 * Keeps lock records in one SQLite table, storing MAC address, lock name, alias and key list as
 * text passed through Aes256Utiles.encrypt with the getUniqueId key, and turning rows back into
 * DeviceBean objects through readDevice. One shared helper is built lazily from a static context,
 * so setAppContext must run before getInstance and before any read or write. addDevice rejects a
 * MAC already stored, then picks the lowest free lock index and the next key-sort value before
 * insertDevice writes the row. Lookups by MAC compare encrypted text, while updates and deletes
 * address rows by the record id that readDevice copies into the bean.
 */
package com.velvara.bluetoothunlock.Manager.DB;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.velvara.bluetoothunlock.Utils.AppLog;
import com.velvara.bluetoothunlock.Utils.Aes256Utiles;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/*
 * Device information database.
 * */
public class DeviceDbHelper extends SQLiteOpenHelper {
    /**
     * Volatile so the double-checked lock in getInstance publishes a fully built helper to other
     * threads.
     */
    private static volatile DeviceDbHelper instance;
    /**
     * Last handle opened by insertDevice; the other methods use local handles.
     */
    private SQLiteDatabase database;

    /**
     * Static and shared by the constructor call in getInstance and by every getUniqueId call; null
     * until setAppContext runs.
     */
    private static Context mContext;

    private DeviceDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    /**
     * Maps the cursor's current row to a DeviceBean, decrypting the text columns with the
     * getUniqueId key; any exception, such as a failed decrypt or a missing column, yields null,
     * which getAllDevices skips.
     */
    private DeviceBean readDevice(Cursor cursor) {
        try {
            int id = cursor.getInt(cursor.getColumnIndex("_id"));
            String macAddress = Aes256Utiles.decrypt(Aes256Utiles.getUniqueId(mContext), cursor.getString(cursor.getColumnIndex("mac_address")));
            String name = Aes256Utiles.decrypt(Aes256Utiles.getUniqueId(mContext), cursor.getString(cursor.getColumnIndex("lock_name")));
            int type = cursor.getInt(cursor.getColumnIndex("type"));
            int patternType = cursor.getInt(cursor.getColumnIndex("pattern_type"));
            int deviceType = cursor.getInt(cursor.getColumnIndex("device_type"));
            int lockType = cursor.getInt(cursor.getColumnIndex("lock_index"));
            int encrypted = cursor.getInt(cursor.getColumnIndex("encryption"));
            int shakeUnlock = cursor.getInt(cursor.getColumnIndex("shake_to_open"));
            // The alias is kept in the card_id column.
            String alias = Aes256Utiles.decrypt(Aes256Utiles.getUniqueId(mContext), cursor.getString(cursor.getColumnIndex("card_id")));
            boolean defaultKey = cursor.getInt(cursor.getColumnIndex("default_key")) == 1;
            int keySort = cursor.getInt(cursor.getColumnIndex("key_sort"));
            ArrayList<String> keyList = new ArrayList<>();
            // A null or empty eKey means no keys; otherwise the decrypted text is split on single
            // spaces and empty pieces are dropped, so "a  b" yields [a, b].
            if (cursor.getString(cursor.getColumnIndex("eKey")) != null &&
                    !cursor.getString(cursor.getColumnIndex("eKey")).equals("")) {
                String keyListTemp = Aes256Utiles.decrypt(Aes256Utiles.getUniqueId(mContext), cursor.getString(cursor.getColumnIndex("eKey")));
                String[] tempArray = keyListTemp.split(" ");
                for (int i = 0; i < tempArray.length; i++) {
                    if (!tempArray[i].equals(""))
                        keyList.add(tempArray[i]);
                }
            }

            DeviceBean device = new DeviceBean();
            device.setMacAddress(macAddress);
            device.setType(type);
            device.setPatternType(patternType);
            device.setDeviceType(deviceType);
            device.setLockIndex(lockType);
            device.setLockName(name);
            device.setEncrypted(encrypted == 1);
            device.setShakeToOpen(shakeUnlock == 1);
            device.setAlias(alias);
            device.setDefaultKey(defaultKey);
            device.setKeyList(keyList);
            device.setRecordId(id);
            device.setKeySort(keySort);
            return device;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static void setAppContext(Context context) {
        mContext = context;
    }

    /**
     * Writes a new row with the lock index and key sort chosen by addDevice and always clears
     * default_key; returns true when SQLite gives a row id, false on -1 or any exception.
     */
    private synchronized boolean insertDevice(DeviceBean device, int index, int sort, boolean supportDefaultName) {
        try {
            // Fetched afresh on each call because this and other methods close the database after
            // use.
            database = getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("mac_address", Aes256Utiles.encrypt(Aes256Utiles.getUniqueId(mContext), device.getMacAddress()));
            values.put("lock_index", index);
            values.put("type", device.getType());
            values.put("pattern_type", device.getPatternType());
            values.put("device_type", device.getDeviceType());
            values.put("encryption", device.getEncrypted() ? 1 : 0);
            values.put("shake_to_open", device.getShakeToOpen() ? 1 : 0);
            // Without default-name support the index is appended, so name "Lock" at index 3 is
            // stored as "Lock 3".
            if (supportDefaultName)
                values.put("lock_name", Aes256Utiles.encrypt(Aes256Utiles.getUniqueId(mContext), device.getLockName()));
            else
                values.put("lock_name", Aes256Utiles.encrypt(Aes256Utiles.getUniqueId(mContext), device.getLockName() + " " + index));
            values.put("card_id", Aes256Utiles.encrypt(Aes256Utiles.getUniqueId(mContext), device.getAlias()));
            values.put("default_key", 0);
            values.put("key_sort", sort);
            // Keys are joined with single spaces to match the split in readDevice, so a key must
            // not itself contain a space.
            StringBuilder keyList = new StringBuilder();
            ArrayList<String> list = device.getKeyList();
            if (list != null && list.size() > 0) {
                for (int i = 0; i < list.size(); i++) {
                    keyList.append(list.get(i));
                    if (i != list.size() - 1)
                        keyList.append(" ");
                }
                values.put("eKey", Aes256Utiles.encrypt(Aes256Utiles.getUniqueId(mContext), keyList.toString()));
            } else
                values.put("eKey", "");
            long insert = database.insert("device", null, values);
            database.close();
            return insert != -1;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The unsynchronized check keeps later calls cheap, and the inner check stops two threads from
     * both constructing; the helper uses whatever mContext holds at the first call.
     */
    public static DeviceDbHelper getInstance() {
        if (instance == null) {
            synchronized (DeviceDbHelper.class) {
                if (instance == null)
                    instance = new DeviceDbHelper(mContext, "device.db", null, 1);
            }
        }
        return instance;
    }

    /**
     * Encrypts the given MAC with the same key and matches the stored text, so a hit needs encrypt
     * to give identical output for identical input. Returns null when nothing matches or on error;
     * if several rows match, the bean from the last row is returned.
     */
    public synchronized DeviceBean findByMacAddress(String macAddress) {
        Cursor query = null;
        try {
            query = getReadableDatabase().query("device", null, "mac_address =? ",
                    new String[]{Aes256Utiles.encrypt(Aes256Utiles.getUniqueId(mContext), macAddress)}, null, null, null);
            DeviceBean device = new DeviceBean();
            if (query.moveToFirst()) {
                do {
                    device = readDevice(query);
                } while (query.moveToNext());
                return device;
            }
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (query != null)
                query.close();
        }
    }

    /**
     * Removes every row but keeps the table, and AUTOINCREMENT means later _id values continue
     * past the deleted ones instead of restarting.
     */
    public synchronized void clearDevices()
    {
        AppLog.debug("DeviceDB", "clear device");
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.execSQL("DELETE FROM device");
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sorts the caller's list in place by ascending keySort; equal values keep their order because
     * Collections.sort is stable.
     */
    public void sortByKeySort(List<DeviceBean> deviceBeanList) {
        Collections.sort(deviceBeanList, new Comparator<DeviceBean>() {
            @Override
            public int compare(DeviceBean o1, DeviceBean o2) {
                if (o1.getKeySort() < o2.getKeySort())
                    return -1;
                else if (o1.getKeySort() == o2.getKeySort())
                    return 0;
                else
                    return 1;
            }
        });
    }

    /**
     * Deletes by record id, so the bean must come from readDevice; a bean with the default id 0
     * matches no row because AUTOINCREMENT ids start at 1. Returns false when no row was removed
     * or on error.
     */
    public synchronized boolean deleteDevice(DeviceBean device) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            int delete = db.delete("device",
                    "_id = ? ",
                    new String[]{"" + device.getRecordId()});
            db.close();
            return delete != 0;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns false without writing if the MAC is already stored.
     */
    public synchronized boolean addDevice(DeviceBean device, boolean supportDefaultName) {
        if (findByMacAddress(device.getMacAddress()) != null)
            return false;
        ArrayList<DeviceBean> deviceList = getAllDevices();
        // Sorting by lock index lets one pass find the lowest free index counting up from 1.
        Collections.sort(deviceList, new Comparator<DeviceBean>() {
            @Override
            public int compare(DeviceBean o1, DeviceBean o2) {
                if (o1.getLockIndex() < o2.getLockIndex())
                    return -1;
                else if (o1.getLockIndex() == o2.getLockIndex())
                    return 0;
                else
                    return 1;
            }
        });
        // An empty table gives index 1 and sort 0, the same values the loop would reach.
        if (deviceList.size() == 0) {
            return insertDevice(device, 1, 0, supportDefaultName);
        } else {
            // One pass finds the largest keySort and the first gap in the lock indexes: for
            // indexes 1, 2, 4 lastIndex moves to 2, then 3, and stays 3; for key sorts 0 and 5 the
            // new row gets 6.
            int lastSort = -1;
            int lastIndex = 1;
            for (DeviceBean item : deviceList) {
                if (lastSort < item.getKeySort())
                    lastSort = item.getKeySort();
                if (lastIndex == item.getLockIndex()) {
                    lastIndex++;
                }
            }
            return insertDevice(device, lastIndex, lastSort + 1, supportDefaultName);
        }
    }

    /**
     * Returns every decodable row in _id order, skipping rows readDevice returned null for, and
     * closes the database afterwards.
     */
    public synchronized ArrayList<DeviceBean> getAllDevices() {
        SQLiteDatabase db = getReadableDatabase();
        ArrayList<DeviceBean> deviceList = new ArrayList<>();
        DeviceBean device = new DeviceBean();
        Cursor cursor = db.query("device", null, null, null, null, null, "_id");
        if (cursor.moveToFirst()) {
            do {
                device = readDevice(cursor);
                if (device != null)
                    deviceList.add(device);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return deviceList;
    }

    /**
     * Rewrites all columns of the row with the bean's record id, including default_key and
     * lock_index as set on the bean; no index is appended to the name here. Returns true when at
     * least one row changed.
     */
    public synchronized boolean updateDevice(DeviceBean device) {
        try {
            ContentValues values = new ContentValues();
            values.put("mac_address", Aes256Utiles.encrypt(Aes256Utiles.getUniqueId(mContext), device.getMacAddress()));
            values.put("lock_name", Aes256Utiles.encrypt(Aes256Utiles.getUniqueId(mContext), device.getLockName()));
            values.put("type", device.getType());
            values.put("pattern_type", device.getPatternType());
            values.put("device_type", device.getDeviceType());
            values.put("lock_index", device.getLockIndex());
            values.put("encryption", device.getEncrypted() ? 1 : 0);
            values.put("shake_to_open", device.getShakeToOpen() ? 1 : 0);
            values.put("card_id", Aes256Utiles.encrypt(Aes256Utiles.getUniqueId(mContext), device.getAlias()));
            values.put("default_key", device.getDefaultKey() ? 1 : 0);
            values.put("key_sort", device.getKeySort());
            String result = "";
            StringBuilder keyList = new StringBuilder();
            ArrayList<String> list = device.getKeyList();
            // Unlike insertDevice, an empty key list is stored as the encrypted form of an empty
            // string, which readDevice then sends through its decrypt branch.
            if (list != null && list.size() > 0) {
                for (int i = 0; i < list.size(); i++) {
                    keyList.append(list.get(i));
                    if (i != list.size() - 1)
                        keyList.append(" ");
                }
                result = keyList.toString();
                values.put("eKey", Aes256Utiles.encrypt(Aes256Utiles.getUniqueId(mContext), result));
            } else
                values.put("eKey", Aes256Utiles.encrypt(Aes256Utiles.getUniqueId(mContext), result));
            return getWritableDatabase().
                    update("device", values,
                            "_id = ?",
                            new String[]{"" + device.getRecordId()}) != 0;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Not synchronized itself; findByMacAddress takes the lock.
     */
    public boolean hasDevice(String macAddress) {
        return findByMacAddress(macAddress) != null;
    }

    /**
     * Counts rows with SQL COUNT and returns 0 if the query fails.
     */
    public synchronized int getDeviceCount() {
        AppLog.debug("DeviceDB", "getDeviceCount");
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = null;
        int count = 0;

        try {
            cursor = db.rawQuery("SELECT COUNT(*) FROM device", null);
            if (cursor != null && cursor.moveToFirst())
                count = cursor.getInt(0);
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            if (cursor != null)
                cursor.close();
        }

        return count;
    }

    /**
     * Returns the bean with the smallest keySort, with ties going to the lower _id because
     * getAllDevices returns _id order and the sort is stable; null when there are no devices.
     */
    public DeviceBean getFirstDevice() {
        ArrayList<DeviceBean> list = getAllDevices();
        Collections.sort(list, new Comparator<DeviceBean>() {
            @Override
            public int compare(DeviceBean o1, DeviceBean o2) {
                if (o1.getKeySort() < o2.getKeySort())
                    return -1;
                else if (o1.getKeySort() == o2.getKeySort())
                    return 0;
                else
                    return 1;
            }
        });
        if (list.size() == 0)
            return null;
        return list.get(0);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE IF NOT EXISTS device (")
                .append("_id INTEGER PRIMARY KEY AUTOINCREMENT,")
                .append("mac_address TEXT, ")
                .append("lock_name TEXT, ")
                .append("card_id TEXT, ")
                .append("eKey TEXT, ")
                .append("encryption INTEGER, ")
                .append("shake_to_open INTEGER, ")
                .append("type INTEGER, ")
                .append("pattern_type INTEGER, ")
                .append("device_type INTEGER, ")
                .append("lock_index INTEGER, ")
                .append("key_sort INTEGER, ")
                .append("default_key INTEGER )");
        db.execSQL(sb.toString());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
