/*
 * Produces this command's frames in one of two forms chosen by isReady: once ready, the data
 * passed through BleUtils.aesEncrypt with the key and split by splitFrames at size 14; otherwise
 * one plain frame.
 */
package com.velvara.bluetoothunlock.Main.command;

import android.content.Context;

import com.velvara.bluetoothunlock.ble.CommandFrame;
import com.velvara.bluetoothunlock.Utils.BleUtils;

import java.util.ArrayList;

public class PairCommand extends CommandFrame {
    public PairCommand(Context context, int commandType, String message) {
        super(context, commandType, message);
    }

    @Override
    public ArrayList<byte[]> parse(byte[] key) {
        ArrayList<byte[]> arrayList = new ArrayList<>();
        if (isReady()) {
            try {
                BleUtils.bytesToHexString(getData());
                return splitFrames(BleUtils.aesEncrypt(getData(), key), 14);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        } else {
            // Plain frame layout is the computeHeader byte, then the getType byte, then the data,
            // so 5 data bytes give a 7-byte frame.
            byte[] frame = new byte[getData().length + 2];
            frame[0] = computeHeader(getData(), true);
            frame[1] = getType();
            System.arraycopy(getData(), 0, frame, 2, getData().length);
            arrayList.add(frame);
            return arrayList;
        }
    }
}
