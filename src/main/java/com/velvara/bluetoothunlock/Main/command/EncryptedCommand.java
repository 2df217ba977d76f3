/*
 * Builds outgoing frames from the command data: while isReady reports false the raw data goes out
 * as a single unprocessed frame, and afterwards it is run through BleUtils.aesEncrypt with the key
 * and split by splitFrames at size 14.
 */
package com.velvara.bluetoothunlock.Main.command;

import android.content.Context;

import com.velvara.bluetoothunlock.ble.CommandFrame;
import com.velvara.bluetoothunlock.Utils.BleUtils;

import java.util.ArrayList;

public class EncryptedCommand extends CommandFrame {
    public EncryptedCommand(Context context, int commandType, String message) {
        super(context, commandType, message);
    }

    @Override
    public ArrayList<byte[]> parse(byte[] key) {
        ArrayList<byte[]> arrayList = new ArrayList<>();
        if (!isReady()) {
            arrayList.add(getData());
            return arrayList;
        }
        try {
            return splitFrames(BleUtils.aesEncrypt(getData(), key), 14);
        } catch (Exception e) {
            e.printStackTrace();
            // Null tells the caller the frames could not be built.
            return null;
        }
    }
}
