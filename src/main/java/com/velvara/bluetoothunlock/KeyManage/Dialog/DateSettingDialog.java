/*
 * Modal dialog for choosing a start date and an end date on two wheel pickers, shown one at a time
 * through the start and end tabs. Callers preset the pickers with setStartDate and setEndDate and
 * register an OnDateSettingCallback. Confirm checks that neither date is before today and that the
 * start is not after the end. On a failed check it shows a toast and stays open; otherwise it
 * dismisses and passes both dates to the callback. Close dismisses without calling back.
 */
package com.velvara.bluetoothunlock.KeyManage.Dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.aigestudio.wheelpicker.widgets.WheelDatePicker;
import com.velvara.bluetoothunlock.R;
import com.velvara.bluetoothunlock.Utils.Util;

import java.util.Calendar;
import java.util.Date;

public class DateSettingDialog extends Dialog implements View.OnClickListener {
    private Context mContxt;
    private TextView mStart;
    private TextView mEnd;
    private WheelDatePicker mStartDatePicker;
    private WheelDatePicker mEndDatePicker;
    //关闭按钮
    private ImageView mClose;
    //确定按钮
    private ImageView mSure;

    /**
     * Optional; when it is null, a confirmed choice only closes the dialog.
     */
    private OnDateSettingCallback onDateSettingCallback;

    public DateSettingDialog(Context context) {
        super(context, R.style.myDialogActivity);
        this.mContxt = context;
        // initData is empty, so init alone builds the views; setStartDate and setEndDate can be
        // used as soon as the constructor returns.
        initData();
        init();
    }

    private void init() {
        View rootView = View.inflate(getContext(), R.layout.date_setting, null);

        mClose = (ImageView) rootView.findViewById(R.id.close);
        mSure = (ImageView) rootView.findViewById(R.id.sure);
        mStart = (TextView) rootView.findViewById(R.id.start);
        mEnd = (TextView) rootView.findViewById(R.id.end);
        mStartDatePicker = (WheelDatePicker) rootView.findViewById(R.id.start_date_picker);
        mEndDatePicker = (WheelDatePicker) rootView.findViewById(R.id.end_date_picker);
        mStart.setSelected(true);
        mEnd.setSelected(false);

        mStartDatePicker.setMinimumWidth(200);
        mStartDatePicker.setSelectedItemTextColor(mContxt.getResources().getColor(R.color.date_selected_color));
        mStartDatePicker.setVisibleItemCount(3);
        mStartDatePicker.setItemTextColor(mContxt.getResources().getColor(R.color.date_color));

        mEndDatePicker.setMinimumWidth(200);
        mEndDatePicker.setSelectedItemTextColor(mContxt.getResources().getColor(R.color.date_selected_color));
        mEndDatePicker.setVisibleItemCount(3);
        mEndDatePicker.setItemTextColor(mContxt.getResources().getColor(R.color.date_color));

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
                mStartDatePicker.setVisibility(View.VISIBLE);
                mEndDatePicker.setVisibility(View.GONE);
                break;
            case R.id.end:
                switchTab(false);
                mStartDatePicker.setVisibility(View.GONE);
                mEndDatePicker.setVisibility(View.VISIBLE);
                break;
            case R.id.close:
                dismiss();
                break;
            case R.id.sure:
                //判断时间是否有效
                Calendar startCalendar = Calendar.getInstance();
                // A throwaway picker set to today's year, month and day turns today into a Date
                // through the same getCurrentDate conversion used on the real pickers, so the
                // comparison below is like for like.
                WheelDatePicker startDatePicker = new WheelDatePicker(getContext());
                startDatePicker.setYear(startCalendar.get(Calendar.YEAR));
                // Calendar.MONDAY has the same value as Calendar.MONTH, so this reads the
                // zero-based month; adding 1 gives the 1–12 month the pickers are given, for
                // example March: 2 + 1 = 3.
                startDatePicker.setMonth(startCalendar.get(Calendar.MONDAY) + 1);
                startDatePicker.setSelectedDay(startCalendar.get(Calendar.DAY_OF_MONTH));
                Date startSetDate = startDatePicker.getCurrentDate();
                long startSetTime = startSetDate.getTime();
                // Either date being earlier than today rejects the whole choice; for example, with
                // today the 10th and the start on the 9th, the too-early toast shows and the
                // dialog stays open.
                if (mStartDatePicker.getCurrentDate().getTime() < startSetTime || mEndDatePicker.getCurrentDate().getTime() < startSetTime) {
                    Toast.makeText(mContxt, R.string.error_time_is_too_early, Toast.LENGTH_SHORT).show();
                    return;
                }

                //判断开始时间是否晚于终止时间
                if (mStartDatePicker.getCurrentDate().getTime()
                        > mEndDatePicker.getCurrentDate().getTime()) {
                    // Equal dates pass; only a start strictly after the end, for example start on
                    // the 12th and end on the 11th, is rejected.
                    Toast.makeText(mContxt, R.string.start_date_plus_end_date, Toast.LENGTH_SHORT).show();
                    return;
                }
                // The dialog is dismissed first; the callback then gets Dates read again from both
                // pickers.
                dismiss();
                if (onDateSettingCallback != null) {
                    onDateSettingCallback.dateSetting(mStartDatePicker.getCurrentDate(), mEndDatePicker.getCurrentDate());
                }
                break;
            default:
                break;
        }
    }

    /**
     * Empty, and it runs before init, when no view exists yet.
     */
    private void initData() {

    }

    /**
     * Marks one tab selected and colours it white while the other tab takes the title colour; the
     * pickers' visibility is switched in onClick, not here.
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
     * Copies the date's year, month (shifted to 1-based as in onClick) and day into the start
     * picker; the time of day is dropped.
     */
    public void setStartDate(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        mStartDatePicker.setYear(calendar.get(Calendar.YEAR));
        mStartDatePicker.setMonth(calendar.get(Calendar.MONDAY)+1);
        mStartDatePicker.setSelectedDay(calendar.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Does what setStartDate does, but for the end picker; for example, a Date in December sets
     * month 11 + 1 = 12.
     */
    public void setEndDate(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        mEndDatePicker.setYear(calendar.get(Calendar.YEAR));
        mEndDatePicker.setMonth(calendar.get(Calendar.MONDAY)+1);
        mEndDatePicker.setSelectedDay(calendar.get(Calendar.DAY_OF_MONTH));
    }


    /**
     * 时间设置回调接口
     */
    public interface OnDateSettingCallback {
        /**
         * Receives the start and end dates as read from the pickers after both checks have passed.
         */
        void dateSetting(Date startDate, Date endTime);
    }

    public OnDateSettingCallback getOnDateSettingCallback() {
        return onDateSettingCallback;
    }

    public void setOnDateSettingCallback(OnDateSettingCallback onDateSettingCallback) {
        this.onDateSettingCallback = onDateSettingCallback;
    }

}
