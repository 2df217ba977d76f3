/*
 * Dialog for choosing a start and an end time of day, each from an hour wheel and a minute wheel,
 * and reporting them as HH:mm strings through OnTimeRangeListener. initView inflates time_setting,
 * styles the four pickers identically and sends clicks on the two tabs, close and confirm to
 * onClick. The tabs show either the start pair or the end pair, starting with start, while
 * switchTab keeps the tab highlights in step. setStartTime and setEndTime preload the wheels from
 * HH:mm text, and confirm checks the order before closing and calling the listener.
 */
package com.velvara.bluetoothunlock.KeyManage.dialog;

import android.app.Dialog;
import android.content.Context;
import com.velvara.bluetoothunlock.R;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velvara.bluetoothunlock.Utils.BleUtils;
import com.velvara.bluetoothunlock.Widget.WheelHourPicker;
import com.velvara.bluetoothunlock.Widget.WheelMinutePicker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TimeRangeDialog extends Dialog implements View.OnClickListener {

    private WheelHourPicker startHourPicker;
    private WheelMinutePicker startMinutePicker;
    private WheelHourPicker endHourPicker;
    private WheelMinutePicker endMinutePicker;
    private TextView startTab;
    private TextView endTab;
    private ImageView closeButton;
    private ImageView confirmButton;
    private OnTimeRangeListener listener;
    /**
     * Containers for each side's hour and minute wheels; onClick shows one and hides the other.
     */
    private LinearLayout startLayout;
    private LinearLayout endLayout;
    private Context context;

    /**
     * All views are built in the constructor, so the setters work before show().
     */
    public TimeRangeDialog(Context context) {
        super(context, R.style.myDialogActivity);
        this.context = context;
        initView();
    }

    private void initView() {
        View root = View.inflate(getContext(), R.layout.time_setting, null);
        closeButton = root.findViewById(R.id.close);
        confirmButton = root.findViewById(R.id.sure);
        startTab = root.findViewById(R.id.start);
        endTab = root.findViewById(R.id.end);
        startHourPicker = root.findViewById(R.id.start_hour);
        startMinutePicker = root.findViewById(R.id.start_minute);
        endHourPicker = root.findViewById(R.id.end_hour);
        endMinutePicker = root.findViewById(R.id.end_minute);
        startLayout = root.findViewById(R.id.start_time);
        endLayout = root.findViewById(R.id.end_time);
        startTab.setSelected(true);
        endTab.setSelected(false);
        startHourPicker.setMinimumWidth(200);
        startHourPicker.setSelectedItemTextColor(getContext().getColor(R.color.date_selected_color));
        startHourPicker.setVisibleItemCount(3);
        startHourPicker.setItemTextColor(getContext().getColor(R.color.date_color));
        startMinutePicker.setMinimumWidth(200);
        startMinutePicker.setSelectedItemTextColor(getContext().getColor(R.color.date_selected_color));
        startMinutePicker.setVisibleItemCount(3);
        startMinutePicker.setItemTextColor(getContext().getColor(R.color.date_color));
        endHourPicker.setMinimumWidth(200);
        endHourPicker.setSelectedItemTextColor(getContext().getColor(R.color.date_selected_color));
        endHourPicker.setVisibleItemCount(3);
        endHourPicker.setItemTextColor(getContext().getColor(R.color.date_color));
        endMinutePicker.setMinimumWidth(200);
        endMinutePicker.setSelectedItemTextColor(getContext().getColor(R.color.date_selected_color));
        endMinutePicker.setVisibleItemCount(3);
        endMinutePicker.setItemTextColor(getContext().getColor(R.color.date_color));
        setContentView(root);
        getWindow().getAttributes().gravity = Gravity.CENTER;
        getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        startTab.setOnClickListener(this);
        endTab.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
    }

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

    public void setOnTimeRangeListener(OnTimeRangeListener listener) {
        this.listener = listener;
    }

    /**
     * Parses HH:mm text in the default time zone, which Calendar also uses, so HOUR_OF_DAY and
     * MINUTE come back as written, e.g. "18:30" gives 18 and 30. Text that cannot be parsed only
     * prints a stack trace and leaves the end wheels unchanged.
     */
    public void setEndTime(String time) {
        SimpleDateFormat format = new SimpleDateFormat("HH:mm");
        try {
            Date date = format.parse(time);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            endHourPicker.setSelectHour(calendar.get(Calendar.HOUR_OF_DAY));
            endMinutePicker.setSelectMinute(calendar.get(Calendar.MINUTE));

        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same parsing as setEndTime, applied to the start wheels.
     */
    public void setStartTime(String time) {
        SimpleDateFormat format = new SimpleDateFormat("HH:mm");
        try {
            Date date = format.parse(time);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            startHourPicker.setSelectHour(calendar.get(Calendar.HOUR_OF_DAY));
            startMinutePicker.setSelectMinute(calendar.get(Calendar.MINUTE));

        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        // Clicks that BleUtils.isRapidClick flags are ignored, whichever button was hit.
        if (BleUtils.isRapidClick()) {
            return;
        }
        switch (v.getId()) {
            case R.id.close:
                dismiss();
                break;
            case R.id.sure:
                // Hour and minute are joined with a colon and parsed, e.g. 9 and 5 give "9:5",
                // which parses to 09:05; formatting them back below gives the listener zero-padded
                // strings.
                SimpleDateFormat format = new SimpleDateFormat("HH:mm");
                try {
                    Date start = format.parse(startHourPicker.getSelectHour() + ":" + startMinutePicker.getSelectMinute());
                    Date end = format.parse(endHourPicker.getSelectHour() + ":" + endMinutePicker.getSelectMinute());
                    // Both times fall on the same base day, so this compares time of day only: a
                    // range that crosses midnight, such as 22:00 to 06:00, is refused, while equal
                    // times pass.
                    if (start.getTime() > end.getTime()) {
                        Toast.makeText(context, R.string.start_time_plus_end_time, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The dialog closes before the listener is called; without a listener, confirm
                    // just closes it.
                    dismiss();
                    if (listener != null) {
                        listener.onTimeRangeSelected(format.format(start), format.format(end));
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                break;
            case R.id.start:
                switchTab(true);
                // Only the start wheels stay visible; the end wheels keep their selection while
                // hidden.
                startLayout.setVisibility(View.VISIBLE);
                endLayout.setVisibility(View.GONE);
                break;
            case R.id.end:
                switchTab(false);
                startLayout.setVisibility(View.GONE);
                endLayout.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Gets the start and end as zero-padded HH:mm strings, with the start never later than the
     * end.
     */
    public interface OnTimeRangeListener {
        void onTimeRangeSelected(String start, String end);
    }
}
