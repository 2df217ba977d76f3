/*
 * Builds an unbind frame without encryption, ignoring the key argument. The frame is a header byte
 * computed by CommandUtils from the payload, the Bluetooth format byte, then the payload copied
 * from index 2, returned as a single-entry list.
 */
package com.velvara.bluetoothunlock.Main.Comand;

import android.content.Context;

import com.velvara.bluetoothunlock.Manager.Interfaces.BaseCommand;

import java.util.ArrayList;

public class UnbindCommand extends BaseCommand {

    public UnbindCommand(Context context, int bluetoothFormat, String action) {
        super(context, bluetoothFormat, action);
    }

    @Override
    public ArrayList<byte[]> generateCommand(byte[] pwd) {
        ArrayList<byte[]> commandList=new ArrayList<byte[]>();
        byte[] bytes = new byte[getData().length + 2];
        bytes[0] = CommandUtils.computeBLEHeaderByte(getData(), true);
        bytes[1] = getBluetoothFormat();
        System.arraycopy(getData(), 0, bytes, 2, getData().length);

        commandList.add(bytes);
        return commandList;
    }

    @Override
    public boolean isValidData() {
        // Returns true unconditionally.
        return true;
    }

}
