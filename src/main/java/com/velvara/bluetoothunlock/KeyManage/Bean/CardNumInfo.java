/*
 * Holds a card number string and an int length, and moves them between Android components as a
 * Parcelable by writing and reading the two fields in the same order.
 */
package com.velvara.bluetoothunlock.KeyManage.Bean;

import android.os.Parcel;
import android.os.Parcelable;

public class CardNumInfo implements Parcelable {
    private int length = 0;
    private String cardNum = "";
    /**
     * Rebuilds instances from a Parcel through the protected constructor, so unparcelling always
     * goes through the same read order.
     */
    public static final Creator<CardNumInfo> CREATOR = new Creator<CardNumInfo>() {
        @Override
        public CardNumInfo createFromParcel(Parcel in) {
            return new CardNumInfo(in);
        }

        @Override
        public CardNumInfo[] newArray(int size) {
            return new CardNumInfo[size];
        }
    };

    public CardNumInfo() {
        super();
    }

    protected CardNumInfo(Parcel in) {
        // Reads must follow writeToParcel's order, the int first and then the string; swapping
        // either side would misread the parcel.
        length = in.readInt();
        cardNum = in.readString();
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public String getCardNum() {
        return cardNum;
    }

    public void setCardNum(String cardNum) {
        this.cardNum = cardNum;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(length);
        dest.writeString(cardNum);
    }
}
