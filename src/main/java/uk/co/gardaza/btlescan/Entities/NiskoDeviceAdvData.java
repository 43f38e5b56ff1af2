/*
 * A plain mutable holder that pairs one device's general data with an rssi reading and a lastSent
 * value. Its three constructors each set a different subset of fields, and any field a constructor
 * skips keeps Java's default of 0 or null until its setter is called.
 */
package uk.co.gardaza.btlescan.Entities;

public class NiskoDeviceAdvData {
    private int rssi;

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    /**
     * rssi and lastSent stay 0 here.
     */
    public NiskoDeviceAdvData(NiskoDeviceGeneralData niskoDeviceGeneralData) {
        this.niskoDeviceGeneralData = niskoDeviceGeneralData;
    }

    public NiskoDeviceAdvData(long lastSent, NiskoDeviceGeneralData niskoDeviceGeneralData) {
        this.lastSent = lastSent;
        this.niskoDeviceGeneralData = niskoDeviceGeneralData;
    }

    public NiskoDeviceAdvData(NiskoDeviceGeneralData niskoDeviceGeneralData, int rssi) {
        this.niskoDeviceGeneralData = niskoDeviceGeneralData;
        this.rssi = rssi;
    }

    /**
     * May be null when set through the setter.
     */
    private NiskoDeviceGeneralData niskoDeviceGeneralData;


    public NiskoDeviceGeneralData getNiskoDeviceGeneralData() {
        return niskoDeviceGeneralData;
    }

    public void setNiskoDeviceGeneralData(NiskoDeviceGeneralData niskoDeviceGeneralData) {
        this.niskoDeviceGeneralData = niskoDeviceGeneralData;
    }

    /**
     * Only the two-argument constructor and the setter write this field.
     */
    private long lastSent;

    public void setLastSent(long lastSent) {
        this.lastSent = lastSent;
    }

    public long getLastSent() {

        return lastSent;
    }
}
