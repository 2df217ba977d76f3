/*
 * Plain data holder for one menu entry: a title plus a text colour and an image resource id for
 * the selected (H) and unselected (N) states. It has only getters and setters, and any field left
 * unset stays null or 0.
 */
package com.velvara.bluetoothunlock.beans;

public class MenuItemBean {
    //标题
    private String title;
    //标题选中颜色
    private int textColorH;
    //标题未选中颜色
    private int textColorN;
    //图标选中资源
    private int imageSourceH;
    //图标未选中资源
    private int imageSourceN;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Android never assigns resource id 0, so 0 here means no image was set.
     */
    public int getImageSourceH() {
        return imageSourceH;
    }

    public void setImageSourceH(int imageSourceH) {
        this.imageSourceH = imageSourceH;
    }

    public int getImageSourceN() {
        return imageSourceN;
    }

    public void setImageSourceN(int imageSourceN) {
        this.imageSourceN = imageSourceN;
    }

    public int getTextColorH() {
        return textColorH;
    }

    public void setTextColorH(int textColorH) {
        this.textColorH = textColorH;
    }

    public int getTextColorN() {
        return textColorN;
    }

    public void setTextColorN(int textColorN) {
        this.textColorN = textColorN;
    }
}
