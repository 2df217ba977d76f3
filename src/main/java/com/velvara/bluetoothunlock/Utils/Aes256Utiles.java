/*
 * Encrypts and decrypts strings with AES, using a 256-bit key derived from a password by PBKDF2
 * with a stored salt, and hex-encodes the ciphertext. The IV and salt are random bytes kept in
 * files in a directory inside app storage; the file names and the directory come from native
 * methods of the library loaded in the static block. init must run first, because it stores the
 * context that encrypt and decrypt use and moves any IV or salt file from the external Downloads
 * folder into that directory. Device IDs are derived by MD5-hashing the Android ID joined with the
 * build serial.
 */
package com.velvara.bluetoothunlock.Utils;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class Aes256Utiles {

    /**
     * Set only by init; encrypt and decrypt hand this context to the IV, salt and file helpers.
     */
    private static Context appContext;
    private static Aes256Utiles instance = null;
    private static final String ivFileName;
    private static final String saltFileName;

    static {
        // the native library must be loaded before the file names can be queried
        System.loadLibrary("Aes256Utiles");
        ivFileName = getIvFileName();
        saltFileName = getSaltFileName();
    }

    public Aes256Utiles() {
    }

    public static native String getSaltFileName();

    public static native String getIvFileName();

    public static native String getEncryptCode();

    public static native String getAesDirectory();

    /**
     * Lazily creates one instance without locking; callers reach the instance method init through
     * it.
     */
    public static Aes256Utiles getInstance() {
        if (instance == null) {
            instance = new Aes256Utiles();
        }
        return instance;
    }

    public static String encrypt(String password, String plaintext) throws Exception {
        // The 32 is a key length in bytes, which deriveKey turns into 256 bits; the IV and salt
        // are read from their files, or created on first use.
        byte[] raw = encryptBytes(plaintext.getBytes(), getIv(appContext), deriveKey(appContext, password, 32));
        return toHex(raw);
    }

    public static String decrypt(String password, String encrypted) throws Exception {
        // Expects the hex produced by encrypt, two characters per byte.
        byte[] encryptedBuff = hexToBytes(encrypted);
        byte[] decrypted = decryptBytes(encryptedBuff, getIv(appContext), deriveKey(appContext, password, 32));
        return new String(decrypted, "UTF-8");
    }

    public void init(Context context) {
        appContext = context;
        // Copies IV and salt files left in the app's external Downloads folder into internal
        // storage, overwriting existing copies, so later encryption uses those values.
        moveDownloadFile(context, ivFileName);
        moveDownloadFile(context, saltFileName);
    }

    private static String toHex(byte[] buf) {
        // A null buffer yields an empty string rather than an exception.
        if (buf == null)
            return "";
        StringBuffer result = new StringBuffer(2 * buf.length);
        for (int i = 0; i < buf.length; i++) {
            appendHex(result, buf[i]);
        }
        return result.toString();
    }

    private static final String HEX = "0123456789ABCDEF";

    private static void appendHex(StringBuffer sb, byte b) {
        // Emits the high nibble, then the low one: for byte 0xA7 (-89), the shift and mask give 10
        // and 7, which append "A7".
        sb.append(HEX.charAt((b >> 4) & 0x0f)).append(HEX.charAt(b & 0x0f));
    }

    private static byte[] getIv(Context context) {
        // 16 bytes, the AES block size that IvParameterSpec is given.
        byte[] iv = new byte[16];
        loadOrCreateKey(context, ivFileName, iv);
        return iv;
    }

    private static byte[] getSalt(Context context) {
        // 32-byte salt fed to PBKDF2 in deriveKey.
        byte[] salt = new byte[32];
        loadOrCreateKey(context, saltFileName, salt);
        return salt;
    }

    private static byte[] runCipher(byte[] bytes, SecretKey key, byte[] iv, boolean encryptMode) {
        try {
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(encryptMode ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
            return cipher.doFinal(bytes);
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
            // Any GeneralSecurityException from getInstance, init or doFinal is printed and
            // rethrown unchecked, so encrypt and decrypt fail with a RuntimeException.
            throw new RuntimeException("This is unconceivable!", e);
        }
    }

    private static byte[] encryptBytes(byte[] plaintext, byte[] iv, SecretKey key) {
        return runCipher(plaintext, key, iv, true);
    }

    private static byte[] decryptBytes(byte[] encrypted, byte[] iv, SecretKey key) {
        return runCipher(encrypted, key, iv, false);
    }

    private static byte[] hexToBytes(String str) {
        // An odd-length input drops its last character. For example, "0aFF" gives the two bytes
        // 0x0A and 0xFF, the latter becoming -1 through byteValue. Non-hex text throws
        // NumberFormatException.
        int len = str.length() / 2;
        byte[] buffer = new byte[len];
        for (int i = 0; i < len; ++i)
            buffer[i] = Integer.valueOf(str.substring(2 * i, 2 * i + 2), 16).byteValue();
        return buffer;
    }

    private void moveDownloadFile(Context context, String fileName) {
        File srcFile = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), fileName);
        // The path is built by string concatenation, so the native directory value must begin with
        // a separator for the folder to sit inside the files directory.
        File dstFolder = new File(context.getFilesDir().getAbsolutePath() + getAesDirectory());
        if (!dstFolder.exists()) {
            dstFolder.mkdir();
        }
        if (srcFile.exists()) {
            File dstFile = new File(context.getFilesDir().getAbsolutePath() + getAesDirectory(), fileName);
            FileOutputStream fos = null;
            FileInputStream fis = null;
            try {
                fos = new FileOutputStream(dstFile);
                fis = new FileInputStream(srcFile);
                byte[] buffer = new byte[1024];
                int len = 0;
                while ((len = fis.read(buffer)) != -1) {
                    fos.write(buffer, 0, len);
                }
                // The source is deleted only after a full copy; on an IOException it stays, along
                // with whatever part of the destination was written.
                srcFile.delete();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (fis != null) {
                        fis.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    if (fos != null) {
                        fos.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private static SecretKey deriveKey(Context context, String password, int keyLength) {
        PBEKeySpec pbeKeySpec = null;
        // Uses 100 PBKDF2 iterations; keyLength is in bytes and the spec takes bits, so 32 becomes
        // 256.
        pbeKeySpec = new PBEKeySpec(password.toCharArray(), getSalt(context), 100, keyLength * 8);
        SecretKeyFactory secretKeyFactory;
        try {
            secretKeyFactory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            // Keeps only the encoded key bytes, rewrapped as an AES key for Cipher.
            return new SecretKeySpec(secretKeyFactory.generateSecret(pbeKeySpec).getEncoded(), "AES");
        } catch (Exception e) {
            throw new RuntimeException("Deal with exceptions properly!", e);
        }
    }

    private static void loadOrCreateKey(Context context, String fileName, byte[] key) {
        // The first call creates and saves random bytes, and later calls read the same bytes back,
        // so earlier ciphertext stays decryptable while the file survives.
        if (fileExists(context, fileName)) {
            readFile(context, fileName, key);
        } else {
            SecureRandom random = new SecureRandom();
            random.nextBytes(key);
            // If the file cannot be opened, writeFile only prints the error, so these bytes serve
            // this call but are not saved and the next call makes new ones.
            writeFile(context, fileName, key);
        }
    }

    private static boolean fileExists(Context context, String filename) {
        File file = new File(context.getFilesDir().getAbsolutePath() + getAesDirectory(), filename);
        return file.exists();
    }

    private static void writeFile(Context context, String fileName, byte[] key) {
        File file = new File(context.getFilesDir().getAbsolutePath() + getAesDirectory(), fileName);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            fos.write(key);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException("Couldn't write to " + fileName, e);
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private static void readFile(Context context, String fileName, byte[] dst) {
        File file = new File(context.getFilesDir().getAbsolutePath() + getAesDirectory(), fileName);
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            int offset = 0;
            // Loops because read may return fewer bytes than asked; a file shorter than dst ends
            // in a RuntimeException.
            while (offset < dst.length) {
                int n = fis.read(dst, offset, dst.length - offset);
                if (n > 0) {
                    offset += n;
                } else {
                    throw new RuntimeException("Couldn't read from " + fileName);
                }
            }
        } catch (FileNotFoundException e) {
            // A missing file is only printed, leaving dst as it was: zeros from getIv or getSalt.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException("Couldn't read from " + fileName, e);
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static String getUniqueId(Context context) {
        // Joins the Android ID and Build.SERIAL; by string concatenation a null Android ID becomes
        // the text "null".
        String str = android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID) + Build.SERIAL;
        try {
            String uId = md5Hex(str);
            AppLog.debug("getUniqueId", "uId: " + uId);
            return uId;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // Reached only if MD5 is unavailable, returning the raw joined ID instead of a hash.
        return str;
    }

    private static String md5Hex(String message) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("MD5");
        byte[] hash = md.digest(message.getBytes());
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < hash.length; i++) {
            // Masking with 0xFF makes negative bytes hex as two digits, and a byte 0x05 gives "5",
            // which is padded to "05". The 16 MD5 bytes therefore always give 32 characters.
            String hex_value = Integer.toHexString(hash[i] & 0xFF);
            if (hex_value.length() < 2) {
                hex.append(0);
            }
            hex.append(hex_value);
        }
        return hex.toString();
    }

    public static String getShortId(Context context) {
        String str = android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID) + Build.SERIAL;
        try {
            String md5 = md5Hex(str);
            // Keeps the first 16 of the 32 hex characters, that is, the first 8 hash bytes.
            return md5.subSequence(0, 16).toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return str;
    }
}
