/*
 * Serializable output holder whose constructor allocates a fresh NET_VKINFO, so stuVKInfo starts
 * non-null.
 */
package com.company.NetSDK;

import java.io.Serializable;

public class NET_OUT_GET_VKINFO implements Serializable {
    private static final long serialVersionUID = 1L;
    public NET_VKINFO stuVKInfo;
    public NET_OUT_GET_VKINFO(){
        stuVKInfo = new NET_VKINFO();
    }
}
