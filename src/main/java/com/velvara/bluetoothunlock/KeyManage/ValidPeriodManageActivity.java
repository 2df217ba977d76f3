/*
 * Edits a user's validity period and hands it back to the calling screen as result extras.
 * onCreate runs initData before initViews, because initViews reads the operation code, the passed
 * UserInfo and the date format that initData sets. The chosen mode lives only in
 * permanentCheckView's visibility. The date range, time range and weekday choices live in view
 * text and selected states: dialog callbacks, weekday taps and updateUI write them, and saveResult
 * reads them back. Leaving through the back key, the back icon or the toolbar home item runs
 * validateSelection, and only when it passes does it call saveResult and then finish.
 */
package com.velvara.bluetoothunlock.KeyManage;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velvara.bluetoothunlock.Base.BaseActivity;
import com.velvara.bluetoothunlock.KeyManage.Bean.UserInfo;
import com.velvara.bluetoothunlock.KeyManage.dialog.DateRangeDialog;
import com.velvara.bluetoothunlock.KeyManage.dialog.TimeRangeDialog;
import com.velvara.bluetoothunlock.R;
import com.velvara.bluetoothunlock.Utils.BleUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Valid period management screen.
 *
 * <p>Lets the user choose a permanent validity, or a temporary one made of a
 * date range, a time-of-day range and a set of weekdays.</p>
 */
public class ValidPeriodManageActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Stays 1 when the intent has no "key_operation" extra. Only the value 2 makes initData load a
     * UserInfo from the intent.
     */
    private int operation = 1;  //from extra
    //有效周
    private TextView dayView1;
    /**
     * dayView1 through dayView7 are Sunday through Saturday in that order. The number in the name
     * is the digit saveResult writes for that day and is one more than the weekMask bit updateUI
     * reads for it.
     */
    private TextView dayView2;
    private TextView dayView3;
    private TextView dayView4;
    private TextView dayView5;
    private TextView dayView6;
    private TextView dayView7;

    private RelativeLayout permanentLayout;   //长期
    /**
     * Its visibility is the only record of the chosen mode: VISIBLE means permanent. saveResult
     * and validateSelection both test it.
     */
    private ImageView permanentCheckView;
    private RelativeLayout temporaryLayout;   //临时
    private ImageView temporaryCheckView;

    private RelativeLayout periodLayout;
    private TextView periodDateView;
    private RelativeLayout timeLayout;
    private TextView periodTimeView;


    /**
     * Holds the temporary-only controls for the date range, time range and weekdays.
     */
    private LinearLayout serviceAreaLayout;
    private UserInfo userInfo; //user info
    /**
     * Built in initData from a string resource and used to show the date range. saveResult and the
     * date-range click split that text on "-" and parse it with the same pattern, so the pattern's
     * output must not itself contain a hyphen.
     */
    private SimpleDateFormat dateFormat;
    private DateRangeDialog dateRangeDialog;
    private TimeRangeDialog timeRangeDialog;

    private void initViews() {
        ImageView backImageView = (ImageView) findViewById(R.id.iv_back);
        backImageView.setOnClickListener(this);
        serviceAreaLayout = (LinearLayout)findViewById(R.id.ll_service_area);

        permanentLayout = findViewById(R.id.rl_service_permanent);
        temporaryLayout = findViewById(R.id.rl_service_temporary);
        temporaryCheckView = findViewById(R.id.iv_service_temporary);
        permanentCheckView = findViewById(R.id.iv_service_permanent);
        periodLayout = findViewById(R.id.rl_period_center);
        periodDateView = findViewById(R.id.tv_period_date);  //开始和结束日期
        timeLayout = findViewById(R.id.rl_time_center);
        periodTimeView = findViewById(R.id.tv_period_time);
        dayView1 = findViewById(R.id.tv_sunday);
        dayView2 = findViewById(R.id.tv_monday);
        dayView3 = findViewById(R.id.tv_tuesday);
        dayView4 = findViewById(R.id.tv_wednesday);
        dayView5 = findViewById(R.id.tv_thursday);
        dayView6 = findViewById(R.id.tv_friday);
        dayView7 = findViewById(R.id.tv_saturday);

        // New users (operation 1) and users already on a permanent period open in permanent mode.
        // That branch still fills the weekdays and a one-week date range, so switching to
        // temporary shows ready defaults. Otherwise the stored dates, times and weekday mask are
        // shown.
        if (operation == 1 || userInfo.getPeriodType() == 0) {
            // 新建用户或当前用户已是永久权限—显示永久，默认选中全部星期和一周的日期
            permanentCheckView.setVisibility(View.VISIBLE);
            temporaryCheckView.setImageDrawable(getResources().getDrawable(R.drawable.circle_unselected_button));
            serviceAreaLayout.setVisibility(View.GONE);
            selectedAll();
        } else {
            // 已有临时权限，读取用户填入的数据
            serviceAreaLayout.setVisibility(View.VISIBLE);
            permanentCheckView.setVisibility(View.GONE);
            temporaryCheckView.setVisibility(View.VISIBLE);
            temporaryCheckView.setImageDrawable(getResources().getDrawable(R.drawable.circle_checked_button));
            updateUI(userInfo);
        }

        periodLayout.setOnClickListener(this);
        timeLayout.setOnClickListener(this);
        temporaryLayout.setOnClickListener(this);
        permanentLayout.setOnClickListener(this);
        temporaryLayout.setOnClickListener(this);
        dayView1.setOnClickListener(this);
        dayView2.setOnClickListener(this);
        dayView3.setOnClickListener(this);
        dayView4.setOnClickListener(this);
        dayView5.setOnClickListener(this);
        dayView6.setOnClickListener(this);
        dayView7.setOnClickListener(this);
        // The dialogs exist only after this call, so the date and time branches of onClick depend
        // on initViews having finished.
        initDialog();
    }

    /**
     * Builds the result intent. Permanent mode puts only key_period_type 0. Temporary mode puts
     * type 1, the date and time texts, and the weekdays as space-separated digits with a trailing
     * space. For example, Sunday, Monday and Saturday give "1 2 7 ".
     */
    private void saveResult() {
        Intent intent = new Intent();
        if (permanentCheckView.getVisibility() == View.VISIBLE) {
            intent.putExtra("key_period_type", 0);
        } else {
            intent.putExtra("key_period_type", 1);
            intent.putExtra("key_validity_period", periodDateView.getText().toString().trim());
            intent.putExtra("key_validity_time", periodTimeView.getText().toString().trim());
            StringBuilder stringBuilder = new StringBuilder();
            if (dayView1.isSelected()) {
                stringBuilder.append("1 ");
            }
            if (dayView2.isSelected()) {
                stringBuilder.append("2 ");
            }
            if (dayView3.isSelected()) {
                stringBuilder.append("3 ");
            }
            if (dayView4.isSelected()) {
                stringBuilder.append("4 ");
            }
            if (dayView5.isSelected()) {
                stringBuilder.append("5 ");
            }
            if (dayView6.isSelected()) {
                stringBuilder.append("6 ");
            }
            if (dayView7.isSelected()) {
                stringBuilder.append("7 ");
            }
            long l_current = System.currentTimeMillis();
            try {
                // The shown text is start and end joined by "-", as showDateRange writes it. If
                // parsing fails, the catch below leaves out both key_is_in_valid_period and
                // key_validity_week, while the type, date and time extras are still set.
                String[] temp = periodDateView.getText().toString().trim().split("-");
                Date date_1;
                Date date_2;
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat(getResources().getString(R.string.time_format_yyyyMMdd));
                date_1 = simpleDateFormat.parse(temp[0]);
                date_2 = simpleDateFormat.parse(temp[1]);
                long startDate = date_1.getTime();
                long endDate = date_2.getTime();

                // still counted as valid within a fixed margin after the end date
                if (l_current > (endDate + 86399000L)) {
                    intent.putExtra("key_is_in_valid_period", false);
                } else {
                    intent.putExtra("key_is_in_valid_period", true);
                }

                intent.putExtra("key_validity_week", stringBuilder.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // RESULT_OK is set in every case, including when the date parse above failed.
        setResult(RESULT_OK, intent);
    }

    /**
     * In temporary mode at least one weekday must be selected.
     */
    private boolean validateSelection() {
        // Permanent mode passes without looking at the weekdays. In temporary mode, having no day
        // selected shows a toast and keeps the screen open.
        boolean isPermanent = permanentCheckView.getVisibility() == View.VISIBLE;
        if (!isPermanent) {
            // 临时模式：至少要勾一天星期
            if (!dayView1.isSelected() && !dayView2.isSelected() && !dayView3.isSelected()
                    && !dayView4.isSelected() && !dayView5.isSelected() && !dayView6.isSelected()
                    && !dayView7.isSelected()) {
                Toast.makeText(this, R.string.error_select_service_week, Toast.LENGTH_SHORT).show();
                return false;
            }
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // When validation fails, super is not called, so the back key is swallowed and the user
        // stays on the screen.
        if (validateSelection()) {
            saveResult();
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        // The rapid-click guard covers every branch below, so quick repeated taps on weekdays or
        // on the back icon are dropped.
        if (BleUtils.isRapidClick()) return;
        switch (v.getId()) {
            // Each weekday tap only flips that day's selected state. Switching mode below leaves
            // those states as they are.
            case R.id.tv_friday:
                dayView6.setSelected(!dayView6.isSelected());
                break;
            case R.id.tv_monday:
                dayView2.setSelected(!dayView2.isSelected());
                break;
            case R.id.tv_tuesday:
                dayView3.setSelected(!dayView3.isSelected());
                break;
            case R.id.tv_wednesday:
                dayView4.setSelected(!dayView4.isSelected());
                break;
            case R.id.tv_thursday:
                dayView5.setSelected(!dayView5.isSelected());
                break;
            case R.id.tv_saturday:
                dayView7.setSelected(!dayView7.isSelected());
                break;
            case R.id.tv_sunday:
                dayView1.setSelected(!dayView1.isSelected());
                break;
            case R.id.iv_back:
                if (validateSelection()) {
                    saveResult();
                    finish();
                }
                break;
            case R.id.rl_service_permanent:
                // INVISIBLE keeps the temporary area's space in the layout, unlike the GONE used
                // in initViews. temporaryCheckView stays visible with the unselected image, so
                // only permanentCheckView's visibility marks the mode.
                serviceAreaLayout.setVisibility(View.INVISIBLE);
                permanentCheckView.setVisibility(View.VISIBLE);
                temporaryCheckView.setImageDrawable(getResources().getDrawable(R.drawable.circle_unselected_button));
                break;
            case R.id.rl_service_temporary:
                // The temporary fields come back with whatever values they last held.
                serviceAreaLayout.setVisibility(View.VISIBLE);
                permanentCheckView.setVisibility(View.GONE);
                temporaryCheckView.setVisibility(View.VISIBLE);
                temporaryCheckView.setImageDrawable(getResources().getDrawable(R.drawable.circle_checked_button));
                break;
            case R.id.rl_period_center:
                // Seeds the dialog with the currently shown range. If the text does not split and
                // parse into two dates, the exception is caught and no dialog opens.
                try {
                    String[] temp;
                    temp=periodDateView.getText().toString().trim().split("-");
                    Date date_1;
                    Date date_2;
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat(getResources().getString(R.string.time_format_yyyyMMdd));
                    date_1 = simpleDateFormat.parse(temp[0]);
                    date_2 = simpleDateFormat.parse(temp[1]);
                    dateRangeDialog.setStartDate(date_1);
                    dateRangeDialog.setEndDate(date_2);
                    dateRangeDialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.rl_time_center:
                try {
                    // The text is split on "~", the separator used by showTimeRange and updateUI.
                    // Text without "~" throws on temp[1], the exception is caught, and no dialog
                    // opens.
                    String[] temp = periodTimeView.getText().toString().trim().split("~");
                    timeRangeDialog.setStartTime(temp[0]);
                    timeRangeDialog.setEndTime(temp[1]);
                    timeRangeDialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_valid_period_manage);
        BleUtils.setStatusBarColor(this, R.color.tab_bg_color);
        // Must run before initViews, which reads operation, userInfo and dateFormat.
        initData();
        initViews();
    }

    /**
     * The listeners route picked ranges into showDateRange and showTimeRange. These rewrite the
     * views that saveResult reads later.
     */
    private void initDialog() {
        dateRangeDialog = new DateRangeDialog(this);
        timeRangeDialog = new TimeRangeDialog(this);
        dateRangeDialog.setOnDateRangeListener(new DateRangeDialog.OnDateRangeListener() {
            @Override
            public void onDateRangeSelected(Date startDate, Date endDate) {
                showDateRange(startDate, endDate);
            }
        });
        timeRangeDialog.setOnTimeRangeListener(new TimeRangeDialog.OnTimeRangeListener() {
            @Override
            public void onTimeRangeSelected(String startTime, String endTime) {
                showTimeRange(startTime, endTime);
            }
        });
    }

    /**
     * 显示选中的日期范围及对应的星期
     */
    private void showDateRange(Date start, Date end) {
        // A new date range also resets the weekdays to the days it covers, discarding any days
        // toggled by hand.
        SimpleDateFormat fmt = this.dateFormat;
        periodDateView.setText(fmt.format(start) + "-" + fmt.format(end));
        showSelectedWeeks(start, end);
    }

    /**
     * 显示选中的时间段
     */
    private void showTimeRange(String startTime, String endTime) {
        periodTimeView.setText(startTime + "~" + endTime);
    }

    private void selectedAll() {
        dayView1.setSelected(true);
        dayView2.setSelected(true);
        dayView3.setSelected(true);
        dayView4.setSelected(true);
        dayView5.setSelected(true);
        dayView6.setSelected(true);
        dayView7.setSelected(true);

        // Default validity period: from now until one week later
        Date today = new Date();
        // 604800000 ms is 7 × 86400000, so the range ends seven days after today at the same clock
        // time.
        Date oneWeekLater = new Date(today.getTime() + 604800000L);
        showDateRange(today, oneWeekLater);
    }

    /**
     * 根据起止日期所包含的天高亮对应的星期
     */
    private void showSelectedWeeks(Date start, Date end) {
        // 先全部置灰，再按范围高亮
        dayView1.setSelected(false);
        dayView2.setSelected(false);
        dayView3.setSelected(false);
        dayView4.setSelected(false);
        dayView5.setSelected(false);
        dayView6.setSelected(false);
        dayView7.setSelected(false);

        // Steps one day at a time from start to end, both ends included. For example, Monday 00:00
        // to Wednesday 00:00 visits Monday, Tuesday and Wednesday, so any span of six days or more
        // selects all seven days.
        long startMs = start.getTime() + 1;
        long endMs = end.getTime() + 1;

        for (long t = startMs; t <= endMs; t += 86400000) {
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(t);
            switch (c.get(Calendar.DAY_OF_WEEK)) {
                case Calendar.SUNDAY:    dayView1.setSelected(true); break;
                case Calendar.MONDAY:    dayView2.setSelected(true); break;
                case Calendar.TUESDAY:   dayView3.setSelected(true); break;
                case Calendar.WEDNESDAY: dayView4.setSelected(true); break;
                case Calendar.THURSDAY:  dayView5.setSelected(true); break;
                case Calendar.FRIDAY:    dayView6.setSelected(true); break;
                case Calendar.SATURDAY:  dayView7.setSelected(true); break;
            }
        }
    }

    /**
     * Parses the stored start and end with "yyyy-MM-dd HH:mm:ss", then shows them in dateFormat.
     * Weekdays here come from the weekMask, not from the date range as in showDateRange. A
     * ParseException on the start date leaves every view unchanged.
     */
    private void updateUI(UserInfo userInfo) {
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            Date start = fmt.parse(userInfo.getStartDate());
            Date end = fmt.parse(userInfo.getEndDate());
            SimpleDateFormat dateFmt = this.dateFormat;
            periodDateView.setText(dateFmt.format(start) + "-" + dateFmt.format(end));
            periodTimeView.setText(userInfo.getStartTime() + "~" + userInfo.getEndTime());
            // 全部置灰
            dayView1.setSelected(false);
            dayView2.setSelected(false);
            dayView3.setSelected(false);
            dayView4.setSelected(false);
            dayView5.setSelected(false);
            dayView6.setSelected(false);
            dayView7.setSelected(false);

            int weekMask = userInfo.getWeekMask();

            // 用 %08d 格式化为 8 位二进制字符串（高位补零）
            String weekBinaryString = String.format("%08d", Integer.parseInt(Integer.toBinaryString(weekMask)));

            // charAt(7) is bit 0 and maps through case 1 to Sunday, down to charAt(1), bit 6,
            // which maps through case 7 to Saturday. charAt(0), bit 7, is never read. With
            // "01000001" only Sunday and Saturday end up selected.
            for (int i = 7; i > 0; i--) {
                int flag = Integer.parseInt(weekBinaryString.charAt(i) + "");

                switch (8 - i) {
                    // 周
                    case 1:
                        if (flag == 1) {
                            dayView1.setSelected(true);
                        }
                        break;
                    case 2:
                        if (flag == 1) {
                            dayView2.setSelected(true);
                        }
                        break;
                    case 3:
                        if (flag == 1) {
                            dayView3.setSelected(true);
                        }
                        break;
                    case 4:
                        if (flag == 1) {
                            this.dayView4.setSelected(true);
                        }
                        break;
                    case 5:
                        if (flag == 1) {
                            this.dayView5.setSelected(true);
                        }
                        break;
                    case 6:
                        if (flag == 1) {
                            this.dayView6.setSelected(true);
                        }
                        break;
                    case 7:
                        if (flag == 1) {
                            this.dayView7.setSelected(true);
                        }
                        break;
                }
            }

        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    private void initData() {
        if(getIntent() != null) {
            // A missing extra leaves operation at 1, the new-user path, and userInfo is then never
            // loaded.
            operation = getIntent().getIntExtra("key_operation", 1);
            if(operation == 2) {
                userInfo = getIntent().getParcelableExtra("key_user_info");
            }
        }
        dateFormat = new SimpleDateFormat(getResources().getString(R.string.time_format_yyyyMMdd));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home item gets the same validate, save and finish path as the back key. Unlike
        // onBackPressed, super is called here whether or not validation passed.
        int id = item.getItemId();
        if (id == android.R.id.home) {
            if (validateSelection()) {
                saveResult();
                finish();
            }
        }
        return super.onOptionsItemSelected(item);
    }

}
