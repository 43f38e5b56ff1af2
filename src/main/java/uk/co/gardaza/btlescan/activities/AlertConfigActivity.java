/*
 * Screen for viewing and editing a device's alert parameters, open only when
 * Consts.TECH_PERMISSION is set. onCreate binds ten input fields, labels the flow-related ones
 * with units from the controller's general data, and limits each field with a range filter.
 * updateUI copies the controller's current alert config into the fields. It converts back-flow
 * through the unit factor and maximum flow and qmin from meter units to flow units, rounded to two
 * decimals. Pressing Set asks for confirmation, then parses the fields back, reverses those
 * conversions and hands the encoded write packet to the controller.
 */
package uk.co.gardaza.btlescan.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import uk.co.gardaza.btlescan.Entities.Consts;
import uk.co.gardaza.btlescan.Entities.NiskoDeviceAlertConfig;
import uk.co.gardaza.btlescan.Entities.NiskoDeviceBLEProtocol;
import uk.co.gardaza.btlescan.R;
import uk.co.gardaza.btlescan.util.CustomRangeInputFilter;
import uk.co.gardaza.btlescan.util.Utils;

public class AlertConfigActivity extends DeviceActivity {

    EditText edtreset_error_flags, edtback_flow_threshold, edtleak_search_time, edtreset_alert_time, edtmax_flow_rate, edtmax_flow_rate_delay, edttilt_delay, edtshock_tresh, edtqmin, edtmask_alert;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        disableShareItem();
        setContentView(R.layout.activity_alert_config);
         edtreset_error_flags = ((EditText) findViewById(R.id.edtreset_error_flags));
         edtback_flow_threshold = ((EditText) findViewById(R.id.edtback_flow_threshold));
         edtleak_search_time = ((EditText) findViewById(R.id.edtleak_search_time));
         edtreset_alert_time = ((EditText) findViewById(R.id.edtreset_alert_time));
         edtmax_flow_rate = ((EditText) findViewById(R.id.edtmax_flow_rate));
         edtmax_flow_rate_delay = ((EditText) findViewById(R.id.edtmax_flow_rate_delay));
         edttilt_delay = ((EditText) findViewById(R.id.edttilt_delay));
         edtshock_tresh = ((EditText) findViewById(R.id.edtshock_tresh));
         edtqmin = ((EditText) findViewById(R.id.edtqmin));
         edtmask_alert = ((EditText) findViewById(R.id.edtmask_alert));


        ((TextView)findViewById(R.id.bftUnit)).setText(
                niskoDeviceController().getNiskoDeviceGeneralData().addStyledUnits());

        ((TextView)findViewById(R.id.qmUnit)).setText(
                niskoDeviceController().getNiskoDeviceGeneralData().getFlowUnits());


        ((TextView)findViewById(R.id.mfrUnit)).setText(
                niskoDeviceController().getNiskoDeviceGeneralData().getFlowUnits());

        // Runs after the fields are bound, because it sets filters on them, and uses the same
        // general-data conversions as updateUI so the limits apply to the units the user sees.
        setRangesToEditText();


    }

    @Override
    protected void filterByAuthorization() {
        // Closes the screen straight away for users without technician permission.
        if(! Consts.TECH_PERMISSION) finish();
    }

    @Override
    public StringBuilder  getOrganizedData() {
        return null;
    }

    @Override
    public void updateUI() {
        NiskoDeviceAlertConfig alertConfig = niskoDeviceController().getNiskoDeviceAlertConfig();


        edtreset_error_flags.setText(
                String.valueOf(alertConfig.getReset_error_flags()));

        // Back-flow is held in raw units and shown through getFactoredUnits;
        // sendNewAlertsConfiguration applies getUnfactoredUnits to turn the edited value back.
        double backFlow = niskoDeviceController().getNiskoDeviceGeneralData().getFactoredUnits(alertConfig.getBack_flow_threshold());
        edtback_flow_threshold.setText(
                String.valueOf(Utils.roundDecimal(backFlow, 2)));

        edtleak_search_time.setText(
                String.valueOf(alertConfig.getLeak_search_time()));

        edtreset_alert_time.setText(
                String.valueOf(alertConfig.getReset_alert_time()));

        // Maximum flow and qmin are held in meter units; the send path reverses this with
        // convertFlowToMeterUnits.
        double maxFlowRate = niskoDeviceController().getNiskoDeviceGeneralData().convertMeterUnitsToFlow(alertConfig.getMax_flow_rate());

        edtmax_flow_rate.setText(
                String.valueOf(Utils.roundDecimal(maxFlowRate,2)));

        edtmax_flow_rate_delay.setText(
                String.valueOf(alertConfig.getMax_flow_rate_delay()));

        edttilt_delay.setText(
                String.valueOf(alertConfig.getTilt_delay()));

        edtshock_tresh.setText(
                String.valueOf(alertConfig.getShock_tresh()));

        double qmin = niskoDeviceController().getNiskoDeviceGeneralData().convertMeterUnitsToFlow(alertConfig.getQmin());

        edtqmin.setText(
                String.valueOf(Utils.roundDecimal(qmin, 2)));

        edtmask_alert.setText(
                String.valueOf(alertConfig.getMask_alert()));





    }

    /**
     * Only opens the confirmation dialog; nothing is sent until Yes is chosen.
     */
    public void onSetClicked(View v) {
        creatDialog();
    }

    private AlertDialog creatDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.wanna_change_settings))
                .setPositiveButton(getString(android.R.string.yes),new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        sendNewAlertsConfiguration();
                    }
                })
                .setNegativeButton(getString(android.R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        //nothing
                    }
                });
        return   builder.show();
    }


    private void  sendNewAlertsConfiguration() {
        // Unparsable text falls back to -1 for most fields and 0 for the reset flags and mask.
        // That fallback passes through the same unit conversions as a real value.
        double backFlow = Utils.ParseDouble(edtback_flow_threshold.getText().toString(), -1);
        // Arguments follow the constructor's field order, led by the write opcode. Fields shown in
        // converted units are turned back into device units here.
        NiskoDeviceAlertConfig alertConfig = new NiskoDeviceAlertConfig(
                NiskoDeviceBLEProtocol.ALERT_PARAMS_WRITE_op,
                Utils.ParseInt(edtreset_error_flags.getText().toString(), 0),
                (int) niskoDeviceController().getNiskoDeviceGeneralData().getUnfactoredUnits(backFlow),        //needs to convert unit first
                Utils.ParseInt(edtleak_search_time.getText().toString(), -1),
                Utils.ParseInt(edtreset_alert_time.getText().toString(), -1),
                niskoDeviceController().getNiskoDeviceGeneralData().convertFlowToMeterUnits(Utils.ParseDouble(edtmax_flow_rate.getText().toString(), -1)),
                Utils.ParseInt(edtmax_flow_rate_delay.getText().toString(), -1),
                Utils.ParseInt(edttilt_delay.getText().toString(), -1),
                Utils.ParseInt(edtshock_tresh.getText().toString(), -1),
                niskoDeviceController().getNiskoDeviceGeneralData().convertFlowToMeterUnits(Utils.ParseDouble(edtqmin.getText().toString(), -1)),
                Utils.ParseInt(edtmask_alert.getText().toString(), 0));

        // The progress indicator appears only when the controller accepts the packet; if it
        // refuses, nothing visible happens.
        if (niskoDeviceController().programAlertsConfig(alertConfig.getmRawData())) {
            awakeProgress(getString(R.string.msg_send_alerts_config), true);
        }
    }

    /**
     * Plain integer fields get fixed bounds of 255 or 65535. The back-flow limit is the raw bound
     * 65535 passed through getFactoredUnits. The flow limits are 4294967296 meter units converted
     * to flow units, so each cap is expressed in display units.
     */
    public void setRangesToEditText () {

        edtreset_error_flags.setFilters(new InputFilter[]{
               new CustomRangeInputFilter(0.0, 65535.0)
        });
        edtback_flow_threshold.setFilters(new InputFilter[]{
                new CustomRangeInputFilter(0.0, niskoDeviceController().getNiskoDeviceGeneralData().getFactoredUnits(65535))
        });
        edtleak_search_time.setFilters(new InputFilter[]{
                new CustomRangeInputFilter(0.0, 65535.0)
        });
        edtreset_alert_time.setFilters(new InputFilter[]{
                new CustomRangeInputFilter(0.0, 255.0)
        });
        edtmax_flow_rate.setFilters(new InputFilter[]{
                new CustomRangeInputFilter(0.0, niskoDeviceController().getNiskoDeviceGeneralData().convertMeterUnitsToFlow(4294967296L))
        });
        edtmax_flow_rate_delay.setFilters(new InputFilter[]{
                new CustomRangeInputFilter(0.0, 255.0)
        });
        edttilt_delay.setFilters(new InputFilter[]{
                new CustomRangeInputFilter(0.0, 255.0)
        });
        edtshock_tresh.setFilters(new InputFilter[]{
                new CustomRangeInputFilter(0.0, 255.0)
        });
        edtqmin.setFilters(new InputFilter[]{
                new CustomRangeInputFilter(0.0, niskoDeviceController().getNiskoDeviceGeneralData().convertMeterUnitsToFlow(4294967296L))
        });
        edtmask_alert.setFilters(new InputFilter[]{
                new CustomRangeInputFilter(0.0, 65535.0)
        });

    }


    @Override
    protected void shareAction() {

    }

    /**
     * Incoming packets are ignored by this screen.
     */
    @Override
    public void onDataReceived(byte[] data) {

    }

}
