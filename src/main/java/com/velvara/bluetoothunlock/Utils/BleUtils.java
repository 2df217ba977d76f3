/*
 * Static helpers for the lock app: hex and text conversion of BLE frame bytes, AES and HMAC-SHA256
 * calls, BCD time and weekday-flag text, lock type detection from a Bluetooth name, and small view
 * helpers. Only a few methods keep state. The six-byte app UID is stored encrypted under "uid" in
 * the "settings" preferences. A boolean environment flag is kept in "environment_state". Two
 * static timestamps throttle calls from every caller in the process.
 */
package com.velvara.bluetoothunlock.Utils;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.BidiFormatter;
import android.text.TextDirectionHeuristic;
import android.text.TextDirectionHeuristics;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.velvara.bluetoothunlock.Main.command.CommandBuilder;
import com.velvara.bluetoothunlock.Manager.DB.DeviceBean;
import com.velvara.bluetoothunlock.Manager.DB.DeviceDbHelper;
import com.velvara.bluetoothunlock.R;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Description: Util
 */
public class BleUtils
{
    /**
     * Adds 0.5 before the int cast to round to the nearest pixel instead of truncating: 10 dp at
     * density 2.75 gives 27.5 + 0.5, which becomes 28 px.
     */
    public static int dpToPx(Context context, float dpVal)
    {
        return (int) (dpVal * context.getResources().getDisplayMetrics().density + 0.5F);
    }

    public static final String KEY_ALGORITHM = "AES";
    public static final String CIPHER_ALGORITHM = "AES/CBC/NoPadding";
    /**
     * AES-128 key length in bytes. The encrypt and decrypt methods below check the literal 16
     * themselves.
     */
    private static final int KEY_SIZE = 16;

    /**
     * 将字节数组转为十六进制字符串
     *
     * @param data 字节数组
     * @return 十六进制字符串
     */
    public static String byteArrayToHexString(byte[] data)
    {
        StringBuilder stringBuilder = new StringBuilder();
        // A null array gives an empty string instead of an exception.
        for (int i = 0; data != null && i < data.length; i++)
        {
            int v = data[i] & 0xFF;
            String hv = Integer.toHexString(v);
            // toHexString drops the leading zero, so 0x0a would come out as "a"; padding keeps
            // every byte two characters wide.
            if (hv.length() == 1)
            {
                stringBuilder.append('0');
            }
            stringBuilder.append(hv);
        }
        return stringBuilder.toString().toLowerCase();
    }

    /**
     * 使用Hmac-Sha256算法生成秘钥
     *
     * @param content 加密内容
     * @param secret  密钥
     * @return 加密后的内容
     */
    public static String sha256HMAC(String content, String secret)
    {
        try
        {
            final String hmacSHA256 = "HmacSHA256";
            // Both the key and the content are turned into bytes with the platform default
            // charset. The result is 32 bytes, that is 64 lowercase hex characters. On either
            // caught exception the method returns an empty string.
            Mac mac = Mac.getInstance(hmacSHA256);
            SecretKeySpec sec = new SecretKeySpec(secret.getBytes(), hmacSHA256);
            mac.init(sec);
            byte[] bytes = mac.doFinal(content.getBytes());
            return byteArrayToHexString(bytes);
        } catch (NoSuchAlgorithmException e1)
        {
            e1.printStackTrace();
        } catch (InvalidKeyException e)
        {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * 生成AES密钥
     */
    public static Key toKey(byte[] key) throws Exception
    {
        // Only wraps the raw bytes as an AES key spec. The length is not checked here, so a bad
        // key size shows up when a Cipher is initialised with it.
        Key mKey = new SecretKeySpec(key, KEY_ALGORITHM);
        return mKey;
    }


    public static String getTimeZoneText(TimeZone tz, boolean includeName)
    {
        Date nowTime = new Date();
        // "ZZZZ" formats the offset alone, while "zzzz" below gives the long zone name; both use
        // the same instant so they agree across daylight-saving changes.
        SimpleDateFormat gmtFormatter = new SimpleDateFormat("ZZZZ");
        gmtFormatter.setTimeZone(tz);
        String gmtString = gmtFormatter.format(nowTime);

        // Use a formatter to get the name of the zone.
        SimpleDateFormat zoneNameFormatter = new SimpleDateFormat("zzzz");
        zoneNameFormatter.setTimeZone(tz);

        boolean isRtl = TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) ==
                View.LAYOUT_DIRECTION_RTL;
        TextDirectionHeuristic textDirectionHeuristic = isRtl ? TextDirectionHeuristics.RTL : TextDirectionHeuristics.LTR;

        BidiFormatter bidiFormatter = BidiFormatter.getInstance();

        // unicodeWrap adds direction marks so the "+"/"-" offset keeps its order when shown in a
        // right-to-left locale.
        String gmtText = bidiFormatter.unicodeWrap(gmtString, textDirectionHeuristic);
        if (includeName)
        {
            return gmtText + " " + zoneNameFormatter.format(nowTime);
        } else
        {
            return gmtText;
        }
    }


    public static <T> T resolveRevData(byte[] data, Class<T> to)
    {
        Field[] field = to.getFields();
        for (int j = 0; j < field.length; j++)
        {
            String name = field[j].getName(); //获取属性的名字
            LogUtil.d("Util", "Fields name: " + name);
        }
        try
        {
            T t = to.newInstance();

        } catch (InstantiationException e)
        {
            e.printStackTrace();
        } catch (IllegalAccessException e)
        {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * AES 加密
     *
     * @param data 待加密内容
     * @param key  加密密钥
     * @return 加密之后
     */
    public static byte[] aesEncrypt(Byte[] data, byte key[]) throws Exception
    {
        // A missing key or one that is not exactly 16 bytes gives null rather than an exception.
        // Exceptions from the cipher itself still propagate to the caller.
        if (key == null)
        {
            return null;
        }
        // 判断Key是否为16位
        if (key.length != 16)
        {
            return null;
        }
        // Unboxes each element; a null element in data throws NullPointerException here.
        byte[] arrB = new byte[data.length];
        for (int i = 0; i < data.length; i++)
        {
            arrB[i] = data[i];
        }

        // 生成Key
        SecretKeySpec skey = new SecretKeySpec(key, "AES");

        // 加密
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");// 创建密码器
        cipher.init(Cipher.ENCRYPT_MODE, skey);// 初始化
        // PKCS5 padding always adds at least one byte, so the output is the input length rounded
        // up to the next multiple of 16: 10 bytes become 16, 16 bytes become 32.
        byte[] result = cipher.doFinal(arrB);

        return result;
    }

    /**
     * AES 加密
     *
     * @param data 待加密内容
     * @param key  加密密钥
     * @return 加密之后
     */
    public static byte[] aesEncrypt(byte[] data, byte key[]) throws Exception
    {
        if (key == null)
        {
            return null;
        }
        // 判断Key是否为16位
        if (key.length != 16)
        {
            return null;
        }
        byte[] arrB = new byte[data.length];
        // Same as the Byte[] overload; data is copied into a fresh array before encryption.
        System.arraycopy(data, 0, arrB, 0, data.length);

        // 生成Key
        SecretKeySpec skey = new SecretKeySpec(key, "AES");

        // 加密
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");// 创建密码器
        cipher.init(Cipher.ENCRYPT_MODE, skey);// 初始化
        byte[] result = cipher.doFinal(arrB);

        return result;
    }

    /**
     * 解密
     *
     * @param data 待解密内容
     * @param key  解密密钥
     * @return 解密之后
     */
    public static byte[] aesDecryptNoPadding(byte[] data, byte key[]) throws Exception
    {
        if (key == null)
        {
            return null;
        }
        try
        {
            // 判断Key是否正确
            if (key.length != 16)
            {
                return null;
            }

            // NoPadding needs whole blocks, so trailing bytes beyond the last full 16-byte block
            // are dropped: a 20-byte input decrypts only its first 16 bytes.
            int tmpL = data.length / 16;

            byte[] arrB = new byte[tmpL * 16];

            System.arraycopy(data, 0, arrB, 0, tmpL * 16);

            // 生成Key
            SecretKeySpec skey = new SecretKeySpec(key, "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");// 创建密码器
            cipher.init(Cipher.DECRYPT_MODE, skey);// 初始化
            byte[] result = new byte[tmpL * 16];
            try
            {
                LogUtil.d("Util", "length: " + arrB.length);
                // Any failure in creating, initialising or running the cipher is logged and turned
                // into a null return, so callers must check for null instead of catching.
                result = cipher.doFinal(arrB);
                return result;
            } catch (Exception e)
            {
                LogUtil.d("Util", e.toString());
                return null;
            }
        } catch (Exception e)
        {
            LogUtil.d("Util", e.toString());
            return null;
        }

    }

    /**
     * Needs gecko_random of at least 16 bytes and key_table of at least 6; the output is always 16
     * bytes.
     */
    public static byte[] xorWithKey(byte[] key_table, byte[] gecko_random)
    {
        int randomNumSize = 16;
        int key_table_size = 6;
        byte[] data = new byte[randomNumSize];
        // 生成16字节的密钥
        for (int i = 0; i < randomNumSize; ++i)
        {
            // Each random byte, read unsigned, picks one of the six table bytes by value mod 6 and
            // is XORed with it. For example, a random byte 0x0A (10) selects key_table[4].
            data[i] = (byte) ((key_table[(gecko_random[i] & 0xFF) % key_table_size]) ^ gecko_random[i]);
        }
        return data;
    }

    /**
     * 将应用UID的6个字节写入lockRand
     *
     * @param wifimac  在lockRand中的起始索引
     * @param lockRand 目标数组
     */
    public static void fillMacAddress(Context context, int wifimac, byte[] lockRand)
    {
        // lockRand must have room for indices wifimac to wifimac+5, or the loop throws
        // ArrayIndexOutOfBoundsException.
        byte mac[] = getOrCreateAppUid(context);
        for (int i = wifimac; i < wifimac + 6; i++)
        {
            if (mac != null)
            {
                lockRand[i] = mac[i - wifimac];
            }
        }
    }

    /**
     * @param id Toast 显示的 string的资源文件 string.xml
     */
    public static void showToast(Context context, int id)
    {
        Toast.makeText(context, id, Toast.LENGTH_SHORT).show();

    }


    /**
     * Returns the same six bytes on every call while the stored value can be decrypted, and makes
     * a new UID when none is stored or decryption fails. Each call also rewrites the stored value
     * and commits it synchronously, so it does disk I/O every time.
     */
    public static byte[] getOrCreateAppUid(Context context)
    {
        LogUtil.d(TAG, "setAppUID");
        SharedPreferences sharedPreferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        String uuid = sharedPreferences
                .getString("uid", null);
        if (uuid != null)
        {
            try
            {
                // The stored string is ciphertext keyed by Aes256Utiles.getUniqueId(context). If
                // that id changes, decryption fails and a new UID silently replaces the old one.
                uuid = Aes256Utiles.decrypt(Aes256Utiles.getUniqueId(context), uuid);
            } catch (Exception e)
            {
                e.printStackTrace();
                uuid = null;
            }
        }
        if (uuid == null)
        {
            // Appends two random digits 0–7 to the current millisecond time, parses that decimal
            // string as a long and keeps the last 12 hex characters. That gives six bytes.
            uuid = Long.toHexString(Long.parseLong(System.currentTimeMillis() + "" + new Random().nextInt(8) + new Random().nextInt(8)));
            uuid = uuid.substring(uuid.length() - 12, uuid.length());
        }
        String[] allMacStr = new String[6];
        for (int i = 0; i < allMacStr.length; ++i)
        {
            // The UID is read as six two-character hex pairs: "a1b2c3d4e5f6" becomes a1, b2, c3,
            // d4, e5, f6.
            allMacStr[i] = uuid.substring(i * 2, (i + 1) * 2);
        }
        byte[] allMac = new byte[6];
        for (int i = 0; i < allMacStr.length; ++i)
        {
            // parseInt yields 0–255; the byte cast maps values above 127 to negative bytes, so
            // 0xa1 is stored as -95.
            allMac[i] = (byte) Integer.parseInt(allMacStr[i], 16);
        }
        try
        {
            uuid = Aes256Utiles.encrypt(Aes256Utiles.getUniqueId(context), uuid);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putString("uid", uuid);
        edit.commit();
        return allMac;
    }

    /**
     * Forgets the app UID that getOrCreateAppUid keeps, so the next call makes a new one.
     */
    public static void clearAppUid(Context context)
    {
        // commit() writes synchronously, so a getOrCreateAppUid call right after this sees no
        // stored UID.
        context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().remove("uid").commit();
    }

    /**
     * 将long的低四个字节转化为字节数组(大端)
     */
    public static byte[] longToByteArray(long data)
    {
        byte rtn[] = new byte[4];
        for (int i = 0; i < rtn.length; i++)
        {
            // Takes only the low 32 bits, most significant first: 0x12345678 gives 12 34 56 78,
            // and any higher bits are dropped.
            rtn[i] = (byte) ((data >>> ((rtn.length - 1 - i) * 8)) & 0XFF);
        }
        return rtn;
    }

    /**
     * version is the number of low-order bytes to keep, least significant first, and must be
     * between 0 and 8. For data 0x0102 with version 2 the result is 02 01.
     */
    public static byte[] longToBytesLE(int version, long data)
    {
        ByteBuffer buffer = ByteBuffer.allocate(8);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.putLong(0, data);
        byte[] rtn = new byte[version];
        System.arraycopy(buffer.array(), 0, rtn, 0, version);
        return rtn;
    }

    public static ArrayList<Byte> getByteArray(Context context)
    {

        // Has the same preference side effects as getOrCreateAppUid: it reads, may create, and
        // rewrites the stored UID.
        byte uid[] = getOrCreateAppUid(context);
        ArrayList<Byte> rand = new ArrayList<>();
        for (Byte aUid : uid)
        {
            rand.add((byte) aUid);
        }
        return rand;
    }


    /**
     * 将字节数组转换为字符串，截断到第一个0字节
     */
    public static String byteArray2String(byte[] bytes)
    {
        String str = "";
        try
        {
            str = new String(bytes, "utf-8");
        } catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
        // Looks for the first NUL character after UTF-8 decoding, so padding with zero bytes after
        // a fixed-width name is cut off.
        int index = str.indexOf(0);
        if (index == -1)
        {
            return str;
        } else
        {
            return str.substring(0, index);
        }
    }

    /**
     * 二进制位数超过8位时，取最低6位的数值，否则返回0
     */
    public static int intToBinary(int n)
    {
        // Numbers below 256 have at most 8 binary digits and give 0. Larger or negative numbers
        // give their low six bits, the same value as n & 0x3F: 300 is 100101100, whose low six
        // bits 101100 are 44.
        String resultStr = Integer.toBinaryString(n);
        int resultNum = 0;
        if (resultStr.length() > 8)
        {
            // 对于结果的最低的六位进行处理
            for (int i = resultStr.length() - 1; i > resultStr.length() - 7; i--)
            {
                // Walks the last six characters from the right, weighting each by 2 to the power
                // of its distance from the end.
                resultNum += (resultStr.charAt(i) - '0') * BleUtils.pow(2, resultStr.length() - i - 1);
            }
        }
        return resultNum;
    }

    /**
     * n的power次方
     */
    private static int pow(int n, int power)
    {
        // Plain repeated multiplication with no overflow check; callers here only use base 2 with
        // exponents below 8.
        int result = 1;
        for (int i = 0; i < power; i++)
        {
            result *= n;
        }
        return result;
    }

    /**
     * 解析出bcd码的时间数据
     *
     * @param byte1 冒号后两位数字的BCD码
     * @param byte2 冒号前两位数字的BCD码
     * @return 12:46
     */
    public static String bitPairToString(byte byte1, byte byte2)
    {
        StringBuilder timeStr = new StringBuilder();
        // 拼接冒号前的两位数字
        String binaryStr = String.format("%08d", Integer.parseInt(Integer.toBinaryString(byte2)));
        int value = 0;
        for (int i = 0; i < binaryStr.length(); i++)
        {
            int pow = 0;
            if (i <= 3)
            {
                pow = 3 - i;
                value += Integer.parseInt(binaryStr.charAt(i) + "") * BleUtils.pow(2, pow);
            } else
            {
                pow = 7 - i;
                value += Integer.parseInt(binaryStr.charAt(i) + "") * BleUtils.pow(2, pow);
            }

            // After the high nibble (index 3) and again after the low nibble (index 7) the digit
            // value is appended and reset. So 0x12 becomes "12", and 0x05 becomes "05" because the
            // zero tens digit is still written.
            if (i == 3 || i == 7)
            {
                timeStr.append(value);
                value = 0;
            }
        }
        timeStr.append(":");
        // 拼接冒号后的两位数字
        binaryStr = String.format("%08d", Integer.parseInt(Integer.toBinaryString(byte1)));
        value = 0;
        for (int i = 0; i < binaryStr.length(); i++)
        {
            int pow = 0;
            if (i <= 3)
            {
                pow = 3 - i;
                value += Integer.parseInt(binaryStr.charAt(i) + "") * BleUtils.pow(2, pow);
            } else
            {
                pow = 7 - i;
                value += Integer.parseInt(binaryStr.charAt(i) + "") * BleUtils.pow(2, pow);
            }

            if (i == 3 || i == 7)
            {
                timeStr.append(value);
                value = 0;
            }
        }
        return timeStr.toString();
    }

    /**
     * 将用户输入的时间数据转化为BCD码
     *
     * @param time 时间格式 12:46 24小时
     * @return 返回两个字节
     */
    public static byte[] encodeBitString(String time)
    {
        byte[] hour_minus = new byte[2];
        // Input must contain a colon with a decimal number on each side. A missing colon or
        // non-numeric text throws from the array access or parseInt.
        String time_array[] = time.split(":");
        // 12:34 取小时值
        int hour = Integer.parseInt(time_array[0]);
        int fristbit = hour / 10;
        int decimal = fristbit;
        int bit_value = 0;
        // Builds the four bits of the tens digit by testing 8, 4, 2 and 1 in turn. The result
        // equals the digit itself, so the shift by 16 puts it in the high nibble.
        if (decimal / 8 != 0)
        {
            bit_value = 8;
            decimal = decimal % 8;
        }
        if (decimal / 4 != 0)
        {
            bit_value = bit_value + 4;
            decimal = decimal % 4;
        }
        if (decimal / 2 != 0)
        {
            bit_value = bit_value + 2;
            decimal = decimal % 2;
        }
        if (decimal != 0)
        {
            bit_value = bit_value + 1;
            decimal = decimal % 1;
        }
        bit_value = bit_value * 16;

        int secondBit = hour % 10;
        decimal = secondBit;
        if (decimal / 8 != 0)
        {
            bit_value = bit_value + 8;
            decimal = decimal % 8;
        }
        if (decimal / 4 != 0)
        {
            bit_value = bit_value + 4;
            decimal = decimal % 4;
        }
        if (decimal / 2 != 0)
        {
            bit_value = bit_value + 2;
            decimal = decimal % 2;
        }
        if (decimal != 0)
        {
            bit_value = bit_value + 1;
            decimal = decimal % 1;
        }
        // 字节高四着记录十位值 低四位记录个位值
        hour_minus[0] = (byte) bit_value;


        // 12:34 取分钟值
        int minus = Integer.parseInt(time_array[1]);
        fristbit = minus / 10;
        decimal = 0;
        decimal = fristbit;
        bit_value = 0;

        if (decimal / 8 != 0)
        {
            bit_value = 8;
            decimal = decimal % 8;
        }
        if (decimal / 4 != 0)
        {
            bit_value = bit_value + 4;
            decimal = decimal % 4;
        }
        if (decimal / 2 != 0)
        {
            bit_value = bit_value + 2;
            decimal = decimal % 2;
        }
        if (decimal != 0)
        {
            bit_value = bit_value + 1;
            decimal = decimal % 1;
        }
        bit_value = bit_value * 16;

        secondBit = minus % 10;
        decimal = secondBit;
        if (decimal / 8 != 0)
        {
            bit_value = bit_value + 8;
            decimal = decimal % 8;
        }
        if (decimal / 4 != 0)
        {
            bit_value = bit_value + 4;
            decimal = decimal % 4;
        }
        if (decimal / 2 != 0)
        {
            bit_value = bit_value + 2;
            decimal = decimal % 2;
        }
        if (decimal != 0)
        {
            bit_value = bit_value + 1;
            decimal = decimal % 1;
        }
        // 字节高四着记录十位值 低四位记录个位值
        hour_minus[1] = (byte) bit_value;
        return hour_minus;
    }

    /**
     * 将字节中的四个字节转化为十进制数据
     */
    public static long readUint32BE(byte[] b, int s)
    {
        int b3 = b[s] & 0xFF;
        int b2 = b[s + 1] & 0xFF;
        int b1 = b[s + 2] & 0xFF;
        int b0 = b[s + 3] & 0xFF;
        // The shifts are done in int, where b3 << 24 can turn negative. The final mask with
        // 0xFFFFFFFFL keeps the value unsigned: FF FF FF FF gives 4294967295, not -1.
        return ((b3 << 24)
                | (b2 << 16) | (b1 << 8) | b0) & 0xFFFFFFFFL;
    }

    /**
     * Reads two bytes from offset s, high byte first: 12 34 gives 0x1234 (4660).
     */
    public static long readUint16BE(byte[] b, int s)
    {
        int b1 = b[s] & 0xFF;
        int b0 = b[s + 1] & 0xFF;
        return ((b1 << 8) | b0) & 0xFFFFFFFFL;
    }

    private static final String TAG = "Util";

    public static String bytesToHexString(byte[] result)
    {
        StringBuffer stringBuffer = new StringBuffer();
        for (byte d : result)
        {
            // Bytes are not zero-padded and each is followed by a space, so 0x0a, 0xff becomes "a
            // ff ".
            stringBuffer.append(Integer.toHexString(d & 0xFF) + " ");
        }
        LogUtil.d(TAG, "frame data: " + stringBuffer.toString());
        return stringBuffer.toString();
    }

    /**
     * byte数据塞值转字符
     *
     * @param value
     * @param begin 开始索引 包括begin位
     * @param end   结束索引 不包括end位
     */
    public static String bytesToString(byte[] value, int begin, int end)
    {
        // An empty range returns null rather than "", so callers must handle null.
        if (begin == end)
        {
            return null;
        } else
        {
            // Copies value[begin..end) before decoding. end must not exceed value.length, or the
            // copy throws.
            byte[] nickData = new byte[end - begin];
            for (int i = begin; i < end; i++)
            {
                nickData[i - begin] = value[i];
            }
            String str = "";
            try
            {
                str = new String(nickData, "utf-8");
            } catch (UnsupportedEncodingException e)
            {
                e.printStackTrace();
            }
            int index = str.indexOf(0);
            if (index == -1)
            {
                return str;
            } else
            {
                return str.substring(0, index);
            }
        }

    }

    /**
     * 检查 Ble 是否打开，未打开时发送错误广播
     *
     * @return true 表示蓝牙未打开
     */
    public static boolean checkBluetoothEnabled(Context context, BluetoothAdapter adapter)
    {
        // Returns true when Bluetooth is off, the opposite of what the method name suggests. In
        // that case it also broadcasts the BLEERROR action with key_error 1 so listeners can
        // react.
        if (!adapter.isEnabled())
        {
            Intent intent = new Intent("com.velvara.bluetoothunlock.action.BLEERROR");
            intent.putExtra("key_error", 1);
            context.sendBroadcast(intent);
            return true;
        }
        return false;
    }

    /**
     * 检验蓝牙设备名称是否是锁的名称
     */
    public static boolean isKnownDeviceName(String deviceName)
    {
        // The version-one bind name is matched as a substring, the other two only as exact names.
        // A null name throws NullPointerException.
        if (deviceName.contains(CommandBuilder.LOCK_VERSION_ONE_BIND_NAME)
                || deviceName.equals(CommandBuilder.LOCK_VERSION_TWO_BIND_NAME)
                || deviceName.equals(CommandBuilder.LOCK_VERSION_THREE_BIND_NAME))
        {
            return true;
        }
        return false;
    }

    /**
     * 获取锁的类型
     *
     * @param devicename
     * @return 返回锁的类型，如果返回的是0，则不是支持的锁类型
     */
    public static int getDeviceTypeByName(String devicename)
    {
        // Checked in order one, two, three, and the first match wins, so a name containing two of
        // the base names is reported as the lower type.
        if (devicename.contains(CommandBuilder.LOCK_VERSION_ONE_NAME)
                || devicename.equals(CommandBuilder.LOCK_VERSION_ONE_BIND_NAME))
        {
            return 1;
        } else if (devicename.contains(CommandBuilder.LOCK_VERSION_TWO_NAME)
                || devicename.equals(CommandBuilder.LOCK_VERSION_TWO_BIND_NAME))
        {
            return 2;
        } else if (devicename.contains(CommandBuilder.LOCK_VERSION_THREE_NAME)
                || devicename.equals(CommandBuilder.LOCK_VERSION_THREE_BIND_NAME))
        {
            return 3;
        } else
        {
            return 0;
        }
    }

    /**
     * 获取锁的类型
     *
     * @param device
     * @return 锁的类型，如果为0则不是支持的锁类型
     */
    public static int getDeviceType(BluetoothDevice device)
    {
        // Uses the advertised name when there is one, with the same order as getDeviceTypeByName.
        if (device != null && device.getName() != null)
        {
            String name = device.getName();
            if (name.contains(CommandBuilder.LOCK_VERSION_ONE_NAME)
                    || name.equals(CommandBuilder.LOCK_VERSION_ONE_BIND_NAME))
            {
                return 1;
            } else if (name.contains(CommandBuilder.LOCK_VERSION_TWO_NAME)
                    || name.equals(CommandBuilder.LOCK_VERSION_TWO_BIND_NAME))
            {
                return 2;
            } else if (name.contains(CommandBuilder.LOCK_VERSION_THREE_NAME)
                    || name.equals(CommandBuilder.LOCK_VERSION_THREE_BIND_NAME))
            {
                return 3;
            } else
            {
                return 0;
            }
        } else
        {
            if (device != null)
            {
                // A device with no name falls back to the type stored for its MAC address in the
                // local device database, and gives 0 if it is not stored.
                DeviceBean bean = DeviceDbHelper.getInstance().findByMacAddress(device.getAddress());
                if (bean != null)
                {
                    return bean.getDeviceType();
                }
            }
            return 0;
        }
    }

    /**
     * 检测及判断接收时间间隔：小于此值视为过快
     */
    private static long mLastClickTime;

    public static boolean isDuplicateCall()
    {
        long time = System.currentTimeMillis();
        // The timestamp is updated even when a call is rejected. A steady stream of calls under
        // 100 ms apart therefore keeps returning true until a gap of 100 ms appears.
        if (time - mLastClickTime < 100)// 判断间隔小于100毫秒
        {
            mLastClickTime = time;
            return true;
        }
        mLastClickTime = time;
        return false;
    }

    /**
     * 将byte数组转换为long类型
     *
     * @param b 取前四个字节 大端模式
     */
    public static long bytesToUint32BE(byte[] b)
    {
        long rtn = 0;
        for (int i = 0; i < 4; i++)
        {
            // Uses only b[0]..b[3], most significant first; the & 0xff keeps each byte unsigned,
            // so FF 00 00 01 gives 4278190081.
            rtn = (rtn << 8) | (b[i] & 0xff);
        }
        return rtn;
    }

    /**
     * 将byte数组转换为long类型
     *
     * @param b 取前两个字节 小端模式
     */
    public static long bytesToUint16LE(byte[] b)
    {
        long rtn = 0;
        for (int i = 0; i < 2; i++)
        {
            // Shifts in b[1] first and then b[0], so b[0] ends up as the low byte: {0x34, 0x12}
            // gives 0x1234.
            rtn = (rtn << 8) | (b[1 - i] & 0xff);
        }
        return rtn;
    }


    /**
     * 获取所解析的帧数据
     */
    public static byte[] extractFrame(byte[] frame)
    {
        // Returns an empty array, not null, when no start byte is found or the frame is truncated.
        byte[] decryptFrame = new byte[0];
        for (int i = 0; i < frame.length; i++)
        {
            // The first 0xa6 byte is taken as the frame start; any bytes before it are skipped.
            if (frame[i] == (byte) 0xa6)
            {
                if (i + 4 >= frame.length)
                {
                    break;
                }
                // The byte four positions after the start holds the data length, and 6 is added
                // for the rest of the frame. With 0xa6 at index 2 and 0x0A at index 6, the frame
                // is 16 bytes and needs an input of at least 18.
                int length = (frame[i + 4] & 0xFF) + 6; // 数据字段长度+帧头起始位长度
                if (i + length > frame.length)
                {
                    break;
                }
                decryptFrame = new byte[length];
                System.arraycopy(
                        frame,
                        i,
                        decryptFrame,
                        0,
                        length);
                break;
            }
        }
        return decryptFrame;
    }

    /**
     * 设置状态栏颜色
     *
     * @param activity
     * @param colorId
     */
    public static void setStatusBarColor(Activity activity, int colorId)
    {
        try
        {
            // Window.setStatusBarColor exists only from API 21, so older devices keep their
            // default bar. Exceptions such as a missing colour resource are printed and ignored.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                Window window = activity.getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(activity.getResources().getColor(colorId));
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * 动态设置ListView高度
     *
     * @param listView
     */
    public static void resizeListViewToContent(ListView listView)
    {
        // 获取ListView对应的Adapter
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null)
        {
            return;
        }

        int totalHeight = 0;
        // An adapter with no items leaves the layout params untouched.
        if (listAdapter.getCount() > 0)
        {
            for (int i = 0; i < listAdapter.getCount(); i++)
            { // listAdapter.getCount()返回数据项的数目
                View listItem = listAdapter.getView(i, null, listView);
                // measure(0, 0) passes UNSPECIFIED specs, so each row reports its natural height
                // regardless of the list width.
                listItem.measure(0, 0); // 计算子项的宽高
                totalHeight += listItem.getMeasuredHeight(); // 统计所有子项的总高度
            }

            ViewGroup.LayoutParams params = listView.getLayoutParams();
            ViewGroup.MarginLayoutParams marginLayoutParams = null;
            if (params instanceof ViewGroup.MarginLayoutParams)
            {
                marginLayoutParams = (ViewGroup.MarginLayoutParams) params;
            } else
            {
                // Non-margin params are converted so that setMargins can be applied. This replaces
                // the ListView's existing params object.
                marginLayoutParams = new ViewGroup.MarginLayoutParams(params);
            }
            // listView.getDividerHeight()获取子项间分隔符的高度
            marginLayoutParams.height = totalHeight + listView.getDividerHeight() * (listAdapter.getCount() - 1);
            marginLayoutParams.setMargins(10, 10, 10, 10);
            listView.setLayoutParams(marginLayoutParams);
        }
    }

    /**
     * 根据周日历标志生成对应的星期文本，非周日历返回长期
     *
     * @param context
     * @param unlockPeriod
     * @param unlockPeriodFlag
     */
    public static String describeFlags(Context context, int unlockPeriod, int unlockPeriodFlag)
    {
        // Only period 1 is decoded into weekdays; any other value shows the long-period text.
        if (unlockPeriod == 1)
        {
            // unlockPeriodFlag must be 0–255. Larger values give more than eight binary digits and
            // shift which character is bit 0, and negative values make parseInt throw.
            String string2 = String.format("%08d", Integer.parseInt(Integer.toBinaryString(unlockPeriodFlag)));//十进制转换8位二进制 reserved
            int count = 0;
            int count_bit = 0;
            StringBuilder day = new StringBuilder();
            // String index 7 is bit 0 and index 1 is bit 6; index 0 (bit 7) is never read. This
            // first pass counts the selected days so the second pass knows which one is last.
            for (int i = 7; i > 0; i--)
            {//选择时间个数获取
                int value = Integer.parseInt(string2.charAt(i) + "");
                if (value == 1)
                {
                    count++;
                }
            }
            for (int i = 7; i > 0; i--)
            {//选择时间名称拼接
                int value = Integer.parseInt(string2.charAt(i) + "");
                if (value == 1)
                {//这个天数为已选中状态
                    count_bit++;
                    // Bit 0 maps to Sunday and bit 6 to Saturday. For example, flag 0x05
                    // (00000101) gives Sunday, separator, Tuesday.
                    switch (8 - i)
                    {//获取日志对应的天
                        case 1:
                            day.append(context.getResources().getString(R.string.week_sunday));
                            break;
                        case 2:
                            day.append(context.getResources().getString(R.string.week_monday));
                            break;
                        case 3:
                            day.append(context.getResources().getString(R.string.week_tuesday));
                            break;
                        case 4:
                            day.append(context.getResources().getString(R.string.week_wednesday));
                            break;
                        case 5:
                            day.append(context.getResources().getString(R.string.week_thursday));
                            break;
                        case 6:
                            day.append(context.getResources().getString(R.string.week_friday));
                            break;
                        case 7:
                            day.append(context.getResources().getString(R.string.week_saturday));
                            break;
                    }
                    // Both checks stop a separator after the last selected day; i == 1 (Saturday)
                    // is always last in this order.
                    if (i != 1)
                    {
                        if (count_bit < count)
                        {//最后一个选中值后面不显示“、”
                            day.append(context.getResources().getString(R.string.separator_character));
                        }
                    }
                }
            }
            return day.toString();
        }
        return context.getResources().getString(R.string.long_period);
    }

    /**
     * 将仅包含有(周日历)数字的时间转化为对应的字符串时间
     *
     * @param periodText
     */
    public static String describeCodes(Context context, String periodText)
    {
        String[] dayArray = periodText.split(" ");
        StringBuilder day = new StringBuilder();
        for (int i = 0; i < dayArray.length; i++)
        {
            // Expects space-separated codes 1–7 with Sunday as 1. An unknown code adds no name but
            // still gets a separator, and non-numeric text makes parseInt throw.
            switch (Integer.parseInt(dayArray[i]))
            {//获取日志对应的天
                case 1:
                    day.append(context.getResources().getString(R.string.week_sunday));
                    break;
                case 2:
                    day.append(context.getResources().getString(R.string.week_monday));
                    break;
                case 3:
                    day.append(context.getResources().getString(R.string.week_tuesday));
                    break;
                case 4:
                    day.append(context.getResources().getString(R.string.week_wednesday));
                    break;
                case 5:
                    day.append(context.getResources().getString(R.string.week_thursday));
                    break;
                case 6:
                    day.append(context.getResources().getString(R.string.week_friday));
                    break;
                case 7:
                    day.append(context.getResources().getString(R.string.week_saturday));
                    break;
            }
            // "1 3" gives Sunday, separator, Tuesday; the separator goes between entries only.
            if (i < dayArray.length - 1)
            {
                day.append(context.getResources().getString(R.string.separator_character));
            }
        }
        return day.toString();
    }

    /**
     * Separate from mLastClickTime, so the 500 ms tap throttle and the 100 ms call check do not
     * affect each other.
     */
    private static long lastClickTime;

    /**
     * 避免按钮重复点击
     */
    public static boolean isRapidClick()
    {
        long time = System.currentTimeMillis();
        // The timestamp is updated only for accepted taps, so the 500 ms window is measured from
        // the last accepted tap. Rejected taps do not extend it.
        if (time - lastClickTime < 500)
        {// 判断按钮点击时间小于500毫秒，不给予响应
            return true;
        }
        lastClickTime = time;
        return false;
    }

    public static String convertDateString(String str)
    {
        String week, day, year;
        String[] months = {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};
        // Relies on a fixed layout: a three-letter English month abbreviation at characters 19–21,
        // the day at 23–24 and the year at 26–29. Shorter input throws
        // StringIndexOutOfBoundsException.
        String subString = str.substring(19, 22);//月份
        int month_number = 0;
        for (int i = 0; i < 12; i++)
        {
            if (subString.equals(months[i]))
            {
                // An unrecognised abbreviation leaves month_number at 0, which is written as "00".
                month_number = i + 1;
                break;
            }
        }
        day = str.substring(23, 25);
        year = str.substring(26, 30);
        String month_str = month_number < 10 ? "0" + String.valueOf(month_number) : String.valueOf(month_number);
        // A space-padded day such as " 5" is trimmed and zero-filled to "05"; a two-digit day is
        // kept as it is.
        String day_str = day.trim().length() == 1 ? "0" + day.trim() : day;
        // The first 19 characters are kept unchanged and the date is appended as yyyyMMdd.
        week = str.substring(0, 19) + year + month_str + day_str;
        return week;
    }

    /**
     * 获取是否是正式环境
     *
     * @param context
     */
    public static boolean isFormalEnvironment(Context context)
    {
        SharedPreferences sharedPreferences = context.getSharedPreferences("environment_state", Context.MODE_PRIVATE);
        // Defaults to true, so the formal environment is assumed until setFormalEnvironment stores
        // false.
        boolean isFormalEnvironment = sharedPreferences.getBoolean("is_formal_environment", true);
        return isFormalEnvironment;
    }

    /**
     * 将环境状态信息保存到本地
     *
     * @param context
     * @param isFormalEnvironment 当前是否为正式环境
     */
    public static void setFormalEnvironment(Context context, boolean isFormalEnvironment)
    {
        SharedPreferences sharedPreferences = context.getSharedPreferences("environment_state", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("is_formal_environment", isFormalEnvironment);
        // commit() writes synchronously, so isFormalEnvironment sees the new value as soon as this
        // returns.
        editor.commit();
    }

    /**
     * 检测是否打开网络
     *
     * @param context
     */
    public static boolean isNetworkConnected(Context context)
    {
        ConnectivityManager conMan = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // 获取GPRS状态
        NetworkInfo.State gprs = null;
        // The mobile info can be null on devices without a cellular radio, hence the guard; the
        // Wi-Fi lookup below has no such guard.
        if (conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null)
        {
            gprs = conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState();
        }
        // 获取WIFI状态
        NetworkInfo.State wifi = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
        // 获取网络状态
        if (gprs != null && (gprs == NetworkInfo.State.CONNECTED || gprs == NetworkInfo.State.CONNECTING))
        {
            return true;
        } else if (wifi == NetworkInfo.State.CONNECTED || wifi == NetworkInfo.State.CONNECTING)
        {
            return true;
        }
        return false;
    }


    /**
     * 判断是否是有效的用户开锁方式
     *
     * @param code
     * @return false 无效方式
     */
    public static boolean isValidCommand(int code)
    {
        // Only the low eight bits count, so 0x180 (384) is treated as 128 and accepted. The
        // accepted values are 0–3, 128–132, 134, 135 and 140; everything else, including 133,
        // gives false.
        switch (code & 0XFF)
        {
            case 0:
            case 1:
            case 2:
            case 3:

            case 128:
            case 129:
            case 130:
            case 131:
            case 132:

            case 134:
            case 135:

            case 140:
                return true;
            default:
                return false;
        }
    }

}
