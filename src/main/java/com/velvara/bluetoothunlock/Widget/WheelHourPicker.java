/*
 * A WheelPicker listing the hours 0 to 23, where each position holds its own hour, so a position
 * and an hour are used interchangeably. It opens on the current hour at construction and keeps
 * selectedHour in step with the wheel through an item selected listener; setSelectHour moves the
 * wheel.
 */
package com.velvara.bluetoothunlock.Widget;

import android.content.Context;
import android.util.AttributeSet;

import com.aigestudio.wheelpicker.WheelPicker;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class WheelHourPicker extends WheelPicker
{
    private List<Integer> hours = new ArrayList<>();
    private Calendar calendar = Calendar.getInstance();
    private int selectedHour = calendar.get(Calendar.HOUR_OF_DAY);

    public WheelHourPicker(Context context)
    {
        this(context, null);
    }

    public WheelHourPicker(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        // The list is filled after super returns, since field initializers such as hours run only
        // then.
        fillHours();
        applySelection();

        setOnItemSelectedListener(new WheelPicker.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(WheelPicker picker, Object data, int position)
            {
                selectedHour = hours.get(position);
            }
        });
    }

    private void fillHours()
    {
        for (int i = 0; i <= 23; i++)
        {
            hours.add(i);
        }
        setData(hours);
    }

    private void applySelection()
    {
        setSelectedItemPosition(selectedHour);
    }

    public int getSelectHour()
    {
        return selectedHour;
    }

    /**
     * The hour is used directly as the wheel position, so it must be 0 to 23.
     */
    public void setSelectHour(int hour)
    {
        this.selectedHour = hour;
        applySelection();
    }
}
