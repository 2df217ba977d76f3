/*
 * Turns the command data from getData into outgoing frames by passing it with the given key
 * through BleUtils.aesEncrypt and splitting the result with splitFramesPadded at size 14.
 */
package com.velvara.bluetoothunlock.Main.command;

import android.content.Context;

import com.velvara.bluetoothunlock.ble.CommandFrame;
import com.velvara.bluetoothunlock.Utils.BleUtils;

import java.util.ArrayList;

/*
 * Frames encryption command.
 * */
public class DecryptCommand extends CommandFrame {

    public DecryptCommand(Context context, int commandType, String message) {
        super(context, commandType, message);
    }

    @Override
    public ArrayList<byte[]> parse(byte[] key) {
        try {
            byte[] encArr = BleUtils.aesEncrypt(getData(), key);
            return splitFramesPadded(encArr, 14);
        } catch (Exception e) {
            try {
                e.printStackTrace();
            } catch (Exception e2) {
                e2.printStackTrace();
            }
            // Any failure in either step yields null instead of a list, so callers must check for
            // a null frame list.
            return null;
        }
    }
}
