/*
 * Routes events from the Bluetooth side to the one DeviceActivity currently registered, and turns
 * status and operation codes into localized messages. A single lazily created instance holds that
 * activity; the one-argument getController, registerActivity and registerActivityToController
 * replace it, while resetActivity, unregisterActivity and resetController clear it. Every
 * forwarding method returns silently when no activity is registered, so events that arrive before
 * registration or after clearing are dropped. reset goes further and discards the instance itself.
 */
package uk.co.gardaza.btlescan.Controllers;

import android.content.Context;
import android.util.Log;

import uk.co.gardaza.btlescan.Entities.NiskoDeviceBLEProtocol;
import uk.co.gardaza.btlescan.R;
import uk.co.gardaza.btlescan.activities.DeviceActivity;

public class DeviceActivityController {
    private DeviceActivity deviceActivityRegistered;
    private static DeviceActivityController controller=new DeviceActivityController();
    /**
     * Counts the UI refreshes triggered by positive status codes and is used only in the log
     * message.
     */
    private volatile int count;
    private static final String TAG = "DeviceActivityController";

    private DeviceActivityController() {
    }

    private DeviceActivityController(DeviceActivity deviceActivityRegistered) {
        this.deviceActivityRegistered = deviceActivityRegistered;
    }

    public static DeviceActivityController getController()
    {
        if(controller == null)
            controller = new DeviceActivityController();
        return controller;
    }
    /**
     * Creates the instance with the given activity or, if one exists, swaps its activity in;
     * passing null therefore clears the registration.
     */
    public static DeviceActivityController getController(DeviceActivity deviceActivityToRegister)
    {
        if(controller == null)
            controller = new DeviceActivityController(deviceActivityToRegister);
        else
            controller.deviceActivityRegistered = deviceActivityToRegister;
        return controller;
    }


    public void registerActivity(DeviceActivity deviceActivityRegistered) {
        this.deviceActivityRegistered = deviceActivityRegistered;
    }
    public void resetActivity() {
        this.deviceActivityRegistered = null;
    }

    public static DeviceActivityController registerActivityToController(DeviceActivity deviceActivityRegistered) {
        return getController(deviceActivityRegistered);
    }

    public static DeviceActivityController resetController() {
        return getController(null);
    }

    /**
     * Clears whatever activity is registered; the argument is not compared with it.
     */
    public void unregisterActivity(DeviceActivity deviceActivityRegistered) {
        this.deviceActivityRegistered = null;
    }

    /**
     * The raw data always reaches the activity first, and then stat decides the rest: 1 to 11 also
     * updates the status and refreshes the UI, 12 or more only refreshes the UI, and 0 or below
     * only logs. For example, stat 5 calls UpdateStatusByStatReceived(5) and then runUpdateOnUI.
     */
    public void onDataReceived(int stat, byte[] data, String caller) {
        if(deviceActivityRegistered == null)
            return;

        deviceActivityRegistered.onDataReceived(data);

        if(stat>0) {
            if(stat < 12)
                deviceActivityRegistered.UpdateStatusByStatReceived(stat);

            Log.e(TAG,"UPDATE UI by stack " + (count++) + " at " + System.currentTimeMillis());
            deviceActivityRegistered.runUpdateOnUI(80, "onDataReceived called by " + caller);
        }
        else Log.e(TAG,"onDataReceived get stat " + stat + " at " + System.currentTimeMillis());
    }

    /**
     * Nulls the static instance so that getController builds a new one with no activity; code
     * still holding the old instance keeps using it, apart from the static field.
     */
    public static DeviceActivityController reset() {
        controller = null;
        return getController();
    }

    /**
     * Hands the Runnable to the activity's runOperation; when no activity is registered, nothing
     * runs.
     */
    public void setUIOperation(Runnable uiOperationToDo) {
        if(deviceActivityRegistered == null)
            return;
        Log.e(TAG,"run UI Operation at " + System.currentTimeMillis());
        deviceActivityRegistered.runOperation(uiOperationToDo);
    }

    public DeviceActivity getDeviceActivityRegistered() {
        return deviceActivityRegistered;
    }


    // Maps a scan status code to a user message; unknown codes give an empty string.
    public static String getReportByStatus(int stat, DeviceActivity activity) {
            // Codes 2 to 11 each map to one string, so 3 gives msg_retr_failed; 0, 1 and anything
            // from 12 up fall to the empty default.
            switch (stat) {
            case 2:
                return activity.getString(R.string.msg_retr_succsess);
            case 3:
                return activity.getString(R.string.msg_retr_failed);
            case 4:
                return activity.getString(R.string.msg_pro_failed);
            case 5:
                return activity.getString(R.string.msg_pro_accepted);
            case 6:
                return activity.getString(R.string.msg_pro_stopped);
            case 7:
                return activity.getString(R.string.msg_params_accep);
            case 8:
                return activity.getString(R.string.msg_general_accep);
            case 9:
                return activity.getString(R.string.msg_alert_config_acc);
            case 10:
                return activity.getString(R.string.msg_flow_control_accepted);
            case 11:
                return activity.getString(R.string.msg_pro_immi_accepted);
            default:
                return "";
        }
    }

    /**
     * Maps the opcode of a failed request to a failure message, or to an empty string for opcodes
     * not listed. Because this is a switch on a byte, each NiskoDeviceBLEProtocol constant used
     * must be a compile-time constant that fits in a byte and differs from the literals -1, -2 and
     * 0 and from each other.
     */
    public static String getReportByRequestOp(byte requestOp, Context context) {
        String rep = "";
        switch(requestOp) {
            case NiskoDeviceBLEProtocol.RTC_WRITE_op:
                rep = context.getString(R.string.failed_to_write_rtc);
                break;
            case -1:
                rep = context.getString(R.string.msg_pro_imm_w_failed);
                break;
            case -2:
                rep = context.getString(R.string.msg_pro_imm_r_failed);
                break;
            case 0:
                rep = context.getString(R.string.msg_comm_failed);
                break;
            case NiskoDeviceBLEProtocol.PROGRAMS_WRITE_op:
                rep = context.getString(R.string.msg_pro_failed);
                break;
            case NiskoDeviceBLEProtocol.BLE_COMM_WRITE_op:
                rep = context.getString(R.string.msg_ble_failed);
                break;
            case NiskoDeviceBLEProtocol.ALERT_PARAMS_WRITE_op:
                rep = context.getString(R.string.msg_params_failed);
                break;
            case NiskoDeviceBLEProtocol.GENERAL_SETTINGS_WRITE_op:
                rep = context.getString(R.string.msg_settings_failed);
                break;
            case NiskoDeviceBLEProtocol.IRRIGATION_ALERTS_WRITE_op:
                rep = context.getString(R.string.msg_flow_limits_failed);
                break;
            // The two APN writes and the channel write share the general settings failure text.
            case NiskoDeviceBLEProtocol.APN_WRITE_1:
                rep = context.getString(R.string.msg_settings_failed);
                break;
            case NiskoDeviceBLEProtocol.APN_WRITE_2:
                rep = context.getString(R.string.msg_settings_failed);
                break;
            case NiskoDeviceBLEProtocol.CHANNEL_WRITE:
                rep = context.getString(R.string.msg_settings_failed);
                break;
            case NiskoDeviceBLEProtocol.LOGGER_READ_op:
                rep = context.getString(R.string.msg_log_R_failed);
                break;

        }
        return rep;
    }

    public void onAutanticationFailed() {
        if(deviceActivityRegistered == null)
            return;

        deviceActivityRegistered.onAuthenticationFailed();
    }
}
