/*
 * Builds the open-door frame. With isEncryption() true, it logs the payload, encrypts it with the
 * given key and splits it through CommandUtils.composeEncryptData with type 0x0e. Otherwise it
 * returns one frame of a computed header byte, the format byte and then the payload.
 */
package com.velvara.bluetoothunlock.Main.Comand;

import android.content.Context;

import com.velvara.bluetoothunlock.Manager.Interfaces.BaseCommand;
import com.velvara.bluetoothunlock.Utils.Util;

import java.util.ArrayList;

public class OpenDoorCommand extends BaseCommand {

    public OpenDoorCommand(Context context,int bluetoothFormat,String action) {
        super(context, bluetoothFormat,action);
    }

    @Override
    public ArrayList<byte[]> generateCommand(byte[] pwd) {
        ArrayList<byte[]> commandList=new ArrayList<byte[]>();
        if(isEncryption()){
            byte[] encryptData = null;
            try {
                Util.printFrame(getData());
                encryptData = Util.Encrypt(getData(), pwd);
                return CommandUtils.composeEncryptData(encryptData,0x0e);
            } catch (Exception e) {
                e.printStackTrace();
                // Returns null, not an empty list, when encryption or packing throws.
                return null;
            }
        }
        // The plain frame is two bytes longer than the payload: a 10-byte payload gives a 12-byte
        // frame whose payload starts at index 2.
        byte[] sendBytes = new byte[getData().length + 2];
        sendBytes[0] = CommandUtils.computeBLEHeaderByte(getData(), true);
        sendBytes[1] = getBluetoothFormat();
        System.arraycopy(getData(), 0, sendBytes, 2, getData().length);
        commandList.add(sendBytes);
        return commandList;
    }

    @Override
    public boolean isValidData() {
        return false;
    }


}
