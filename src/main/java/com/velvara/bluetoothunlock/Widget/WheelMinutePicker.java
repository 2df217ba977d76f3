/*
 * A WheelPicker listing the minutes 0 to 59, where each position holds its own minute, so a
 * position and a minute are used interchangeably. It opens on the current minute at construction
 * and keeps selectedMinute in step with the wheel through an item selected listener;
 * setSelectMinute moves the wheel.
 */
package com.velvara.bluetoothunlock.Widget;

import android.content.Context;
import android.util.AttributeSet;

import com.aigestudio.wheelpicker.WheelPicker;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class WheelMinutePicker extends WheelPicker
{
    private List<Integer> minutes = new ArrayList<>();
    private Calendar calendar = Calendar.getInstance();
    private int selectedMinute = calendar.get(Calendar.MINUTE);

    public WheelMinutePicker(Context context)
    {
        this(context, null);
    }

    public WheelMinutePicker(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        // The list is filled after super returns, since field initializers such as minutes run
        // only then.
        fillMinutes();
        applySelection();

        setOnItemSelectedListener(new WheelPicker.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(WheelPicker picker, Object data, int position)
            {
                selectedMinute = minutes.get(position);
            }
        });
    }

    private void fillMinutes()
    {
        for (int i = 0; i <= 59; i++)
        {
            minutes.add(i);
        }
        setData(minutes);
    }

    private void applySelection()
    {
        setSelectedItemPosition(selectedMinute);
    }

    public int getSelectMinute()
    {
        return selectedMinute;
    }

    /**
     * The minute is used directly as the wheel position, so it must be 0 to 59.
     */
    public void setSelectMinute(int minute)
    {
        this.selectedMinute = minute;
        applySelection();
    }
}
