/*
 * Holds a calibration command and packs it into, or reads it back from, a 20-byte frame: opcode, a
 * four-byte reference flow low byte first, then index, delta and mode, with the rest zero. The
 * value constructor packs at once and the byte constructor parses at once. Setters change only the
 * fields and setRawData only the array, so neither keeps the other in step.
 */
package uk.co.gardaza.btlescan.Entities;

import uk.co.gardaza.btlescan.util.Utils;

public class NiskoDeviceCalibConfig {
    private byte[] rawData;
    private short opcode;
    private long refFlow;
    private int index;
    private int delta;
    private int mode;


    public NiskoDeviceCalibConfig(short opcode, long refFlow, int index, int delta, int mode) {
        this.opcode = opcode;
        this.refFlow = refFlow;
        this.index = index;
        this.delta = delta;
        this.mode = mode;
        transformToRawData();
    }
    /**
     * Each value keeps only its low byte or bytes; for example, delta 300 is sent as 44.
     */
    private void transformToRawData(){
        int i=0;
        rawData = new byte[20];
        rawData[i++] = (byte)opcode;
        rawData[i++] = (byte)refFlow;
        rawData[i++] = (byte)( refFlow >> 8);
        rawData[i++] = (byte)( refFlow >> (8*2));
        rawData[i++] = (byte)( refFlow >> (8*3));
        rawData[i++] = (byte)index;
        rawData[i++] = (byte)delta;
        rawData[i++] = (byte)mode;

    }

    /**
     * Needs at least 8 bytes. Java evaluates arguments left to right, so the four i++ reads take
     * bytes 1 to 4 in order. Index and delta come back unsigned, while opcode and mode keep their
     * sign, so a write opcode of 0x93 reads as -109.
     */
    private void transformToData() {
        int i=0;
        opcode = rawData[i++];
        refFlow = Utils.convert4ByteToUintBackWard(rawData[i++], rawData[i++], rawData[i++], rawData[i++]);
        index = Utils.byteToUnsignedInt(rawData[i++]);
        delta = Utils.byteToUnsignedInt(rawData[i++]);
        mode = rawData[i++];
    }


    /**
     * Leaves every field zero with a zeroed 20-byte frame.
     */
    public NiskoDeviceCalibConfig() {
        rawData = new byte[20];
    }

    public NiskoDeviceCalibConfig(byte[] rawData) {
        this.rawData = rawData;
        transformToData();
    }

    public byte[] getRawData() {
        return rawData;
    }

    public void setRawData(byte[] rawData) {
        this.rawData = rawData;
    }

    public short getOpcode() {
        return opcode;
    }

    public void setOpcode(short opcode) {
        this.opcode = opcode;
    }

    public long getRefFlow() {
        return refFlow;
    }

    public void setRefFlow(long refFlow) {
        this.refFlow = refFlow;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getDelta() {
        return delta;
    }

    public void setDelta(int delta) {
        this.delta = delta;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }


}
