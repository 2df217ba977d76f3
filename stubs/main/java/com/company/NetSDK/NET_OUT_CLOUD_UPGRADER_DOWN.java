package com.company.NetSDK;

import java.io.Serializable;

/** Stand-in: output of INetSDK.CloudUpgraderDownLoad (NetSDK stand-in, see INetSDK). */
public class NET_OUT_CLOUD_UPGRADER_DOWN implements Serializable {
}
