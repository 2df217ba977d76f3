package com.company.NetSDK;

import java.io.Serializable;

/** Stand-in: input of INetSDK.CloudUpgraderDownLoad (NetSDK stand-in, see INetSDK). */
public class NET_IN_CLOUD_UPGRADER_DOWN implements Serializable {
    public byte[] szPackageUrl = new byte[1024];
    public byte[] szSaveFile = new byte[1024];
    public CB_fCloudDownload_Process_callback pfProcessCallback;
}
