/*
 * Gathers everything held about one device: general data, a daily logger, a program list plus a
 * current program, several settings and config objects, and four sol values. The no-argument
 * constructor runs init, which builds a fresh instance of each part and fills the program list
 * with one empty program per slot. The five-argument constructor sets only the parts it is given
 * and leaves the rest null, including the settings objects, BLE params and calibration. cleanup
 * resets some parts to fresh objects and sets others to null.
 */
package uk.co.gardaza.btlescan.Entities;

import java.util.ArrayList;
import java.util.List;

public class NiskoDeviceModel {

    private NiskoDeviceGeneralData niskoDeviceGeneralData;
    private NiskoDeviceLogger niskoDeviceLogger;
    private ArrayList<NiskoDeviceProgram> niskoDevicePrograms;
    private NiskoDeviceProgram niskoDeviceProgramNow;
    private NiskoDeviceSettingsParams niskoDeviceSettingsParams;
    private NiskoDeviceGeneralSettings niskoDeviceGeneralSettings;
    private NiskoDeviceFlowControlSettings niskoDeviceFlowControlSettings;
    private NiskoDeviceApnConfig niskoDeviceApnConfig;
    private NiskoDeviceAlertConfig niskoDeviceAlertConfig;
    private NiskoDeviceBLEParams niskoDeviceBLEParams;
    private NiskoDeviceCalibConfig niskoDeviceCalibConfig;
    /**
     * Fixed at four slots. setSolsIndex drops any index of 4 or more, while a negative index
     * throws ArrayIndexOutOfBoundsException.
     */
    private long[] sols = new long[4];

    public NiskoDeviceCalibConfig getNiskoDeviceCalibConfig() {
        return niskoDeviceCalibConfig;
    }

    public void setNiskoDeviceCalibConfig(NiskoDeviceCalibConfig niskoDeviceCalibConfig) {
        this.niskoDeviceCalibConfig = niskoDeviceCalibConfig;
    }

    public long[] getSols() {
        // Returns the array itself, so writes into it change the model.
        return sols;
    }
    public void setSolsIndex(int i, long value) {
        if (i < sols.length) sols[i] = value;
    }

    public NiskoDeviceBLEParams getNiskoDeviceBLEParams() {
        return niskoDeviceBLEParams;
    }

    public void setNiskoDeviceBLEParams(NiskoDeviceBLEParams niskoDeviceBLEParams) {
        this.niskoDeviceBLEParams = niskoDeviceBLEParams;
    }

    public NiskoDeviceFlowControlSettings getNiskoDeviceFlowControlSettings() {
        return niskoDeviceFlowControlSettings;
    }

    public void setNiskoDeviceFlowControlSettings(NiskoDeviceFlowControlSettings niskoDeviceFlowControlSettings) {
        this.niskoDeviceFlowControlSettings = niskoDeviceFlowControlSettings;
    }

    public NiskoDeviceGeneralSettings getNiskoDeviceGeneralSettings() {
        return niskoDeviceGeneralSettings;
    }

    public void setNiskoDeviceGeneralSettings(NiskoDeviceGeneralSettings niskoDeviceGeneralSettings) {
        this.niskoDeviceGeneralSettings = niskoDeviceGeneralSettings;
    }

    public NiskoDeviceGeneralData getNiskoDeviceGeneralData() {
        return niskoDeviceGeneralData;
    }

    public void setNiskoDeviceGeneralData(NiskoDeviceGeneralData niskoDeviceGeneralData) {
        this.niskoDeviceGeneralData = niskoDeviceGeneralData;
    }

    public NiskoDeviceLogger getNiskoDeviceLogger() {
        return niskoDeviceLogger;
    }

    public void setNiskoDeviceLogger(NiskoDeviceLogger niskoDeviceLogger) {
        this.niskoDeviceLogger = niskoDeviceLogger;
    }

    public List<NiskoDeviceProgram> getNiskoDevicePrograms() {
        return niskoDevicePrograms;
    }

    public void setNiskoDevicePrograms(ArrayList<NiskoDeviceProgram> niskoDevicePrograms) {
        this.niskoDevicePrograms = niskoDevicePrograms;
    }

    public NiskoDeviceProgram getNiskoDeviceProgramNow() {
        return niskoDeviceProgramNow;
    }

    public void setNiskoDeviceProgramNow(NiskoDeviceProgram niskoDeviceProgramNow) {
        this.niskoDeviceProgramNow = niskoDeviceProgramNow;
    }

    /**
     * An index above the current size, or a negative one, makes set throw
     * IndexOutOfBoundsException. After init the list holds MAX_PROGRAMS entries, so only index
     * MAX_PROGRAMS appends. After cleanup the list is empty, so index 0 appends.
     */
    public int addProgram(NiskoDeviceProgram program, int index) {
        // index right after the last one appends, otherwise the slot is replaced
        if (niskoDevicePrograms.size() == index) niskoDevicePrograms.add(program);
        else niskoDevicePrograms.set(index, program);
        // The given index is returned unchanged whether the program was appended or replaced.
        return index;
    }

    public NiskoDeviceSettingsParams getNiskoDeviceSettingsParams() {
        return niskoDeviceSettingsParams;
    }

    public void setNiskoDeviceSettingsParams(NiskoDeviceSettingsParams niskoDeviceSettingsParams) {
        this.niskoDeviceSettingsParams = niskoDeviceSettingsParams;
    }

    /**
     * Each call swaps every part for a new object, so objects that callers obtained earlier no
     * longer belong to the model. sols keeps its values.
     */
    public void init() {
        niskoDeviceGeneralData = new NiskoDeviceGeneralData();
        // When Consts.LOGGER_PERMISSION is false, the logger's constructor returns early and its
        // list and date stay null.
        niskoDeviceLogger = new NiskoDeviceLogger();
        niskoDevicePrograms = new ArrayList<>();
        niskoDeviceProgramNow = new NiskoDeviceProgram();
        niskoDeviceSettingsParams = new NiskoDeviceSettingsParams();
        niskoDeviceGeneralSettings = new NiskoDeviceGeneralSettings();
        niskoDeviceAlertConfig = new NiskoDeviceAlertConfig();
        niskoDeviceFlowControlSettings = new NiskoDeviceFlowControlSettings();
        niskoDeviceApnConfig = new NiskoDeviceApnConfig();
        niskoDeviceBLEParams=new NiskoDeviceBLEParams();
        niskoDeviceCalibConfig = new NiskoDeviceCalibConfig();
        // The list was just created empty, so add(i, ...) appends and slot i ends up holding
        // getEmptyProgram(i).
        for (int i = 0; i < NiskoDeviceBLEProtocol.PROGRAM_NUMBER_ADAPTER.getMAX_PROGRAMS(); i++) {
            niskoDevicePrograms.add(i, NiskoDeviceProgram.getEmptyProgram(i));
        }
    }

    /**
     * init is not called here, so niskoDevicePrograms is whatever list is passed, and addProgram
     * needs it to be non-null.
     */
    public NiskoDeviceModel(NiskoDeviceGeneralData niskoDeviceGeneralData, NiskoDeviceLogger niskoDeviceLogger, ArrayList<NiskoDeviceProgram> niskoDevicePrograms, NiskoDeviceProgram niskoDeviceProgramNow, NiskoDeviceAlertConfig niskoDeviceAlertConfig) {
        this.niskoDeviceGeneralData = niskoDeviceGeneralData;
        this.niskoDeviceLogger = niskoDeviceLogger;
        this.niskoDevicePrograms = niskoDevicePrograms;
        this.niskoDeviceProgramNow = niskoDeviceProgramNow;
        this.niskoDeviceAlertConfig = niskoDeviceAlertConfig;
    }

    public NiskoDeviceModel() {

        init();
    }

    public NiskoDeviceApnConfig getNiskoDeviceApnConfig() {
        return niskoDeviceApnConfig;
    }

    public void setNiskoDeviceApnConfig(NiskoDeviceApnConfig niskoDeviceApnConfig) {
        this.niskoDeviceApnConfig = niskoDeviceApnConfig;
    }

    public void cleanup() {
        niskoDeviceGeneralData = new NiskoDeviceGeneralData();
        niskoDeviceLogger = new NiskoDeviceLogger();
        // Clearing before reassigning also empties the old list object, so a list obtained earlier
        // from getNiskoDevicePrograms becomes empty too.
        niskoDevicePrograms.clear();
        // Unlike after init, the new list holds no empty programs, so addProgram fills it starting
        // from index 0.
        niskoDevicePrograms = new ArrayList<>();
        // These getters return null until a setter supplies a new object. BLE params, calibration
        // and sols are left as they were.
        niskoDeviceProgramNow = null;
        niskoDeviceSettingsParams = null;
        niskoDeviceGeneralSettings = null;
        niskoDeviceFlowControlSettings = null;
        niskoDeviceApnConfig = null;
        niskoDeviceAlertConfig = new NiskoDeviceAlertConfig();
        try {
            finalize();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    public NiskoDeviceAlertConfig getNiskoDeviceAlertConfig() {
        return niskoDeviceAlertConfig;
    }

    public void setNiskoDeviceAlertConfig(NiskoDeviceAlertConfig niskoDeviceAlertConfig) {
        this.niskoDeviceAlertConfig = niskoDeviceAlertConfig;
    }
}
