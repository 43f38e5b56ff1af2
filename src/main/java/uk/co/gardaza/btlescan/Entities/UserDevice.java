/*
 * Holds a known device's address, display name and numeric password, plus a flag saying whether it
 * should be saved; the class only stores and returns these values.
 */
package uk.co.gardaza.btlescan.Entities;

public class UserDevice {
    private String mak;
    private String deviceName ="";
    /**
     * The password stays 0xFFFF (65535) when the no-arg or the address-only constructor is used.
     */
    private int password = 0xffff;
    /**
     * Only stored and returned here; nothing in this class reads it.
     */
    private boolean shouldBeSaved = false;

    /**
     * The address stays null until setMak is called.
     */
    public UserDevice(){
    }

    public UserDevice(String macAddr){
        // The name stays empty and the password keeps its default.
        mak = macAddr;
    }

    public UserDevice(String macAddr, String devName, int password){
        this.mak = macAddr;
        this.deviceName = devName;
        this.password = password;
    }

    public boolean isShouldBeSaved() {
        return shouldBeSaved;
    }

    public void setShouldBeSaved(boolean shouldBeSaved) {
        this.shouldBeSaved = shouldBeSaved;
    }

    @Override
    public String toString() {
        return "UserDevice{" +
                "mak='" + mak + '\'' +
                ", deviceName='" + deviceName + '\'' +
                ", password=" + password +
                ", shouldBeSaved=" + shouldBeSaved +
                '}';
    }

    public String getMak() {
        return mak;
    }

    public void setMak(String mak) {
        this.mak = mak;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public int getPassword() {
        return password;
    }

    public void setPassword(int password) {
        this.password = password;
    }
}
