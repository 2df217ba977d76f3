/*
 * Shows the management menu for one lock and keeps its four entries in step with what the device
 * reports. Each onResume queues an ability query. The reply reaches handleUserManagerIntent, which
 * shows or hides the password, card, fingerprint and Bluetooth entries from the low four bits of
 * the response byte. Each entry opens a list screen and passes the same KeyBean under the "key"
 * extra. initData must set keyBean and bleManager before any command is built, and the back key,
 * the back icon and onDestroy each call onResult to queue a sync query for the lock's address.
 */
package com.velvara.bluetoothunlock.KeyManage;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvara.bluetoothunlock.Base.BaseActivity;
import com.velvara.bluetoothunlock.Ble4thApplication;
import com.velvara.bluetoothunlock.KeyManage.Bluetooth.BluetoothListActivity;
import com.velvara.bluetoothunlock.KeyManage.Card.CardListActivity;
import com.velvara.bluetoothunlock.KeyManage.Finger.FingerListActivity;
import com.velvara.bluetoothunlock.KeyManage.Password.PasswordListActivity;
import com.velvara.bluetoothunlock.Main.Beans.KeyBean;
import com.velvara.bluetoothunlock.Main.command.CommandBuilder;
import com.velvara.bluetoothunlock.Main.command.EncryptedCommand;
import com.velvara.bluetoothunlock.R;
import com.velvara.bluetoothunlock.Utils.AppLog;
import com.velvara.bluetoothunlock.Utils.BleUtils;
import com.velvara.bluetoothunlock.Utils.ResultCallback;
import com.velvara.bluetoothunlock.ble.CommandFrame;
import com.velvara.bluetoothunlock.ble.DeviceConnection;

public class KeyManageActivity extends BaseActivity implements View.OnClickListener, ResultCallback {

    // 비밀번호, 카드, 지문, 블루투스 버튼
    private TextView passwordButton, cardButton, fingerButton, bluetoothButton;
    /**
     * Hint text whose visibility is changed together with the fingerprint and Bluetooth bits in
     * handleUserManagerIntent.
     */
    private TextView functionHint;

    // key에 해당하는 기기의 각종 정보를 담고 있음
    private KeyBean keyBean;
    // 블루투스 연결 매니저
    private DeviceConnection bleManager;

    private static final String TAG = KeyManageActivity.class.getSimpleName();

    // 관리 화면을 나갈 때 해당 주소의 장치로 보내는 명령
    @Override
    public void onResult(String mac) {

        // Builds frame code 76 for the given address; the same construction pattern is used by
        // queryAbility with code 74.
        CommandFrame command = new EncryptedCommand(this, 76, mac);

        // Only an enabled key gets the ready flag and type 14 with a subtype equal to the frame
        // code; otherwise the frame keeps the settings from its constructor.
        if (keyBean.isEnabled()) {
            command.setReady(true);
            command.setType((byte) 14);
            command.setSubType((byte) 76);
        }
        command.setAddress(mac);

        // The payload comes from CommandBuilder.buildSyncQuery, and the finished frame is handed
        // to the shared DeviceConnection's queue rather than written directly.
        byte[] data = CommandBuilder.buildSyncQuery();

        command.setData(data);

        bleManager.enqueue(command);
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called; this method queues the leave command and finishes the
        // activity itself.
        onResult(keyBean.getAddress());
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // keyBean is replaced only when the new intent carries extras, but getIntent() still
        // returns the intent that first started the activity.
        if (intent != null && intent.getExtras() != null)
            keyBean = intent.getExtras().getParcelable("key");
    }

    // 비밀번호 클릭
    private void openPasswordList() {
        // 비밀번호 목록 인텐트
        Intent intent = new Intent(KeyManageActivity.this, PasswordListActivity.class);

        // The KeyBean goes in as a Parcelable under "key", the same key initData reads, so the
        // list screen works on the same device; the other three open methods differ only in the
        // target class.
        Bundle bundle = new Bundle();
        bundle.putParcelable("key", keyBean);

        intent.putExtras(bundle);

        startActivity(intent);
    }

    // 카드 클릭
    private void openCardList() {
        // 카드 인텐트
        Intent intent = new Intent(KeyManageActivity.this, CardListActivity.class);

        Bundle bundle = new Bundle();
        bundle.putParcelable("key", keyBean);

        intent.putExtras(bundle);

        startActivity(intent);
    }

    // 지문 목록 열기
    private void openFingerList() {
        Intent intent = new Intent(KeyManageActivity.this, FingerListActivity.class);

        Bundle bundle = new Bundle();
        bundle.putParcelable("key", keyBean);

        intent.putExtras(bundle);

        startActivity(intent);
    }

    // 블루투스 클릭
    private void openBluetoothList() {
        Intent intent = new Intent(KeyManageActivity.this, BluetoothListActivity.class);

        Bundle bundle = new Bundle();
        bundle.putParcelable("key", keyBean);

        intent.putExtras(bundle);

        startActivity(intent);
    }

    private void initData() {

        // 이 액티비티의 데이터를 받아옴
        if(getIntent() != null) {
            // keyBean must be set here, because queryAbility, onResult and every open method
            // dereference it.
            keyBean = getIntent().getExtras().getParcelable("key");
        }

        // The connection comes from the application object, which is also where
        // ResetAdminPwdActivity and UserLoginActivity get theirs.
        bleManager = Ble4thApplication.getInstance().getKeyManager();

    }

    private void initViews() {

        // 뒤로가기
        ImageView backImg = (ImageView) findViewById(R.id.iv_back);
        backImg.setOnClickListener(this);

        // 비밀번호, 카드, 지문, 블루투스 버튼
        passwordButton = (TextView) findViewById(R.id.id_pwd);
        cardButton = (TextView) findViewById(R.id.id_card);
        fingerButton = (TextView) findViewById(R.id.id_finger);
        bluetoothButton = (TextView) findViewById(R.id.id_bluetooth);
        functionHint = (TextView) findViewById(R.id.id_hint);

        // The back icon and the four entries all route to onClick.
        passwordButton.setOnClickListener(this);
        cardButton.setOnClickListener(this);
        fingerButton.setOnClickListener(this);
        bluetoothButton.setOnClickListener(this);
    }

    // 이 잠금 어플이 어떤 기능을 쓰는 잠금인가 묻는 커맨드.
    private void queryAbility() {

        // Frame code 74 has the same enabled-key handling as in onResult.
        CommandFrame command = new EncryptedCommand(this, 74, keyBean.getAddress());

        if (keyBean.isEnabled()) {
            command.setReady(true);
            command.setType((byte) 14);
            command.setSubType((byte) 74);
        }
        command.setAddress(keyBean.getAddress());

        // The ability query payload comes from CommandBuilder with argument 0.
        byte[] data = CommandBuilder.buildAbilityQuery(0);

        command.setData(data);

        bleManager.enqueue(command);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_key_manage);

        // 데이터 받아오고 뷰 초기화
        initData();
        initViews();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // 키보드 없애기
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides any soft keyboard still open for this window when the screen pauses.
        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
    }

    @Override
    protected void onResume() {

        // The query is repeated on every resume, so returning from a list screen refreshes which
        // entries are shown.
        super.onResume();

        // 이 잠금장치가 어떤 기능을 지원하는가 질문함
        queryAbility();
    }



    @Override
    protected void onDestroy() {
        super.onDestroy();

        AppLog.debug(TAG, "KeyManageActivity quitAdmin");

        // The leave command is also queued when the activity is destroyed.
        onResult(keyBean.getAddress());

    }

    @Override
    protected void handleUserManagerIntent(Intent intent) {

        super.handleUserManagerIntent(intent);

        AppLog.debug(TAG, "userManagerResponse");

        // A reply carrying "time_out" closes the screen without changing any entry.
        if(intent.hasExtra("time_out")){

            finish();

        } else {
            try {

                AppLog.debug(TAG, "CMD_REUQEST_ABLITY: " + intent.getExtras().toString());

                // A missing "response" defaults to 0. With 0, all four entries become INVISIBLE
                // and the hint GONE, so the check after the loop finishes the screen.
                byte flag = intent.getByteExtra("response", (byte) 0);

                AppLog.debug(TAG, "Functions data: " + Integer.toBinaryString(flag));

                // Bits 0 to 3 map to password, card, fingerprint and Bluetooth. For example, flag
                // 11 (binary 1011) shows password, card and Bluetooth, and turns the fingerprint
                // entry GONE.
                for (int i = 0; i < 4; i++) {

                    // Only bits 0 to 3 are tested, so sign extension of the byte flag does not
                    // change the result.
                    boolean enable = ((1 << i) & flag) > 0;

                    switch (i) {

                        case 0: // 패스워드

                            if (enable) {

                                passwordButton.setVisibility(View.VISIBLE);

                            } else {

                                passwordButton.setVisibility(View.INVISIBLE);
                            }

                            break;

                        case 1: // 카드키

                            if (enable) {
                                cardButton.setVisibility(View.VISIBLE);
                            } else {
                                cardButton.setVisibility(View.INVISIBLE);
                            }

                            break;

                        case 2:    // 지문

                            if (enable) {
                                fingerButton.setVisibility(View.VISIBLE);
                            } else {
                                fingerButton.setVisibility(View.INVISIBLE);
                            }

                            break;

                        case 3:   // 블루투스

                            if (enable) {

                                // Case 3 runs after case 2 in the same pass, so this check already
                                // sees the fingerprint entry's new visibility. When Bluetooth is
                                // supported without fingerprint, that slot collapses to GONE and
                                // the hint goes INVISIBLE.
                                if (fingerButton.getVisibility() == View.INVISIBLE) {
                                    fingerButton.setVisibility(View.GONE);
                                    functionHint.setVisibility(View.INVISIBLE);
                                }

                                bluetoothButton.setVisibility(View.VISIBLE);

                            } else {

                                bluetoothButton.setVisibility(View.INVISIBLE);
                                // Without Bluetooth support, the hint is removed from the layout
                                // entirely.
                                functionHint.setVisibility(View.GONE);
                            }

                            break;
                    }
                }

                // If all four entries are INVISIBLE, the screen has nothing to manage and closes
                // after hiding the keyboard.
                if ((passwordButton.getVisibility() == View.INVISIBLE)
                        && (cardButton.getVisibility() == View.INVISIBLE)
                        && (fingerButton.getVisibility() == View.INVISIBLE)
                        && (bluetoothButton.getVisibility() == View.INVISIBLE)) {

                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);

                    finish();
                }

            } catch (Exception e) {

                // Any exception while reading the reply or updating the views ends the screen the
                // same way as an empty ability set.
                e.printStackTrace();

                AppLog.debug(TAG, "flag: " + intent.getExtras().toString());

                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);

                finish();
            }
        }
    }

    // 화면 클릭
    @Override
    public void onClick(View v) {
        // Taps that come too quickly after the previous one are dropped.
        if(BleUtils.isRapidClick())return;

        switch (v.getId()) {

            // 뒤로가기
            case R.id.iv_back:

                // The back icon behaves like onBackPressed: it queues the leave command, then
                // finishes.
                onResult(keyBean.getAddress());
                finish();

                break;

            // 블루투스 클릭
            case R.id.id_bluetooth:

                openBluetoothList();

                break;

            // 카드키 클릭
            case R.id.id_card:

                openCardList();

                break;

            // 지문 클릭
            case R.id.id_finger:

                openFingerList();

                break;

            // 비밀번호 클릭
            case R.id.id_pwd:

                openPasswordList();

                break;
        }

    }

}
