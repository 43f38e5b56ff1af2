/*
 * Carries an APN string in 20-byte frames, each made of an opcode byte followed by 19 text bytes.
 * Building from a string writes a single APN_WRITE_1 frame. Decoding takes a first frame, and
 * addData then appends each continuation frame to both the raw bytes and the text.
 */
package uk.co.gardaza.btlescan.Entities;

import java.util.Arrays;

public class NiskoDeviceApnConfig {

    private byte[] rawData;
    private String apn;

    /**
     * The empty APN goes with an all-zero frame that has no opcode set.
     */
    public NiskoDeviceApnConfig(){
        rawData = new byte[20];
        apn = "";
    }
    /**
     * Any part above 1 replaces the opcode 0x91 with 0x92.
     */
    public NiskoDeviceApnConfig(String apn, int part) {
        this(apn);
        // Part 1, or any lower value, keeps APN_WRITE_1.
        if(part > 1) {
            rawData[0] = NiskoDeviceBLEProtocol.APN_WRITE_2;
        }
    }

    @Override
    public String toString() {
        return "NiskoDeviceApnConfig{" +
                "rawData=" + Arrays.toString(rawData) +
                ", apn='" + apn + '\'' +
                '}';
    }

    public NiskoDeviceApnConfig(byte[] rawData) {
        this.rawData = rawData;
        byte[] apnN = new byte[19];
        System.arraycopy(rawData, 1, apnN, 0, 19);
        apn = new String(apnN).trim();
    }

    /**
     * Appends the 19 text bytes of a continuation frame to the raw data.
     */
    public void addData(byte[] data) {
        // The frame grows by 19 bytes per call, so after one continuation it holds 39 bytes (20 +
        // 19).
        byte[] apnN = new byte[rawData.length+19];
        System.arraycopy(rawData, 0, apnN, 0, rawData.length);
        System.arraycopy(data, 1, apnN, rawData.length, 19);
        rawData = apnN;
        apn += new String(data).substring(1).trim();
    }

    public NiskoDeviceApnConfig(String apn) {
        // The APN must fit in 19 bytes. A longer one makes the arraycopy run past the 20-byte
        // frame and throw.
        this.apn = apn.trim();
        rawData = new byte[20];
        rawData[0] = NiskoDeviceBLEProtocol.APN_WRITE_1;
        System.arraycopy(apn.getBytes(), 0, rawData, 1, apn.length());
    }

    public byte[] getRawData() {
        return rawData;
    }

    public void setRawData(byte[] rawData) {
        this.rawData = rawData;
    }

    public String getApn() {
        return apn;
    }

    public void setApn(String apn) {
        this.apn = apn;
    }
}
