/*
 * Holds the single mipmap resource identifier, the launcher icon's.
 */
package com.velvara.bluetoothunlock;

public final class R$mipmap {
    public static final int ic_launcher = 0x7f0c0000;

    public R$mipmap() {
    }
}
