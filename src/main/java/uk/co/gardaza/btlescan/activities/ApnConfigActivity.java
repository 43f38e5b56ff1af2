/*
 * Screen that reads, writes and tests a device's APN setting. Reading takes two requests:
 * APN_READ_1's reply stores the first part in apn and triggers APN_READ_2, whose reply is appended
 * and saved into the controller's APN config for updateUI to show. Writing splits the text into a
 * first part of at most 19 characters and a second part holding the rest. GSMCheck starts a chain
 * handled in onDataReceived: an all-ones RTC write, its echo triggers a logger read, and the
 * logger reply arms checkGSM. After that, RTC readings are checked against the current UTC date
 * and time until one matches or the wait count runs out.
 */
package uk.co.gardaza.btlescan.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

import uk.co.gardaza.btlescan.Entities.NiskoDeviceApnConfig;
import uk.co.gardaza.btlescan.Entities.NiskoDeviceBLEProtocol;
import uk.co.gardaza.btlescan.R;
import uk.co.gardaza.btlescan.util.Delayer;
import uk.co.gardaza.btlescan.util.UIUtils;
import uk.co.gardaza.btlescan.util.Utils;

public class ApnConfigActivity extends DeviceActivity {


    /**
     * Collects the two APN parts between the reads; the APN_READ_1 reply overwrites it, so each
     * read starts fresh.
     */
    private String apn = "";
    private int rtcCount = 0;
    /**
     * Number of failing RTC readings ignored before the GSM check is reported as failed.
     */
    private static final int COUNT_TO_WAIT_FOR_GSM = 75;
    /**
     * Set only after the logger reply; it makes RTC readings count toward the check and silences
     * the two-second timeout in GSMCheck.
     */
    private boolean checkGSM;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apn_config);
        findViewById(R.id.readApn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                niskoDeviceController().readApnConfig(new byte[]{NiskoDeviceBLEProtocol.APN_READ_1});
                awakeProgress(getString(R.string.reading_apn), true);
            }
        });
    }

    @Override
    protected void filterByAuthorization() {

    }

    @Override
    public StringBuilder getOrganizedData() {
        return null;
    }

    @Override
    public void onDataReceived(byte[] data) {
        // Only 20-byte packets are handled, which also guarantees the indexes up to 6 used below
        // exist.
        if (data == null || data.length != 20)
            return;

        if (data[0] == NiskoDeviceBLEProtocol.APN_READ_1) {
            NiskoDeviceApnConfig newApnConfig = new NiskoDeviceApnConfig(data);
            apn = newApnConfig.getApn();
            Log.e("", apn);


            // The second half is requested only after the first has arrived, so the parts append
            // in order.
            niskoDeviceController().readApnConfig(new byte[]{NiskoDeviceBLEProtocol.APN_READ_2});

        } else if (data[0] == NiskoDeviceBLEProtocol.APN_READ_2) {
            NiskoDeviceApnConfig newApnConfig = new NiskoDeviceApnConfig(data);
            apn += newApnConfig.getApn();
            Log.e("", apn);
            niskoDeviceController().getNiskoDeviceApnConfig().setApn(apn);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismissProgress();

                }
            });

        }else if (data[0] == NiskoDeviceBLEProtocol.RTC_WRITE_op && data[1] == 1 && data[2] == 1 && data[5] == 1 && data[6] == 1) {
            niskoDeviceController().sendData(new byte[]{NiskoDeviceBLEProtocol.LOGGER_READ_op, 1}, "send long logger for gsm");

            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    ((TextView) findViewById(R.id.checkStat)).setText("CHECKING FOR GSM BROADCAST:"
                            + "\n Writing RTC ...success\n" +
                            "Setting Broadcast command...");
                }
            });
        } else if (data[0] == NiskoDeviceBLEProtocol.LOGGER_READ_op) {
            // Resets the counter and arms the check, so only RTC readings after this point are
            // judged.
            rtcCount = 0;
            checkGSM = true;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    ((TextView) findViewById(R.id.checkStat)).setText("CHECKING FOR GSM BROADCAST:"
                            + "\n Writing RTC ...success\n" +
                            "Setting Broadcast command success\n" +
                            "Checking Broadcast...");
                }
            });

        } else if (checkGSM && data[0] == NiskoDeviceBLEProtocol.RTC_READ_op) {
            final boolean success = isDateValid(data);
            if (!success) {
                // Post-increment lets 75 failing readings return early (rtcCount 0 to 74). The
                // 76th failure finds rtcCount at 75, falls through and is reported as failed; a
                // valid reading ends the check at once.
                if (rtcCount++ < COUNT_TO_WAIT_FOR_GSM)
                    return;
            }
            // Disarms and resets for the next check, whether it succeeded or failed.
            checkGSM = false;
            rtcCount = 0;

            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    dismissProgress();

                    UIUtils.moveInStatOperation(ApnConfigActivity.this, success);


                    String status = success ? "GSM BROADCAST "
                            + "SUCCESS" : "GSM BROADCAST "
                            + "Failed";
                    ((TextView) findViewById(R.id.checkStat)).setText(status);
                    // Releases the keep-screen-on flag that GSMCheck set for the length of the
                    // check.
                    getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            });

        }
    }

    @Override
    public void updateUI() {

        ((EditText) findViewById(R.id.edtApn)).setText(niskoDeviceController().getNiskoDeviceApnConfig().getApn());

    }

    public void onSetClicked(View v) {
        createDialog();
    }

    private AlertDialog createDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.wanna_change_settings))
                .setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        sendApnSettings();
                    }
                })
                .setNegativeButton(getString(android.R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        //nothing
                    }
                });
        return builder.show();
    }

    private void sendApnSettings() {

        // This local shadows the apn field, so sending does not disturb what a read collected.
        String apn = ((EditText) findViewById(R.id.edtApn)).getText().toString();
        int limit = 0;


        // Example: a 25-character APN sends characters 0 to 18 as part 1 and 19 to 24 as part 2.
        // Exactly 19 characters also sends a part 2, which is empty.
        if (apn.length() > 19) {
            limit = 19;
        } else {
            limit = apn.length();
        }
        String part1 = apn.substring(0, limit);
        niskoDeviceController().programApnConfig(new NiskoDeviceApnConfig(part1, 1).getRawData());
        if (limit == 19) {
            niskoDeviceController().programApnConfig(new NiskoDeviceApnConfig(apn.substring(limit, apn.length()), 2).getRawData());
        }

        // Shown whatever programApnConfig returned.
        awakeProgress(getString(R.string.msg_send_params), true);

    }

    @Override
    protected void shareAction() {

    }

    /**
     * Clears queued requests and stops ongoing retrieval, then pauses 300 ms before the RTC write
     * so the new command is not mixed with old traffic. It also raises the communicator's
     * connection timeout to 90 for the long wait.
     */
    public void GSMCheck(View v) {
        niskoDeviceController().getNiskoDeviceCommunicator().clearRequestsStack();
        niskoDeviceController().stopRetrieve(false);
        Utils.sleep(300);
        niskoDeviceController().sendData(new byte[]{NiskoDeviceBLEProtocol.RTC_WRITE_op, 1, 1, 1, 1, 1, 1}, "GSM check");
        awakeProgress(getString(R.string.msg_check_gsm),false);

        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        ((TextView) findViewById(R.id.checkStat)).setText("CHECKING FOR GSM BROADCAST:" + "\nWriting RTC ...");
        niskoDeviceController().getNiskoDeviceCommunicator().setMY_TIME_OUT_CONNECTION(90);

        // Two seconds later, if the logger stage has not armed checkGSM, the RTC write is marked
        // as failed.
        new Delayer(new Runnable() {
            @Override
            public void run() {
                if (checkGSM) return;
                updateFailedStatusRequest((byte) NiskoDeviceBLEProtocol.RTC_WRITE_op);
                ((TextView) findViewById(R.id.checkStat)).setText("Writing RTC Failed");
            }
        }, 2 * 1000,"GSMCheck").startInFutur();
    }


    /**
     * Byte 5 must equal the current UTC month (Calendar months are zero-based, hence +1) and byte
     * 4 the day. Bytes 3 and 2 are read as hour and minute and compared in minutes of the day,
     * with the gap passed to Utils.isBetween with bounds -10 and 10. Example: bytes 3=14 and 2=5
     * give 845; at 14:12 UTC now is 852, so the gap is -7.
     */
    private boolean isDateValid(byte[] data) {
        TimeZone utc = TimeZone.getTimeZone("UTC");
        Calendar cal = Calendar.getInstance(utc);

        if (data[5] != (byte) (cal.get(Calendar.MONTH) + 1)) return false;

        if (data[4] != (byte) cal.get(Calendar.DAY_OF_MONTH)) return false;

        Log.e(TAG, "isDateValid " + Arrays.toString(data));

        return Utils.isBetween(-10, data[2] + data[3] * 60 - (cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE)), 10);
    }



}
