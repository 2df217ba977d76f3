package com.company.NetSDK;

import java.io.Serializable;

/** Stand-in: output of INetSDK.CloudUpgraderCheck (NetSDK stand-in, see INetSDK). */
public class NET_OUT_CLOUD_UPGRADER_CHECK implements Serializable {
    public boolean bHasNewVersion;
    public byte[] szVersion = new byte[64];
    public byte[] szAttention = new byte[256];
    public byte[] szPackageUrl = new byte[1024];
    public byte[] szPackageId = new byte[64];
}
