/*
 * Keeps a device's general settings both as named integer fields and as a 20-byte packet, and
 * converts one form into the other. The field constructor stores the values and packs them through
 * transformToRawData, while the byte-array constructor keeps the given array and unpacks it
 * through transformToData. Both methods use the same byte layout: multi-byte values go low byte
 * first, and bytes 2, 3 and 6 each hold two fields. Setters and setmRawData update only their own
 * side and never trigger a conversion.
 */
package uk.co.gardaza.btlescan.Entities;

import java.util.Arrays;

import uk.co.gardaza.btlescan.util.Utils;

public class NiskoDeviceGeneralSettings {
    /**
     * Packet layout: byte 0 is opcode and byte 1 is factor. Bytes 2 and 3 hold two 4-bit fields
     * each, 4..5 hold pulseWidth, and 6 holds countDir and lowDisplay. Bytes 7..10 hold cw, 11..12
     * hold ccw and 13..14 hold meterStatus, then the last five fields take one byte each.
     */
    private byte[] mRawData;
    private int opcode;
    private int factor;
    private int countUnits;
    private int flowUnits;
    private int pulse1;
    private int pulse2;
    private int pulseWidth;
    private int countDir;
    private int lowDisplay;
    private long cw;
    private int ccw;
    private int meterStatus;
    private int deltaMeasure;
    private int logInterval;
    private int softVerH;
    private int softVerL;
    private int HWVER;

    public NiskoDeviceGeneralSettings() {
        this.mRawData = new byte[20];
    }

    public byte[] getmRawData() {
        return mRawData;
    }

    /**
     * Swaps the packet without parsing it, so the getters keep returning the old field values.
     */
    public void setmRawData(byte[] mRawData) {
        this.mRawData = mRawData;
    }

    public int getOpcode() {
        return opcode;
    }

    public void setOpcode(int opcode) {
        this.opcode = opcode;
    }

    public int getFlowUnits() {
        return flowUnits;
    }

    public void setFlowUnits(int flowUnits) {
        this.flowUnits = flowUnits;
    }

    public int getSoftVerH() {
        return softVerH;
    }

    public void setSoftVerH(int softVerH) {
        this.softVerH = softVerH;
    }

    public int getSoftVerL() {
        return softVerL;
    }

    public void setSoftVerL(int softVerL) {
        this.softVerL = softVerL;
    }

    public int getHWVER() {
        return HWVER;
    }

    public void setHWVER(int HWVER) {
        this.HWVER = HWVER;
    }

    public NiskoDeviceGeneralSettings(int opcode, int factor, int countUnits, int flowUnits, int pulse1, int pulse2, int pulseWidth, int countDir, int lowDisplay, long cw, int ccw, int meterStatus, int deltaMeasure, int logInterval, int softVerH, int softVerL, int HWVER) {
        this.opcode = opcode;
        this.factor = factor;
        this.countUnits = countUnits;
        this.flowUnits = flowUnits;
        this.pulse1 = pulse1;
        this.pulse2 = pulse2;
        this.pulseWidth = pulseWidth;
        this.countDir = countDir;
        this.lowDisplay = lowDisplay;
        this.cw = cw;
        this.ccw = ccw;
        this.meterStatus = meterStatus;
        this.deltaMeasure = deltaMeasure;
        this.logInterval = logInterval;
        this.softVerH = softVerH;
        this.softVerL = softVerL;
        this.HWVER = HWVER;
        // Packing runs after every assignment because it reads all the fields.
        transformToRawData();
    }

    private void transformToRawData() {
        // Each call makes a new array, so an array handed out earlier by getRawData is left as it
        // was.
        mRawData = new byte[20];
        mRawData[0] = (byte) opcode;
        mRawData[1] = (byte) factor;
        // Each nibble value is expected in 0..15, so flowUnits 2 and countUnits 5 give 0x25.
        mRawData[2] = (byte) ((flowUnits << 4) | countUnits);
        mRawData[3] = (byte) ((pulse2 << 4) | pulse1);
        // Low byte first: pulseWidth 300 (0x012C) gives byte 4 = 0x2C and byte 5 = 0x01, and the
        // casts drop any bits above 16.
        mRawData[5] = (byte) (pulseWidth >> 8);
        mRawData[4] = (byte) pulseWidth;
        // countDir keeps only bit 0 and lowDisplay fills the bits above it, so lowDisplay 3 with
        // countDir 1 gives 0b111.
        mRawData[6] = (byte) ((lowDisplay << 1) | (countDir & 0b01));
        // cw is split low byte first over bytes 7..10, so 70000 (0x00011170) gives 0x70, 0x11,
        // 0x01 and 0x00.
        mRawData[10] = (byte) (cw >> 24);
        mRawData[9] = (byte) (cw >> 16);
        mRawData[8] = (byte) (cw >> 8);
        mRawData[7] = (byte) cw;

        mRawData[12] = (byte) (ccw >> 8);
        mRawData[11] = (byte) ccw;
        mRawData[14] = (byte) (meterStatus >> 8);
        mRawData[13] = (byte) (meterStatus);
        mRawData[15] = (byte) deltaMeasure;
        mRawData[16] = (byte) logInterval;
        mRawData[17] = (byte) softVerH;
        mRawData[18] = (byte) softVerL;
        mRawData[19] = (byte) HWVER;
    }

    /**
     * Keeps the caller's array, not a copy. The parse reads indices 0 through 19, so a shorter
     * array throws ArrayIndexOutOfBoundsException.
     */
    public NiskoDeviceGeneralSettings(byte[] rawData) {
        mRawData = rawData;
        transformToData();
    }

    private void transformToData() {

        // Java bytes are signed, so opcode comes out negative for raw values 0x80 and above.
        opcode = mRawData[0];
        factor = Utils.byteToUnsignedInt(mRawData[1]);
        // Byte 2 splits into countUnits in the low nibble and flowUnits in the high one, so 0x25
        // gives 5 and 2.
        countUnits = mRawData[2] & 0x0F;
        flowUnits = mRawData[2] >> 4;
        pulse1 = mRawData[3] & 0x0F;
        // Masking before the shift keeps pulse2 in 0..15, so byte 0x3A gives pulse1 10 and pulse2
        // 3.
        pulse2 = (mRawData[3] & 0xF0) >> 4;
        // Reads bytes 4 and 5 in the same low-then-high order that transformToRawData writes them.
        pulseWidth = Utils.bytes2UIntBackWard(mRawData[4], mRawData[5]);
        countDir = mRawData[6] & 0x01;
        lowDisplay = mRawData[6] >> 1;
        cw = Utils.convert4ByteToUintBackWard(mRawData[7], mRawData[8], mRawData[9], mRawData[10]);
        ccw = Utils.bytes2UIntBackWard(mRawData[11], mRawData[12]);

        meterStatus = Utils.bytes2UIntBackWard(mRawData[13], mRawData[14]);
        deltaMeasure = Utils.byteToUnsignedInt(mRawData[15]);
        logInterval = Utils.byteToUnsignedInt(mRawData[16]);
        softVerH = Utils.byteToUnsignedInt(mRawData[17]);
        softVerL = Utils.byteToUnsignedInt(mRawData[18]);
        HWVER = Utils.byteToUnsignedInt(mRawData[19]);

    }

    public int getFactor() {
        return factor;
    }

    public void setFactor(int factor) {
        this.factor = factor;
    }

    public int getCountUnits() {
        return countUnits;
    }

    public void setCountUnits(int countUnits) {
        this.countUnits = countUnits;
    }

    public int getPulse1() {
        return pulse1;
    }

    public void setPulse1(int pulse1) {
        this.pulse1 = pulse1;
    }

    public int getPulse2() {
        return pulse2;
    }

    public void setPulse2(int pulse2) {
        this.pulse2 = pulse2;
    }

    public int getPulseWidth() {
        return pulseWidth;
    }

    public void setPulseWidth(int pulseWidth) {
        this.pulseWidth = pulseWidth;
    }

    public int getCountDir() {
        return countDir;
    }

    public void setCountDir(int countDir) {
        this.countDir = countDir;
    }

    public int getLowDisplay() {
        return lowDisplay;
    }

    public void setLowDisplay(int lowDisplay) {
        this.lowDisplay = lowDisplay;
    }

    public long getCw() {
        return cw;
    }

    public void setCw(long cw) {
        this.cw = cw;
    }

    public int getCcw() {
        return ccw;
    }

    public void setCcw(int ccw) {
        this.ccw = ccw;
    }

    public int getMeterStatus() {
        return meterStatus;
    }

    public void setMeterStatus(int meterStatus) {
        this.meterStatus = meterStatus;
    }

    public int getDeltaMeasure() {
        return deltaMeasure;
    }

    public void setDeltaMeasure(int deltaMeasure) {
        this.deltaMeasure = deltaMeasure;
    }

    public int getLogInterval() {
        return logInterval;
    }

    public void setLogInterval(int logInterval) {
        this.logInterval = logInterval;
    }

    /**
     * Returns the same array as getmRawData, not a copy, so writing into it changes this object's
     * packet.
     */
    public byte[] getRawData() {
        return mRawData;
    }

    @Override
    public String toString() {
        // Arrays.toString prints the packet as signed decimals, so a byte 0xFF shows as -1.
        return "NiskoDeviceGeneralSettings{" +
                "mRawData=" + Arrays.toString(mRawData) +
                ", opcode=" + opcode +
                ", factor=" + factor +
                ", countUnits=" + countUnits +
                ", flowUnits=" + flowUnits +
                ", pulse1=" + pulse1 +
                ", pulse2=" + pulse2 +
                ", pulseWidth=" + pulseWidth +
                ", countDir=" + countDir +
                ", lowDisplay=" + lowDisplay +
                ", cw=" + cw +
                ", ccw=" + ccw +
                ", meterStatus=" + meterStatus +
                ", deltaMeasure=" + deltaMeasure +
                ", logInterval=" + logInterval +
                ", softVerH=" + softVerH +
                ", softVerL=" + softVerL +
                ", HWVER=" + HWVER +
                '}';
    }
}
