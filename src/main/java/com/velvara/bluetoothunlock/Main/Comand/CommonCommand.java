/*
 * Builds the bytes to send for a generic command. When isEncryption() is true, the payload is
 * encrypted with the given key and split into packets of type 0x0e by CommandUtils. Otherwise the
 * payload from getData() is added unchanged as the list's only entry.
 */
package com.velvara.bluetoothunlock.Main.Comand;

import android.content.Context;

import com.velvara.bluetoothunlock.Manager.Interfaces.BaseCommand;
import com.velvara.bluetoothunlock.Utils.Util;

import java.util.ArrayList;

public class CommonCommand extends BaseCommand {

    public CommonCommand(Context context,int bluetoothFormat,String action) {
        super(context, bluetoothFormat,action);
    }

    /*
     * 生成命令组
     */
    @Override
    public ArrayList<byte[]> generateCommand(byte[] pwd) {
        ArrayList<byte[]> commandList=new ArrayList<byte[]>();
        if(isEncryption()){
            byte[] encryptData = null;
            try {
                encryptData = Util.Encrypt(getData(), pwd);
                return CommandUtils.composeEncryptData(encryptData,0x0e);
            } catch (Exception e) {
                e.printStackTrace();
                // Any encryption failure yields null rather than an empty list, so callers must
                // check for null.
                return null;
            }
        }
        commandList.add(getData());
        return commandList;
    }

    /*
     * 验证命令是否正确有效
     */
    @Override
    public boolean isValidData() {
        // Reports false for every command of this kind.
        return false;
    }
}
