/*
 * Holds one flow-control settings record and converts it between a 20-byte buffer and typed
 * fields. The byte-array constructor reads each field from a fixed position, and the
 * field-by-field constructor writes them back through DataToRaw. Multi-byte values are stored low
 * byte first. Two bytes each pack an operation in bits 0-6 and an alert flag in bit 7. Byte 19, a
 * program count, is only read; when it is above 4 it changes the maximum on the shared
 * NiskoDeviceBLEProtocol.PROGRAM_NUMBER_ADAPTER, which affects all later users of that adapter.
 */
package uk.co.gardaza.btlescan.Entities;

import android.util.Log;

import java.util.Arrays;

import uk.co.gardaza.btlescan.util.Utils;

public class NiskoDeviceFlowControlSettings {

    private byte[] rawData;
    private int opcode;

    private short openNoAlertTime;

    private short closeFlowTime;

    private long minFlow;
    private short minFlowDelay;
    private short onMinFlowOperation;
    private boolean isAlertEnableForMinFlow;

    private long maxFlow;
    private short maxFlowDelay;
    private short onMaxFlowOperation;
    private boolean isAlertEnableForMaxFlow;

    /**
     * Returns the buffer as built or received at construction; the setters below change only the
     * typed fields and do not rewrite it.
     */
    public byte[] getRawData() {
        return rawData;
    }

    public void setRawData(byte[] rawData) {
        this.rawData = rawData;
    }

    public int getOpcode() {
        return opcode;
    }

    public void setOpcode(int opcode) {
        this.opcode = opcode;
    }

    public short getOpenNoAlertTime() {
        return openNoAlertTime;
    }

    public void setOpenNoAlertTime(short openNoAlertTime) {
        this.openNoAlertTime = openNoAlertTime;
    }

    public short getCloseFlowTime() {
        return closeFlowTime;
    }

    public void setCloseFlowTime(short closeFlowTime) {
        this.closeFlowTime = closeFlowTime;
    }

    public long getMinFlow() {
        return minFlow;
    }

    public void setMinFlow(long minFlow) {
        this.minFlow = minFlow;
    }

    public short getMinFlowDelay() {
        return minFlowDelay;
    }

    public void setMinFlowDelay(short minFlowDelay) {
        this.minFlowDelay = minFlowDelay;
    }

    public short getOnMinFlowOperation() {
        return onMinFlowOperation;
    }

    public void setOnMinFlowOperation(short onMinFlowOperation) {
        this.onMinFlowOperation = onMinFlowOperation;
    }

    public boolean isAlertEnableForMinFlow() {
        return isAlertEnableForMinFlow;
    }

    public void setAlertEnableForMinFlow(boolean alertEnableForMinFlow) {
        isAlertEnableForMinFlow = alertEnableForMinFlow;
    }

    public long getMaxFlow() {
        return maxFlow;
    }

    public void setMaxFlow(long maxFlow) {
        this.maxFlow = maxFlow;
    }

    public short getMaxFlowDelay() {
        return maxFlowDelay;
    }

    public void setMaxFlowDelay(short maxFlowDelay) {
        this.maxFlowDelay = maxFlowDelay;
    }

    public short getOnMaxFlowOperation() {
        return onMaxFlowOperation;
    }

    public void setOnMaxFlowOperation(short onMaxFlowOperation) {
        this.onMaxFlowOperation = onMaxFlowOperation;
    }

    public boolean isAlertEnableForMaxFlow() {
        return isAlertEnableForMaxFlow;
    }

    public void setAlertEnableForMaxFlow(boolean alertEnableForMaxFlow) {
        isAlertEnableForMaxFlow = alertEnableForMaxFlow;
    }

    /*
    b[0] Opcode
    b[1] b[2] Open - no alert time
    b[3] b[4] Close-flow time
    b[5] b[6] b[7] b[8] : Min Flow
    b[9] b[10] Min Flow Delay
    b[11] bit7 Alert enable, bit 0-6 Operation
    b[12] b[13] b[14] b[15] : Max Flow
    b[16] b[17] Max Flow Delay
    b[18] bit7 Alert enable, bit 0-6 Operation on
    b[19] Programs number
     */
    public NiskoDeviceFlowControlSettings() {
        // All 20 bytes are zero, and every typed field keeps its Java default (0 or false) without
        // being parsed.
        rawData = new byte[20];
    }

    @Override
    public String toString() {
        return "NiskoDeviceFlowControlSettings{" +
                "rawData=" + Arrays.toString(rawData) +
                ", opcode=" + opcode +
                ", openNoAlertTime=" + openNoAlertTime +
                ", closeFlowTime=" + closeFlowTime +
                ", minFlow=" + minFlow +
                ", minFlowDelay=" + minFlowDelay +
                ", onMinFlowOperation=" + onMinFlowOperation +
                ", isAlertEnableForMinFlow=" + isAlertEnableForMinFlow +
                ", maxFlow=" + maxFlow +
                ", maxFlowDelay=" + maxFlowDelay +
                ", onMaxFlowOperation=" + onMaxFlowOperation +
                ", isAlertEnableForMaxFlow=" + isAlertEnableForMaxFlow +
                '}';
    }

    /**
     * The array must hold at least 20 bytes, or indexing throws ArrayIndexOutOfBoundsException; it
     * is kept by reference, not copied.
     */
    public NiskoDeviceFlowControlSettings(byte[] rawData) {
        this.rawData = rawData;
        // The byte is signed, so opcode values of 0x80 and above come out negative, for example
        // 0xA0 gives -96.
        opcode = rawData[0];
        // The short cast wraps any decoded value above 32767 to a negative number.
        openNoAlertTime = (short) Utils.bytes2UIntBackWard(rawData[1], rawData[2]);
        closeFlowTime = (short) Utils.bytes2UIntBackWard(rawData[3], rawData[4]);
        minFlow = Utils.convert4ByteToUintBackWard(rawData[5],
                rawData[6],
                rawData[7],
                rawData[8]);
        minFlowDelay = (short) Utils.bytes2UIntBackWard(rawData[9], rawData[10]);
        // Splits the packed byte: 0x85 gives operation 5 with the alert flag set, and 0x05 gives
        // operation 5 with it cleared.
        onMinFlowOperation = (short) (rawData[11] & 0x7f);
        isAlertEnableForMinFlow = ((rawData[11] & 0x80) != 0);
        maxFlow = Utils.convert4ByteToUintBackWard(rawData[12],
                rawData[13],
                rawData[14],
                rawData[15]);
        maxFlowDelay = (short) Utils.bytes2UIntBackWard(rawData[16], rawData[17]);
        onMaxFlowOperation = (short) (rawData[18] & 0x7f);
        isAlertEnableForMaxFlow = ((rawData[18] & 0x80) != 0);
        // rawData[19] is a signed byte, so raw counts of 128 and above read as negative and fail
        // this test, as do counts of 0 to 4.
        if (rawData[19] > 4)
            NiskoDeviceBLEProtocol.PROGRAM_NUMBER_ADAPTER.setMAX_PROGRAMS(rawData[19]);
        Log.e("Flow Control RTD", toString());
    }

    public NiskoDeviceFlowControlSettings(int opcode,
                                          short openNoAlertTime,
                                          short closeFlowTime,
                                          long minFlow,
                                          short minFlowDelay,
                                          short onMinFlowOperation,
                                          boolean isAlertEnableForMinFlow,
                                          long maxFlow,
                                          short maxFlowDelay,
                                          short onMaxFlowOperation,
                                          boolean isAlertEnableForMaxFlow) {
        this.opcode = opcode;
        this.openNoAlertTime = openNoAlertTime;
        this.closeFlowTime = closeFlowTime;
        this.minFlow = minFlow;
        this.minFlowDelay = minFlowDelay;
        this.onMinFlowOperation = onMinFlowOperation;
        this.isAlertEnableForMinFlow = isAlertEnableForMinFlow;
        this.maxFlow = maxFlow;
        this.maxFlowDelay = maxFlowDelay;
        this.onMaxFlowOperation = onMaxFlowOperation;
        this.isAlertEnableForMaxFlow = isAlertEnableForMaxFlow;
        // Builds rawData from the fields just assigned, so this constructor always produces a
        // fresh 20-byte buffer.
        DataToRaw();
        Log.e("Flow Control DTR", toString());
    }

    /**
     * Writes each field low byte first at the same positions the byte-array constructor reads.
     * Byte 19 is never written and stays 0.
     */
    private void DataToRaw() {
        rawData = new byte[20];
        rawData[0] = (byte) opcode;
        rawData[1] = (byte) openNoAlertTime;
        rawData[2] = (byte) (openNoAlertTime >> 8);
        rawData[3] = (byte) closeFlowTime;
        rawData[4] = (byte) (closeFlowTime >> 8);
        // The byte casts keep only the low 32 bits of the long: minFlow 0x00012345 becomes 0x45,
        // 0x23, 0x01, 0x00 in bytes 5 to 8.
        rawData[5] = (byte) minFlow;
        rawData[6] = (byte) (minFlow >> 8);
        rawData[7] = (byte) (minFlow >> 16);
        rawData[8] = (byte) (minFlow >> 24);
        rawData[9] = (byte) minFlowDelay;
        rawData[10] = (byte) (minFlowDelay >> 8);
        // Adds 0x80 for the alert flag, so operation 5 with alert enabled gives 0x85. This relies
        // on the operation staying within 0 to 127, because larger values would reach bit 7.
        rawData[11] = (byte) (onMinFlowOperation + (isAlertEnableForMinFlow ? 0x80 : 0));

        rawData[12] = (byte) maxFlow;
        rawData[13] = (byte) (maxFlow >> 8);
        rawData[14] = (byte) (maxFlow >> 16);
        rawData[15] = (byte) (maxFlow >> 24);
        rawData[16] = (byte) maxFlowDelay;
        rawData[17] = (byte) (maxFlowDelay >> 8);
        rawData[18] = (byte) (onMaxFlowOperation + (isAlertEnableForMaxFlow ? 0x80 : 0));
    }
}
