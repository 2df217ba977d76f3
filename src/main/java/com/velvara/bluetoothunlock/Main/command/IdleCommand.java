/*
 * Command variant whose parse returns null for every key, so it never yields a frame list.
 */
package com.velvara.bluetoothunlock.Main.command;

import android.content.Context;

import com.velvara.bluetoothunlock.ble.CommandFrame;

import java.util.ArrayList;

public class IdleCommand extends CommandFrame {
    public IdleCommand(Context context, int commandType, String message) {
        super(context, commandType, message);
    }

    @Override
    public ArrayList<byte[]> parse(byte[] key) {
        return null;
    }
}
