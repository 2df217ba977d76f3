package com.company.NetSDK;

/**
 * Stand-in: download progress of INetSDK.CloudUpgraderDownLoad. state 1 with progress 100 means
 * the package is saved (NetSDK stand-in, see INetSDK).
 */
public interface CB_fCloudDownload_Process_callback {
    void invoke(long handle, int state, double percent, int progress);
}
