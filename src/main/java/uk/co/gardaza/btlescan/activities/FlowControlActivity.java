/*
 * Lets the user edit a device's flow limits as a nominal flow plus a lower and an upper
 * percentage, and previews the resulting minimum and maximum flow. updateUI fills the labels, the
 * overflow switch and the alert-time field from the controller's cached flow-limit settings,
 * converting meter units to flow units. Every edit of the three percentage fields reaches onClick
 * through afterTextChanged, so the previews update on each keystroke. After the user confirms,
 * sendNewFlowControlSettings builds a new settings record and passes its raw bytes to the
 * controller.
 */
package uk.co.gardaza.btlescan.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import uk.co.gardaza.btlescan.Entities.NiskoDeviceBLEProtocol;
import uk.co.gardaza.btlescan.Entities.NiskoDeviceFlowControlSettings;
import uk.co.gardaza.btlescan.R;
import uk.co.gardaza.btlescan.util.CustomRangeInputFilter;
import uk.co.gardaza.btlescan.util.Utils;

public class FlowControlActivity extends DeviceActivity implements View.OnClickListener, TextWatcher {

	EditText edtNominal, edtMin, edtMax;
	Switch s_overflowOp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		disableShareItem();
		setContentView(R.layout.activity_flow_control_settings);

		edtNominal = (EditText) findViewById(R.id.edtNominal);
		edtMin = (EditText) findViewById(R.id.edtMin);
		edtMax = (EditText) findViewById(R.id.edtMax);
		edtMin.setOnClickListener(FlowControlActivity.this);
		edtMax.setOnClickListener(FlowControlActivity.this);

		edtNominal.setOnClickListener(FlowControlActivity.this);

		s_overflowOp = (Switch) findViewById(R.id.box_MinFlow_op);

		edtNominal.addTextChangedListener(this);
		edtMin.addTextChangedListener(this);
		edtMax.addTextChangedListener(this);

		setRangesToEditText();
	}
	/**
	 * Adds defMax percent of the nominal field to the nominal value and rounds to two decimals,
	 * e.g. nominal 50 and "20" give 50 + 10 = 60.0; unparsable text is read with the 0.0 fallback
	 * passed to Utils.ParseDouble.
	 */
	private double calculateMaxFlowFromNominal(String defMax) {
		double nominalValue = 0.0;
		nominalValue = Utils.ParseDouble(edtNominal.getText().toString(), 0.0);
		double nDefMax = Utils.ParseDouble(defMax.toString(), 0.0);
		return Utils.roundDecimal(nominalValue + (nominalValue * nDefMax / 100), 2);

	}
	/**
	 * Mirror of the maximum calculation, subtracting the percentage instead, e.g. nominal 50 and
	 * "10" give 50 - 5 = 45.0.
	 */
	private double calculateMinFlowFromNominal(String defMin) {
		double nominalValue = 0.0;
		nominalValue = Utils.ParseDouble(edtNominal.getText().toString(), 0.0);
		double nDefMin = Utils.ParseDouble(defMin.toString(), 0.0);
		return Utils.roundDecimal(nominalValue - (nominalValue * nDefMin / 100), 2);
	}
	@Override
	public void
			updateUI() {
		NiskoDeviceFlowControlSettings response = niskoDeviceController().getNiskoDeviceFlowLimitsSettings();


		((TextView) findViewById(R.id.tvMin)).setText(String.valueOf(Utils.roundDecimal(niskoDeviceController()
				.getNiskoDeviceGeneralData().convertMeterUnitsToFlow(response.getMinFlow()),2)));

		((TextView) findViewById(R.id.tvMax)).setText(String.valueOf(Utils.roundDecimal(niskoDeviceController()
				.getNiskoDeviceGeneralData().convertMeterUnitsToFlow(response.getMaxFlow()),2)));

		((TextView) findViewById(R.id.tvType0)).setText(String.valueOf(niskoDeviceController()
				.getNiskoDeviceGeneralData().getFlowUnits()));

		((TextView) findViewById(R.id.tvType)).setText(String.valueOf(niskoDeviceController()
				.getNiskoDeviceGeneralData().getFlowUnits()));

		 
		 // The switch is on only when the stored operation code is exactly 1. The delay is shown
		 // in whole minutes by integer division, e.g. 150 seconds shows as 2.
		 s_overflowOp.setChecked(niskoDeviceController().getNiskoDeviceFlowLimitsSettings().getOnMaxFlowOperation() == 1);
		 ((EditText) findViewById(R.id.edtTimetoAlert)).setText(String.valueOf(response.getMaxFlowDelay() / 60));
	}

	@Override
	public void onDataReceived(final byte[] rawData) {

	
	}

	@Override
	protected void filterByAuthorization() {

	}

	@Override
	protected void shareAction() {

	}

	/**
	 * Nothing is sent directly: only the dialog's yes button calls sendNewFlowControlSettings, and
	 * no just closes it.
	 */
	public void onSetClicked(View v) {
		createDialog();
	}

	private AlertDialog createDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.wanna_change_settings))
				.setPositiveButton(getString(android.R.string.yes),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								sendNewFlowControlSettings();
							}
						}).setNegativeButton(getString(android.R.string.no), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				});
		return builder.show();

	}

	private void sendNewFlowControlSettings() {
		NiskoDeviceFlowControlSettings response = niskoDeviceController().getNiskoDeviceFlowLimitsSettings();
		double min, max, flowNominal, defaultmin, defaultMax;
		flowNominal = Utils.ParseDouble(edtNominal.getText().toString(), 0.0);
		defaultmin = Utils.ParseDouble(edtMin.getText().toString(), 0.0);
		defaultMax = Utils.ParseDouble(edtMax.getText().toString(), 0.0);

		// Same formula as the previews but unrounded, e.g. nominal 200, min 10 and max 25 give 200
		// - 20 = 180 and 200 + 50 = 250.
		min = flowNominal - defaultmin * (flowNominal / 100);
		max = flowNominal + (flowNominal / 100) * defaultMax;

		// Minutes are entered, with 6 as the parse fallback, and converted to seconds.
		int alertTime = Utils.ParseInt(((EditText) findViewById(R.id.edtTimetoAlert)).getText().toString(), 6) * 60;

		// Narrowing to short keeps the low 16 bits, so a large entry can turn negative, e.g. 600
		// minutes is 36000 seconds, which becomes -29536, or wrap to a small positive value; any
		// result that changed in narrowing, or is negative, is replaced by 360.
		int alertTimeSeconds = (short) alertTime;
		alertTimeSeconds = alertTimeSeconds < 0 || alertTimeSeconds != alertTime ? 360 : alertTimeSeconds;

		int checkBox = s_overflowOp.isChecked() ? 1 : 0;

		// The one delay value fills all four delay slots. The min-flow operation and both
		// alert-enable flags are copied from the current settings, so only the limits, the delays
		// and the max-flow operation change.
		NiskoDeviceFlowControlSettings settings = new NiskoDeviceFlowControlSettings(NiskoDeviceBLEProtocol.IRRIGATION_ALERTS_WRITE_op,
				(short) alertTimeSeconds, (short) alertTimeSeconds,
				niskoDeviceController().getNiskoDeviceGeneralData().convertFlowToMeterUnits(min), (short) alertTimeSeconds,
				response.getOnMinFlowOperation(), response.isAlertEnableForMinFlow(),
				niskoDeviceController().getNiskoDeviceGeneralData().convertFlowToMeterUnits(max),
				(short) alertTimeSeconds, (short) checkBox, response.isAlertEnableForMaxFlow());

		// The progress indicator is raised before the bytes are handed to the controller.
		awakeProgress(getString(R.string.msg_send_flow_control_settings), true);
		niskoDeviceController().programFlowControl(settings.getRawData());
	}

	public void setRangesToEditText() {
		edtNominal.setFilters(new InputFilter[] { new CustomRangeInputFilter(0.0, 4294967296d) });
		edtMin.setFilters(new InputFilter[] { new CustomRangeInputFilter(0.0, 100.0) });
		edtMax.setFilters(new InputFilter[] { new CustomRangeInputFilter(0.0, 65535.0) });

	}

	@Override
	public StringBuilder getOrganizedData() {
		return null;
	}

	/**
	 * Also called with a null view from afterTextChanged, so v is never read. An empty nominal
	 * field restores the device's values. Otherwise only previews whose percentage field is
	 * non-empty are recalculated.
	 */
	@Override
	public void onClick(View v) {
		if (edtNominal.getText().toString().isEmpty()) {
			updateUI();
		} else {
			if (!edtMax.getText().toString().isEmpty()) {
				((TextView) findViewById(R.id.tvMax)).setText(String.valueOf(calculateMaxFlowFromNominal(edtMax
						.getText().toString())));
			}
			if (!edtMin.getText().toString().isEmpty()) {
				((TextView) findViewById(R.id.tvMin)).setText(String.valueOf(calculateMinFlowFromNominal(edtMin
						.getText().toString())));
			}
		}
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {


	}

	@Override
	public void afterTextChanged(Editable s) {
		onClick(null);

	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

}
