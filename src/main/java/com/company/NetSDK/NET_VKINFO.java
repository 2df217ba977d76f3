/*
 * Serializable holder of two 128-byte buffers, szVKID and szVK, which the constructor allocates
 * zero-filled.
 */
package com.company.NetSDK;

import java.io.Serializable;

public class NET_VKINFO implements Serializable {
    private static final long serialVersionUID = 1L;
    public byte[] szVKID;
    public byte[] szVK;

    public NET_VKINFO() {
        this.szVKID = new byte[128];
        this.szVK = new byte[128];
    }
}
