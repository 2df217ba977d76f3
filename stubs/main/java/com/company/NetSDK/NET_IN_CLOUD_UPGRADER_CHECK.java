/*
 * Fixed-size input buffers for the stub's upgrade check.
 */
package com.company.NetSDK;

import java.io.Serializable;

/** Stand-in: input of INetSDK.CloudUpgraderCheck (NetSDK stand-in, see INetSDK). */
public class NET_IN_CLOUD_UPGRADER_CHECK implements Serializable {
    public int emVendor;
    public int emStandard;
    public NET_TIME stuBuild = new NET_TIME();
    public byte[] szUrl = new byte[256];
    public byte[] szSerial = new byte[64];
    public byte[] szSWVersion = new byte[64];
    public byte[] szSN = new byte[64];
    public byte[] szLanguage = new byte[32];
    public byte[] szTag1 = new byte[64];
}
