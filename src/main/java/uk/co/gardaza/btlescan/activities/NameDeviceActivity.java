/*
 * Lets the user rename the connected device and set its password over BLE, and recover a forgotten
 * password through a web service. onCreate wires the forgot, save and scan buttons. Save checks
 * the typed id against the controller's device id and asks for confirmation before
 * sendNewNamePassword writes name and password into the controller's BLE params and sends their
 * raw form. Scan starts a barcode scan whose text fills the id field in onActivityResult, and
 * updateUI refills name and password from the BLE params.
 */
package uk.co.gardaza.btlescan.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import org.json.JSONObject;

import uk.co.gardaza.btlescan.Entities.MyDevices;
import uk.co.gardaza.btlescan.Entities.NiskoDeviceBLEParams;
import uk.co.gardaza.btlescan.Entities.NiskoDeviceBLEProtocol;
import uk.co.gardaza.btlescan.Interfaces.Runner;
import uk.co.gardaza.btlescan.R;
import uk.co.gardaza.btlescan.database.SharedPreferencesManager;
import uk.co.gardaza.btlescan.enums.ServiceMethod;
import uk.co.gardaza.btlescan.util.AsyncWebServiceRequest;
import uk.co.gardaza.btlescan.util.CustomRangeInputFilter;
import uk.co.gardaza.btlescan.util.UIUtils;
import uk.co.gardaza.btlescan.util.Utils;
import uk.co.gardaza.btlescan.util.WEBUtils;

public class NameDeviceActivity extends DeviceActivity implements
		View.OnClickListener {

	private EditText edtName;
	private EditText edtPassword;
	private EditText edtId;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_name_device);

		findViewById(R.id.forgotB).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Nothing is requested while offline.
						if (!WEBUtils.isOnline(NameDeviceActivity.this, true))
							return;

						// The first Runner shows a progress message; the second handles the
						// response as a JSONObject; execute passes the saved user and the device
						// id as text.
						new AsyncWebServiceRequest(
								ServiceMethod.ForgotMyMeterPassword,
								new Runner() {
									@Override
									public void run(Object data) {

										awakeProgress(
												getString(R.string.msg_recover_pass),
												false);
									}
								}, new Runner() {
							@Override
							public void run(Object data) {

								// The device's mak keys the stored device that a successful
								// recovery updates.
								String mak = niskoDeviceController()
										.getNiskoDeviceGeneralData().getMak();
								JSONObject responseJson = (JSONObject) data;
								String responseStatus, responseBody, responseError;
								// A missing BodyResponse, Status or Error entry lands in the
								// catch, which shows a failure toast and returns, so the three
								// strings are always set past this block.
								try {
									responseBody = (responseJson
											.get("BodyResponse").toString());
									responseStatus = (responseJson.get("Status")
											.toString());
									responseError = responseJson.get("Error").toString();
									// The tag is the Runner's own toString(), its class name
									// and hash, not the activity's.
									Log.e(toString(), "Error: " + responseError
											+ ", Response:" + responseStatus);

								} catch (Exception e) {
									e.printStackTrace();
									Toast.makeText(
											getApplicationContext(),
											" "
													+ getString(R.string.oops_operation_failed),
											Toast.LENGTH_SHORT).show();
									dismissProgress();
									return;

								}
								dismissProgress();

								// Status is compared in lower case, so "Success" also matches; the
								// body is the recovered password, stored as an int (0 if
								// unparsable) and shown as text.
								if (responseStatus.toLowerCase().equals(
										"success")) {
									MyDevices.getInstance()
											.changePasswordDevice(
													mak,
													Utils.ParseInt(
															responseBody, 0),
													false);
									// Merges the updated stored device back so the general data
									// carries the new password.
									niskoDeviceController()
											.getNiskoDeviceGeneralData()
											.mergeUserDevice(
													MyDevices.getInstance()
															.getDevice(mak));
									if (edtPassword != null)
										edtPassword.setText(responseBody);
									Log.e(getClass().getSimpleName(),
											"Request forgotMyMeterPass "
													+ responseStatus);

								} else if (responseError.length() != 0) {
									Toast.makeText(
											getApplicationContext(),
											getString(R.string.recovering_pass_failed)
													+ " ",
											Toast.LENGTH_SHORT).show();
								}
							}
						}).execute(
								SharedPreferencesManager
										.getUser(NameDeviceActivity.this),
								niskoDeviceController()
										.getNiskoDeviceGeneralData()
										.getmDeviceID() + "");
					}

				});
		this.edtName = (EditText) findViewById(R.id.edtName);
		this.edtPassword = (EditText) findViewById(R.id.edtPassword);
		// Typing is limited to 0..99999; sendNewNamePassword narrows the accepted range further.
		edtPassword.setFilters(new InputFilter[] { new CustomRangeInputFilter(
				0.0, 99999.0) });
		this.edtId = (EditText) findViewById(R.id.mId);
		// The id field is prefilled only when the device password is not 65535; otherwise the user
		// must type or scan the id.
		if (niskoDeviceController().getNiskoDeviceGeneralData()
				.getDevicePassword() != 65535)
			this.edtId.setText(niskoDeviceController()
					.getNiskoDeviceGeneralData().getmDeviceID() + "");

		findViewById(R.id.save).setOnClickListener(this);

		findViewById(R.id.scanB).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {

				IntentIntegrator integrator = new IntentIntegrator(
						NameDeviceActivity.this);
				integrator.initiateScan();

			}

		});
		
	}

	private void sendNewNamePassword() {

		// Unparsable text gives -1, which fails the range check; 65535 is let through as a special
		// case, while for example 12345 passes the input filter but is rejected here.
		int pass = Utils.ParseInt(edtPassword.getText().toString(), -1);
		if (!Utils.isBetween(0, pass, 9999) && pass != 65535) {
			dismissProgress();
			UIUtils.moveInStatOperation(this, false);
			Toast.makeText(this,
					getString(R.string.toast_enter_name_pass_correct),
					Toast.LENGTH_SHORT).show();

			return;
		}
		NiskoDeviceBLEParams bleParams = niskoDeviceController().getNiskoDeviceBLEParams();
		// The first raw byte is set to BLE_COMM_WRITE_op, the same opcode that DataToRaw puts at
		// the head of the packet it builds.
		bleParams.getRawData()[0] = NiskoDeviceBLEProtocol.BLE_COMM_WRITE_op;
		bleParams.setName(edtName.getText().toString());
		bleParams.setPassword(pass);

		// Progress is shown only when sendData reports the packet as sent.
		if (niskoDeviceController().sendData(bleParams.DataToRaw(),
				"Write Change BLE Params"))
			awakeProgress(getString(R.string.msg_send_dev_params), true);
	}

	@Override
	protected void updateUI() {
		edtName.setText(niskoDeviceController().getNiskoDeviceBLEParams()
				.getName());
		edtPassword.setText(String.valueOf(niskoDeviceController()
				.getNiskoDeviceBLEParams().getPassword()));
	}

	@Override
	public void onClick(View arg0) {
		// Both sides are trimmed; any mismatch, an empty field included, shows the id hint dialog
		// instead of saving.
		if (!edtId
				.getText()
				.toString()
				.trim()
				.equals(String.valueOf(
						niskoDeviceController().getNiskoDeviceGeneralData()
								.getmDeviceID()).trim())) {
			UIUtils.createSimpleDialog(this,
					android.R.string.dialog_alert_title,
					R.string.insert_id_hint, 0);
			return;
		}
		UIUtils.createCautionDialog(this, R.string.wanna_change_user_device,
				android.R.string.yes, android.R.string.no, new Runnable() {

					@Override
					public void run() {
						sendNewNamePassword();
					}

				}, null);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// parseActivityResult gives null for results that are not from the scan, and those go to
		// the superclass.
		IntentResult scanResult = IntentIntegrator.parseActivityResult(
				requestCode, resultCode, intent);
		if (scanResult != null) {
			String contents = scanResult.getContents();
			// A cancelled scan has null contents and leaves the field as it was.
			if (contents != null)
				edtId.setText(contents.trim());
		} else
			super.onActivityResult(requestCode, resultCode, intent);

	}

	/**
	 * These overrides do nothing here: incoming packets are ignored and getOrganizedData gives
	 * null.
	 */
	@Override
	public void onDataReceived(byte[] data) {

	}

	@Override
	protected void shareAction() {

	}
	
	@Override
	public StringBuilder getOrganizedData() {
		return null;
	}

	@Override
	protected void filterByAuthorization() {
		
	}

}
