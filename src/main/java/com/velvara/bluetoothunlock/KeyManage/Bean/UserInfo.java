package com.velvara.bluetoothunlock.KeyManage.Bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable user entry together with its validity period settings.
 */
public class UserInfo implements Parcelable {

    private int userId;
    private int roomId;
    /**
     * The "" defaults and status 1 apply only to new UserInfo(). The Parcel constructor overwrites
     * every field with what was written.
     */
    private String userName = "";
    private String userCode = "";
    private String userAlias = "";
    private int status = 1;
    private int level;
    private int periodType;//0 是永久，1 是临时
    /**
     * Read by ValidPeriodManageActivity.updateUI with the pattern "yyyy-MM-dd HH:mm:ss", as is
     * endDate.
     */
    private String startDate;
    private String endDate;
    private String startTime;
    private String endTime;
    /**
     * Bit n, counting from 0, selects weekday view n + 1 in ValidPeriodManageActivity. Bit 7 is
     * ignored there.
     */
    private int weekMask;
    private boolean enabled;
    private boolean valid;

    public UserInfo() {
    }

    /**
     * Reads must follow writeToParcel's order and types exactly. Adding, removing or reordering a
     * field on one side shifts every later read.
     */
    protected UserInfo(Parcel in) {
        userId = in.readInt();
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
        // Booleans travel as one byte each, written as 1 or 0. Any nonzero byte reads back as
        // true.
        enabled = in.readByte() != 0;
        valid = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        // 0 because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(userId);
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
        dest.writeByte((byte) (enabled ? 1 : 0));
        dest.writeByte((byte) (valid ? 1 : 0));
    }

    /**
     * Parcelable needs a static field named CREATOR, which getParcelableExtra uses to rebuild the
     * object.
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

    public void setUserId(int userId) {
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
}
