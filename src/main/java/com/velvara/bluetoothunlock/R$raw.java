/*
 * Holds the single raw resource identifier, the one named beep.
 */
package com.velvara.bluetoothunlock;

public final class R$raw {
    public static final int beep = 0x7f0d0000;

    public R$raw() {
    }
}
