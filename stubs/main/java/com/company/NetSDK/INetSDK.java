package com.company.NetSDK;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the vendor NetSDK, whose upgrade server can't be had. It serves upgrade packages
 * from a local folder, named by the system property {@code netsdk.packages} (default
 * {@code netsdk-packages}, empty unless a run puts a package there), and never opens a network
 * connection.
 *
 * <p>A package is a file named {@code <device type>_<version>.bin}; the version ends with its
 * build date, yyyyMMdd, as the lock versions do. CloudUpgraderCheck offers the newest package of
 * the device type whose date is later than the version in use; CloudUpgraderDownLoad copies it to
 * the save file on a worker thread and reports progress through the callback.</p>
 */
public class INetSDK {
    public static final String PACKAGES_PROPERTY = "netsdk.packages";
    private static final int NET_ERROR_NO_PACKAGE = 1;
    private static final int NET_ERROR_DOWNLOAD = 2;
    private static final AtomicLong handles = new AtomicLong();
    private static volatile int lastError;
    private static volatile long stopped;

    public static void LoadLibrarys() {
    }

    public static boolean Init(Object disconnectCallback) {
        return true;
    }

    public static int GetLastError() {
        return lastError;
    }

    private static String text(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8).trim();
    }

    private static String date(String version) {
        return version.length() >= 8 ? version.substring(version.length() - 8) : "";
    }

    public static boolean CloudUpgraderCheck(NET_IN_CLOUD_UPGRADER_CHECK in, NET_OUT_CLOUD_UPGRADER_CHECK out, int waitTime) {
        String serial = text(in.szSerial);
        String current = date(text(in.szSWVersion));
        File[] files = new File(System.getProperty(PACKAGES_PROPERTY, "netsdk-packages")).listFiles();
        File best = null;
        String bestVersion = current;
        if (files != null) {
            for (File file : files) {
                String name = file.getName();
                if (!name.startsWith(serial + "_") || !name.endsWith(".bin")) {
                    continue;
                }
                String version = name.substring(serial.length() + 1, name.length() - 4);
                if (date(version).compareTo(date(bestVersion)) > 0) {
                    best = file;
                    bestVersion = version;
                }
            }
        }
        out.bHasNewVersion = best != null;
        if (best != null) {
            copy(best.getAbsolutePath(), out.szPackageUrl);
            copy(bestVersion, out.szVersion);
            copy(best.getName(), out.szPackageId);
        }
        return true;
    }

    private static void copy(String value, byte[] into) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(bytes, 0, into, 0, Math.min(bytes.length, into.length));
    }

    /** Starts the copy and returns its handle, or 0 (with GetLastError set) when the package is missing. */
    public static long CloudUpgraderDownLoad(NET_IN_CLOUD_UPGRADER_DOWN in, NET_OUT_CLOUD_UPGRADER_DOWN out) {
        final File source = new File(text(in.szPackageUrl));
        final File target = new File(text(in.szSaveFile));
        final CB_fCloudDownload_Process_callback callback = in.pfProcessCallback;
        if (!source.isFile()) {
            lastError = NET_ERROR_NO_PACKAGE;
            return 0;
        }
        final long handle = handles.incrementAndGet();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try (InputStream input = new FileInputStream(source); OutputStream output = new FileOutputStream(target)) {
                    long total = Math.max(1, source.length());
                    long done = 0;
                    byte[] buffer = new byte[16 * 1024];
                    int read;
                    while ((read = input.read(buffer)) != -1 && stopped != handle) {
                        output.write(buffer, 0, read);
                        done += read;
                        int progress = (int) (done * 100 / total);
                        if (callback != null && progress < 100) {
                            callback.invoke(handle, 0, progress, progress);
                        }
                    }
                } catch (IOException e) {
                    lastError = NET_ERROR_DOWNLOAD;
                    return;
                }
                if (callback != null && stopped != handle) {
                    callback.invoke(handle, 1, 100, 100);
                }
            }
        }).start();
        return handle;
    }

    public static boolean CloudUpgraderStop(long handle) {
        stopped = handle;
        return true;
    }
}
