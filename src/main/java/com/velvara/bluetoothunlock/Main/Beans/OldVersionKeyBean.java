package com.velvara.bluetoothunlock.Main.Beans;

import android.os.Parcel;
import android.os.Parcelable;

public class OldVersionKeyBean implements Parcelable {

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
