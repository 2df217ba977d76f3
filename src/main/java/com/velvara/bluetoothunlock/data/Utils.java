/*
 * Static helpers for a byte-frame protocol: hex and text rendering of bytes, MAC parsing and
 * command assembly, big-endian reads, AES encryption and decryption, checksum validation of
 * received frames, battery percent from a raw sample, and time zone labels. getMacBytes turns a
 * colon-separated address into the six bytes that addMacForCommand appends to an account id and
 * that getKey mixes with 16 random bytes into the key Encrypt and Decrypt require. The only shared
 * state is mLastClickTime, read and overwritten by every call to isFastReceive.
 */
package com.velvara.bluetoothunlock.data;

import android.text.BidiFormatter;
import android.text.TextDirectionHeuristics;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Utils {

    private static final String ENCRYPT = "AES";
    /**
     * Encryption pads with PKCS5, while Decrypt uses NoPadding and cuts its input to whole 16-byte
     * blocks itself.
     */
    private static final String CIPHER = "AES/ECB/PKCS5Padding";
    /**
     * Length of the key getKey builds, which matches the 16-byte key length that Encrypt and
     * Decrypt check for.
     */
    private static final int KEY_SIZE = 16;
    private static final String TAG = (Utils.class.getSimpleName());
    private static final double MIN_BATTERY = 0.7384615384615384;
    private static final double MAX_BATTERY_V = 6.5;
    /**
     * Full scale of the raw battery sample; with MAX_BATTERY_V it maps a sample to volts in
     * computeBatteryPercent.
     */
    private static final int MAX_BATTERY = 4096;
    /**
     * Shared by every caller of isFastReceive, so one caller's call can make another's return
     * true.
     */
    private static long mLastClickTime;


    /**
     * Returns null for null or empty input; otherwise two lowercase hex digits per byte,
     * left-padded with zeros to at least eight characters, so {0x0A, 0xFF} gives "0aff" and then
     * "00000aff".
     */
    public static String bytesToHexString(byte[] src){
        StringBuilder stringBuilder = new StringBuilder("");
        if (src == null || src.length <= 0) {
            return null;
        }
        for (int i = 0; i < src.length; i++) {
            int v = src[i] & 0xFF;
            if (v < 0x10) {
                stringBuilder.append('0');
            }
            stringBuilder.append(Integer.toHexString(v));

        }
        String str = String.format("%8s",stringBuilder.toString()).replace(" ","0");
        return str;
    }
    //防快速启动次数
    public static boolean isFastReceive() {
        long time = System.currentTimeMillis();
        // Every call overwrites the timestamp, so a stream of calls each under 100 ms apart keeps
        // returning true even if it lasts longer.
        if (time - mLastClickTime < 100) {
            mLastClickTime = time;
            return true;
        }
        mLastClickTime = time;
        return false;
    }

    //将mac地址转换成bytes
    public static byte[] getMacBytes(String macAddr){
        byte[] mac = new byte[6];
        String[] strings = macAddr.split(":");
        for (int i = 0; i < strings.length; i++) {
            int value = Integer.parseInt(strings[i], 16);
            mac[i] = (byte)value;
        }
        return mac;
    }

    //将mac地址拼接到解锁命令里面
    public static byte[] addMacForCommand(byte[] accountId, byte[] macAddr){
        // The account id bytes come first and the MAC follows directly; a 9-byte id plus a 6-byte
        // MAC fills all 15 bytes exactly, shorter input leaves zeros at the end, and longer input
        // throws.
        byte[] cmd = new byte[15];
        for (int i = 0; i < accountId.length; i++) {
            cmd[i] = accountId[i];
        }
        for (int i = 0; i < macAddr.length; i++) {
            cmd[accountId.length + i] = macAddr[i];
        }
        return cmd;
    }

    /**
     * 从pos开始按大端序读取4个字节，转成无符号整数.
     */
    public static long unsigned4BytesToInt(byte[] buf, int pos) {
        int firstByte = (0x000000FF & ((int) buf[pos]));
        int secondByte = (0x000000FF & ((int) buf[pos + 1]));
        int thirdByte = (0x000000FF & ((int) buf[pos + 2]));
        int fourthByte = (0x000000FF & ((int) buf[pos + 3]));
        pos += 4;
        // The mask undoes sign extension of the int, so bytes FF FF FF FE give 4294967294 rather
        // than -2; buf must hold pos+3.
        return ((long) (firstByte << 24 | secondByte << 16 | thirdByte << 8 | fourthByte)) & 0xFFFFFFFFL;
    }
    /**
     * 从pos开始按大端序读取2个字节，转成无符号整数.
     */
    public static long unsigned2BytesToInt(byte[] buf, int pos) {
        int firstByte = (0x000000FF & ((int) buf[pos]));
        int secondByte = (0x000000FF & ((int) buf[pos + 1]));
        pos += 4;
        // Bytes 0x12 0x34 give 0x1234, which is 4660.
        return ((long) (firstByte << 8 | secondByte)) & 0xFFFFFFFFL;
    }

    /**
     * Returns the low six bits of num when its binary form is longer than eight digits (num of 256
     * or more, or negative), else 0; 300 is 100101100, whose last six digits 101100 give 44.
     */
    public static int intToBinary(int num){
        String str = Integer.toBinaryString(num);
        int length = str.length();
        int dataLength = 0;
        if (str.length() > 8) {
            for (int i = length - 1; i > length - 7; i--) {
                // Subtracting 48 turns the characters '0' and '1' into the digits 0 and 1.
                dataLength += (str.charAt(i) - 48) * pow(2, length - i - 1);
            }
        }
        return dataLength;
    }

    /**
     * Integer power by repeated multiplication; a y of zero or less returns 1.
     */
    private static int pow(int x, int y){
        int sum = 1;
        for (int i = 0; i < y; i++) {
            sum = sum * x;
        }
        return sum;
    }

    /**
     * Each Byte is unboxed while copying, so a null element throws NullPointerException; a missing
     * or non-16-byte key returns null instead of throwing.
     */
    public static byte[] Encrypt(Byte[] sSrc, byte[] sKey) throws Exception {
        byte[] encrypted =null;
        if (sKey == null) {
            return null;
        }
        // 判断Key是否为16位
        if (sKey.length != 16) {
            return null;
        }
        byte[] sSrcByte = new byte[sSrc.length];
        for (int i = 0; i < sSrc.length; i++) {
            sSrcByte[i] = sSrc[i];
        }
        SecretKeySpec skeySpec = new SecretKeySpec(sKey, ENCRYPT);
        Cipher cipher = Cipher.getInstance(CIPHER);

        cipher.init(Cipher.ENCRYPT_MODE, skeySpec);

        // With PKCS5 padding the output is rounded up to the next 16-byte block, so a 15-byte
        // command becomes 16 bytes and a 16-byte input becomes 32.
        encrypted = cipher.doFinal(sSrcByte);

        return encrypted;
    }

    public static byte[] Encrypt(byte[] sSrc, byte[] sKey) throws Exception {
        byte[] encrypted =null;
        if (sKey == null) {
            return null;
        }
        // 判断Key是否为16位
        if (sKey.length != 16) {
            return null;
        }
        byte[] sSrcByte = new byte[sSrc.length];
        for (int i = 0; i < sSrc.length; i++) {
            sSrcByte[i] = sSrc[i];
        }
        SecretKeySpec skeySpec = new SecretKeySpec(sKey, ENCRYPT);
        Cipher cipher = Cipher.getInstance(CIPHER);

        cipher.init(Cipher.ENCRYPT_MODE, skeySpec);

        encrypted = cipher.doFinal(sSrcByte);

        return encrypted;
    }

    // 解密
    public static byte [] Decrypt(byte[] sSrc, byte[] sKey) throws Exception {
            byte[] decrypted =null;
            if (sKey != null) {
                try {
                    if (sKey.length == 16) {
                        byte[] raw = sKey;
                        SecretKeySpec skeySpec = new SecretKeySpec(raw, ENCRYPT);
                        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
                        cipher.init(Cipher.DECRYPT_MODE, skeySpec);
                        // NoPadding needs whole blocks, so any trailing partial block is dropped;
                        // a 20-byte input decrypts only its first 16 bytes.
                        byte[] decryptedFrom = new byte[16 * (sSrc.length / 16)];
                        for (int i = 0; i < decryptedFrom.length; i++) {
                            decryptedFrom[i] = sSrc[i];
                        }
                        try {
                            Log.d(TAG, "length: " + decryptedFrom.length);
                            decrypted = cipher.doFinal(decryptedFrom);
                        } catch (Exception e) {
                            Log.d(TAG, e.toString());
                        }
                    }
                } catch (Exception ex) {
                    Log.d(TAG, ex.toString());
                }
            }

            return decrypted;
    }

    //得到key
    public static byte[] getKey(byte[] mac, byte[] random){
        byte[] key = new byte[KEY_SIZE];
        for (int i = 0; i < KEY_SIZE; i++) {
            // Each key byte is the random byte XORed with the MAC byte it selects; random[i] of
            // 0x0B (11) picks mac[11 % 6], which is mac[5]. random must hold at least 16 bytes.
            key[i] = (byte)(random[i] ^ mac[(random[i] & 0xff) % 6]);
        }
        return key;
    }

    public static String printFrame(byte[] data){
        StringBuffer stringBuffer = new StringBuffer();
            for(int i = 0, len = data.length; i < len; i++){
                // Bytes are not zero-padded, so 0x05 prints as "5 " and the output is for reading
                // only, not for parsing back.
                stringBuffer.append(Integer.toHexString(data[i] & 0xff) + " ");
            }
        Log.d(TAG, "frame data: " + stringBuffer.toString());
        return stringBuffer.toString();
    }

    public static void printFrame(Byte[] data){
        StringBuffer stringBuffer = new StringBuffer();
        for(int i = 0, len = data.length; i < len; i++){
            stringBuffer.append(Integer.toHexString(data[i] & 0xff) + " ");
        }
        Log.d(TAG, "frame data: " + stringBuffer.toString());
    }

    public static String byte2String(byte[] data, int start, int end){
        // Takes the half-open range start to end; end below start throws
        // NegativeArraySizeException.
        byte[] resolve = new byte[end - start];
        for (int i = start; i < end; i++) {
            resolve[i - start] = data[i];
        }
        //将自定义的设备名称解析出来
        String resolveStr = "";
        try {
            resolveStr = new String(resolve, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Text ends at the first NUL, so bytes 'A','B',0,'C' give "AB".
        int splitIndex = resolveStr.indexOf('\0');
        if (splitIndex != -1) {
            resolveStr = resolveStr.substring(0,splitIndex);
        }
        return resolveStr;
    }

    /**
     * Formats a time zone into a string of the form "GMT-08:00". When
     * forceDetailed is set, the time zone name (such as "Pacific Time")
     * is appended.
     *
     * @param tz
     *            The time zone to be formatted.
     * @param forceDetailed
     *            Whether to append the time zone name.
     * @return The formatted string.
     */
    public static String getTimeZoneText(TimeZone tz, boolean forceDetailed) {

        // One instant serves both formatters, so the offset and the zone name agree on daylight
        // saving time.
        Date now = new Date();

        // Use SimpleDateFormat to format the GMT+00:00 string.
        SimpleDateFormat gmtFormatter = new SimpleDateFormat("ZZZZ");
        gmtFormatter.setTimeZone(tz);
        String gmtString = gmtFormatter.format(now);

        // Ensure that the "GMT+" stays with the "00:00" even if the digits are RTL.
        BidiFormatter bidiFormatter = BidiFormatter.getInstance();
        boolean isRtl = TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL;
        gmtString = bidiFormatter.unicodeWrap(gmtString, isRtl ? TextDirectionHeuristics.RTL :
                TextDirectionHeuristics.LTR);

        if (forceDetailed) {
            SimpleDateFormat zoneNameFormatter = new SimpleDateFormat("zzzz");
            zoneNameFormatter.setTimeZone(tz);
            String zoneNameString = zoneNameFormatter.format(now);
            gmtString += " " + zoneNameString;
        }

        return gmtString;
    }

    public static String byteArray2String(byte[] byteArray){
        //将自定义的设备名称解析出来
        String strContent = "";
        try {
            strContent = new String(byteArray, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Cut at the first NUL as in byte2String, but over the whole array.
        int splitIndex = strContent.indexOf('\0');
        if (splitIndex != -1) {
            strContent = strContent.substring(0, splitIndex);
        }
        return strContent;
    }

    //根据电池采样值换算电压，再按分段线性计算电量百分比
    public static double computeBatteryPercent(int battery) {
        // Scales the sample to volts: 4000 gives 4000 * 6.5 / 4096 = 6.3477 V, which falls in the
        // top band and gives (6.3477 - 6.08) / 0.4 * 10 + 90 = 96.69.
        double bateryV = battery * MAX_BATTERY_V / MAX_BATTERY;
        // Each band from 5.0 V up spans 10 percent by linear interpolation, the two bands below
        // 5.0 V span 5 percent each, and under 4.5 V the result is 0.
        if (bateryV >= 6.48) {
            return 100;
        } else if (bateryV >= 6.08) {
            return (bateryV - 6.08) / (6.48 - 6.08) * 10 + 90;
        } else if (bateryV >= 5.92) {
            return (bateryV - 5.92) / (6.08 - 5.92) * 10 + 80;
        } else if (bateryV >= 5.8) {
            return (bateryV - 5.8) / (5.92 - 5.8) * 10 + 70;
        } else if (bateryV >= 5.68) {
            return (bateryV - 5.68) / (5.8 - 5.68) * 10 + 60;
        } else if (bateryV >= 5.56) {
            return (bateryV - 5.56) / (5.68 - 5.56) * 10 + 50;
        } else if (bateryV >= 5.44) {
            return (bateryV - 5.44) / (5.56 - 5.44) * 10 + 40;
        } else if (bateryV >= 5.32) {
            return (bateryV - 5.32) / (5.44 - 5.32) * 10 + 30;
        } else if (bateryV >= 5.16) {
            return (bateryV - 5.16) / (5.32 - 5.16) * 10 + 20;
        } else if (bateryV >= 5.0) {
            return (bateryV - 5.0) / (5.16 - 5.0) * 10 + 10;
        } else if (bateryV >= 4.8) {
            return (bateryV - 4.8) / (5.0 - 4.8) * 5 + 5;
        } else if (bateryV >= 4.5) {
            return (bateryV - 4.5) / (4.8 - 4.5) * 5;
        } else {
            return 0;
        }
    }

    public static boolean isValidUserUnlock(int unlockType){
        // Only the low byte is compared, so 0x180 is read as 0x80 and accepted; twelve codes
        // return true.
        switch (unlockType & 0xff){
            case 0x00:
            case 0x01:
            case 0x02:
            case 0x03:
            case 0x80:
            case 0x81:
            case 0x82:
            case 0x83:
            case 0x84:
            case 0x86:
            case 0x87:
            case 0x8C:
                return true;
            default:
                return false;
        }
    }

    public static boolean isFrameValid(byte[] frame){
        Log.d(TAG, "isFrameValid data: ");
        printFrame(frame);
        // A frame needs 0xA6 in byte 0 and 0x06 in byte 2; byte 4 holds the payload length, and
        // the array must hold length + 6 bytes or the loops throw.
        if ((frame[0] & 0xff) != 0xa6 || (frame[2] & 0xff) != 0x06){
            return  false;
        }
        int sum = 0;
        int length = frame[4] & 0xff;
        // 校验和包含帧头的5个字节
        for (int i = 0; i < 5; i++) {
            sum += (frame[i] & 0xff);
        }
        for (int i = 5; i < (length + 5); i++) {
            sum += (frame[i] & 0xff);
        }
        // The sum is never negative, so this is sum mod 256; header A6 00 06 00 01 with payload 10
        // sums to 189, so the checksum byte must be 0xBD.
        sum = sum >=256 ? sum%256 : sum;
        if (sum == (frame[length + 5] & 0xff)){
            return true;
        } else {
            return  false;
        }
    }


}
