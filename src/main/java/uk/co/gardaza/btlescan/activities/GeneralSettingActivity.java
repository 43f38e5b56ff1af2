/*
 * Technician-only screen for reading and writing a meter's general settings. filterByAuthorization
 * closes it when Consts.TECH_PERMISSION is off. The unit and factor spinners list the protocol
 * arrays without element 0, so spinner position p stands for protocol code p + 1. updateUI maps
 * device values to spinner positions by value through findPosition, and sendNewGeneralSettings
 * maps positions back to codes, merges them with values kept from the current settings, and
 * programs the device. The options menu opens the other configuration screens.
 */
package uk.co.gardaza.btlescan.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import java.util.Arrays;

import uk.co.gardaza.btlescan.Controllers.App;
import uk.co.gardaza.btlescan.Entities.Consts;
import uk.co.gardaza.btlescan.Entities.NiskoDeviceBLEProtocol;
import uk.co.gardaza.btlescan.Entities.NiskoDeviceGeneralSettings;
import uk.co.gardaza.btlescan.R;
import uk.co.gardaza.btlescan.util.CustomRangeInputFilter;
import uk.co.gardaza.btlescan.util.Utils;

public class GeneralSettingActivity extends DeviceActivity {

	EditText edtPulseWidth, edtcw, edtccw, edtMeas, edtLogInt;

	Spinner sCountUnit, sPulseOne, sPulseTwo;
	Spinner sFlowUnit, sFactor;
	TextView ver;
	Spinner sLowDisplaySpinner;
	Switch swResetStatus, swCountDir;

	/**
	 * Closes the activity whenever the technician flag is off.
	 */
	@Override
	protected void filterByAuthorization() {
		if (!Consts.TECH_PERMISSION) {
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		disableShareItem();
		setContentView(R.layout.activity_general_setting);

		swResetStatus = (Switch) findViewById(R.id.swResetStatus);
		swCountDir = (Switch) findViewById(R.id.swCountDir);
		edtPulseWidth = (EditText) findViewById(R.id.edtPulseWidth);
		edtcw = (EditText) findViewById(R.id.edtcw);// cw
		edtccw = (EditText) findViewById(R.id.edtccw);// ccw
		edtMeas = (EditText) findViewById(R.id.edtDeltaMeas);// measure
		edtLogInt = (EditText) findViewById(R.id.edtLogInter);// log Interval

		sCountUnit = (Spinner) findViewById(R.id.sCountUnit);// countUnit spinner
		sPulseOne = (Spinner) findViewById(R.id.sPulse_One);// pulse one spinner
		sPulseTwo = (Spinner) findViewById(R.id.sPulse_Tow);// Pulse tow spinner
		sFlowUnit = (Spinner) findViewById(R.id.sFlowUnit);// flow unit spinner
		sFactor = (Spinner) findViewById(R.id.sFactor);// sFactor spinner

		ver = (TextView) findViewById(R.id.ver);
		sLowDisplaySpinner = (Spinner) findViewById(R.id.sLowDisplaySpinner);

		// adding items to the spinners
		addItemsOnsCountUnit();
		addItemsOnsFactor();
		addItemsOnsFlowUnit();
		addItemsOnsLowDisplaySpinner();
		addItemsOnsPulseOne();
		addItemsOnsPulseTow();

		// Limits what each numeric field accepts, using the same input-filter class as the other
		// settings screens.
		setRangesToEditText();
	}

	@Override
	public void updateUI() {
		super.updateUI();
		
		NiskoDeviceGeneralSettings response = niskoDeviceController().getNiskoDeviceGeneralSettings();
		String noneStr = App.getContext().getString(R.string.NONE);
		Object pulse1 = noneStr;
		Object pulse2 = noneStr;

		// Only codes below 9 are looked up as Integer items. Any other code, such as the 0xFF
		// written for NONE by sendNewGeneralSettings, selects the NONE string. A code of 0 matches
		// no item either, so findPosition falls back to position 0, which is also NONE.
		if (response.getPulse1() < 0x09) {
			pulse1 = Integer.valueOf(response.getPulse1());
		}
		if (response.getPulse2() < 0x09) {
			pulse2 = Integer.valueOf(response.getPulse2());
		}
		// find Factor position in the spinner also in NISKO protocol
		int sFactorPosition = findPosition(sFactor,
				Utils.getFromArr(NiskoDeviceBLEProtocol.FACTORS, response.getFactor(), 5));

		// find count unit position in the spinner also in NISKO protocol
		int sCountUnitPosition = findPosition(sCountUnit,
				Utils.getFromArr(NiskoDeviceBLEProtocol.COUNT_UNITS, response.getCountUnits(), 1));

		// find Flow unit position in the spinner also in NISKO protocol
		int sFlowUnitPosition = findPosition(sFlowUnit,
				Utils.getFromArr(NiskoDeviceBLEProtocol.FLOW_UNITS, response.getFlowUnits(), 1));

		// find pulse one position in the spinner also in NISKO protocol
		int sPulseOnePosition = findPosition(sPulseOne, pulse1);

		// find pulse two position in the spinner also in NISKO protocol
		int sPulseTowPosition = findPosition(sPulseTwo, pulse2);

		// find count dir position in the switch also in NISKO protocol

		int countDir = response.getCountDir() != 0 ? 1 : 0;
		// set position in spinners from NISKO protocol
		sFactor.setSelection(sFactorPosition);
		// Each selection uses the position found by value, because the adapters omit array element
		// 0 and so the raw device code cannot be used as an index.
		sCountUnit.setSelection(sCountUnitPosition);
		sFlowUnit.setSelection(sFlowUnitPosition);
		// Any nonzero direction turns the switch on. The reset switch is always cleared on
		// refresh, so a reset is sent only if the user turns it on again.
		swCountDir.setChecked(countDir != 0);
		swResetStatus.setChecked(false);
		sPulseOne.setSelection(sPulseOnePosition);
		sPulseTwo.setSelection(sPulseTowPosition);

		// The low-display value is matched as an Integer from 0 to 4. Any other value finds no
		// item and leaves position 0.
		int sLcdOnPosition = findPosition(sLowDisplaySpinner, Integer.valueOf(response.getLowDisplay()));
		sLowDisplaySpinner.setSelection(sLcdOnPosition);

		// get information from NISKO protocol and set it to the text fields
		edtcw.setText(String.valueOf(response.getCw()));// CW
		edtccw.setText(String.valueOf(response.getCcw()));// CCW
		edtMeas.setText(String.valueOf(response.getDeltaMeasure()));// delta

		edtPulseWidth.setText(String.valueOf(response.getPulseWidth()));// pulse width

		edtLogInt.setText(String.valueOf(response.getLogInterval()));// log interval
		// Shows the high software version byte and the hardware version joined by a dot.
		ver.setText(response.getSoftVerH() + "." + response.getHWVER());
	}

	/**
	 * Linear search that returns the first position whose item equals type, or 0 when none does.
	 * The boxed types must match, so Integer 3 finds the item 0x03 but the String "3" would not.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private <T> int findPosition(Spinner spinner, T type) {
		int position = 0;
		for (int i = 0; i < spinner.getAdapter().getCount(); i++) {

			if (spinner.getItemAtPosition(i).equals(type)) {
				position = i;
				break;
			}
			if (spinner.getItemAtPosition(i) == null) {
				position = 0;
				break;
			}
		}
		return position;
	}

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
								sendNewGeneralSettings();
							}
						}).setNegativeButton(getString(android.R.string.no), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				});
		return builder.show();

	}

	private void sendNewGeneralSettings() {
		sCountUnit.getSelectedItem().toString().trim();
		sFlowUnit.getSelectedItem().toString().trim();

		// Position 0 is the NONE entry and is sent as 0xFF. Any other position sends its Integer
		// item, e.g. position 3 sends 3.
		int pulse1 = (sPulseOne.getSelectedItemPosition() == 0 ? 0xFF : (Integer) sPulseOne.getSelectedItem());
		int pulse2 = (sPulseTwo.getSelectedItemPosition() == 0 ? 0xFF : (Integer) sPulseTwo.getSelectedItem());
		Log.e(TAG, "pulse1=" + pulse1 + ", pulse2=" + pulse2);

		// Adding 1 to each position turns it back into the protocol code, e.g. the second factor
		// entry (position 1) sends 2, which is FACTORS[2]. Meter status is sent as 0 when the
		// reset switch is on and is kept otherwise. The version fields are copied unchanged, and
		// unparsable numbers fall back to 0.
		NiskoDeviceGeneralSettings settings = new NiskoDeviceGeneralSettings(NiskoDeviceBLEProtocol.GENERAL_SETTINGS_WRITE_op,
				sFactor.getSelectedItemPosition() + 1, sCountUnit.getSelectedItemPosition() + 1,
				sFlowUnit.getSelectedItemPosition() + 1, pulse1, pulse2,
				Utils.ParseInt(edtPulseWidth.getText().toString(), 0), swCountDir.isChecked() ? 1 : 0,
				((Integer) sLowDisplaySpinner.getSelectedItem()).intValue(), Utils.ParseLong(edtcw.getText().toString(), 0L),
				Utils.ParseInt(edtccw.getText().toString(), 0),
				swResetStatus.isChecked() ? 0
				: niskoDeviceController().getNiskoDeviceGeneralSettings().getMeterStatus(),
				Utils.ParseInt(edtMeas.getText().toString(), 0),
				Utils.ParseInt(edtLogInt.getText().toString(), 0), niskoDeviceController()
						.getNiskoDeviceGeneralSettings().getSoftVerH(), niskoDeviceController()
						.getNiskoDeviceGeneralSettings().getSoftVerL(), niskoDeviceController()
						.getNiskoDeviceGeneralSettings().getHWVER());
		// The progress indicator is shown only when the controller reports that programming was
		// started.
		if (niskoDeviceController().programGeneralSettings(settings.getRawData())) {
			awakeProgress(getString(R.string.msg_send_params), true);
		}
	}

	/**
	 * Position 0 holds NONE and positions 1 to 8 hold the matching pulse codes, which is the
	 * layout that updateUI and sendNewGeneralSettings expect.
	 */
	public void addItemsOnsPulseTow() {
		ArrayAdapter<Object> adapter = new ArrayAdapter<Object>(this, R.layout.spinner_item, new Object[] {
				App.getContext().getString(R.string.NONE), 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08 });
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sPulseTwo.setAdapter(adapter);
	}

	public void addItemsOnsPulseOne() {
		ArrayAdapter<Object> adapter = new ArrayAdapter<Object>(this, R.layout.spinner_item, new Object[] {
				App.getContext().getString(R.string.NONE), 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08 });
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sPulseOne.setAdapter(adapter);
	}

	/**
	 * copyOfRange drops element 0, so position p shows COUNT_UNITS[p + 1].
	 */
	public void addItemsOnsCountUnit() {
		@SuppressWarnings({ "unchecked", "rawtypes" })
		ArrayAdapter<Object> adapter = new ArrayAdapter<Object>(this, R.layout.spinner_item,
				Arrays.copyOfRange(NiskoDeviceBLEProtocol.COUNT_UNITS, 1, NiskoDeviceBLEProtocol.COUNT_UNITS.length));
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sCountUnit.setAdapter(adapter);

	}

	public void addItemsOnsFlowUnit() {
		@SuppressWarnings({ "unchecked", "rawtypes" })
		ArrayAdapter<Object> adapter = new ArrayAdapter<Object>(this, R.layout.spinner_item,
				Arrays.copyOfRange(NiskoDeviceBLEProtocol.FLOW_UNITS, 1, NiskoDeviceBLEProtocol.FLOW_UNITS.length));
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sFlowUnit.setAdapter(adapter);
	}

	public void addItemsOnsFactor() {
		ArrayAdapter<Object> adapter = new ArrayAdapter<Object>(this, R.layout.spinner_item,
				Arrays.copyOfRange(NiskoDeviceBLEProtocol.FACTORS, 1, NiskoDeviceBLEProtocol.FACTORS.length));
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sFactor.setAdapter(adapter);
	}

	public void setRangesToEditText() {
		edtPulseWidth.setFilters(new InputFilter[] { new CustomRangeInputFilter(1d, 65535d) });
		edtLogInt.setFilters(new InputFilter[] { new CustomRangeInputFilter(0d, 255d) });
		edtcw.setFilters(new InputFilter[] { new CustomRangeInputFilter(0d, 4294967296d) });
		edtccw.setFilters(new InputFilter[] { new CustomRangeInputFilter(0d, 65534d) });
		edtMeas.setFilters(new InputFilter[] { new CustomRangeInputFilter(0d, 255d) });
	}

	/**
	 * Items are the Integers 0 to 4, so each position equals the value sent.
	 */
	public void addItemsOnsLowDisplaySpinner() {
		ArrayAdapter<Integer> adapter = new ArrayAdapter<Integer>(this, R.layout.spinner_item,
				new Integer[] { 0, 1, 2, 3, 4 });
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sLowDisplaySpinner.setAdapter(adapter);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.settings, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Each menu entry starts another configuration screen. The call is still passed to the
	 * superclass, whose result is returned.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_device_params) {
			startActivity(new Intent(getApplicationContext(), DeviceParamsActivity.class));
		} else if (item.getItemId() == R.id.menu_device_alerts_config) {
			startActivity(new Intent(getApplicationContext(), AlertConfigActivity.class));
		} else if (item.getItemId() == R.id.apn_menu) {
			startActivity(new Intent(getApplicationContext(), ApnConfigActivity.class));
		} else if (item.getItemId() == R.id.calib_menu) {
			startActivity(new Intent(getApplicationContext(), CalibConfigActivity.class));
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onDataReceived(final byte[] rawData) {

	}

	@Override
	public StringBuilder getOrganizedData() {
		return null;
	}

	@Override
	protected void shareAction() {

	}
}
