/*
 * Three WheelPicker columns for year (1970 to 2099), month and day, laid side by side with equal
 * weight, keep the chosen date in the year, month and day fields; every wheel selection or setter
 * stores its value and calls updateDays, which trims the day wheel to the month's length and
 * clamps the day, so day 31 then February 2023 gives 28.
 */
package com.aigestudio.wheelpicker.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.aigestudio.wheelpicker.WheelPicker;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Stand-in for the WheelPicker library's date picker (not served by any registry; only what the
 * app calls): year, month and day wheels; the day wheel follows the month's length.
 */
public class WheelDatePicker extends LinearLayout implements WheelPicker.OnItemSelectedListener {
    private final WheelPicker yearWheel;
    private final WheelPicker monthWheel;
    private final WheelPicker dayWheel;
    private int year;
    private int month;
    private int day;

    public WheelDatePicker(Context context) {
        this(context, null);
    }

    public WheelDatePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        Calendar now = Calendar.getInstance();
        year = now.get(Calendar.YEAR);
        month = now.get(Calendar.MONTH) + 1;
        day = now.get(Calendar.DATE);
        yearWheel = wheel(context, range(1970, 2099), year - 1970);
        monthWheel = wheel(context, range(1, 12), month - 1);
        dayWheel = wheel(context, range(1, 31), day - 1);
        updateDays();
    }

    private WheelPicker wheel(Context context, List<Integer> data, int position) {
        WheelPicker wheel = new WheelPicker(context);
        wheel.setData(data);
        wheel.setSelectedItemPosition(position);
        wheel.setOnItemSelectedListener(this);
        addView(wheel, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        return wheel;
    }

    private static List<Integer> range(int from, int to) {
        List<Integer> list = new ArrayList<>();
        for (int i = from; i <= to; i++) {
            list.add(i);
        }
        return list;
    }

    private void updateDays() {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month - 1, 1);
        int days = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        day = Math.min(day, days);
        dayWheel.setData(range(1, days));
        dayWheel.setSelectedItemPosition(day - 1);
    }

    @Override
    public void onItemSelected(WheelPicker picker, Object data, int position) {
        if (picker == yearWheel) {
            year = (Integer) data;
        } else if (picker == monthWheel) {
            month = (Integer) data;
        } else {
            day = (Integer) data;
        }
        updateDays();
    }

    public void setYear(int year) {
        this.year = year;
        yearWheel.setSelectedItemPosition(year - 1970);
        updateDays();
    }

    public void setMonth(int month) {
        this.month = month;
        monthWheel.setSelectedItemPosition(month - 1);
        updateDays();
    }

    public void setSelectedDay(int day) {
        this.day = day;
        updateDays();
    }

    /** The chosen day at 00:00. */
    public Date getCurrentDate() {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month - 1, day);
        return calendar.getTime();
    }

    public void setVisibleItemCount(int count) {
        yearWheel.setVisibleItemCount(count);
        monthWheel.setVisibleItemCount(count);
        dayWheel.setVisibleItemCount(count);
    }

    public void setItemTextColor(int color) {
        yearWheel.setItemTextColor(color);
        monthWheel.setItemTextColor(color);
        dayWheel.setItemTextColor(color);
    }

    public void setSelectedItemTextColor(int color) {
        yearWheel.setSelectedItemTextColor(color);
        monthWheel.setSelectedItemTextColor(color);
        dayWheel.setSelectedItemTextColor(color);
    }
}
