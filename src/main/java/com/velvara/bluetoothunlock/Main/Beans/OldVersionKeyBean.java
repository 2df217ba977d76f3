/*
 * Parcelable record of a key in an earlier layout, holding a nickname, MAC address, version,
 * active flag and timeout. Its Creator fills a default-constructed bean in exactly the order
 * writeToParcel writes the fields, a layout unlike KeyBean's.
 */
package com.velvara.bluetoothunlock.Main.Beans;

import android.os.Parcel;
import android.os.Parcelable;

public class OldVersionKeyBean implements Parcelable {

    public static final Creator<OldVersionKeyBean> CREATOR = new Creator<OldVersionKeyBean>() {
        @Override
        public OldVersionKeyBean createFromParcel(Parcel in) {
            OldVersionKeyBean bean = new OldVersionKeyBean();
            bean.nickname = in.readString();
            bean.macAddress = in.readString();
            bean.version = in.readInt();
            // active travels as one byte: 1 is written for true, and any nonzero byte is read back
            // as true.
            bean.active = in.readByte() != 0;
            bean.timeout = in.readInt();
            return bean;
        }

        @Override
        public OldVersionKeyBean[] newArray(int size) {
            return new OldVersionKeyBean[size];
        }
    };
    public String nickname;
    public String macAddress;
    public int version;
    public boolean active;
    public int timeout;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(nickname);
        dest.writeString(macAddress);
        dest.writeInt(version);
        dest.writeByte((byte) (active ? 1 : 0));
        dest.writeInt(timeout);
    }
}
