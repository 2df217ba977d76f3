package com.velvara.bluetoothunlock.host;

import com.velvara.bluetoothunlock.Utils.Aes256Utiles;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.Properties;

/**
 * Host-side stand-in for the native library libAes256Utiles (not in the tree): a Robolectric
 * shadow of Aes256Utiles' four native methods only. Each value is generated at random the first
 * time an install asks for it and kept in the app's data folder, so it stays the same for that
 * install; the class's own Java code runs unchanged.
 */
@Implements(Aes256Utiles.class)
public class ShadowAes256Utiles {
    private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    @Implementation
    protected static String getSaltFileName() {
        return value("salt_file", 12);
    }

    @Implementation
    protected static String getIvFileName() {
        return value("iv_file", 12);
    }

    /** Used as an AES key, so 16 characters. */
    @Implementation
    protected static String getEncryptCode() {
        return value("encrypt_code", 16);
    }

    @Implementation
    protected static String getAesDirectory() {
        return "/" + value("aes_directory", 8);
    }

    private static synchronized String value(String name, int length) {
        File store = new File(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir, "aes256_stand_in.properties");
        Properties values = new Properties();
        if (store.exists()) {
            try (FileInputStream in = new FileInputStream(store)) {
                values.load(in);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        String value = values.getProperty(name);
        if (value == null) {
            SecureRandom random = new SecureRandom();
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < length; i++) {
                builder.append(ALPHABET.charAt(random.nextInt(ALPHABET.length())));
            }
            value = builder.toString();
            values.setProperty(name, value);
            store.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(store)) {
                values.store(out, null);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return value;
    }
}
