/*
 * Converts between eleven alert settings and a 20-byte frame in which multi-byte values are stored
 * low byte first. Building from values encodes the frame once, in the constructor, and building
 * from bytes decodes the fields once. The setters change only their field and never re-encode, so
 * after a setter runs, mRawData still holds the bytes from construction. Its own byte order for
 * the frame is shown only in transformToRawData, and transformToData reads fields back from those
 * same positions.
 */
package uk.co.gardaza.btlescan.Entities;

import uk.co.gardaza.btlescan.util.Utils;

public class NiskoDeviceAlertConfig {

    private int opcode;
    private int reset_error_flags;
    private int back_flow_threshold;
    private int leak_search_time;
    private int reset_alert_time;
    private long max_flow_rate;
    private int max_flow_rate_delay;
    private int tilt_delay;
    private int shock_tresh;
    private long qmin;
    private int mask_alert;

    /**
     * Leaves every field at 0 and the frame as 20 zero bytes, so the fields and the bytes agree.
     */
    public NiskoDeviceAlertConfig(){
        mRawData = new byte[20];
    }

    public int getOpcode() {
        return opcode;
    }

    public void setOpcode(int opcode) {
        this.opcode = opcode;
    }

    public NiskoDeviceAlertConfig(int opcode, int reset_error_flags, int back_flow_threshold, int leak_search_time, int reset_alert_time, long max_flow_rate, int max_flow_rate_delay, int tilt_delay, int shock_tresh, long qmin, int mask_alert) {
        this.opcode = opcode;
        this.reset_error_flags = reset_error_flags;
        this.back_flow_threshold = back_flow_threshold;
        this.leak_search_time = leak_search_time;
        this.reset_alert_time = reset_alert_time;
        this.max_flow_rate = max_flow_rate;
        this.max_flow_rate_delay = max_flow_rate_delay;
        this.tilt_delay = tilt_delay;
        this.shock_tresh = shock_tresh;
        this.qmin = qmin;
        this.mask_alert = mask_alert;
        transformToRawData();
    }

    /**
     * Each cast keeps only the low bits of a value. For example, leak_search_time 300 is stored as
     * 44, because 300 - 256 = 44. A max_flow_rate of 0x01020304 becomes bytes 7 to 10 = 04 03 02
     * 01.
     */
    private void transformToRawData() {
        mRawData = new byte[20];
        mRawData[0] = (byte) opcode;
        mRawData[1] = (byte) reset_error_flags;
        mRawData[2] = (byte) (reset_error_flags>>8);
        mRawData[3] = (byte) back_flow_threshold;
        mRawData[4] = (byte)(back_flow_threshold>>8);
        mRawData[5] = (byte) leak_search_time;
        mRawData[6] = (byte) reset_alert_time;
        mRawData[7] = (byte) max_flow_rate;
        mRawData[8] = (byte) (max_flow_rate>>8);
        mRawData[9] = (byte) (max_flow_rate>>16);
        mRawData[10] = (byte) (max_flow_rate>>24);
        mRawData[11] = (byte) max_flow_rate_delay;
        mRawData[12] = (byte) tilt_delay;
        mRawData[13] = (byte) shock_tresh;
        mRawData[14] = (byte) qmin;
        mRawData[15] = (byte) (qmin>>8);
        mRawData[16] = (byte) (qmin>>16);
        mRawData[17] = (byte) (qmin>>24);
        mRawData[18] = (byte) mask_alert;
        mRawData[19] = (byte) (mask_alert>>8);

    }

    /**
     * Keeps the caller's array instead of copying it. The array must hold at least 20 bytes, or
     * decoding throws ArrayIndexOutOfBoundsException.
     */
    public NiskoDeviceAlertConfig(byte[] mRawData) {
        this.mRawData = mRawData;
        transformToData();
    }

    private void transformToData() {
        // Unlike the other fields, the opcode is read as a signed byte, so 0xF0 decodes as -16.
        opcode = mRawData[0];
        reset_error_flags = Utils.bytes2UIntBackWard(mRawData[1], mRawData[2]);
        back_flow_threshold = Utils.bytes2UIntBackWard(mRawData[3], mRawData[4]);
        leak_search_time = Utils.byteToUnsignedInt(mRawData[5]);
        reset_alert_time = Utils.byteToUnsignedInt(mRawData[6]);
        // Four bytes can exceed Integer.MAX_VALUE, which is why this field and qmin are long.
        max_flow_rate = Utils.convert4ByteToUintBackWard(mRawData[7], mRawData[8], mRawData[9], mRawData[10]);
        max_flow_rate_delay = Utils.byteToUnsignedInt(mRawData[11]);
        tilt_delay = Utils.byteToUnsignedInt(mRawData[12]);
        shock_tresh = Utils.byteToUnsignedInt(mRawData[13]);
        qmin = Utils.convert4ByteToUintBackWard(mRawData[14], mRawData[15], mRawData[16], mRawData[17]);
        mask_alert = Utils.bytes2UIntBackWard( mRawData[18], mRawData[19]);
    }

    /**
     * Returns the internal array itself, so writes to it change this object's frame.
     */
    public byte[] getmRawData() {
        return mRawData;
    }

    /**
     * The fields are not decoded from the new bytes; they keep their old values.
     */
    public void setmRawData(byte[] mRawData) {
        this.mRawData = mRawData;
    }

    private byte[] mRawData;

    public int getReset_error_flags() {
        return reset_error_flags;
    }

    public void setReset_error_flags(int reset_error_flags) {
        this.reset_error_flags = reset_error_flags;
    }

    public int getBack_flow_threshold() {
        return back_flow_threshold;
    }

    public void setBack_flow_threshold(int back_flow_threshold) {
        this.back_flow_threshold = back_flow_threshold;
    }

    public int getLeak_search_time() {
        return leak_search_time;
    }

    public void setLeak_search_time(int leak_search_time) {
        this.leak_search_time = leak_search_time;
    }

    public int getReset_alert_time() {
        return reset_alert_time;
    }

    public void setReset_alert_time(int reset_alert_time) {
        this.reset_alert_time = reset_alert_time;
    }

    public long getMax_flow_rate() {
        return max_flow_rate;
    }

    public void setMax_flow_rate(long max_flow_rate) {
        this.max_flow_rate = max_flow_rate;
    }

    public int getMax_flow_rate_delay() {
        return max_flow_rate_delay;
    }

    public void setMax_flow_rate_delay(int max_flow_rate_delay) {
        this.max_flow_rate_delay = max_flow_rate_delay;
    }

    public int getTilt_delay() {
        return tilt_delay;
    }

    public void setTilt_delay(int tilt_delay) {
        this.tilt_delay = tilt_delay;
    }

    public int getShock_tresh() {
        return shock_tresh;
    }

    public void setShock_tresh(int shock_tresh) {
        this.shock_tresh = shock_tresh;
    }

    public long getQmin() {
        return qmin;
    }

    public void setQmin(long qmin) {
        this.qmin = qmin;
    }

    public int getMask_alert() {
        return mask_alert;
    }

    public void setMask_alert(int mask_alert) {
        this.mask_alert = mask_alert;
    }
}
