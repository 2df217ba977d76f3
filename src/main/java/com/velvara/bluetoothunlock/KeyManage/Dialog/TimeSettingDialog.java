/*
 * Modal dialog for choosing a start and an end time of day. Each time is an hour wheel plus a
 * minute wheel inside a layout, and the start and end tabs show one layout at a time. Callers
 * preset the times as "HH:mm" strings through setStartTime and setEndTime and register an
 * OnTimeSettingCallback. On confirm, both selections are parsed with the same "HH:mm" format, and
 * a start later than the end is rejected with a toast. Otherwise the dialog closes and hands the
 * times back as "HH:mm" strings. Close dismisses without calling back.
 */
package com.velvara.bluetoothunlock.KeyManage.Dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velvara.bluetoothunlock.R;
import com.velvara.bluetoothunlock.Utils.Util;
import com.velvara.bluetoothunlock.Widget.WheelHourPicker;
import com.velvara.bluetoothunlock.Widget.WheelMinutePicker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TimeSettingDialog extends Dialog implements View.OnClickListener {
    private Context mContxt;
    private TextView mStart;
    private TextView mEnd;
    private WheelHourPicker mStartHourPicker;
    private WheelMinutePicker mStartMinutePicker;
    private WheelHourPicker mEndHourPicker;
    private WheelMinutePicker mEndMinutePicker;

    /**
     * Containers for each hour and minute pair; onClick toggles their visibility rather than that
     * of the single wheels.
     */
    private LinearLayout mStartTime;
    private LinearLayout mEndTime;

    //关闭按钮
    private ImageView mClose;
    //确定按钮
    private ImageView mSure;

    /**
     * Optional; when it is null, a valid confirm only closes the dialog.
     */
    private OnTimeSettingCallback onTimeSettingCallback;

    public TimeSettingDialog(Context context) {
        super(context, R.style.myDialogActivity);
        this.mContxt = context;
        init();
    }

    private void init() {
        View rootView = View.inflate(getContext(), R.layout.time_setting, null);

        mClose = (ImageView) rootView.findViewById(R.id.close);
        mSure = (ImageView) rootView.findViewById(R.id.sure);
        mStart = (TextView) rootView.findViewById(R.id.start);
        mEnd = (TextView) rootView.findViewById(R.id.end);
        mStartHourPicker = (WheelHourPicker) rootView.findViewById(R.id.start_hour);
        mStartMinutePicker = (WheelMinutePicker) rootView.findViewById(R.id.start_minute);
        mEndHourPicker = (WheelHourPicker) rootView.findViewById(R.id.end_hour);
        mEndMinutePicker = (WheelMinutePicker) rootView.findViewById(R.id.end_minute);

        mStartTime = (LinearLayout) rootView.findViewById(R.id.start_time);
        mEndTime = (LinearLayout) rootView.findViewById(R.id.end_time);

        mStart.setSelected(true);
        mEnd.setSelected(false);

        // Only the minute wheels get setItemTextColor here; the hour wheels keep the item colour
        // they start with.
        mStartHourPicker.setMinimumWidth(200);
        mStartHourPicker.setSelectedItemTextColor(mContxt.getResources().getColor(R.color.date_selected_color));
        mStartHourPicker.setVisibleItemCount(3);

        mStartMinutePicker.setItemTextColor(mContxt.getResources().getColor(R.color.date_color));
        mStartMinutePicker.setMinimumWidth(200);
        mStartMinutePicker.setSelectedItemTextColor(mContxt.getResources().getColor(R.color.date_selected_color));
        mStartMinutePicker.setVisibleItemCount(3);
        mStartMinutePicker.setItemTextColor(mContxt.getResources().getColor(R.color.date_color));

        mEndHourPicker.setMinimumWidth(200);
        mEndHourPicker.setSelectedItemTextColor(mContxt.getResources().getColor(R.color.date_selected_color));
        mEndHourPicker.setVisibleItemCount(3);

        mEndMinutePicker.setItemTextColor(mContxt.getResources().getColor(R.color.date_color));
        mEndMinutePicker.setMinimumWidth(200);
        mEndMinutePicker.setSelectedItemTextColor(mContxt.getResources().getColor(R.color.date_selected_color));
        mEndMinutePicker.setVisibleItemCount(3);
        mEndMinutePicker.setItemTextColor(mContxt.getResources().getColor(R.color.date_color));

        setContentView(rootView);
        getWindow().getAttributes().gravity = Gravity.CENTER;
        getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        mStart.setOnClickListener(this);
        mEnd.setOnClickListener(this);
        mClose.setOnClickListener(this);
        mSure.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Returns before any branch whenever Util.isFastClick() reports true, so that click
        // neither switches tabs nor closes nor confirms.
        if (Util.isFastClick()) {
            return;
        }
        switch (v.getId()) {
            case R.id.start:
                switchTab(true);
                mStartTime.setVisibility(View.VISIBLE);
                mEndTime.setVisibility(View.GONE);
                break;
            case R.id.end:
                switchTab(false);
                mStartTime.setVisibility(View.GONE);
                mEndTime.setVisibility(View.VISIBLE);
                break;
            case R.id.close:
                dismiss();
                break;
            case R.id.sure:
                //判断开始时间是否晚于终止时间
                @SuppressLint("SimpleDateFormat")
                SimpleDateFormat format = new SimpleDateFormat("HH:mm");
                // Both strings parse onto the same default day, so comparing getTime orders them
                // by time of day alone. For example, "08:30" against "17:00" passes, while "22:00"
                // against "06:00" is rejected, so a range cannot cross midnight.
                try {
                    // Joins the wheel values with a colon so that the "HH:mm" pattern can read
                    // them.
                    Date startDate = format.parse(mStartHourPicker.getSelectHour() + ":" + mStartMinutePicker.getSelectMinute());
                    Date endDate = format.parse(mEndHourPicker.getSelectHour() + ":" + mEndMinutePicker.getSelectMinute());
                    // Equal times pass; only a start strictly later than the end is refused, and
                    // the dialog stays open.
                    if (startDate.getTime() > endDate.getTime()) {
                        Toast.makeText(mContxt, R.string.start_time_plus_end_time, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    dismiss();
                    if (onTimeSettingCallback != null) {
                        // Re-formatting the parsed Dates gives two-digit fields, so the callback
                        // gets "HH:mm" text whatever form the wheel values took.
                        onTimeSettingCallback.dateSetting(format.format(startDate), format.format(endDate));
                    }
                } catch (ParseException e) {
                    // If either selection fails to parse, the dialog stays open and no callback
                    // fires; only the stack trace is printed.
                    e.printStackTrace();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Parses an "HH:mm" string and moves the start wheels to its hour and minute. The formatter
     * and the Calendar both use the default time zone, so "07:45", for example, selects 7 and 45.
     */
    public void setStartTime(String startTime) {
        @SuppressLint("SimpleDateFormat")
        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
        try {
            Date date = formatter.parse(startTime);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            mStartHourPicker.setSelectHour(calendar.get(Calendar.HOUR_OF_DAY));
            mStartMinutePicker.setSelectMinute(calendar.get(Calendar.MINUTE));

        } catch (ParseException e) {
            // A string that does not match the pattern leaves the start wheels where they were.
            e.printStackTrace();
        }
    }

    /**
     * Does what setStartTime does, but for the end wheels, with the same parsing and the same
     * fallback on bad input.
     */
    public void setEndTime(String endTime) {
        @SuppressLint("SimpleDateFormat")
        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
        try {
            Date date = formatter.parse(endTime);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            mEndHourPicker.setSelectHour(calendar.get(Calendar.HOUR_OF_DAY));
            mEndMinutePicker.setSelectMinute(calendar.get(Calendar.MINUTE));
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only styles the tabs, with the selected one white and the other in the title colour; the
     * visible wheel group is switched in onClick.
     */
    private void switchTab(boolean isStart) {
        if (isStart) {
            mStart.setSelected(true);
            mEnd.setSelected(false);
            mStart.setTextColor(mContxt.getResources().getColor(R.color.color_white));
            mEnd.setTextColor(mContxt.getResources().getColor(R.color.date_setting_title_text));
        } else {
            mStart.setSelected(false);
            mEnd.setSelected(true);
            mStart.setTextColor(mContxt.getResources().getColor(R.color.date_setting_title_text));
            mEnd.setTextColor(mContxt.getResources().getColor(R.color.color_white));
        }
    }


    /**
     * 时间设置回调接口
     */
    public interface OnTimeSettingCallback {
        /**
         * Receives the confirmed start and end times as "HH:mm" strings, start first.
         */
        void dateSetting(String startTime, String endTime);
    }

    public OnTimeSettingCallback getOnDateSettingCallback() {
        return onTimeSettingCallback;
    }

    /**
     * Replaces any earlier callback; passing null means confirm only dismisses.
     */
    public void setOnDateSettingCallback(OnTimeSettingCallback onTimeSettingCallback) {
        this.onTimeSettingCallback = onTimeSettingCallback;
    }

}
