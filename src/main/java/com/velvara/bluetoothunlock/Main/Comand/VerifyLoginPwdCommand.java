/*
 * Builds the login-password verification frame. When isEncryption() is true, the payload is
 * encrypted and packed as type 0x0e. Otherwise the result is one plain frame of header byte,
 * format byte and payload. The String field pwd is only stored and read through its accessors and
 * plays no part in building the frame.
 */
package com.velvara.bluetoothunlock.Main.Comand;

import android.content.Context;

import com.velvara.bluetoothunlock.Manager.Interfaces.BaseCommand;
import com.velvara.bluetoothunlock.Utils.Util;

import java.util.ArrayList;

public class VerifyLoginPwdCommand extends BaseCommand {
    //密码
    private String pwd;

    public VerifyLoginPwdCommand(Context context, int bluetoothFormat, String action) {
        super(context, bluetoothFormat, action);
    }

    @Override
    public ArrayList<byte[]> generateCommand(byte[] pwd) {
        ArrayList<byte[]> commandList=new ArrayList<byte[]>();
        if(isEncryption()){
            byte[] encryptData = null;
            try {
                // Here pwd is the byte[] parameter, which shadows the String field of the same
                // name.
                encryptData = Util.Encrypt(getData(), pwd);
                return CommandUtils.composeEncryptData(encryptData,0x0e);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
        // The plain frame is the payload plus two leading bytes, for the header and the format.
        byte[] bytes = new byte[getData().length + 2];
        bytes[0] = CommandUtils.computeBLEHeaderByte(getData(), true);
        bytes[1] = getBluetoothFormat();
        System.arraycopy(getData(), 0, bytes, 2, getData().length);
        commandList.add(bytes);
        return commandList;

    }

    @Override
    public boolean isValidData() {
        return false;
    }

    public String getPwd() {
        return pwd;
    }

    public void setPwd(String pwd) {
        this.pwd = pwd;
    }
}
