/*
 * Encrypts the payload with the given key regardless of isEncryption(). It packs the result with
 * CommandUtils.composeEncryptDataNew under type 0x0e, a different packing routine from the other
 * commands, and returns null if anything throws.
 */
package com.velvara.bluetoothunlock.Main.Comand;

import android.content.Context;

import com.velvara.bluetoothunlock.Manager.Interfaces.BaseCommand;
import com.velvara.bluetoothunlock.Utils.Util;

import java.util.ArrayList;

public class UpgradeCommand extends BaseCommand {

    public UpgradeCommand(Context context, int bluetoothFormat, String action) {
        super(context, bluetoothFormat, action);
    }

    @Override
    public ArrayList<byte[]> generateCommand(byte[] pwd) {
        byte[] data=null;
        try {
            data= Util.Encrypt(getData(), pwd);
            // Uses composeEncryptDataNew, unlike the other commands, which call
            // composeEncryptData.
            return CommandUtils.composeEncryptDataNew(data,0x0e);

        } catch (Exception e) {
            try {
                e.printStackTrace();
                return null;
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
        return null;
    }

    @Override
    public boolean isValidData() {
        return false;
    }

}
