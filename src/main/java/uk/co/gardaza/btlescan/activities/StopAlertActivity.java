/*
 * Shows a meter id and its alerts, both passed in as intent extras. A stop-alert click clears the
 * alerts on the device whose address arrives as MAK_EXTRA. onClick cancels the ScanIntentService
 * notification and swaps the button for an indeterminate loading view. A deferred task then saves
 * the temporary memo, disposes the current controller session and queues a Process, and only then
 * opens the device with NiskoDeviceGeneralData(mak, "alert") and the user's saved password. The
 * Process runs resetAlertsProcess and reports the outcome to the loading view. When the view's
 * animation ends, the activity finishes on success, or it restores the button and shows a toast on
 * failure.
 */
package uk.co.gardaza.btlescan.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.github.jlmd.animatedcircleloadingview.AnimatedCircleLoadingView;

import uk.co.gardaza.btlescan.Entities.Consts;
import uk.co.gardaza.btlescan.Entities.MyDevices;
import uk.co.gardaza.btlescan.Entities.NiskoDeviceGeneralData;
import uk.co.gardaza.btlescan.Interfaces.Process;
import uk.co.gardaza.btlescan.R;
import uk.co.gardaza.btlescan.services.ScanIntentService;
import uk.co.gardaza.btlescan.util.Delayer;

public class StopAlertActivity extends DeviceActivity implements View.OnClickListener {

    private AnimatedCircleLoadingView loadingView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stop_alert);

        loadingView = (AnimatedCircleLoadingView) findViewById(R.id.cir_pro);
        // The final outcome of the reset arrives here, after stopOk or stopFailure in the queued
        // Process has finished animating.
        loadingView.setAnimationListener(new AnimatedCircleLoadingView.AnimationListener() {
            @Override
            public void onAnimationEnd(boolean success) {

                if (success) {
                        finish();
                } else {
                    // Failure brings the button back and resets the loading view, so the user can
                    // try again from a clean state.
                    findViewById(R.id.btn_stop_alert).setVisibility(View.VISIBLE);
                    loadingView.setVisibility(View.INVISIBLE);
                    loadingView.resetLoading();
                    Toast.makeText(StopAlertActivity.this, getString(R.string.msg_stop_alert_f),Toast.LENGTH_SHORT).show();

                }
            }
        });

        final TextView tvMeter = ((TextView) findViewById(R.id.tvMeterId));
        tvMeter.setText(getIntent().getStringExtra("METERID_EXTRA"));

        final TextView tvAlerts = ((TextView) findViewById(R.id.tvAlerts));
        tvAlerts.setText(getIntent().getStringExtra("ALERTS_EXTRA"));
    }

    @Override
    protected void filterByAuthorization() {
        if (!Consts.LOGGER_PERMISSION) {
            return;
        }
    }

    @Override
    public StringBuilder getOrganizedData() {
        return null;
    }

    @Override
    protected void shareAction() {

    }

    @Override
    public void onDataReceived(byte[] source) {

    }

    @Override
    public void onClick(View view) {
        // The notification is cancelled before the extra is checked, so it is dismissed even when
        // no reset can start.
        ScanIntentService.cancelNotification(getBaseContext());
        final String mak = getIntent().getStringExtra("MAK_EXTRA");

        if(mak == null)
            return;


        // Hiding the button while the loading view runs keeps a second click from starting another
        // reset before this one ends.
        loadingView.setVisibility(View.VISIBLE);
        loadingView.resetLoading();
        loadingView.startIndeterminate();
        findViewById(R.id.btn_stop_alert).setVisibility(View.INVISIBLE);
        new Delayer(new Runnable() {
            @Override
            public void run() {

                //1. close this monitor process and save last memo read if needed
                niskoDeviceController().saveTmpMemo();
                // The running session is disposed and marked non-regular before the reset process
                // is queued, so the open call below serves only the reset.
                niskoDeviceController().dispose();

                niskoDeviceController().setIsRegular(false);
                // The Process is registered before open() is called at the end of this runnable.
                niskoDeviceController().addProcess(new Process() {
                    @Override
                    public void process() {

                        final boolean success = niskoDeviceController().resetAlertsProcess();


                        // Loading-view calls must run on the UI thread, while process() runs on
                        // the controller's thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (success) {
                                    loadingView.stopOk();
                                } else {
                                    loadingView.stopFailure();
                                }
                            }
                        });

                        // Only after a successful reset is the reset session closed and the
                        // previous monitoring session reopened through openlast().
                        if (success) {
                            niskoDeviceController().dispose();
                            //open monitoring process
                            niskoDeviceController().openlast();
                        }

                        try {
                            finalize();
                        } catch (Throwable throwable){
                            throwable.printStackTrace();
                        }
                    }
                });

                //2. open the reset alert process for this device, signing in with its saved password
                NiskoDeviceGeneralData alerting = new NiskoDeviceGeneralData(mak,"alert");
                alerting.mergeUserDevice(MyDevices.getInstance().getDevice(mak));
                niskoDeviceController().open(alerting);


            }
        },0,"reset alert process").startInFutur();
    }
}
