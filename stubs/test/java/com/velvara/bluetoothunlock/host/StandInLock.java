/*
 * Simulates the lock's side of a packet protocol for host-side tests. connect(Sender) makes a
 * fresh random 16-byte session key and stores the Sender, which gets every notified reply and runs
 * the timeouts. It comes before receive, because replies go through that Sender and the keys are
 * built from the session key. receive collects packets until one has the 0x80 flag in its first
 * byte, then acts on the packet type; a write starting with 0xA6 goes straight to handleFrame as a
 * plain frame. handleFrame updates the public users, records, password, firmware and version
 * fields and answers through sendFrame, which encrypts with a key that depends on kind. Paged
 * replies move forward one page for each 0x80 acknowledgement frame, and card reads and finger
 * enrolment wait for presentCard, presentFinger or a WAIT_MILLIS timer.
 */
package com.velvara.bluetoothunlock.host;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Host-side stand-in for a Bluetooth LE door lock (a device, not rebuilt). It sees only the
 * packets written to its characteristic fff1 and answers only with packets notified on fff2 and
 * with the value read from fff1 (LockRadio carries them).
 *
 * <p>Transport: a packet is [header][type][payload]; the header counts type and payload, 0x40 +
 * n while more packets follow and 0x80 + n on the last one. A write that starts with 0xA6 is a
 * plain application frame. Application frame: A6 00 06 CMD LEN DATA SUM. Kinds: 3 (keys agreed
 * at binding, AES with key = decrypt(session key, origin key)) and 1/2 (AES with keys made from
 * the phone's uid or the lock's address and the session key; kind 1 also speaks plain).</p>
 *
 * <p>A run places it in range, presents a card or a finger, fires lock events and reads its
 * state through the public members.</p>
 */
public class StandInLock {
    public static final int TYPE_PASSWORD = 0;
    public static final int TYPE_CARD = 1;
    public static final int TYPE_FINGER = 2;
    public static final int TYPE_PHONE = 3;
    private static final int PAGE = 5;

    /** One user of the lock. id counts from 0; the app shows id + 1. */
    public static class User {
        public int type;
        public int id;
        public String name;
        public byte[] credential;
        public int periodType;
        public long start;
        public long end;
        public byte[] startTime = {0x00, 0x00};
        public byte[] endTime = {0x23, 0x59};
        public int week;
    }

    /** One access record: type (0-3 openings, 0x80.. alarms), unix seconds, user id and name. */
    public static class Record {
        public int type;
        public long time;
        public int userId;
        public String name = "";

        public Record(int type, long time, int userId, String name) {
            this.type = type;
            this.time = time;
            this.userId = userId;
            this.name = name;
        }
    }

    public final int kind;
    public final String address;
    public final String name;
    public boolean inRange = true;
    /** A lock in pairing mode advertises its bind name; binding ends pairing. */
    public boolean pairing = true;
    public String adminPassword = "123456";
    public int openMode;
    public int batteryMillivolts = 6000;
    public boolean lowBattery;
    public int abilities = 0x0F;
    /** Versions: a 19-character name and its build date, yyyyMMdd. */
    public String bleVersion = "VLBLE_V1.0.0_Build:20260105";
    public String lockVersion = "VLLCK_V1.0.0_Build:20260105";
    public String deviceType;
    public int firmwarePacketSize = 128;
    /** The firmware being received (size and part from 0x70; 0x72 writes 32-byte blocks). */
    public byte[] firmware;
    public int firmwarePart;
    /** A stalled lock takes no more firmware blocks and sends no acknowledgement. */
    public boolean firmwareStalled;
    public int firmwareFinished;
    public final List<User> users = new ArrayList<>();
    public final List<Record> records = new ArrayList<>();
    public final List<String> sharedKeys = new ArrayList<>();
    /** Uid of the phone that bound the lock, and the lock's own key from binding (kind 3). */
    public byte[] boundPhone;
    public byte[] originKey;
    public int openings;
    public int failedLogins;
    public String lastCommand = "";

    private final SecureRandom random = new SecureRandom();
    private byte[] sessionKey;
    private byte[] aesKey;
    private byte[] phoneKeyInUse;
    private final List<byte[]> incoming = new ArrayList<>();
    private Sender sender;
    private List<byte[]> pendingPages;
    private int pendingPagesCmd;
    private boolean cardRequested;
    private int waits;
    private byte[] presentedCard;
    private int fingerStep = -1;
    private int firmwareReceived;
    private User pendingValidity;

    /** Seconds a card read or an enrolment step waits for the card or the finger. */
    public static final int WAIT_MILLIS = 10000;

    /** Where the lock's notifications go, and its clock: the radio. */
    public interface Sender {
        void notify(byte[] packet);

        void later(long millis, Runnable task);
    }

    public StandInLock(int kind, String address) {
        this.kind = kind;
        this.address = address;
        this.name = "VL-LOCK" + kind;
        this.deviceType = "VL" + kind + "-LOCK";
        for (int i = 0; i < 5; i++) {
            sharedKeys.add(String.format("%08d", random.nextInt(100000000)));
        }
    }

    public String advertisedName() {
        return pairing ? name + "-P" : name;
    }

    // ---- what a run does -----------------------------------------------------------------

    /** A card is held to the reader: it answers a pending card read now, or the next one. */
    public void presentCard(byte[] card) {
        presentedCard = card;
        if (cardRequested) {
            cardRequested = false;
            waits++;
            sendCardRead();
        }
    }

    /** After WAIT_MILLIS with nothing presented, the lock gives up with the failure flag. */
    private void waitFor(final int cmd, final byte flag) {
        final int wait = ++waits;
        sender.later(WAIT_MILLIS, new Runnable() {
            @Override
            public void run() {
                if (wait == waits && (cmd == 0x50 ? cardRequested : fingerStep >= 0)) {
                    cardRequested = false;
                    fingerStep = -1;
                    sendFrame(cmd, flag, (byte) 0, (byte) 0, (byte) 0, (byte) 0);
                }
            }
        });
    }

    /** A finger is laid on the sensor during enrolment: one step of three. */
    public void presentFinger() {
        if (fingerStep < 0) {
            return;
        }
        fingerStep++;
        if (fingerStep < 3) {
            sendFrame(0x52, (byte) 3, (byte) 0, (byte) 0, (byte) 0, (byte) 0);
            waitFor(0x52, (byte) 7);
        } else {
            User user = new User();
            user.type = TYPE_FINGER;
            user.id = nextFingerId();
            fingerStep = -1;
            byte[] id = uint32be(user.id + 1);
            sendFrame(0x52, (byte) 0xFF, id[0], id[1], id[2], id[3]);
        }
    }

    /** An event of the lock itself (0x25): 4, 5 or 6. */
    public void sendEvent(int code) {
        sendFrame(0x25, (byte) code);
    }

    public User user(int type, String name) {
        for (User user : users) {
            if (user.type == type && user.name.equals(name)) {
                return user;
            }
        }
        return null;
    }

    public User addUser(int type, String name, byte[] credential) {
        User user = new User();
        user.type = type;
        user.id = nextId(type);
        user.name = name;
        user.credential = credential;
        users.add(user);
        return user;
    }

    private int nextId(int type) {
        int id = 0;
        for (User user : users) {
            if (user.type == type) {
                id = Math.max(id, user.id + 1);
            }
        }
        return id;
    }

    private int nextFingerId() {
        return nextId(TYPE_FINGER);
    }

    // ---- the radio's side ----------------------------------------------------------------

    /** A new connection: a fresh session key, read by the app from fff1. */
    public byte[] connect(Sender sender) {
        this.sender = sender;
        incoming.clear();
        sessionKey = new byte[16];
        random.nextBytes(sessionKey);
        aesKey = originKey == null ? null : decrypt(sessionKey, originKey);
        return sessionKey.clone();
    }

    /** A packet written to fff1. */
    public void receive(byte[] packet) {
        if ((packet[0] & 0xFF) == 0xA6) {
            handleFrame(packet, false);
            return;
        }
        int length = ((packet[0] & 0x80) != 0 ? (packet[0] & 0xFF) - 0x80 : (packet[0] & 0xFF) - 0x40) - 1;
        incoming.add(Arrays.copyOfRange(packet, 2, 2 + Math.max(0, Math.min(length, packet.length - 2))));
        if ((packet[0] & 0x80) == 0) {
            return;
        }
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        for (byte[] part : incoming) {
            message.write(part, 0, part.length);
        }
        incoming.clear();
        byte[] payload = message.toByteArray();
        int type = packet[1] & 0xFF;
        switch (type) {
            case 0x0E:
                byte[] frame = openEncrypted(payload);
                if (frame != null) {
                    handleFrame(frame, true);
                }
                break;
            case 0x06:
                bindKind3();
                break;
            case 0x01:
                bindOld(Arrays.copyOfRange(payload, 0, 6));
                break;
            case 0x02:
                phoneKeyInUse = Arrays.copyOfRange(payload, 0, 6);
                unbind();
                sendPlain(0x02, new byte[]{1});
                break;
            case 0x05:
                sendPlain(0x05, bleVersion.getBytes(StandardCharsets.US_ASCII));
                break;
            case 0x11:
                unlock(Arrays.copyOfRange(payload, 0, 6), false);
                break;
            default:
                break;
        }
    }

    // ---- binding and keys ----------------------------------------------------------------

    private void bindKind3() {
        originKey = new byte[16];
        random.nextBytes(originKey);
        aesKey = decrypt(sessionKey, originKey);
        byte[] payload = new byte[17];
        payload[0] = 1;
        System.arraycopy(originKey, 0, payload, 1, 16);
        sendPlain(0x06, payload);
    }

    private void bindOld(byte[] uid) {
        boundPhone = uid;
        pairing = false;
        ownPhoneUser(uid);
        byte[] info = new byte[12];
        info[3] = 1;
        info[4] = 0;
        info[9] = 26;
        info[10] = 1;
        info[11] = 5;
        sendPlain(0x22, info);
    }

    private void ownPhoneUser(byte[] uid) {
        for (User user : users) {
            if (user.type == TYPE_PHONE && Arrays.equals(user.credential, uid)) {
                return;
            }
        }
        addUser(TYPE_PHONE, "", uid);
    }

    private void unbind() {
        if (phoneKeyInUse != null) {
            for (Iterator<User> it = users.iterator(); it.hasNext(); ) {
                User user = it.next();
                if (user.type == TYPE_PHONE && Arrays.equals(user.credential, phoneKeyInUse)) {
                    it.remove();
                }
            }
            if (Arrays.equals(boundPhone, phoneKeyInUse)) {
                boundPhone = null;
            }
        }
    }

    private boolean knownPhone(byte[] uid) {
        if (Arrays.equals(boundPhone, uid)) {
            return true;
        }
        for (User user : users) {
            if (user.type == TYPE_PHONE && Arrays.equals(user.credential, uid)) {
                return true;
            }
        }
        return false;
    }

    /** Kind 3: the key of the session; kinds 1/2: the key made from a known phone's uid. */
    private byte[] openEncrypted(byte[] payload) {
        if (kind == 3) {
            return aesKey == null ? null : frameIn(decrypt(payload, aesKey));
        }
        List<byte[]> phones = new ArrayList<>();
        if (boundPhone != null) {
            phones.add(boundPhone);
        }
        for (User user : users) {
            if (user.type == TYPE_PHONE) {
                phones.add(user.credential);
            }
        }
        for (byte[] phone : phones) {
            byte[] frame = frameIn(decrypt(payload, mixKey(phone, sessionKey)));
            if (frame != null) {
                phoneKeyInUse = phone;
                return frame;
            }
        }
        return null;
    }

    /** The key of kinds 1/2: key[i] = table[(seed[i] & 0xFF) % 6] ^ seed[i]. */
    static byte[] mixKey(byte[] table, byte[] seed) {
        byte[] key = new byte[16];
        for (int i = 0; i < 16; i++) {
            key[i] = (byte) (table[(seed[i] & 0xFF) % 6] ^ seed[i]);
        }
        return key;
    }

    private byte[] reversedAddress() {
        String[] parts = address.split(":");
        byte[] bytes = new byte[parts.length];
        for (int i = 0; i < parts.length; i++) {
            bytes[parts.length - 1 - i] = (byte) Integer.parseInt(parts[i], 16);
        }
        return bytes;
    }

    static byte[] encrypt(byte[] data, byte[] key) {
        return aes(Cipher.ENCRYPT_MODE, "AES/ECB/PKCS5Padding", data, key);
    }

    static byte[] decrypt(byte[] data, byte[] key) {
        return aes(Cipher.DECRYPT_MODE, "AES/ECB/NoPadding", Arrays.copyOf(data, data.length / 16 * 16), key);
    }

    private static byte[] aes(int mode, String transformation, byte[] data, byte[] key) {
        try {
            Cipher cipher = Cipher.getInstance(transformation);
            cipher.init(mode, new SecretKeySpec(key, "AES"));
            return cipher.doFinal(data);
        } catch (Exception e) {
            return null;
        }
    }

    /** The first valid application frame in bytes, or null. */
    static byte[] frameIn(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        for (int i = 0; i + 5 < bytes.length; i++) {
            if ((bytes[i] & 0xFF) == 0xA6 && bytes[i + 2] == 6) {
                int end = i + 5 + (bytes[i + 4] & 0xFF);
                if (end < bytes.length && bytes[end] == sum(bytes, i, end)) {
                    return Arrays.copyOfRange(bytes, i, end + 1);
                }
            }
        }
        return null;
    }

    /** A firmware file holds "name(19) Mmm dd yyyy" at a version's place; the lock reports name + yyyyMMdd. */
    static String versionAt(byte[] file, int at) {
        String text = new String(file, at, 30, StandardCharsets.US_ASCII);
        try {
            Date built = new SimpleDateFormat("MMM dd yyyy", Locale.US).parse(text.substring(19, 30));
            return text.substring(0, 19) + new SimpleDateFormat("yyyyMMdd", Locale.US).format(built);
        } catch (ParseException e) {
            return text.trim();
        }
    }

    private static byte sum(byte[] bytes, int from, int to) {
        int sum = 0;
        for (int i = from; i < to; i++) {
            sum += bytes[i] & 0xFF;
        }
        return (byte) sum;
    }

    static byte[] frame(int cmd, byte... data) {
        byte[] frame = new byte[data.length + 6];
        frame[0] = (byte) 0xA6;
        frame[2] = 6;
        frame[3] = (byte) cmd;
        frame[4] = (byte) data.length;
        System.arraycopy(data, 0, frame, 5, data.length);
        frame[frame.length - 1] = sum(frame, 0, frame.length - 1);
        return frame;
    }

    // ---- sending -------------------------------------------------------------------------

    private void sendPackets(int type, byte[] payload) {
        if (sender == null) {
            return;
        }
        for (int offset = 0; offset < payload.length || offset == 0; offset += 16) {
            int n = Math.min(16, payload.length - offset);
            boolean last = offset + 16 >= payload.length;
            byte[] packet = new byte[n + 2];
            packet[0] = (byte) ((last ? 0x80 : 0x40) + n + 1);
            packet[1] = (byte) type;
            System.arraycopy(payload, offset, packet, 2, n);
            sender.notify(packet);
        }
    }

    private void sendPlain(int type, byte[] payload) {
        sendPackets(type, payload);
    }

    /** An application frame: encrypted (kinds 3 and 2, and kind 1 when asked encrypted), else typed plain. */
    private boolean replyEncrypted = true;

    private void sendFrame(int cmd, byte... data) {
        byte[] frame = frame(cmd, data);
        if (kind == 3) {
            sendPackets(0x0E, encrypt(frame, aesKey));
        } else if (replyEncrypted) {
            sendPackets(0x0E, encrypt(frame, mixKey(reversedAddress(), sessionKey)));
        } else {
            sendPackets(cmd, frame);
        }
    }

    private void ack(int cmd, boolean ok) {
        sendFrame(0x80, (byte) cmd, (byte) (ok ? 1 : 0));
    }

    // ---- commands ------------------------------------------------------------------------

    private void handleFrame(byte[] frame, boolean encrypted) {
        replyEncrypted = encrypted;
        int cmd = frame[3] & 0xFF;
        byte[] data = Arrays.copyOfRange(frame, 5, 5 + (frame[4] & 0xFF));
        lastCommand = String.format("%02X", cmd);
        switch (cmd) {
            case 0x11:
                boundPhone = Arrays.copyOf(data, 6);
                ownPhoneUser(boundPhone);
                pairing = false;
                ack(0x11, true);
                break;
            case 0x94:
                phoneKeyInUse = Arrays.copyOf(data, 6);
                ack(0x94, knownPhone(phoneKeyInUse));
                break;
            case 0x20:
                unlock(Arrays.copyOf(data, 6), true);
                break;
            case 0x12:
                phoneKeyInUse = Arrays.copyOf(data, 6);
                unbind();
                ack(0x12, true);
                break;
            case 0x22:
                startRecords(data[0]);
                break;
            case 0x31:
                login(new String(data, 1, data[0], StandardCharsets.UTF_8));
                break;
            case 0x32:
                adminPassword = new String(data, 1, data[0], StandardCharsets.UTF_8);
                ack(0x32, true);
                break;
            case 0x4A:
                sendFrame(0x4B, (byte) abilities);
                break;
            case 0x4C:
                ack(0x4C, true);
                break;
            case 0x34:
            case 0x3D:
                startUserList(cmd, data[0]);
                break;
            case 0x33:
                addUserFrame(data);
                break;
            case 0x37:
                renameUser(data);
                break;
            case 0x38:
                deleteUser(data);
                break;
            case 0x3C:
                setValidity(data);
                break;
            case 0x4F:
                if (presentedCard != null) {
                    sendCardRead();
                } else {
                    cardRequested = true;
                    sendFrame(0x50, (byte) 0x10, (byte) 0);
                    waitFor(0x50, (byte) 0);
                }
                break;
            case 0x51:
                fingerStep = 0;
                sendFrame(0x52, (byte) 0x10, (byte) 0, (byte) 0, (byte) 0, (byte) 0);
                waitFor(0x52, (byte) 7);
                break;
            case 0x53:
                sendFrame(0x54, (byte) 0xFF);
                break;
            case 0x41:
                sendFrame(0x42, (byte) openMode);
                break;
            case 0x40:
                openMode = data[0];
                ack(0x40, openMode >= 0 && openMode <= 2);
                break;
            case 0x60:
                byte[] typeText = deviceType.getBytes(StandardCharsets.US_ASCII);
                sendFrame(0x64, concat(new byte[]{(byte) typeText.length}, typeText));
                break;
            case 0x63:
                sendFrame(0x62, lockVersion.getBytes(StandardCharsets.US_ASCII));
                break;
            case 0x70:
                firmware = new byte[(int) readUint32le(data, 0)];
                firmwarePart = data[6];
                firmwareReceived = 0;
                sendFrame(0x71, (byte) 0, (byte) 0, (byte) firmwarePacketSize);
                break;
            case 0x72:
                if (firmwareStalled) {
                    break;
                }
                int block = (int) readUint32le(data, 0);
                int at = Math.min(firmware.length, block * 32);
                int length = Math.min(data.length - 4, firmware.length - at);
                System.arraycopy(data, 4, firmware, at, length);
                firmwareReceived = Math.max(firmwareReceived, at + length);
                sendFrame(0x73, (byte) block, (byte) (block >> 8));
                break;
            case 0x74:
                firmwareFinished++;
                boolean complete = firmware != null && firmwareReceived == firmware.length;
                if (complete) {
                    // Part 1 is the whole file, 3 its first 128K (Bluetooth side), 2 the rest (lock side).
                    if (firmwarePart == 1 || firmwarePart == 3) {
                        bleVersion = versionAt(firmware, 396);
                    }
                    if (firmwarePart == 1) {
                        lockVersion = versionAt(firmware, 128 * 1024 + 396);
                    } else if (firmwarePart == 2) {
                        lockVersion = versionAt(firmware, 396);
                    }
                }
                sendFrame(0x75, (byte) (complete ? 0 : 1));
                break;
            case 0x80:
                acknowledged(data[0] & 0xFF);
                break;
            default:
                break;
        }
    }

    /** The app acknowledges a page (it wants the next one) or stops a card read or enrolment. */
    private void acknowledged(int cmd) {
        if (cmd == 0x4F) {
            cardRequested = false;
        } else if (cmd == 0x51) {
            fingerStep = -1;
        } else if (pendingPages != null && !pendingPages.isEmpty()) {
            sendNextPage();
        }
    }

    private void unlock(byte[] uid, boolean encrypted) {
        if (!knownPhone(uid)) {
            sendFrame(0x25, (byte) 5);
            return;
        }
        openings++;
        records.add(new Record(0, System.currentTimeMillis() / 1000, 0, "phone"));
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        reply.write(0);
        reply.write(lowBattery ? 1 : 0);
        for (int i = 0; i < 5; i++) {
            long key = i < sharedKeys.size() ? Long.parseLong(sharedKeys.get(i)) : 0;
            reply.write(uint32le(key), 0, 4);
        }
        reply.write(batteryMillivolts >> 8);
        reply.write(batteryMillivolts);
        if (encrypted) {
            sendFrame(0x21, reply.toByteArray());
        } else {
            sendPlain(0x11, reply.toByteArray());
        }
    }

    private void login(String password) {
        boolean ok = password.equals(adminPassword);
        failedLogins = ok ? 0 : failedLogins + 1;
        ack(0x31, ok);
        if (failedLogins >= 5) {
            sendEvent(6);
        }
    }

    private void startRecords(int type) {
        List<byte[]> entries = new ArrayList<>();
        List<Record> newestFirst = new ArrayList<>(records);
        newestFirst.sort((a, b) -> Long.compare(b.time, a.time));
        for (Record record : newestFirst) {
            boolean alarm = record.type >= 0x80;
            if (type == 3 || (type == 2) == alarm) {
                entries.add(concat(new byte[]{(byte) record.type}, uint32le(record.time), uint32le(record.userId),
                        Arrays.copyOf(record.name.getBytes(StandardCharsets.UTF_8), 16)));
            }
        }
        if (!replyEncrypted && kind == 1) {
            ByteArrayOutputStream plain = new ByteArrayOutputStream();
            for (byte[] entry : entries) {
                plain.write(entry, 0, 9);
            }
            if (plain.size() == 0) {
                sender.notify(new byte[]{(byte) 0x81, 0x21});
            } else {
                sendPlain(0x21, plain.toByteArray());
            }
            return;
        }
        startPages(0x23, 10, entries);
    }

    /** Pages of entries: cmd (more follow) and cmd + 1 (last), each [0][entries]. */
    private void startPages(int cmd, int perPage, List<byte[]> entries) {
        pendingPagesCmd = cmd;
        pendingPages = new ArrayList<>();
        for (int i = 0; i < entries.size(); i += perPage) {
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            page.write(0);
            for (byte[] entry : entries.subList(i, Math.min(entries.size(), i + perPage))) {
                page.write(entry, 0, entry.length);
            }
            pendingPages.add(page.toByteArray());
        }
        if (pendingPages.isEmpty()) {
            pendingPages.add(new byte[]{0});
        }
        sendNextPage();
    }

    private void sendNextPage() {
        byte[] page = pendingPages.remove(0);
        sendFrame(pendingPages.isEmpty() ? pendingPagesCmd + 1 : pendingPagesCmd, page);
    }

    private void startUserList(int cmd, int type) {
        List<byte[]> entries = new ArrayList<>();
        for (User user : users) {
            if (user.type == type) {
                entries.add(userEntry(user, cmd == 0x3D));
            }
        }
        startPages(cmd == 0x3D ? 0x3E : 0x35, PAGE, entries);
    }

    private byte[] userEntry(User user, boolean withValidity) {
        byte[] name = user.name.getBytes(StandardCharsets.UTF_8);
        byte[] owner = user.type == TYPE_PHONE ? user.credential : new byte[6];
        byte[] entry = concat(new byte[]{(byte) user.type, 0, (byte) (user.id >> 8), (byte) user.id, (byte) name.length},
                Arrays.copyOf(name, 16), Arrays.copyOf(owner, 6));
        if (!withValidity) {
            return entry;
        }
        boolean valid = user.periodType == 0 || System.currentTimeMillis() / 1000 <= user.end + 86399;
        return concat(entry, new byte[]{(byte) user.periodType}, uint32le(user.start), uint32le(user.end),
                user.startTime, user.endTime, new byte[]{(byte) user.week, (byte) (valid ? 1 : 0)});
    }

    /** A user id as the app sends it: the shown number (id + 1) as two decimal bytes, FF FF = the user being added. */
    private static int userId(byte high, byte low) {
        if ((high & 0xFF) == 0xFF && (low & 0xFF) == 0xFF) {
            return -1;
        }
        return high * 100 + low - 1;
    }

    private User find(int type, int id) {
        for (User user : users) {
            if (user.type == type && user.id == id) {
                return user;
            }
        }
        return null;
    }

    private void addUserFrame(byte[] data) {
        int type = data[0];
        String name = new String(data, 3, data[2], StandardCharsets.UTF_8);
        byte[] credential;
        if (type == TYPE_PASSWORD) {
            credential = Arrays.copyOfRange(data, 20, 20 + data[19]);
        } else if (type == TYPE_CARD) {
            credential = Arrays.copyOfRange(data, 20, 20 + data[19]);
        } else {
            credential = Arrays.copyOfRange(data, 19, data.length);
        }
        User user;
        if (type == TYPE_FINGER) {
            user = new User();
            user.type = TYPE_FINGER;
            user.id = (int) (readUint32be(credential) - 1);
            user.name = name;
            user.credential = credential;
            users.add(user);
        } else {
            user = addUser(type, name, credential);
        }
        if (pendingValidity != null) {
            copyValidity(pendingValidity, user);
            pendingValidity = null;
        }
        ack(0x33, true);
    }

    private void renameUser(byte[] data) {
        User user = find(data[0], userId(data[2], data[3]));
        if (user != null) {
            user.name = new String(data, 5, data[4], StandardCharsets.UTF_8);
        }
        ack(0x37, user != null);
    }

    private void deleteUser(byte[] data) {
        User user = find(data[0], userId(data[3], data[4]));
        if (user != null) {
            users.remove(user);
        }
        ack(0x38, user != null);
    }

    private void setValidity(byte[] data) {
        User validity = new User();
        validity.periodType = data[3];
        validity.start = readUint32le(data, 4);
        validity.end = readUint32le(data, 8);
        validity.startTime = Arrays.copyOfRange(data, 12, 14);
        validity.endTime = Arrays.copyOfRange(data, 14, 16);
        validity.week = data[16] & 0xFF;
        int id = userId(data[1], data[2]);
        if (id < 0) {
            pendingValidity = validity;
            ack(0x3C, true);
            return;
        }
        User user = find(data[0], id);
        if (user != null) {
            copyValidity(validity, user);
        }
        ack(0x3C, user != null);
    }

    private static void copyValidity(User from, User to) {
        to.periodType = from.periodType;
        to.start = from.start;
        to.end = from.end;
        to.startTime = from.startTime;
        to.endTime = from.endTime;
        to.week = from.week;
    }

    private void sendCardRead() {
        byte[] card = presentedCard;
        presentedCard = null;
        sendFrame(0x50, concat(new byte[]{(byte) 0xFF, (byte) card.length}, card));
    }

    // ---- bytes ---------------------------------------------------------------------------

    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    static byte[] uint32le(long value) {
        return new byte[]{(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)};
    }

    static byte[] uint32be(long value) {
        return new byte[]{(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }

    static long readUint32le(byte[] bytes, int offset) {
        return (bytes[offset] & 0xFFL) | (bytes[offset + 1] & 0xFFL) << 8 | (bytes[offset + 2] & 0xFFL) << 16
                | (bytes[offset + 3] & 0xFFL) << 24;
    }

    static long readUint32be(byte[] bytes) {
        long value = 0;
        for (byte b : bytes) {
            value = value << 8 | (b & 0xFF);
        }
        return value;
    }
}
