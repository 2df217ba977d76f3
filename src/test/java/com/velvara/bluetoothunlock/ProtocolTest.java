/*
 * Checks the byte-level helpers of CommandBuilder on hand-built input: frame validation, the
 * success test for replies, parsing of shared key lists and user entries, the weekday mask and the
 * firmware checksum. Each test builds its bytes by hand or through CommandBuilder.frame, so none
 * needs a device or any screen.
 */
package com.velvara.bluetoothunlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.velvara.bluetoothunlock.KeyManage.Bean.UserInfo;
import com.velvara.bluetoothunlock.Main.command.CommandBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/** The rules of the lock frames that every job rests on: checks, replies and lists. */
@RunWith(RobolectricTestRunner.class)
public class ProtocolTest {

    @Test
    public void framesAreCheckedByHeaderLengthAndSum() {
        // The frame built here must pass. Each copy below changes one thing and must fail: a body
        // byte, the length, or the first byte.
        byte[] frame = CommandBuilder.frame(0x42, (byte) 1, (byte) 2);
        assertTrue(CommandBuilder.isValidFrame(frame));

        byte[] corrupted = frame.clone();
        corrupted[5] ^= 1;
        assertFalse("a changed byte breaks the sum", CommandBuilder.isValidFrame(corrupted));
        // Dropping the last byte leaves fewer bytes than the frame's own length calls for.
        byte[] cut = java.util.Arrays.copyOf(frame, frame.length - 1);
        assertFalse("a frame shorter than its length", CommandBuilder.isValidFrame(cut));
        byte[] foreign = frame.clone();
        foreign[0] = 0x55;
        assertFalse(CommandBuilder.isValidFrame(foreign));
    }

    @Test
    public void commonRepliesSucceedOnResultOneOthersOnStatusZero() {
        // The first two replies differ only in their last byte: 1 succeeds and 0 fails. The 0x75
        // replies run the other way, with 0 succeeding and 1 failing.
        assertTrue(CommandBuilder.isSuccess(CommandBuilder.frame(0x80, (byte) 0x40, (byte) 1)));
        assertFalse(CommandBuilder.isSuccess(CommandBuilder.frame(0x80, (byte) 0x40, (byte) 0)));
        assertTrue(CommandBuilder.isSuccess(CommandBuilder.frame(0x75, (byte) 0)));
        assertFalse(CommandBuilder.isSuccess(CommandBuilder.frame(0x75, (byte) 1)));
    }

    @Test
    public void sharedKeysAreEightDigitsAndAShortReplyHasNone() {
        byte[] data = new byte[24];
        data[2] = 0x39;
        // Bytes 2 and 3 read little-endian give 0x39 + 0x30 * 256 = 57 + 12288 = 12345, shown
        // zero-padded to eight digits. The 24 bytes yield five keys, while 21 bytes yield null.
        data[3] = 0x30; // 12345, little-endian
        ArrayList<String> keys = CommandBuilder.parseKeyList(data, true);
        assertEquals(5, keys.size());
        assertEquals("00012345", keys.get(0));
        assertNull(CommandBuilder.parseKeyList(new byte[21], true));
    }

    @Test
    public void userEntriesCountFromOneAndKeepTheirWeekAndTimes() {
        byte[] entry = new byte[42];
        entry[0] = 1;
        entry[3] = 4;
        byte[] name = "Front".getBytes(StandardCharsets.UTF_8);
        entry[4] = (byte) name.length;
        System.arraycopy(name, 0, entry, 5, name.length);
        // Each time byte's hex digits become the clock digits, so 0x08, 0x30 read as 08:30 and
        // 0x17, 0x45 as 17:45. 0x41 sets bits 0 and 6, the same mask formatWeek builds from days 1
        // and 7 below.
        entry[36] = 0x08;
        entry[37] = 0x30;
        entry[38] = 0x17;
        entry[39] = 0x45;
        entry[40] = 0x41;
        entry[41] = 1;
        UserInfo user = CommandBuilder.parseUser(entry);
        // With 4 in byte 3, the id is expected as 0005, zero-padded to four digits.
        assertEquals("0005", user.getUserId());
        assertEquals("Front", user.getName());
        assertEquals("08:30", user.getStartTime());
        assertEquals("17:45", user.getEndTime());
        assertEquals(0x41, user.getWeekMask());
        assertEquals(0x41, CommandBuilder.formatWeek("1 7 "));
    }

    @Test
    public void firmwareChecksumIsTheSixteenBitSum() {
        ArrayList<Byte> bytes = new ArrayList<>();
        for (int i = 0; i < 300; i++) {
            bytes.add((byte) 0xFF);
        }
        byte[] sum = CommandBuilder.calculateChecksum(bytes);
        // 300 * 255 = 76500 = 0x12AD4, and the two bytes keep only 0x2AD4: low byte 0xD4 first,
        // then 0x2A. The carry into bit 16 is dropped.
        assertEquals((byte) (300 * 255), sum[0]);
        assertEquals((byte) ((300 * 255) >> 8), sum[1]);
    }
}
