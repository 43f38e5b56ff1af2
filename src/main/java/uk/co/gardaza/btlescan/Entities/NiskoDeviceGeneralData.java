/*
 * Models one advertising meter, decoding its fields from Bluetooth advertisement bytes through
 * NiskoDeviceBLEProtocol. Both the raw-data constructors and update() go through InitFromRaw. That
 * method finds the payload offset and device type, then uses the frame id byte to pick how the
 * device id, flow and alerts are decoded. The shared fields that follow, such as accumulator,
 * units and factor, are read from the same offset. mergeUserDevice overlays a stored name and
 * password for the matching address. The remaining methods turn the decoded values into factored
 * numbers, styled display text, an offline test and a password check.
 */
package uk.co.gardaza.btlescan.Entities;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.text.style.SuperscriptSpan;
import android.util.Log;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import uk.co.gardaza.btlescan.Controllers.App;
import uk.co.gardaza.btlescan.R;
import uk.co.gardaza.btlescan.util.StatusAlert;
import uk.co.gardaza.btlescan.util.Utils;

public class NiskoDeviceGeneralData implements Cloneable {

    private static final String TAG = "NiskoDeviceGeneralData";

    /**
     * Advertised name, trimmed; its mapped type is held in mInternNameDevice.
     */
    private String rawName = "";

    private String mak = "";

    private String mInternNameDevice = "";
    private byte frameId;
    /**
     * Starts as 30 zero bytes until InitFromRaw or a setter replaces it with the caller's array,
     * held by reference.
     */
    private byte[] mRawData = new byte[30];
    private String countUnits = "";
    private String flowUnits = "";
    private long mDeviceID;
    private long mCWAccumulator;
    private long flow;
    private double mFactor;
    private List<StatusAlert.StatAlert> mMeterStatus = new ArrayList<>();
    /**
     * Set once when the object is created and left unchanged by update(); isOffline measures from
     * it, so callers refresh it through setUpdatedTime.
     */
    private long updatedTime = System.currentTimeMillis();
    private int rssi;

    /**
     * 0xffff (65535) until mergeUserDevice or setDevicePassword replaces it.
     */
    private int devicePassword = 0xffff;
    private String deviceName = "";
    /**
     * Index of the frame id byte within mRawData, and the base for all later payload reads.
     */
    private int offsetPayload;
    /**
     * Extra shift added before the status bytes. It becomes 2 only for frame 9, and InitFromRaw
     * never resets it, so it stays 2 through later updates.
     */
    private int offsetForAlerts = 0;

    /**
     * Latches: once set to true it is never cleared, because isOffline() only recomputes it while
     * it is false.
     */
    private boolean isOffline = false;


    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public NiskoDeviceGeneralData() {
        deviceName = "";
    }

    /**
     * Builds an entry from the name alone. mRawData stays 30 zero bytes and no payload is decoded;
     * a null name throws on trim().
     */
    public NiskoDeviceGeneralData(String aMak, String name) {
        this();
        mak = aMak;
        rawName = name.trim();
        mInternNameDevice = NiskoDeviceBLEProtocol.getNiskoDeviceNameByAdv(rawName);

    }

    /**
     * Does nothing unless the stored address matches this meter's mak exactly.
     */
    public void mergeUserDevice(UserDevice device) {
        if (!mak.equals(device.getMak())) return;
        deviceName = device.getDeviceName();
        devicePassword = device.getPassword();
    }

    public byte getFrameId() {
        return frameId;
    }

    public int getOffsetPayload() {
        return offsetPayload;
    }

    /**
     * InitFromRaw clears deviceName, so a name merged earlier is lost on each update and must be
     * merged again. The offset and name are read before the null and range check below.
     */
    private void InitFromRaw(byte[] rowData) {
        mRawData = rowData;
        offsetPayload = NiskoDeviceBLEProtocol.getOffsetPayLoadData(mRawData);
        deviceName = "";
        rawName = new String(NiskoDeviceBLEProtocol.getDeviceNameInBytes(mRawData)).trim();
        mInternNameDevice = NiskoDeviceBLEProtocol.getNiskoDeviceNameByAdv(rawName);
        // For this device type the id is the address read as hex, for example "00:00:00:00:01:0A"
        // gives 0x10A, which is 266. A parse failure leaves it 0. The early return also skips
        // every payload field, so those fields keep their earlier values.
        if (mInternNameDevice.equals(App.getContext().getString(R.string.nisko_v))) {
            // the device id is taken from the MAC address
            mDeviceID = 0;
            try {
                mDeviceID = Long.parseLong(mak.replace(":", "").trim(), 16);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }

        if (rowData == null || offsetPayload < 0 || offsetPayload >= rowData.length) {
            Log.e(TAG, "Payload offset " + offsetPayload + " outside of advertisement data");
            return;
        }

        // Case labels are signed bytes, so -2 matches 0xFE and -17 matches 0xEF.
        frameId = rowData[offsetPayload];
        // Frame ids differ in three ways: whether the id comes from the payload or from the
        // address, the flag passed to calcFlow, and whether alerts are decoded. Frame 32 decodes
        // no flow, so flow keeps its earlier value.
        switch (frameId) {
            case -17:
            case -14:
            case -2:
                mDeviceID = NiskoDeviceBLEProtocol.calcDeviceId(mRawData, offsetPayload);
                flow = NiskoDeviceBLEProtocol.calcFlow(mRawData, offsetPayload, true);
                break;
            case 9:
                // payload starts 4 bytes earlier, alerts follow after 2 bytes
                mDeviceID = NiskoDeviceBLEProtocol.getMeterIdFromMAK(mak);
                // The new base also shifts every later read, including accumulator, units, factor
                // and status. An offset of 20 becomes 16, and alerts are then read from 18.
                offsetPayload -= 4;
                offsetForAlerts = 2;
                flow = NiskoDeviceBLEProtocol.calcFlow(mRawData, offsetPayload, false);
                mMeterStatus = NiskoDeviceBLEProtocol.calculateAlertsStatus(mRawData, offsetPayload + offsetForAlerts);
                break;
            case -16:
            case -15:
            case -1:
                mDeviceID = NiskoDeviceBLEProtocol.getMeterIdFromMAK(mak);
                flow = NiskoDeviceBLEProtocol.calcFlow(mRawData, offsetPayload, true);
                break;
            case 32:
                mDeviceID = NiskoDeviceBLEProtocol.getMeterIdFromMAK(mak);
                break;
            default:
                mDeviceID = NiskoDeviceBLEProtocol.calcDeviceId(mRawData, offsetPayload);
                flow = NiskoDeviceBLEProtocol.calcFlow(mRawData, offsetPayload, false);
                mMeterStatus = NiskoDeviceBLEProtocol.calculateAlertsStatus(mRawData, offsetPayload);
                break;
        }

        // Runs for every frame type that passes the checks above, always using the possibly
        // shifted offsetPayload.
        mCWAccumulator = NiskoDeviceBLEProtocol.calcCWAccumulator(mRawData, offsetPayload);
        countUnits = NiskoDeviceBLEProtocol.getCountUnit(mRawData, offsetPayload);
        flowUnits = NiskoDeviceBLEProtocol.getFlowUnits(mRawData, offsetPayload);
        mFactor = NiskoDeviceBLEProtocol.calcFactor(mRawData, offsetPayload);
    }

    public NiskoDeviceGeneralData(String aMak, byte[] rowData) {
        this();
        mak = aMak;
        InitFromRaw(rowData);
        Log.e(TAG, this.toString());
    }

    public int getStatusNumber() {
        // The status number takes the two bytes at offsetPayload + offsetForAlerts +
        // Status_offset; if either byte falls outside the buffer it returns 0.
        int sIndex = offsetPayload + offsetForAlerts + NiskoDeviceBLEProtocol.Status_offset;
        if (mRawData == null || sIndex < 0 || sIndex + 1 >= mRawData.length) {
            return 0;
        }
        return Utils.bytes2UIntBackWard(mRawData[sIndex], mRawData[sIndex + 1]);
    }

    public void update(byte[] rowData) {
        InitFromRaw(rowData);
        // Concatenating an array prints its type and identity hash, not its bytes.
        Log.e(TAG, "Changed " + rowData.toString() + ", Thread " + Thread.currentThread().getName());
    }


    @Override
    public String toString() {
        return "Thread - " + Thread.currentThread().getId() + "  NiskoDeviceGeneralData{" +
                "rawName='" + rawName + '\'' +
                ", mak='" + mak + '\'' +
                ", mInternNameDevice='" + mInternNameDevice + '\'' +
                ", frameId=" + frameId +
                ", mRawData=" + Arrays.toString(mRawData) +
                ", countUnits='" + countUnits + '\'' +
                ", flowUnits='" + flowUnits + '\'' +
                ", mDeviceID=" + mDeviceID +
                ", mCWAccumulator=" + mCWAccumulator +
                ", flow=" + flow +
                ", mFactor=" + mFactor +
                ", mMeterStatus=" + mMeterStatus +
                ", updatedTime=" + updatedTime +
                ", rssi=" + rssi +
                ", devicePassword=" + devicePassword +
                ", deviceName='" + deviceName + '\'' +
                ", offsetPayload=" + offsetPayload +
                ", offsetForAlerts=" + offsetForAlerts +
                '}';
    }

    /**
     * With no name this gives chars plus the id. With a name, chars "#", name "Tap" and id 42 give
     * "#Tap (42)", and the 0.75 size span covers " (42)" from index 4 to 9.
     */
    public Spanned getPublishName(String chars) {
        if (deviceName.isEmpty()) return (new SpannableString(chars + mDeviceID));
        else {
            SpannableString result = new SpannableString(chars + deviceName + " (" + mDeviceID + ")");
            result.setSpan(new RelativeSizeSpan(0.75f), deviceName.length() + chars.length(), result.length(), 0);
            return result;
        }

    }

    public NiskoDeviceGeneralData(String aMak, byte[] rowData, int rssi) {
        // rssi is set after the delegated constructor has logged, so that log line shows rssi 0.
        this(aMak, rowData);
        this.rssi = rssi;
    }



    public String getRawName() {
        return rawName;
    }

    public void setRawName(String rawName) {
        this.rawName = rawName;
    }

    public void setmRawData(byte[] mRawData) {
        this.mRawData = mRawData;
    }

    public void setCountUnits(String countUnits) {
        this.countUnits = countUnits;
    }

    public void setmDeviceID(long mDeviceID) {
        this.mDeviceID = mDeviceID;
    }

    public long getmCWAccumulator() {
        return mCWAccumulator;
    }

    public void setmCWAccumulator(long mCWAccumulator) {
        this.mCWAccumulator = mCWAccumulator;
    }

    public double getFlow() {
        return flow;
    }

    public void setFlow(int flow) {
        this.flow = flow;
    }

    public void setmFactor(double mFactor) {
        this.mFactor = mFactor;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public void setMak(String mak) {
        this.mak = mak;
    }

    public byte[] getmRawData() {
        return mRawData;
    }

    public String getCountUnits() {
        return countUnits;
    }

    public String getFlowUnits() {
        return flowUnits;
    }

    public long getmDeviceID() {
        return mDeviceID;
    }

    public double getmFactor() {
        return mFactor;
    }

    public List<StatusAlert.StatAlert> getmMeterStatus() {
        return mMeterStatus;
    }

    public String getStatusAsString() {
        return StatusAlert.StatToString(mMeterStatus);
    }

    public void setmMeterStatus(List<StatusAlert.StatAlert> mMeterStatus) {
        this.mMeterStatus = mMeterStatus;
    }

    public void setmInternNameDevice(String mInternNameDevice) {
        this.mInternNameDevice = mInternNameDevice;
    }

    /**
     * Copies the given values without parsing. offsetPayload, flowUnits and flow keep their
     * defaults, and aCWAccumulator is widened from int.
     */
    public NiskoDeviceGeneralData(String aInternNameDevice, String aMak,
                                  byte[] aRawData, String aCountUnits, long aNiskoDeviceID, int aCWAccumulator,
                                  double aFactor, List<StatusAlert.StatAlert> aListOfAlerts) {
        this();
        mRawData = aRawData;
        mInternNameDevice = aInternNameDevice;
        mak = aMak;
        countUnits = aCountUnits;
        mDeviceID = aNiskoDeviceID;
        mCWAccumulator = aCWAccumulator;
        mFactor = aFactor;
        mMeterStatus = aListOfAlerts;
    }

    /**
     * Object.clone copies fields one by one, so the clone shares the same mRawData array and
     * mMeterStatus list with this object.
     */
    public NiskoDeviceGeneralData deepClone() {
        try {
            return (NiskoDeviceGeneralData) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    public String getMak() {
        return mak;
    }

    public String getmInternNameDevice() {
        return mInternNameDevice;
    }

    public Long getUpdatedTime() {
        return updatedTime;
    }

    public void setUpdatedTime(Long updatedTime) {
        this.updatedTime = updatedTime;
    }

    public int getRssi() {
        return rssi;
    }

    /**
     * Rounds to at most 8 decimal places with DecimalFormat's default half-even mode, so
     * 1.123456789 becomes 1.12345679.
     */
    public double getFactoredAccumulator() {
        return Double.parseDouble(new DecimalFormat("#.########")
                .format(NiskoDeviceBLEProtocol.factorEquation(mCWAccumulator, mFactor)));
    }

    public double getFactoredUnits(int units) {
        return NiskoDeviceBLEProtocol.factorEquation(units, mFactor);
    }

    public double getUnfactoredUnits(double units) {
        return NiskoDeviceBLEProtocol.unfactorEquation(units, mFactor);
    }

    /**
     * With preStr "12.5" and units "m3", the text is "12.5 m3". The units at indices 5 to 7 are
     * drawn at 0.7 size, and for m3 only the "3" is raised as a superscript.
     */
    public Spanned addStyledUnits(String preStr) {
        SpannableString result = new SpannableString(preStr + " " + countUnits);
        int startUnits = preStr.length() + 1;
        int endUnits = startUnits + countUnits.length();
        result.setSpan(new RelativeSizeSpan(0.7f), startUnits, endUnits, 0);
        if (countUnits.equals("m3")) {
            SuperscriptSpan superscriptSpan = new SuperscriptSpan();
            result.setSpan(superscriptSpan, startUnits + 1, endUnits, 0);
        }
        return result;
    }

    public Spanned addStyledUnits() {
        return addStyledUnits("");
    }

    /**
     * The unit code is the byte's upper four bits. The shift is arithmetic, so 0x25 gives 2, but
     * bytes of 0x80 and above give negative codes.
     */
    public long convertFlowToMeterUnits(double value) {
        return NiskoDeviceBLEProtocol.convertFlowToMeterUnits(value,
                mRawData[offsetPayload + NiskoDeviceBLEProtocol.MeterUnits_offset] >> 4, mFactor);
    }

    public double convertMeterUnitsToFlow(long value) {
        return NiskoDeviceBLEProtocol.convertMeterUnitsToFlow(value,
                mRawData[offsetPayload + NiskoDeviceBLEProtocol.MeterUnits_offset] >> 4, mFactor);
    }

    /**
     * Accepts any address longer than 10 characters, so the 17-character form "AA:BB:CC:DD:EE:FF"
     * passes.
     */
    public boolean hasCorrectAddress() {
        return mak != null && mak.length()>10;
    }

    public boolean isOffline() {
        if (!isOffline) {
            // Math.abs makes a clock set backwards count as elapsed time too.
            isOffline = Math.abs(System.currentTimeMillis()-updatedTime)>Consts.TIME_TO_BE_AVAILBLE;
        }
        return isOffline;
    }

    /**
     * Succeeds only on an exact match; until a password is merged or set, that means 0xffff.
     */
    public boolean authentication(int aPassword) {
        Log.e(TAG,"authentication request");
        return devicePassword==aPassword;
    }

    public int getDevicePassword() {
        return devicePassword;
    }

    public void setDevicePassword(int devicePassword) {
        this.devicePassword = devicePassword;
    }
}
