/*
 * Builds this command's frames either by passing the data through BleUtils.aesEncrypt and
 * splitFrames at size 14 when isReady is true, or as one plain frame otherwise. It also carries a
 * session key string that callers set and read.
 */
package com.velvara.bluetoothunlock.Main.command;

import android.content.Context;

import com.velvara.bluetoothunlock.ble.CommandFrame;
import com.velvara.bluetoothunlock.Utils.BleUtils;

import java.util.ArrayList;

/*
 * Session key command.
 * */
public class SessionCommand extends CommandFrame {
    /**
     * Independent of the frames parse builds; stored and returned exactly as given.
     */
    private String sessionKey;

    public SessionCommand(Context context, int commandType, String message) {
        super(context, commandType, message);
    }

    @Override
    public ArrayList<byte[]> parse(byte[] key) {
        ArrayList<byte[]> arrayList = new ArrayList<>();
        if (isReady()) {
            try {
                return splitFrames(BleUtils.aesEncrypt(getData(), key), 14);
            } catch (Exception e) {
                e.printStackTrace();
                // Null signals to the caller that no frames could be built.
                return null;
            }
        } else {
            // Two extra bytes hold the computeHeader result and the command type ahead of the
            // copied data.
            byte[] frame = new byte[getData().length + 2];
            frame[0] = computeHeader(getData(), true);
            frame[1] = getType();
            System.arraycopy(getData(), 0, frame, 2, getData().length);
            arrayList.add(frame);
            return arrayList;
        }
    }

    public void setSessionKey(String key) {
        this.sessionKey = key;
    }

    public String getSessionKey() {
        return this.sessionKey;
    }
}
