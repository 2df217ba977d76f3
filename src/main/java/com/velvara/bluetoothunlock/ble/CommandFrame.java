/*
 * Holds one outgoing command. The code and label are fixed at construction, while the payload,
 * target address, type, subtype and ready flag are set afterwards. Subclasses implement parse to
 * turn raw bytes into transmit packets, and splitFrames and splitFramesPadded both build those
 * packets through split and computeHeader.
 */
package com.velvara.bluetoothunlock.ble;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;

public abstract class CommandFrame {
    private int code;
    private byte[] data;
    protected String address;
    private boolean ready;
    private String label;
    private byte type;
    private byte subType;

    public CommandFrame(Context context, int code, String label) {
        this.code = code;
        this.label = label;
    }

    public abstract ArrayList<byte[]> parse(byte[] parseData);

    public byte getType() {
        return type;
    }

    public void setType(byte type) {
        this.type = type;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public void setSubType(byte subType) {
        this.subType = subType;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }

    public String getLabel() {
        return label;
    }

    public byte getSubType() {
        return subType;
    }

    public String getAddress() {
        return address;
    }

    public int getCode() {
        return code;
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Splits data into 16-byte chunks, each sent as an 18-byte packet [header][type][chunk]
     * (zero-filled). The header counts the type and chunk bytes: 0x40 + n + 1 while more packets
     * follow, 0x80 + n + 1 on the last one.
     */
    protected ArrayList<byte[]> splitFrames(byte[] data, int type) {
        return split(data, type, 16);
    }

    /**
     * As splitFrames, in 48-byte chunks for a raised MTU; each packet is padded to 50 bytes.
     */
    protected ArrayList<byte[]> splitFramesPadded(byte[] data, int type) {
        return split(data, type, 48);
    }

    /**
     * For 20 bytes at chunk size 16, the first packet carries bytes 0–15: offset+16 = 16 < 20, so
     * it is not last and its header is 0x40+16+1 = 0x51. The second carries bytes 16–19: 32 ≥ 20
     * marks it last, so its header is 0x80+4+1 = 0x85. Empty data yields an empty list, and only
     * the low byte of type is kept.
     */
    private ArrayList<byte[]> split(byte[] data, int type, int chunkSize) {
        ArrayList<byte[]> packets = new ArrayList<>();
        for (int offset = 0; offset < data.length; offset += chunkSize) {
            byte[] chunk = Arrays.copyOfRange(data, offset, Math.min(data.length, offset + chunkSize));
            byte[] packet = new byte[chunkSize + 2];
            packet[0] = computeHeader(chunk, offset + chunkSize >= data.length);
            packet[1] = (byte) type;
            System.arraycopy(chunk, 0, packet, 2, chunk.length);
            packets.add(packet);
        }
        return packets;
    }

    /**
     * The largest result, 0x80+48+1 = 0xB1, still fits in one byte, so the cast loses nothing for
     * either chunk size.
     */
    protected byte computeHeader(byte[] data, boolean last) {
        return (byte) ((last ? 0x80 : 0x40) + data.length + 1);
    }
}
