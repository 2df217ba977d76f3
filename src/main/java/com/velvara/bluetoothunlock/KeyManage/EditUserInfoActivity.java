/*
 * Edits one lock user entry (its name and validity period) and deletes or unbinds it by queuing
 * encrypted BLE commands on the shared key-manager connection. The start intent supplies the user,
 * an entry type, the key and a current-BLE flag. onClick and the two dialogs send commands, and
 * handleUserManagerIntent receives the replies and chains them: after the name-change reply (55),
 * a validity-period command (60) follows whenever a period was chosen, and the final reply
 * finishes the activity. Period choices come back from ValidPeriodManageActivity through
 * onActivityResult and are held in fields until sent. Unbinding the phone's own Bluetooth entry is
 * guarded by a six-second timer whose broadcast completes the unbind locally.
 */
package com.velvara.bluetoothunlock.KeyManage;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import com.velvara.bluetoothunlock.R;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velvara.bluetoothunlock.Base.BaseActivity;
import com.velvara.bluetoothunlock.Ble4thApplication;
import com.velvara.bluetoothunlock.KeyManage.Bean.UserInfo;
import com.velvara.bluetoothunlock.Main.Beans.KeyBean;
import com.velvara.bluetoothunlock.Main.MainActivity;
import com.velvara.bluetoothunlock.Main.command.CommandBuilder;
import com.velvara.bluetoothunlock.Main.command.EncryptedCommand;
import com.velvara.bluetoothunlock.Main.command.SilentCommand;
import com.velvara.bluetoothunlock.Manager.DB.DeviceBean;
import com.velvara.bluetoothunlock.Manager.DB.DeviceDbHelper;
import com.velvara.bluetoothunlock.Utils.AppLog;
import com.velvara.bluetoothunlock.Utils.BleUtils;
import com.velvara.bluetoothunlock.Utils.PreferenceUtils;
import com.velvara.bluetoothunlock.Widget.BaseDialog;
import com.velvara.bluetoothunlock.Widget.ConfirmDialog;
import com.velvara.bluetoothunlock.Widget.DiscardChangesDialog;
import com.velvara.bluetoothunlock.Widget.InputLimitWatcher;
import com.velvara.bluetoothunlock.ble.DeviceConnection;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class EditUserInfoActivity extends BaseActivity implements View.OnClickListener
{
    private static final String TAG = EditUserInfoActivity.class.getSimpleName();

    /**
     * Entry kinds received in the "type" extra. They are passed as-is into the command builders
     * and pick the title text. The delete branch in onClick compares against the literal 3, which
     * must stay equal to TYPE_UNBIND_BLUETOOTH.
     */
    private static final int TYPE_BIND = 0;
    private static final int TYPE_UNBIND_SELF_KEY = 1;
    private static final int TYPE_UNBIND_BLUETOOTH = 3;
    private static final int TYPE_MODIFY_USER_INFO = 2;

    /**
     * Six seconds after an own-Bluetooth unbind is queued, timeoutRunnable fires unless
     * handleUnbindDone cancelled it first.
     */
    private static final int DELAY_TIMEOUT_UNBIND_BLUETOOTH = 1000 * 6;

    private EditText nameInput;
    private Button saveButton;
    private Button deleteButton;
    private ProgressBar progressBar;
    private RelativeLayout validPeriodLayout;
    private UserInfo userInfo;
    /**
     * Read from the start intent in initData, defaulting to 0 (TYPE_BIND) when the extra is
     * missing.
     */
    private int type = TYPE_BIND;
    private ConfirmDialog confirmDialog;
    private DiscardChangesDialog discardDialog;
    private InputMethodManager inputMethodManager;
    private int pendingType;
    private DeviceConnection bleManager;
    private KeyBean keyBean;
    private TextView titleView;

    /**
     * 有效期
     */
    private TextView validPeriodView;
    /**
     * Period choice returned from ValidPeriodManageActivity: 0 for a long period, 1 for a dated
     * period. -1 means nothing was chosen, so sendValidPeriodCmd just finishes and the 55 reply
     * does not chain a period command.
     */
    private int periodType = -1;
    /**
     * "start-end" date text split on '-' and parsed with the time_period_format resource. Empty
     * means no new dated period was chosen, and sendValidPeriodCmd then reuses the dates stored in
     * userInfo.
     */
    private String validityPeriod = "";
    private String validityTime = "";
    /**
     * Week selection text sent unchanged to buildValidPeriodCommand and stored through
     * CommandBuilder.formatWeek after a successful 60 reply.
     */
    private String validityWeek = "00000000";
    private boolean inValidPeriod = false;
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * True when the entry being deleted belongs to the currently connected Bluetooth key. A
     * successful 56 reply then runs the full local unbind instead of just returning a result.
     */
    private boolean currentBle = false;
    /**
     * Set only by sendUnbindCmd and cleared in handleUnbindDone. The error receiver acts on the
     * timeout broadcast only while this is true, so a timeout arriving after completion is
     * ignored.
     */
    private boolean unbindPending = false;

    /**
     * Queues a command coded 56 carrying type and userId. When the key is enabled, the command is
     * also marked ready with type 14 and subtype 56. The payload depends on the device type looked
     * up by MAC address, so the key's device must be in the database.
     */
    private void sendUserCmd(int type, String userId)
    {
        EncryptedCommand cmd = new EncryptedCommand(this, 56, keyBean.getAddress());
        if (keyBean.isEnabled())
        {
            cmd.setReady(true);
            cmd.setType((byte) 14);
            cmd.setSubType((byte) 56);
        }
        DeviceBean bean = DeviceDbHelper.getInstance().findByMacAddress(keyBean.getAddress());
        cmd.setAddress(keyBean.getAddress());
        cmd.setData(CommandBuilder.buildUserCommand(type, userId, bean.getDeviceType()));
        bleManager.enqueue(cmd);
    }

    /**
     * Same construction as sendUserCmd but coded 55 with the new name in the payload. The reply is
     * handled in handleUserManagerIntent's 55 branch.
     */
    private void sendModifyUserInfoCmd(int type, String userId, String name) throws UnsupportedEncodingException
    {
        AppLog.debug(TAG, "sendModifyUserInfoCmd type: " + type + " userId: " + userId + " name: " + name);
        EncryptedCommand cmd = new EncryptedCommand(this, 55, keyBean.getAddress());
        if (keyBean.isEnabled())
        {
            cmd.setReady(true);
            cmd.setType((byte) 14);
            cmd.setSubType((byte) 55);
        }
        DeviceBean bean = DeviceDbHelper.getInstance().findByMacAddress(keyBean.getAddress());
        cmd.setAddress(keyBean.getAddress());
        cmd.setData(CommandBuilder.buildModifyUserCommand(type, userId, name, bean.getDeviceType()));
        bleManager.enqueue(cmd);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_layout);
        BleUtils.setStatusBarColor(this, R.color.color_white);
        initData();
        initViews();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * Drives the back handling. The name is compared with the stored name, and when the user has a
     * validity period, the displayed period text is compared with the text describeFlags rebuilds
     * from the stored period type and week. Any difference means unsaved edits.
     */
    private boolean isInfoChanged()
    {
        if (!nameInput.getText().toString().equals(userInfo.getName()))
            return true;
        if (userInfo.hasValidPeriod())
        {
            String s = BleUtils.describeFlags(this, userInfo.getPeriodType(), userInfo.getValidWeek());
            String s2 = validPeriodView.getText().toString();
            if (!s2.equals(s))
                return true;
        }
        return false;
    }

    /**
     * Removes the preference stored under the MAC address followed by "origin_key_new".
     * handleUnbindDone calls it before deleting the device record.
     */
    private void clearOriginKey(String mac)
    {
        PreferenceUtils.clearPreferences(this, mac + "origin_key_new");
    }

    @Override
    protected void handleUserManagerIntent(Intent intent)
    {
        super.handleUserManagerIntent(intent);
        AppLog.debug(TAG, "userManagerResponse");
        // Any reply hides the spinner, including replies to commands this screen does not handle.
        progressBar.setVisibility(View.INVISIBLE);
        Intent result = new Intent();
        int command = intent.getIntExtra("command", 0);
        // Delete reply: "cmd" 1 plus the unchanged userInfo tells the caller which entry was
        // removed.
        if (command == 56)
        {
            boolean response = intent.getBooleanExtra("result_boolean", false);
            result.putExtra("cmd", 1);
            result.putExtra("data", userInfo);
            if (response)
            {
                // For the connected key, handleUnbindDone takes over: it deletes the device
                // locally and opens MainActivity, so no result is set and finish() is not reached
                // here.
                if (currentBle)
                {
                    handleUnbindDone();
                    return;
                }
                else
                {
                    Toast.makeText(this, R.string.func_delete_success, Toast.LENGTH_SHORT).show();
                    result.putExtra("success", true);
                }
            }
            else
            {
                result.putExtra("success", false);
                Toast.makeText(this, R.string.func_delete_fail, Toast.LENGTH_SHORT).show();
            }
            setResult(Activity.RESULT_OK, result);
        }
        else if (command == 55)
        {
            boolean response = intent.getBooleanExtra("result_boolean", false);
            result.putExtra("cmd", 2);
            result.putExtra("success", response);
            if (response)
            {
                result.putExtra("data", userInfo);
                userInfo.setName(nameInput.getText().toString());
            }
            else
            {
                Toast.makeText(this, R.string.modify_name_failed, Toast.LENGTH_SHORT).show();
            }
            setResult(Activity.RESULT_OK, result);
            // With a chosen period, the activity stays open and sends the period command even if
            // the name change failed. The 60 reply then finishes it, and on failure setResult is
            // not called again, so this result stands.
            if (periodType == 0 || periodType == 1)
            {
                sendValidPeriodCmd();
                return;
            }
        }
        else if (command == 60)
        {
            boolean success = intent.getBooleanExtra("result_boolean", false);
            result.putExtra("cmd", 2);
            result.putExtra("success", success);
            if (!success)
            {
                Toast.makeText(this, R.string.func_edit_fail, Toast.LENGTH_SHORT).show();
            }
            else
            {
                userInfo.setName(nameInput.getText().toString());
                userInfo.setPeriodType(periodType);
                SimpleDateFormat sdf = new SimpleDateFormat(getResources().getString(R.string.time_period_format));
                SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date validityPeriodStart = new Date();
                Date validityPeriodEnd = new Date();
                String[] periods = {"00:00", "23:59"};
                // Example: for a long period (periodType 0), validityPeriod is still empty, so
                // sdf.parse("") throws ParseException. The catch leaves the start/end dates and
                // times unchanged, while name, period type, week and in-period flag are still
                // updated below.
                String[] v = validityPeriod.split("-");
                try
                {
                    validityPeriodStart = sdf.parse(v[0]);
                    validityPeriodEnd = sdf.parse(v[1]);
                    // validityTime holds "start~end", and an empty half keeps the two-byte value
                    // {0, 0}. The encoded bytes are handed to bitPairToString in reverse order
                    // (index 1, then 0) to get the stored time text.
                    String[] t = validityTime.split("~");
                    byte[] t1 = new byte[]{0, 0}, t2 = new byte[]{0, 0};
                    if (!t[0].equals(""))
                        t1 = BleUtils.encodeBitString(t[0]);
                    if (!t[1].equals(""))
                        t2 = BleUtils.encodeBitString(t[1]);
                    userInfo.setStartDate(sdf2.format(validityPeriodStart));
                    userInfo.setEndDate(sdf2.format(validityPeriodEnd));
                    userInfo.setStartTime(BleUtils.bitPairToString(t1[1], t1[0]));
                    userInfo.setEndTime(BleUtils.bitPairToString(t2[1], t2[0]));
                }
                catch (ParseException e)
                {
                    e.printStackTrace();
                }
                userInfo.setValidWeek(CommandBuilder.formatWeek(validityWeek));
                userInfo.setInValidPeriod(inValidPeriod);
                result.putExtra("data", userInfo);
                Toast.makeText(this, R.string.func_edit_success, Toast.LENGTH_SHORT).show();
                setResult(Activity.RESULT_OK, result);
            }
        }
        else
        {
            // Replies with other command codes are ignored, and the screen stays open.
            return;
        }
        finish();
    }


    /**
     * Final local step of unbinding the connected key, reached from a successful 56 reply or from
     * the timeout broadcast. It first clears unbindPending and cancels the timer so the other path
     * cannot repeat it. Then it sends SilentCommand 3 directly with send rather than enqueue,
     * clears the stored key preference and deletes the device record. Only a successful delete
     * navigates back.
     */
    private void handleUnbindDone()
    {
        unbindPending = false;
        handler.removeCallbacks(timeoutRunnable);
        SilentCommand silentCommand = new SilentCommand(this, 3, keyBean.getAddress());
        silentCommand.setAddress(keyBean.getAddress());
        bleManager.send(silentCommand);
        DeviceBean bean = DeviceDbHelper.getInstance().findByMacAddress(keyBean.getAddress());
        clearOriginKey(keyBean.getAddress());
        if (DeviceDbHelper.getInstance().deleteDevice(bean))
        {
            Toast.makeText(this, R.string.unbind_succcess, Toast.LENGTH_SHORT).show();
            Intent intent = new Intent(this, MainActivity.class);
            // The activity is launched with action "no_need_to_decrypt_app" and the clear-top,
            // single-top and new-task flags, which brings an existing MainActivity to the front
            // and removes activities above it in its task.
            intent.setAction("no_need_to_decrypt_app");
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
        else
        {
            Toast.makeText(this, R.string.unbind_failed, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * All later code dereferences userInfo and keyBean without null checks, so the start intent
     * must carry the "user" and "key" parcelables.
     */
    private void initData()
    {
        if (getIntent() != null)
        {
            userInfo = getIntent().getParcelableExtra("user");
            type = getIntent().getIntExtra("type", 0);
            keyBean = getIntent().getExtras().getParcelable("key");
            currentBle = getIntent().getBooleanExtra("CurrentBLE", false);
        }
        bleManager = Ble4thApplication.getInstance().getKeyManager();
        inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
    }

    private void initDialogs()
    {
        // Save-or-discard dialog shown on back with unsaved edits. Confirm runs the same
        // validation and send path as the save button. Cancel drops the edits and closes the
        // screen.
        discardDialog = new DiscardChangesDialog(this, new BaseDialog.ConfirmListener()
        {
            @Override
            public void onConfirm()
            {
                if (EditUserInfoActivity.this.discardDialog != null)
                {
                    EditUserInfoActivity.this.discardDialog.dismiss();
                }
                String name = nameInput.getText().toString();
                if (name != null && !name.equals(""))
                {
                    // The limit counts bytes in the platform default charset, which is UTF-8 on
                    // Android, not characters. Example: six CJK characters take 18 bytes and are
                    // rejected, while 16 ASCII letters pass.
                    if (name.getBytes().length <= 16)
                    {
                        pendingType = 0;
                        // An unchanged name skips the 55 command and goes straight to the period
                        // command. That command finishes immediately when no period was chosen.
                        if (!nameInput.getText().toString().equals(userInfo.getName()))
                        {
                            modifyUserInfo();
                        }
                        else
                        {
                            sendValidPeriodCmd();
                        }
                        return;
                    }
                    else
                    {
                        Toast.makeText(EditUserInfoActivity.this, R.string.error_name_length, Toast.LENGTH_SHORT).show();
                    }
                }
                else
                {
                    Toast.makeText(EditUserInfoActivity.this, R.string.error_name_null, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onCancel()
            {
                discardDialog.dismiss();
                finish();
            }
        });

        // Delete confirmation. Confirm shows the spinner and sends the delete. Cancel closes the
        // whole screen, not just the dialog.
        confirmDialog = new ConfirmDialog(this, new BaseDialog.ConfirmListener()
        {
            @Override
            public void onConfirm()
            {

                if (EditUserInfoActivity.this.confirmDialog != null)
                {
                    EditUserInfoActivity.this.confirmDialog.dismiss();
                }
                pendingType = 38;
                progressBar.setVisibility(View.VISIBLE);
                String uid = getSharedPreferences("settings", MODE_PRIVATE).getString("uid", null);
                // Only the phone user's own Bluetooth entry, matched by the "uid" in the
                // "settings" preferences, goes through sendUnbindCmd with its timeout. Every other
                // entry uses a plain 56 command with the current type.
                if (userInfo.getUid().equals(uid) && type == TYPE_UNBIND_BLUETOOTH)
                {
                    sendUnbindCmd();
                }
                else
                {
                    sendUserCmd(type, userInfo.getUserId());
                }
            }

            @Override
            public void onCancel()
            {
                confirmDialog.dismiss();
                finish();
            }
        });
    }

    /**
     * Builds the weekday text from space-separated day numbers, where 1 is Sunday through 7 is
     * Saturday. Example: "2 4 6" gives Monday, Wednesday and Friday joined by the separator
     * resource. A number outside 1–7 adds no name, but its separator is still added. When
     * inValidPeriod is false, the week is ignored and the out-of-validity text is shown.
     */
    private void showValidPeriod(String week)
    {
        if (!inValidPeriod)
        {
            validPeriodView.setText(getResources().getString(R.string.out_of_validity));
        }
        else
        {
            String[] day = week.split(" ");
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < day.length; i++)
            {
                int dt = Integer.parseInt(day[i]);
                switch (dt)
                {
                    case 1:
                        sb.append(getResources().getString(R.string.week_sunday));
                        break;
                    case 2:
                        sb.append(getResources().getString(R.string.week_monday));
                        break;
                    case 3:
                        sb.append(getResources().getString(R.string.week_tuesday));
                        break;
                    case 4:
                        sb.append(getResources().getString(R.string.week_wednesday));
                        break;
                    case 5:
                        sb.append(getResources().getString(R.string.week_thursday));
                        break;
                    case 6:
                        sb.append(getResources().getString(R.string.week_friday));
                        break;
                    case 7:
                        sb.append(getResources().getString(R.string.week_saturday));
                        break;
                }
                if (i < day.length - 1)
                {
                    sb.append(getString(R.string.separator_character));
                }
            }
            validPeriodView.setText(sb.toString());
        }
    }

    private void initViews()
    {
        ((ImageView) findViewById(R.id.back)).setOnClickListener(this);
        titleView = (TextView) findViewById(R.id.title);
        nameInput = (EditText) findViewById(R.id.name);
        // The watcher's limit of 17 sits beside the separate 16-byte check made on save.
        nameInput.addTextChangedListener(new InputLimitWatcher(nameInput, null, 17));
        saveButton = (Button) findViewById(R.id.sure);
        deleteButton = (Button) findViewById(R.id.delete);
        progressBar = (ProgressBar) findViewById(R.id.loading_view);

        validPeriodView = (TextView) findViewById(R.id.validity_period_value);
        validPeriodLayout = (RelativeLayout) findViewById(R.id.validity_period_layout);
        validPeriodLayout.setOnClickListener(this);
        // The initial period text comes from the stored period type and week. isInfoChanged
        // compares against this same describeFlags output.
        if (userInfo.isInValidPeriod())
        {
            String s = BleUtils.describeFlags(this, userInfo.getPeriodType(), userInfo.getValidWeek());
            validPeriodView.setText(s);
        }
        else
        {
            validPeriodView.setText(getResources().getString(R.string.out_of_validity));
        }

        //设置标题栏标题
        if (type == TYPE_BIND)
        {
            titleView.setText(R.string.edit_pwd);
        }
        else if (type == TYPE_UNBIND_SELF_KEY)
        {
            titleView.setText(R.string.edit_card);
        }
        else if (type == TYPE_MODIFY_USER_INFO)
        {
            titleView.setText(R.string.edit_finger);
        }
        else if (type == TYPE_UNBIND_BLUETOOTH)
        {
            titleView.setText(R.string.edit_ble);
        }
        // The validity-period row is shown only for device type 3. The lookup assumes the key's
        // device record exists.
        DeviceBean bean = DeviceDbHelper.getInstance().findByMacAddress(keyBean.getAddress());
        if (bean.getDeviceType() == 3)
        {
            validPeriodLayout.setVisibility(View.VISIBLE);
        }
        else
        {
            validPeriodLayout.setVisibility(View.GONE);
        }

        // A null or empty stored name leaves the field blank. The cursor is placed at the end of a
        // prefilled name.
        if (userInfo.getName() != null && !userInfo.getName().equals(""))
        {
            nameInput.setText(userInfo.getName());
            nameInput.setSelection(nameInput.getText().toString().length());
        }
        saveButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);

        progressBar.setVisibility(View.INVISIBLE);
        initDialogs();
    }

    private void modifyUserInfo()
    {
        try
        {
            String name = nameInput.getText().toString();
            sendModifyUserInfoCmd(type, userInfo.getUserId(), name);
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Sends command 60 for the chosen period. Period type 0 sends the current time for both dates
     * with a full "00:00"–"23:59" day. Period type 1 sends either the stored dates or the newly
     * chosen ones. Any other value, such as the initial -1, just finishes without a reply. A parse
     * failure or other exception shows a failure toast and keeps the screen open.
     */
    private void sendValidPeriodCmd()
    {
        try
        {
            EncryptedCommand cmd = new EncryptedCommand(this, 60, keyBean.getAddress());
            if (keyBean.isEnabled())
            {
                cmd.setReady(true);
                cmd.setType((byte) 14);
                cmd.setSubType((byte) 60);
            }
            cmd.setAddress(keyBean.getAddress());
            SimpleDateFormat sdf = new SimpleDateFormat(getResources().getString(R.string.time_period_format));
            Date validityPeriodStart = new Date();
            Date validityPeriodEnd = new Date();
            String[] periods = {"00:00", "23:59"};
            if (periodType == 0)
            {
                cmd.setData(CommandBuilder.buildValidPeriodCommand(type, userInfo.getUserId(), 0, validityPeriodStart, validityPeriodEnd, periods[0], periods[1], validityWeek));
                bleManager.enqueue(cmd);
            }
            else if (periodType == 1)
            {
                // No new dates were chosen, so the stored "yyyy-MM-dd HH:mm:ss" dates are parsed,
                // and the stored date strings are also passed in the time positions.
                if (validityPeriod.equals(""))
                {
                    SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    Date validityPeriodStart2 = sdf2.parse(userInfo.getStartDate());
                    Date validityPeriodEnd2 = sdf2.parse(userInfo.getEndDate());
                    cmd.setData(CommandBuilder.buildValidPeriodCommand(type, userInfo.getUserId(), userInfo.getPeriodType(), validityPeriodStart2, validityPeriodEnd2, userInfo.getStartDate(), userInfo.getEndDate(), validityWeek));
                }
                else
                {
                    // The new choice is split into two dates on '-' and two times on '~', both
                    // taken from onActivityResult.
                    String[] validityDate = validityPeriod.split("-");
                    validityPeriodStart = sdf.parse(validityDate[0]);
                    validityPeriodEnd = sdf.parse(validityDate[1]);
                    String[] timeStrings = validityTime.split("~");
                    cmd.setData(CommandBuilder.buildValidPeriodCommand(type, userInfo.getUserId(), 1, validityPeriodStart, validityPeriodEnd, timeStrings[0], timeStrings[1], validityWeek));
                }
                bleManager.enqueue(cmd);
            }
            else
            {
                finish();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Toast.makeText(this, R.string.func_edit_fail, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Like sendUserCmd, but the type is always TYPE_UNBIND_BLUETOOTH. It arms the timeout after
     * queuing, removing any earlier timer first so only one six-second timer is active.
     */
    private void sendUnbindCmd()
    {
        EncryptedCommand cmd = new EncryptedCommand(this, 56, keyBean.getAddress());
        if (keyBean.isEnabled())
        {
            cmd.setReady(true);
            cmd.setType((byte) 14);
            cmd.setSubType((byte) 56);
        }
        cmd.setAddress(keyBean.getAddress());
        DeviceBean bean = DeviceDbHelper.getInstance().findByMacAddress(keyBean.getAddress());
        cmd.setData(CommandBuilder.buildUserCommand(TYPE_UNBIND_BLUETOOTH, userInfo.getUserId(), bean.getDeviceType()));
        bleManager.enqueue(cmd);
        unbindPending = true;
        handler.removeCallbacks(timeoutRunnable);
        handler.postDelayed(timeoutRunnable, DELAY_TIMEOUT_UNBIND_BLUETOOTH);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the validity-period screen's request code 200 is handled, and a cancelled result
        // keeps the previous choice.
        if (requestCode == 200 && resultCode == Activity.RESULT_OK)
        {
            // A long period needs no dates. It is marked in-period, and the dated fields keep
            // their earlier values, which sendValidPeriodCmd ignores for type 0.
            periodType = data.getIntExtra("key_period_type", 0);
            if (periodType == 0)
            {
                inValidPeriod = true;
                validPeriodView.setText(R.string.long_period);
            }
            else
            {
                validityPeriod = data.getStringExtra("key_validity_period");
                validityTime = data.getStringExtra("key_validity_time");
                validityWeek = data.getStringExtra("key_validity_week");
                inValidPeriod = data.getBooleanExtra("key_is_in_valid_period", false);
                showValidPeriod(validityWeek);
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        if (isInfoChanged())
        {
            discardDialog.show();
        }
        else
        {
            finish();
        }
    }


    /**
     * Broadcasts the in-app BLEERROR action with error 12 to this package. While the activity is
     * resumed, BleErrorReceiver turns it into handleUnbindDone, so an unanswered own-Bluetooth
     * unbind is completed locally after six seconds.
     */
    private Runnable timeoutRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            Intent intent = new Intent("com.velvara.bluetoothunlock.action.BLEERROR");
            intent.setPackage(getPackageName());
            intent.putExtra("key_error", 12);
            sendBroadcast(intent);
        }
    };

    @Override
    public void onClick(View v)
    {
        // Repeated taps within the rapid-click window are dropped before any dialog or command is
        // triggered.
        if (BleUtils.isRapidClick())
        {
            return;
        }
        int id = v.getId();
        inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(),0);
        switch (id)
        {
            case R.id.back:
                if (isInfoChanged())
                    discardDialog.show();
                else
                    finish();
                break;

            case R.id.sure:
                String name = nameInput.getText().toString();
                if (name == null || name.equals(""))
                {
                    Toast.makeText(EditUserInfoActivity.this, R.string.error_name_null, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (name.getBytes().length > 16)
                {
                    Toast.makeText(EditUserInfoActivity.this, R.string.error_name_length, Toast.LENGTH_SHORT).show();
                    return;
                }
                // The save path matches the discard dialog's confirm: validate the name, then send
                // 55 if it changed, otherwise go straight to the period step.
                if (!nameInput.getText().toString().equals(userInfo.getName()))
                {
                    modifyUserInfo();
                }
                else
                {
                    sendValidPeriodCmd();
                }
                break;

            case R.id.delete:
                // The unbind-self flag is set only for Bluetooth entries, and the dialog keeps its
                // previous setting for other types.
                if (type == 3)
                {
                    String uid = getSharedPreferences("settings", MODE_PRIVATE).getString("uid", null);
                    if (userInfo.getUid().equals(uid))
                    {
                        confirmDialog.setUnbindSelf(true);
                    }
                    else
                    {
                        confirmDialog.setUnbindSelf(false);
                    }
                }
                confirmDialog.show();
                break;

            case R.id.validity_period_layout:
                // The current userInfo is passed so the period screen can start from the stored
                // values. Its answer comes back through onActivityResult with request code 200.
                Intent intent = new Intent(this, ValidPeriodManageActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("key_operation", 2);
                intent.putExtra("key_user_info", userInfo);
                startActivityForResult(intent, 200);
                break;
        }
    }

    private BleErrorReceiver receiver;

    @Override
    protected void onResume()
    {
        super.onResume();
        // A new receiver is registered on each resume and unregistered in onPause. The timeout
        // broadcast is therefore acted on only while this screen is in the foreground.
        receiver = new BleErrorReceiver();
        IntentFilter intentFilter = new IntentFilter("com.velvara.bluetoothunlock.action.BLEERROR");
        registerReceiver(receiver, intentFilter);
    }

    /**
     * Only error code 12 is handled, and only while an own-Bluetooth unbind is waiting. Other
     * codes are ignored.
     */
    private class BleErrorReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            int errorCode = intent.getIntExtra("key_error", -1);
            switch (errorCode)
            {
                case 12:
                    if (unbindPending)
                    {
                        handleUnbindDone();
                    }
                    break;
            }
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // This removes the receiver registered in the matching onResume, keeping each registration
        // paired with one unregister.
        unregisterReceiver(receiver);
    }
}
