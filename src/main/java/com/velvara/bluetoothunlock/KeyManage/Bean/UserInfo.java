/*
 * Carries one user entry between screens as a Parcelable: id, room, name, code, alias, status,
 * level and the validity settings (period type, date and time bounds, weekday mask and two flags).
 * writeToParcel and the Parcel constructor are a pair that must list the fields in the same order,
 * and CREATOR hands that constructor to Android. Many accessors are aliases over the same few
 * fields, so a write through one name changes what several other getters return.
 */
package com.velvara.bluetoothunlock.KeyManage.Bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable user entry together with its validity period settings.
 */
public class UserInfo implements Parcelable {

    private String userId;
    private int roomId;
    private String userName = "";
    private String userCode = "";
    private String userAlias = "";
    private int status = 1;
    private int level;
    private int periodType;//0 是永久，1 是临时
    private String startDate;
    private String endDate;
    private String startTime;
    private String endTime;
    /**
     * Weekday bits as ValidPeriodManageActivity.updateUI reads them: bit 0 is Sunday, bit 1
     * Monday, up to bit 6 for Saturday, and bit 7 is not read there. For example 65 (binary
     * 1000001) selects Sunday and Saturday.
     */
    private int weekMask;
    /**
     * Backs setEnabled, setSelected and setChecked and also isEnabled, hasValidPeriod,
     * isValidityVisible and hasValidity, so whichever of the three setters ran last decides all
     * four getters.
     */
    private boolean enabled;
    /**
     * Read by isValid and isInValidPeriod, written by setValid and setInValidPeriod.
     */
    private boolean valid;

    public UserInfo() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. A field added to one side
     * must be added at the same position on the other, or every later value is read from the wrong
     * slot.
     */
    protected UserInfo(Parcel in) {
        userId = in.readString();
        roomId = in.readInt();
        userName = in.readString();
        userCode = in.readString();
        userAlias = in.readString();
        status = in.readInt();
        level = in.readInt();
        periodType = in.readInt();
        startDate = in.readString();
        endDate = in.readString();
        startTime = in.readString();
        endTime = in.readString();
        weekMask = in.readInt();
        enabled = in.readByte() != 0;
        valid = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(userId);
        dest.writeInt(roomId);
        dest.writeString(userName);
        dest.writeString(userCode);
        dest.writeString(userAlias);
        dest.writeInt(status);
        dest.writeInt(level);
        dest.writeInt(periodType);
        dest.writeString(startDate);
        dest.writeString(endDate);
        dest.writeString(startTime);
        dest.writeString(endTime);
        dest.writeInt(weekMask);
        // Each boolean travels as one byte, 1 or 0, and the constructor treats any nonzero byte as
        // true.
        dest.writeByte((byte) (enabled ? 1 : 0));
        dest.writeByte((byte) (valid ? 1 : 0));
    }

    /**
     * Android calls createFromParcel to rebuild the object, for example for getParcelableExtra in
     * ValidPeriodManageActivity.initData. newArray only allocates an empty array of the given
     * size.
     */
    public static final Creator<UserInfo> CREATOR = new Creator<UserInfo>() {
        @Override
        public UserInfo createFromParcel(Parcel in) {
            return new UserInfo(in);
        }

        @Override
        public UserInfo[] newArray(int size) {
            return new UserInfo[size];
        }
    };

    public void setStatus(int status) {
        this.status = status;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public String getUserAlias() {
        return userAlias;
    }

    public void setRoomId(int roomId) {
        this.roomId = roomId;
    }

    public void setUserAlias(String userAlias) {
        this.userAlias = userAlias;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getUserName() {
        return userName;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserCode() {
        return userCode;
    }

    public void setWeekMask(int weekMask) {
        this.weekMask = weekMask;
    }

    public void setUserCode(String userCode) {
        this.userCode = userCode;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setPeriodType(int type) {
        this.periodType = type;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public int getWeekMask() {
        return weekMask;
    }

    public int getPeriodType() {
        return periodType;
    }

    public boolean isValid() {
        return valid;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /** The id as the lists show it, for example "0012". */
    public String getUserId() {
        return userId;
    }

    /**
     * Returns the same field as getUserId.
     */
    public String getNumber() {
        return userId;
    }

    public String getName() {
        return userName;
    }

    /**
     * Writes userName, the field that setUserName writes and that getName and getUserName read.
     */
    public void setName(String name) {
        this.userName = name;
    }

    /** The user type (0 password, 1 card, 2 fingerprint, 3 phone key). */
    public void setType(byte type) {
        // The byte is stored in level and widened to int with its sign, so a byte value above 127
        // arrives as a negative level.
        this.level = type;
    }

    public void setIndex(int index) {
        // Writes roomId, so the index and the room id share one field.
        this.roomId = index;
    }

    /** The owner's uid as hex: the phone of a phone key. */
    public void setDataHex(String hex) {
        // Stores the hex text in userCode, so getUserCode, getMacAddress and getUid all return it
        // afterwards.
        this.userCode = hex;
    }

    public String getMacAddress() {
        return userCode;
    }

    public String getUid() {
        return userCode;
    }

    /** Whether the entry has a validity period to show: only type-3 locks keep one. */
    public void setSelected(boolean selected) {
        this.enabled = selected;
    }

    public void setChecked(boolean checked) {
        this.enabled = checked;
    }

    public boolean hasValidPeriod() {
        return enabled;
    }

    public boolean isValidityVisible() {
        return enabled;
    }

    public boolean hasValidity() {
        return enabled;
    }

    /**
     * getDetail and getFlags both return periodType unchanged.
     */
    public int getDetail() {
        return periodType;
    }

    public int getFlags() {
        return periodType;
    }

    /**
     * getDetailFlag, getPasswordType and getValidWeek all return weekMask, and setValidWeek writes
     * it just as setWeekMask does.
     */
    public int getDetailFlag() {
        return weekMask;
    }

    public int getPasswordType() {
        return weekMask;
    }

    public int getValidWeek() {
        return weekMask;
    }

    public void setValidWeek(int weekMask) {
        this.weekMask = weekMask;
    }

    public boolean isInValidPeriod() {
        return valid;
    }

    public void setInValidPeriod(boolean valid) {
        this.valid = valid;
    }
}
