/*
 * Dialog that lets the user pick a start date and an end date on two wheel pickers and reports
 * them through OnDateRangeListener. initView inflates date_setting, styles both pickers alike and
 * routes clicks on the two tabs and the close and confirm buttons to onClick. The tabs show one
 * picker at a time, starting with the start picker, and switchTab keeps their selected state and
 * text colors in step. On confirm, the range is checked against today and for order before the
 * dialog closes and the listener is called.
 */
package com.velvara.bluetoothunlock.KeyManage.dialog;

import android.app.Dialog;
import android.content.Context;
import com.velvara.bluetoothunlock.R;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.aigestudio.wheelpicker.widgets.WheelDatePicker;
import com.velvara.bluetoothunlock.Utils.BleUtils;

import java.util.Calendar;
import java.util.Date;

public class DateRangeDialog extends Dialog implements View.OnClickListener {

    private WheelDatePicker startPicker;
    private TextView startTab;
    private WheelDatePicker endPicker;
    private TextView endTab;
    private ImageView closeButton;
    private ImageView confirmButton;
    private OnDateRangeListener listener;
    private Context context;

    /**
     * The whole view tree is built here, so setStartDate, setEndDate and setOnDateRangeListener
     * can be called right after construction, before the dialog is shown.
     */
    public DateRangeDialog(Context context) {
        super(context, R.style.myDialogActivity);
        this.context = context;
        initData();
        initView();
    }


    private void initView() {
        View root = View.inflate(getContext(), R.layout.date_setting, null);
        closeButton = root.findViewById(R.id.close);
        confirmButton = root.findViewById(R.id.sure);
        startTab = root.findViewById(R.id.start);
        endTab = root.findViewById(R.id.end);
        startPicker = root.findViewById(R.id.start_date_picker);
        endPicker = root.findViewById(R.id.end_date_picker);
        startTab.setSelected(true);
        endTab.setSelected(false);
        startPicker.setMinimumWidth(200);
        startPicker.setSelectedItemTextColor(getContext().getColor(R.color.date_selected_color));
        startPicker.setVisibleItemCount(3);
        startPicker.setItemTextColor(getContext().getColor(R.color.date_color));
        endPicker.setMinimumWidth(200);
        endPicker.setSelectedItemTextColor(getContext().getColor(R.color.date_selected_color));
        endPicker.setVisibleItemCount(3);
        endPicker.setItemTextColor(getContext().getColor(R.color.date_color));
        setContentView(root);
        getWindow().getAttributes().gravity = Gravity.CENTER;
        getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        startTab.setOnClickListener(this);
        endTab.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
    }

    /**
     * Only flips the tab highlights; onClick hides and shows the matching picker alongside it.
     */
    private void switchTab(boolean isStart) {
        if (isStart) {
            startTab.setSelected(true);
            endTab.setSelected(false);
            startTab.setTextColor(context.getResources().getColor(R.color.color_white));
            endTab.setTextColor(context.getResources().getColor(R.color.date_setting_title_text));
        } else {
            startTab.setSelected(false);
            endTab.setSelected(true);
            startTab.setTextColor(context.getResources().getColor(R.color.date_setting_title_text));
            endTab.setTextColor(context.getResources().getColor(R.color.color_white));
        }
    }

    private void initData() {

    }

    public void setOnDateRangeListener(OnDateRangeListener listener) {
        this.listener = listener;
    }

    /**
     * Calendar.MONTH counts from 0, hence the +1: a date in March gives 2 and the picker gets 3.
     */
    public void setEndDate(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        endPicker.setYear(calendar.get(Calendar.YEAR));
        endPicker.setMonth(calendar.get(Calendar.MONTH) + 1);
        endPicker.setSelectedDay(calendar.get(Calendar.DATE));
    }

    /**
     * Same conversion as setEndDate, applied to the start picker.
     */
    public void setStartDate(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        startPicker.setYear(calendar.get(Calendar.YEAR));
        startPicker.setMonth(calendar.get(Calendar.MONTH) + 1);
        startPicker.setSelectedDay(calendar.get(Calendar.DATE));
    }

    @Override
    public void onClick(View v) {
        // Any click that BleUtils.isRapidClick reports as too quick is dropped, including close.
        if (BleUtils.isRapidClick()) {
            return;
        }
        switch (v.getId()) {
            case R.id.close:
                dismiss();
                break;
            case R.id.sure:
                Calendar calendar = Calendar.getInstance();
                // A throwaway picker set to today's year, month and day gives a reference time
                // built the same way as the two selections, so all three are compared on equal
                // terms.
                WheelDatePicker today = new WheelDatePicker(getContext());
                today.setYear(calendar.get(Calendar.YEAR));
                today.setMonth(calendar.get(Calendar.MONTH) + 1);
                today.setSelectedDay(calendar.get(Calendar.DATE));
                long currentTime = today.getCurrentDate().getTime();
                // A start or end before that reference is refused; a date equal to today passes
                // because the check is strictly less-than.
                if (startPicker.getCurrentDate().getTime() < currentTime || endPicker.getCurrentDate().getTime() < currentTime) {
                    Toast.makeText(context, R.string.error_time_is_too_early, Toast.LENGTH_SHORT).show();
                    return;
                }
                // Start and end may fall on the same day; only a start later than the end is
                // refused.
                if (startPicker.getCurrentDate().getTime() > endPicker.getCurrentDate().getTime()) {
                    Toast.makeText(context, R.string.start_date_plus_end_date, Toast.LENGTH_SHORT).show();
                    return;
                }
                // The dialog closes before the listener runs; with no listener set, confirm just
                // closes it.
                dismiss();
                if (listener != null) {
                    listener.onDateRangeSelected(startPicker.getCurrentDate(), endPicker.getCurrentDate());
                }
                break;
            case R.id.start:
                switchTab(true);
                startPicker.setVisibility(View.VISIBLE);
                endPicker.setVisibility(View.GONE);
                break;
            case R.id.end:
                switchTab(false);
                startPicker.setVisibility(View.GONE);
                endPicker.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Receives the two dates read from the pickers once both checks pass.
     */
    public interface OnDateRangeListener {
        void onDateRangeSelected(Date start, Date end);
    }
}
