/*
 * A command whose generateCommand returns null and whose isValidData returns false, so it produces
 * nothing to send. Only its constructor arguments reach BaseCommand.
 */
package com.velvara.bluetoothunlock.Main.Comand;

import android.content.Context;

import com.velvara.bluetoothunlock.Manager.Interfaces.BaseCommand;

import java.util.ArrayList;

public class ConnectCommand extends BaseCommand {

    public ConnectCommand(Context context, int bluetoothFormat, String action) {
        super(context, bluetoothFormat, action);
    }

    @Override
    public ArrayList<byte[]> generateCommand(byte[] pwd) {
        return null;
    }

    @Override
    public boolean isValidData() {
        return false;
    }


}
