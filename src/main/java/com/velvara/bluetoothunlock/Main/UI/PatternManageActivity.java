/*
 * Shows three pattern modes of one lock in a single-choice list and sends the chosen mode over
 * Bluetooth through the key manager's command queue. On open it queues a clear-patterns command
 * (65). Results arrive as manager intents: command 66 carries the lock's current mode and selects
 * it, and command 64 reports whether Apply's change worked, then closes the screen. selectedMap
 * marks the ticked row and mode holds the value Apply sends; row clicks and the 66 reply keep the
 * two in step. On destroy the screen broadcasts a quit notice and queues a disconnect.
 */
package com.velvara.bluetoothunlock.Main.UI;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.velvara.bluetoothunlock.Base.BaseActivity;
import com.velvara.bluetoothunlock.Ble4thApplication;
import com.velvara.bluetoothunlock.Main.Beans.KeyBean;
import com.velvara.bluetoothunlock.Main.command.CommandBuilder;
import com.velvara.bluetoothunlock.Main.command.EncryptedCommand;
import com.velvara.bluetoothunlock.R;
import com.velvara.bluetoothunlock.Utils.AppLog;
import com.velvara.bluetoothunlock.Utils.BleUtils;
import com.velvara.bluetoothunlock.Utils.ResultCallback;
import com.velvara.bluetoothunlock.ble.CommandFrame;
import com.velvara.bluetoothunlock.ble.DeviceConnection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PatternManageActivity extends BaseActivity implements View.OnClickListener, ResultCallback {

    private static final String TAG = PatternManageActivity.class.getSimpleName();
    /**
     * The value Apply sends. It equals the selected row index (0, 1 or 2) and starts at 0 before
     * any row is ticked.
     */
    private byte mode = 0;
    private ImageView backButton;
    private ListView patternList;
    private TextView statusText;
    private Button applyButton;
    private String[] modeNames;
    private ArrayList<String> modeList;
    private PatternAdapter adapter;
    /**
     * Maps each row position to its ticked flag. Every row has an entry so getView can unbox it,
     * and each click or mode reply leaves one true entry.
     */
    private Map<Integer, Boolean> selectedMap;
    private KeyBean keyBean;

    /**
     * Assigned only when the intent carries a key; every send method and onDestroy use it.
     */
    private DeviceConnection bleConnection;

    /**
     * Rebuilds the map and adapter from scratch, so calling it again drops any selection.
     */
    private void initModeList(){
        if(selectedMap!=null) selectedMap = null;
        selectedMap = new HashMap<>();

        modeNames = getResources().getStringArray(R.array.pattern_mode_names);//名字对应的上下标
        modeList = new ArrayList<>();
        // Only the first three names of pattern_mode_names are shown, so that array needs at least
        // three entries.
        for(int position=0;position<3;position++){
            modeList.add(modeNames[position]);
        }
        for(int position=0;position<modeList.size();position++){
            selectedMap.put(position,false);
        }

        adapter = new PatternAdapter(this,modeList);
        patternList.setAdapter(adapter);
        patternList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        adapter.notifyDataSetChanged();
        patternList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AppLog.info("map",modeList.get(position).toString());

                // Resets every row before ticking the clicked one, which keeps a single tick.
                for(Integer key : selectedMap.keySet()){
                    selectedMap.put(key,false);
                }//clear all and set all false
                selectedMap.put(position,true);

                updateStatusText(position);
                adapter.notifyDataSetChanged();

                // Maps row to mode one for one, so tapping row 2 sets mode 2; any other position
                // falls through to 0.
                switch (position) {
                    case 1://自动模式
                        mode = 1;
                        break;
                    case 2://手动模式
                        mode = 2;
                        break;
                    case 0://普通模式
                    default:
                        mode = 0;
                        break;
                }
            }
        });

    }

    private void initViews(){
        backButton = (ImageView)findViewById(R.id.iv_back);
        patternList = (ListView) findViewById(R.id.pattern_list);
        statusText = (TextView) findViewById(R.id.tv_pattern_status);
        applyButton = (Button)findViewById(R.id.btn_apply);

        backButton.setOnClickListener(this);
        applyButton.setOnClickListener(this);
    }

    /**
     * Broadcasts action android.intent.action.cmd with extra cmd 45 to signal that this screen is
     * closing.
     */
    private void notifyManagerQuit(){
        Intent intent = new Intent();
        intent.putExtra("cmd",45);
        intent.setAction("android.intent.action.cmd");
        sendBroadcast(intent);
    }

    //通过蓝牙发送清除模式的指令
    private void sendClearPatterns() {
        // For an enabled key the frame is marked ready and given type 14 and subtype 65; otherwise
        // only the address and payload are set before queuing.
        CommandFrame command = new EncryptedCommand(this, 65, keyBean.getAddress());
        if(keyBean.isEnabled()){
            command.setReady(true);
            command.setType((byte) 14);
            command.setSubType((byte) 65);
        }
        command.setAddress(keyBean.getAddress());
        command.setData(CommandBuilder.buildClearPatterns());
        bleConnection.enqueue(command);
    }

    //通过蓝牙发送切换模式的指令
    private void sendPatternMode(byte mode){
        // Same frame setup as sendClearPatterns with code 64, carrying the mode byte built by
        // CommandBuilder.buildPatternMode.
        CommandFrame command = new EncryptedCommand(this, 64, keyBean.getAddress());
        if(keyBean.isEnabled()){
            command.setReady(true);
            command.setType((byte) 14);
            command.setSubType((byte) 64);
        }
        command.setAddress(keyBean.getAddress());
        command.setData(CommandBuilder.buildPatternMode(mode));
        bleConnection.enqueue(command);
    }

    /**
     * Positions outside 0 to 2 leave the current text as it is.
     */
    private void updateStatusText(int position){
        if(position == 0){
            statusText.setText(R.string.pattern_normal);
        }else if(position == 1){
            statusText.setText(R.string.pattern_auto);
        }else if(position == 2){
            statusText.setText(R.string.pattern_manual);
        }else {
            return;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pattern_manage);
        BleUtils.setStatusBarColor(this, R.color.base_blue);

        if(getIntent()!=null){//获取当前锁的相关数据
            keyBean = getIntent().getParcelableExtra("key");
            if(keyBean!=null){
                bleConnection = Ble4thApplication.getInstance().getKeyManager();
            }
        }
        initViews();
        initModeList();
        // Needs keyBean and bleConnection from the "key" extra, so the activity must be started
        // with one.
        sendClearPatterns();
    }

    @Override
    public void onClick(View v) {
        if (BleUtils.isRapidClick()) return;
        switch (v.getId()){
            case R.id.iv_back:
                finish();
                break;
            case R.id.btn_apply:
                // Sends the mode last set, which is 0 if the user has not tapped a row.
                sendPatternMode(mode);
                break;
        }

    }

    /**
     * A quit_manager extra of true closes the screen before any command result is read.
     */
    @Override
    protected void handleUserManagerIntent(Intent intent){//处理收到的管理指令结果
        super.handleUserManagerIntent(intent);
        //管理退出
        if(intent.hasExtra("quit_manager")
                && intent.getBooleanExtra("quit_manager",false)){

            finish();
            return;
        }
        int cmd = intent.getIntExtra("command",0);
        switch (cmd){
            case 64:
                // A missing result_boolean counts as failure.
                boolean result = intent.getBooleanExtra("result_boolean",false);
                if(result){
                    AppLog.debug(TAG,"userManagerResponse success");
                    Toast.makeText(this,R.string.set_pattern_success,Toast.LENGTH_SHORT).show();
                    setResult(RESULT_OK);//更新了模式就要告诉上一层模式被更新了。
                }else {
                    AppLog.debug(TAG,"userManagerResponse fail");
                    Toast.makeText(this,R.string.set_pattern_failed,Toast.LENGTH_SHORT).show();
                }
                // The screen closes after a mode reply whatever the outcome; only success sets
                // RESULT_OK.
                finish();
                break;
            case 66:
                byte[] data = intent.getByteArrayExtra("return_data");
                // Byte 5 of the reply is the lock's current mode, used as map key, list position and
                // the mode Apply sends. A value outside 0 to 2 leaves the status text unchanged.
                byte returemode = data[5];
                for(Integer key : selectedMap.keySet()){
                    selectedMap.put(key,false);
                }//clear all and set all false
                // For example, a data[5] of 2 ticks row 2 and makes Apply send 2.
                selectedMap.put((int)returemode,true);
                mode = returemode;
                updateStatusText(returemode);
                adapter.notifyDataSetChanged();
                break;
            default:
                break;
        }
    }


    /**
     * Draws each mode name, with a check image when selectedMap marks its position true.
     */
    class PatternAdapter extends BaseAdapter{
        private ArrayList<String> items;
        private LayoutInflater inflater;
        private Context context;

        public PatternAdapter(Context context,ArrayList<String> items) {
            this.context = context;
            this.items = items;
            initInflater();
        }

        void initInflater(){
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; the click listener goes by position, not id.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;

            if(convertView==null){
                convertView = inflater.inflate(R.layout.pattern_item,null);
                holder = new ViewHolder();
                holder.label = (TextView) convertView.findViewById(R.id.pattern_mode_name);
                holder.icon = (ImageView) convertView.findViewById(R.id.cb_selected);
                convertView.setTag(holder);
            }else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.label.setText(items.get(position).toString());
            // Clearing the image first stops a recycled row from showing a stale tick.
            holder.icon.setImageBitmap(null);
            if(selectedMap.get(position)){
                holder.icon.setImageResource(R.drawable.chekedcheckbox_config);
            }

            return convertView;
        }
    }

    class ViewHolder{
        TextView label;
        ImageView icon;
    }

    /**
     * Sends the quit notice, then queues a disconnect for this key's address through onResult.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        notifyManagerQuit();
        onResult(keyBean.getAddress());
    }

    /**
     * Builds a disconnect frame (code 76) for lastAddress, with the same enabled-key setup as the
     * other commands, and queues it.
     */
    @Override
    public void onResult(String lastAddress) {
        CommandFrame command_disconnect = new EncryptedCommand(this,76,lastAddress);
        if(keyBean.isEnabled()){
            command_disconnect.setReady(true);
            command_disconnect.setType((byte) 14);
            command_disconnect.setSubType((byte) 76);
        }
        command_disconnect.setAddress(lastAddress);
        command_disconnect.setData(CommandBuilder.buildDisconnect());
        bleConnection.enqueue(command_disconnect);

    }
}
