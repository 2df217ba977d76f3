/*
 * Builds the packets for a combined connect-and-open. The key passed in is first decrypted with
 * CommandUtils.DECRYPT_KEY, the payload is encrypted with the result, and composeEncryptData cuts
 * the ciphertext into 18-byte packets of type 0x0e. Unlike the other commands it encrypts whether
 * or not isEncryption() is set, and its isValidData always returns true.
 */
package com.velvara.bluetoothunlock.Main.Comand;

import android.content.Context;

import com.velvara.bluetoothunlock.Manager.Interfaces.BaseCommand;
import com.velvara.bluetoothunlock.Utils.Util;

import java.util.ArrayList;

public class ConnectAndOpenCommand extends BaseCommand {

    public ConnectAndOpenCommand(Context context, int bluetoothFormat, String action) {
        super(context, bluetoothFormat, action);
    }

    @Override
    public ArrayList<byte[]> generateCommand(byte[] pwd) {

        try {
            // Reassigns the parameter, so the key actually used for encryption is the decrypted
            // form of what the caller passed.
            pwd = Util.Decrypt(pwd,CommandUtils.DECRYPT_KEY);
            byte[] data=Util.Encrypt(getData(), pwd);
            // Calls this class's own static composeEncryptData, not the one in CommandUtils.
            return composeEncryptData(data,0x0e);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only when decryption, encryption or packing throws.
        return null;

    }

    /**
     * 功  能：将数据按16字节分包,每包前加包头和type,装成多个byte[]
     * type 指令的信息
     *
     * 发  送：81 type 前面各包的16个字节
     *		   (0x80+长度) type 最后一包
     * 返  回：byte list
     */
    public static ArrayList<byte[]> composeEncryptData(byte[] readySendData, int cmdType) {
        ArrayList<byte[]> bytesList = new ArrayList<byte[]>();
        int len = readySendData.length;
        // Ceiling division by 16: 32 bytes give 2 packets and 35 bytes give 3.
        int packageCount = (len % 16 == 0) ? len / 16 : (len / 16) + 1;
        // An empty input gives zero packets and an empty list.
        if (packageCount > 0) {
            for (int i = 0; i < packageCount; i++) {
                int startIndex = i * 16;
                if (i < packageCount - 1) {
                    byte[] sendBytes = new byte[18];
                    // Decimal 81 is 0x51, the header of every full packet.
                    sendBytes[0] = 81;
                    sendBytes[1] = (byte) cmdType;
                    for (int j = startIndex; j < startIndex + 16; j++) {
                        sendBytes[j - startIndex + 2] = readySendData[j];
                    }
                    bytesList.add(sendBytes);
                } else {
                    // The last packet is still 18 bytes long, and any slots after the data stay
                    // zero.
                    byte[] sendBytes = new byte[18];
                    // Header = 0x80 plus the number of data bytes in this packet (1 to 16), plus
                    // one for the type byte, as 0x51 counts 16 + 1 in the packets before it.
                    sendBytes[0] = (byte) (0x80 + (len - 16 * (packageCount - 1)) + 1);
                    sendBytes[1] = (byte) cmdType;
                    // With 35 bytes, this copies indices 32 to 34, and the header is 0x80 + 3 + 1
                    // = 0x84.
                    for (int j = startIndex; j < len; j++) {
                        sendBytes[j - startIndex + 2] = readySendData[j];
                    }
                    bytesList.add(sendBytes);
                }
            }
        }
        return bytesList;
    }

    @Override
    public boolean isValidData() {
        return true;
    }
}
