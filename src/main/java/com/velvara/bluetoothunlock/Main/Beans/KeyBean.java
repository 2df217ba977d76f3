/*
 * Holds one lock key's settings and passes them between screens as a Parcelable. writeToParcel and
 * the Parcel constructor must visit the fields in the same order: keyId, type, name, enabled,
 * shared, address, locked, pattern, distance, level. This order differs from the declaration
 * order, and changing one method without the other shifts every later field.
 */
package com.velvara.bluetoothunlock.Main.Beans;

import android.os.Parcel;
import android.os.Parcelable;

public class KeyBean implements Parcelable {

    /**
     * getParcelableExtra uses this Creator to rebuild a KeyBean, and it delegates to the Parcel
     * constructor.
     */
    public static final Creator<KeyBean> CREATOR = new Creator<KeyBean>() {
        @Override
        public KeyBean createFromParcel(Parcel in) {
            return new KeyBean(in);
        }

        @Override
        public KeyBean[] newArray(int size) {
            return new KeyBean[size];
        }
    };
    private int keyId;
    private String name;
    private int type;
    private String address;
    private boolean enabled;
    private boolean shared;
    private int level;
    private String pattern;
    private float distance;
    private boolean locked;

    public KeyBean(){}

    protected KeyBean(Parcel in) {
        keyId = in.readInt();
        type = in.readInt();
        name = in.readString();
        // Any nonzero byte reads as true, which matches writeToParcel writing 1 for true and 0 for
        // false.
        enabled = in.readByte() != 0;
        shared = in.readByte() != 0;
        address = in.readString();
        locked = in.readByte() != 0;
        pattern = in.readString();
        distance = in.readFloat();
        level = in.readInt();
    }

    public String getAddress() {
        return address;
    }

    public void setDistance(float distance) {
        this.distance = distance;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setPattern(String pattern) {
        this.pattern = pattern;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getName() {
        return name;
    }

    public void setKeyId(int keyId) {
        this.keyId = keyId;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public int getLevel() {
        return level;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public int describeContents() {
        // Zero means the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(keyId);
        dest.writeInt(type);
        dest.writeString(name);
        // Each boolean takes a single byte, so the three flags add three bytes between the
        // strings.
        dest.writeByte((byte) (enabled ? 1 : 0));
        dest.writeByte((byte) (shared ? 1 : 0));
        dest.writeString(address);
        dest.writeByte((byte) (locked ? 1 : 0));
        dest.writeString(pattern);
        dest.writeFloat(distance);
        dest.writeInt(level);
    }
}
