/*
 * Lets the user rename the key passed in the "key" extra. The new name is stored on the device
 * record found by the key's MAC address and returned to the caller under "name". Save starts
 * disabled and is enabled by the first edit. Pressing Back while Save is enabled opens a discard
 * dialog, whose confirm branch saves and whose cancel branch finishes with RESULT_CANCELED. The
 * save paths finish only when saveName accepts a non-empty name.
 */
package com.velvara.bluetoothunlock.Main.UI;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.velvara.bluetoothunlock.Base.BaseActivity;
import com.velvara.bluetoothunlock.Main.Beans.KeyBean;
import com.velvara.bluetoothunlock.Manager.DB.DeviceBean;
import com.velvara.bluetoothunlock.Manager.DB.DeviceDbHelper;
import com.velvara.bluetoothunlock.R;
import com.velvara.bluetoothunlock.Utils.AppLog;
import com.velvara.bluetoothunlock.Utils.BleUtils;
import com.velvara.bluetoothunlock.Widget.BaseDialog;
import com.velvara.bluetoothunlock.Widget.DiscardChangesDialog;
import com.velvara.bluetoothunlock.Widget.InputLimitWatcher;

public class EditNameActivity extends BaseActivity implements View.OnClickListener {
    private ImageView backImage;
    private EditText nameInput;
    private TextView saveText;
    /**
     * Set only from the launching intent; saveName needs it for the address lookup and the new
     * name.
     */
    private KeyBean keyBean;
    private DiscardChangesDialog confirmDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_name);
        BleUtils.setStatusBarColor(EditNameActivity.this, R.color.base_blue);
        // initViews must run first, because loadKeyName writes into nameInput and the watcher it
        // adds changes saveText.
        initViews();
        loadKeyName();
    }

    /**
     * Does nothing when no dialog was created or it is not showing.
     */
    private void dismissDialog(){//关闭dialog
        if(confirmDialog!=null && confirmDialog.isShowing()){
            confirmDialog.dismiss();
        }
    }

    private void loadKeyName() {
        if (getIntent() != null) {
            keyBean = getIntent().getParcelableExtra("key");
            nameInput.setText(keyBean.getName());
            // Puts the cursor after the last character, so a 6-character name gets its selection
            // at 6; the stored name must be non-null.
            nameInput.setSelection(keyBean.getName().length());
        }

        // Added after setText, so filling in the stored name does not enable Save; any later
        // change does, even retyping the same text.
        nameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                AppLog.debug("EditNameActivity", "afterTextChanged");
                saveText.setTextColor(getResources().getColor(R.color.white));
                saveText.setEnabled(true);//颜色和状态的更改
            }
        });
    }

    private void initViews() {
        nameInput = (EditText) findViewById(R.id.et_name_input);
        // Attached before loadKeyName fills the field, so this watcher also sees the initial name.
        nameInput.addTextChangedListener(new InputLimitWatcher(nameInput, null, 17));
        saveText = (TextView) findViewById(R.id.tv_save);
        backImage = (ImageView) findViewById(R.id.iv_back);

        // A disabled Save also means there are no unsaved edits, which the Back button checks.
        saveText.setEnabled(false);
        saveText.setOnClickListener(this);
        backImage.setOnClickListener(this);

        InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        inputManager.showSoftInput(nameInput, 0);//输入框默认获取焦点
        nameInput.requestFocus();
    }

    @Override
    public void onClick(View v) {
        // Ignores a click that BleUtils.isRapidClick reports as coming too soon after the previous
        // one.
        if (BleUtils.isRapidClick()) return;

        switch (v.getId()) {
            case R.id.tv_save:
                dismissDialog();
                if (saveName()) finish();
                break;
            case R.id.iv_back://返回按钮
                if (saveText.isEnabled()) {//如果是可以保存的情况，先询问是否保存
                    showConfirmDialog();
                }else {
                    dismissDialog();
                    setResult(RESULT_CANCELED);
                    finish();
                }
                break;
            case R.id.iv_edit_back:
                dismissDialog();
                setResult(RESULT_CANCELED);
                finish();
                break;
            case R.id.tv_dialog_save:
                dismissDialog();
                if (saveName()) finish();
                break;
        }
    }


    /**
     * Returns false for an empty name and keeps the screen open. Otherwise it renames keyBean and
     * the database row and returns true whether the update worked or not. A successful update sets
     * RESULT_OK with "name"; a failed one sets RESULT_CANCELED.
     */
    private boolean saveName() {
        String nameStr = nameInput.getText().toString();

        if (nameStr == null || nameStr.equals("")) {
            Toast.makeText(this, R.string.name_invisible, Toast.LENGTH_SHORT).show();
        }
        // For empty input the toast above has already been shown, so this only stops the save.
        if (nameStr.getBytes().length == 0) {
            return false;
        }

        keyBean.setName(nameStr);
        DeviceBean device = new DeviceBean();
        device = DeviceDbHelper.getInstance().findByMacAddress(keyBean.getAddress());
        device.setLockName(nameStr);
        boolean updateResult = DeviceDbHelper.getInstance().updateDevice(device);

        if (updateResult) {
            Intent resultIntent = new Intent();
            resultIntent.putExtra("name", nameStr);
            setResult(RESULT_OK, resultIntent);
        } else {
            setResult(RESULT_CANCELED);
        }
        return true;
    }

    /**
     * 弹出两个按钮的对话框
     */
    private void showConfirmDialog(){

        // Each call builds a new dialog and replaces confirmDialog, which dismissDialog later
        // closes.
        confirmDialog = new DiscardChangesDialog(this, new BaseDialog.ConfirmListener() {
            @Override
            public void onConfirm() {//保存，dialog消失，执行命名保存方法
                dismissDialog();
                if(saveName()){//保存名称，并通过setResult回传给上一个界面
                    finish();
                }
            }

            @Override
            public void onCancel() {//不保存，dismiss，直接关闭界面
                confirmDialog.dismiss();
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        confirmDialog.show();
    }

}
