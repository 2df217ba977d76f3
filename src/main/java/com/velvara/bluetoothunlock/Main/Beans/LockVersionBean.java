/*
 * Holds the version details a lock reports (device type, lock type, major and sub version, OEM and
 * extended version, boot version and a build date) as raw bytes, set and read through plain
 * accessors. It implements Serializable, so Java serialization can write a whole instance.
 */
package com.velvara.bluetoothunlock.Main.Beans;

import java.io.Serializable;

public class LockVersionBean implements Serializable {
    //设备类型
    private byte[] mDevTypes=new byte[2];
    //锁类型
    private byte btlcType;
    //大版本号
    private byte btMVer;
    //子版本号
    private byte btSVer;
    //OEM版本
    private byte[] mOEMVer=new byte[2];
    //扩展版本
    private byte btEVer;
    //Boot Version
    private byte btBootVer;
    //日期
    private byte btYear;
    private byte btMonth;
    private byte btDay;

    /**
     * Returns the stored array itself, so changing its bytes changes this bean.
     */
    public byte[] getmDevTypes() {
        return mDevTypes;
    }

    public void setmDevTypes(byte[] mDevTypes) {
        this.mDevTypes = mDevTypes;
    }

    public byte getBtlcType() {
        return btlcType;
    }

    public void setBtlcType(byte btlcType) {
        this.btlcType = btlcType;
    }

    public byte getBtMVer() {
        return btMVer;
    }

    public void setBtMVer(byte btMVer) {
        this.btMVer = btMVer;
    }

    public byte getBtSVer() {
        return btSVer;
    }

    public void setBtSVer(byte btSVer) {
        this.btSVer = btSVer;
    }

    public byte[] getmOEMVer() {
        return mOEMVer;
    }

    public void setmOEMVer(byte[] mOEMVer) {
        this.mOEMVer = mOEMVer;
    }

    public byte getBtEVer() {
        return btEVer;
    }

    public void setBtEVer(byte btEVer) {
        this.btEVer = btEVer;
    }

    public byte getBtBootVer() {
        return btBootVer;
    }

    public void setBtBootVer(byte btBootVer) {
        this.btBootVer = btBootVer;
    }

    public byte getBtYear() {
        return btYear;
    }

    public void setBtYear(byte btYear) {
        this.btYear = btYear;
    }

    public byte getBtMonth() {
        return btMonth;
    }

    public void setBtMonth(byte btMonth) {
        this.btMonth = btMonth;
    }

    public byte getBtDay() {
        return btDay;
    }

    public void setBtDay(byte btDay) {
        this.btDay = btDay;
    }

    @Override
    public String toString() {
        return "V"+getBtMVer()+"."+getBtYear()+"."+getBtMonth()+"."+getBtDay();
    }
}
