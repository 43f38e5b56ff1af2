/*
 * Shows live data for one device held by niskoDeviceController(), sends the user to the related
 * screens, and gets the link back when the device drops out of range. When offline, onResume
 * starts a BLE scan and leScanCallback waits for the stored getMak address. On a match it replaces
 * the controller's general data and reopens communication. updateUI refreshes the text fields and,
 * through showRetrieving, picks between the control panel and the connecting panel. The
 * restartRetreive flag links onMeterModeClicked to the next onResume. Sections and menu items are
 * shown or hidden by the Consts permission flags.
 */
package uk.co.gardaza.btlescan.activities;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

import uk.co.gardaza.btlescan.Entities.Consts;
import uk.co.gardaza.btlescan.Entities.MyDevices;
import uk.co.gardaza.btlescan.Entities.NiskoDeviceBLEProtocol;
import uk.co.gardaza.btlescan.Entities.NiskoDeviceGeneralData;
import uk.co.gardaza.btlescan.R;
import uk.co.gardaza.btlescan.util.BLEUtils;
import uk.co.gardaza.btlescan.util.Delayer;
import uk.co.gardaza.btlescan.util.Utils;

public class DeviceControlActivity extends DeviceActivity{
	private final static String TAG = DeviceControlActivity.class.getSimpleName();
	private boolean restartRetreive=false;
	/**
	 * Each scan result is compared with the stored getMak address. Only a match stops the scan,
	 * builds fresh general data from that result's scan record and rssi, merges the saved user
	 * entry, shows the title as in range and opens communication.
	 */
	private final BluetoothAdapter.LeScanCallback leScanCallback =
		 new BluetoothAdapter.LeScanCallback() {				
			// while scanning, check if the device is found
			@Override
			public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
				final String deviceAddress = device.getAddress();
				final String storedAddress = niskoDeviceController().getNiskoDeviceGeneralData().getMak();
				
				if(deviceAddress.equals(storedAddress)){
					// if device is found stop scanning
					BLEUtils.stopLeScan(DeviceControlActivity.this, this);
					// set the device with the rssi, and the saved name and password of the user's meter
					NiskoDeviceGeneralData found = new NiskoDeviceGeneralData(device.getAddress(),scanRecord,rssi);
					found.mergeUserDevice(MyDevices.getInstance().getDevice(deviceAddress));
					niskoDeviceController().setNiskoDeviceGeneralData(found);
					// the device is back in range, update the title
					UpdateTitleBar(true);
					// open() is not called inline in the scan callback; it runs through a Delayer
					// with a zero delay and a label.
					Delayer delayer = new Delayer(new Runnable() {					
						@Override
						public void run() {
							niskoDeviceController().open();	
						}
					}, 0, "open comm after no device");
					delayer.startInFutur();
						
					
				}				
			}	
		};				
		
	public void onFlowControlClicked(View v) {
		Intent intent = new Intent(getApplicationContext(), FlowControlActivity.class);
		startActivity(intent);

	}
	
	public void onMeterModeClicked(View v) {	
		// Records whether retrieval was still unfinished before it is stopped. For example,
		// isDataRetrieved() false sets the flag to true, so the next onResume calls
		// restartRetreive once when the user comes back from MeterMode.
		restartRetreive = !niskoDeviceController().isDataRetrieved();
		niskoDeviceController().stopRetrieve(true);
		Intent intent = new Intent(this, MeterMode.class);
		// MeterMode receives the device address and its raw data as the "address" and "data"
		// extras.
		intent.putExtra("address", niskoDeviceController().getNiskoDeviceGeneralData().getMak());
		intent.putExtra("data", niskoDeviceController().getNiskoDeviceGeneralData().getmRawData());
		startActivity(intent);
		overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);									 		
	}		
	
	public void onProgramNowClicked(View v) {
		Intent intent = new Intent(this, ManualOperationActivity.class);
		startActivity(intent);
	
	}
	
	public void onPipeLineButtonClicked(View v) {
		Intent intent = new Intent(this, ProgramsActivity.class);
		startActivity(intent);
	}
	
	/**
	 * In range shows the blue background and the controller's real connection status. Out of range
	 * passes "scan", which matches no case in updateConnectionState and so shows the scanning text
	 * in red.
	 */
	private void UpdateTitleBar(boolean isInRange) {
		if(isInRange){  // the device is in range
			findViewById(R.id.mainData).setBackgroundResource(R.color.ber_blue8);
			updateConnectionState(niskoDeviceController().getConnectionStatus());
		}else{ // the device is not in range
			findViewById(R.id.mainData).setBackgroundResource(R.color.ber_offline);
			updateConnectionState("scan");			
		}
	} 
	
	@Override
	public void updateUI() {
		super.updateUI();
		// Every field below dereferences the general data, so a null stops the refresh after the
		// base class update.
		if (niskoDeviceController().getNiskoDeviceGeneralData() == null){
			return;
		}
		
		UpdateTitleBar(niskoDeviceController().isOnline());

		((TextView) findViewById(R.id.device_address)).setText(
				niskoDeviceController().getNiskoDeviceGeneralData().getPublishName(""));
		((TextView) findViewById(R.id.meter_read)).setText(
				String.valueOf(niskoDeviceController().getNiskoDeviceGeneralData().getFactoredAccumulator()));
		((TextView) findViewById(R.id.time)).setText(
				Utils.getDateInFormat(DateFormat
						.getTimeInstance()));		
		
		((TextView) findViewById(R.id.status)).setText(
				niskoDeviceController().getNiskoDeviceGeneralData().getStatusAsString());	
		
		showRetrieving();

	}
	
	/**
	 * This method will decide if to show the data gathering panel or not
	 */
	private void showRetrieving(){
		// Not retrieving shows the controls. Retrieving and connected shows the connecting panel.
		// Retrieving but not connected calls retrieveData and leaves both panels as they are.
		// Because updateUI calls this on every refresh, retrieveData is called again on each
		// refresh while disconnected.
		if (!niskoDeviceController().isInRetrieveProccess()){
			findViewById(R.id.connecting_view).setVisibility(View.GONE);
			findViewById(R.id.control_layout).setVisibility(View.VISIBLE);
		}else{
			// Forces the in-range title during retrieval, overriding the isOnline result applied
			// earlier in updateUI.
			UpdateTitleBar(true);
			if (niskoDeviceController().isConnected()){
				findViewById(R.id.control_layout).setVisibility(View.GONE);
				findViewById(R.id.connecting_view).setVisibility(View.VISIBLE);							
			}else{
				Log.e(TAG, "else retreiving");
				niskoDeviceController().retrieveData();
				

			}			
	    }
	}
	
	
	/**
	 * Builds plain text: name and address lines, a blank line, then "Services:" directly followed
	 * by the dashes on the same line. Each service UUID follows in parentheses, each
	 * characteristic UUID is tab-indented, and two blank lines separate services, with a closing
	 * dash line. An empty list yields only the header and footer.
	 */
	private String generateExportString(
			final List<BluetoothGattService> serviceList) {
		getResources().getString(
				R.string.unknown_service);
		getResources().getString(
				R.string.unknown_characteristic);
		final StringBuilder stringBuilder = new StringBuilder();

		final String mDeviceName = niskoDeviceController()
				.getNiskoDeviceGeneralData().getmInternNameDevice();
		final String mDeviceAddress = niskoDeviceController()
				.getNiskoDeviceGeneralData().getMak();

		stringBuilder
				.append("Device Name: " + mDeviceName + '\n');
		stringBuilder.append("Device Address: " + mDeviceAddress + '\n');

		stringBuilder.append('\n');

		stringBuilder.append("Services:");
		stringBuilder.append("--------------------------");
		stringBuilder.append('\n');

		for (final BluetoothGattService service : serviceList) {
			final String uuid = service.getUuid().toString();

			stringBuilder.append(" (" + uuid + ")");
			stringBuilder.append('\n');

			final List<BluetoothGattCharacteristic> charaList = service
					.getCharacteristics();
			for (BluetoothGattCharacteristic chara : charaList) {
				String charauuid = chara.getUuid().toString();
				stringBuilder.append("\t (" + charauuid + ")");
				stringBuilder.append('\n');
			}

			stringBuilder.append('\n');
			stringBuilder.append('\n');
		}

		stringBuilder.append("--------------------------");
		stringBuilder.append('\n');

		return stringBuilder.toString();
	}

	@Override
	public void onDataReceived(byte[] data) {
		// Only a null payload triggers a UI refresh here; non-null data is ignored.
		if (data==null){ //connecting...	
			runUpdateOnUI();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_data_services);
		
		// Dereferences the general data at creation, so the controller must already hold it when
		// this activity starts.
		NiskoDeviceBLEProtocol.adjustMaxProgramsForCurrentDevice(niskoDeviceController().getNiskoDeviceGeneralData().getmInternNameDevice(),niskoDeviceController().getNiskoDeviceGeneralData().getRawName());		
	}

	@Override
	protected void filterByAuthorization() {
		//If the user has permission to view logs
		if (Consts.LOGGER_PERMISSION){
			findViewById(R.id.logger_layout).setVisibility(View.VISIBLE);
			findViewById(R.id.flow_control_layout).setVisibility(View.VISIBLE);
		}else{
			findViewById(R.id.logger_layout).setVisibility(View.GONE);
			findViewById(R.id.flow_control_layout).setVisibility(View.GONE);
		}
		//If the user has permission to program
		if (Consts.PROGRAM_PERMISSION){
			findViewById(R.id.manual_op_layout).setVisibility(View.VISIBLE);
			findViewById(R.id.programs_layout).setVisibility(View.VISIBLE);
			}else{				
				findViewById(R.id.manual_op_layout).setVisibility(View.GONE);			
				findViewById(R.id.v1).setVisibility(View.GONE);
				findViewById(R.id.programs_layout).setVisibility(View.GONE);
				findViewById(R.id.v2).setVisibility(View.GONE);			
			}
		
		Log.e(TAG, "LOGGER_PERMISSION="+Consts.LOGGER_PERMISSION+", PROGRAM_PERMISSION="+Consts.PROGRAM_PERMISSION);
	}
	

	public void onLoggerClicked(View v) {		
		Intent intent = new Intent(this, LoggerActivity.class);
		startActivity(intent);
	}		
	
	@Override
	public StringBuilder getOrganizedData() {
		return null;
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Both handled items fall through to the super call, so the returned value is always the
		// base class result.
		switch(item.getItemId()) {
		case R.id.menu_tech:
			Intent intent = new Intent(getApplicationContext(), GeneralSettingActivity.class);
			startActivity(intent);
			break;		
			case R.id.settings:
				startActivity(new Intent(this, NameDeviceActivity.class));
		}	
        return super.onOptionsItemSelected(item);
    }
	
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.device_control, menu);
		if (!Consts.TECH_PERMISSION){
			menu.findItem(R.id.menu_tech).setVisible(false);
		}

		return super.onCreateOptionsMenu(menu);
	}	

	
	@Override
	public void onResume() {
		super.onResume();
		// The flag is cleared before restarting, so retrieval restarts once per return from
		// MeterMode.
		if (restartRetreive){
			restartRetreive = false;
			niskoDeviceController().restartRetreive();
		}
		final boolean isConnected = niskoDeviceController().isOnline();
		
		UpdateTitleBar(isConnected);
		
		// Scans only while offline. onPause stops the same callback instance.
		if (!isConnected){					
			BLEUtils.startLeScan(this, leScanCallback);								
		}
	}	

	@Override
	protected void onPause() {
		super.onPause();		
		BLEUtils.stopLeScan(this, leScanCallback);		
	}

	@Override
	protected void shareAction() {
		
Intent sendIntent = new Intent(Intent.ACTION_SEND);
String subject = getString(R.string.exporter_email_device_services_subject, niskoDeviceController().getNiskoDeviceGeneralData().getmInternNameDevice(), niskoDeviceController().getNiskoDeviceGeneralData().getMak());
		
		sendIntent.setType("text/plain");
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		// An empty service list is passed, so the shared text holds only the device name, the
		// address and the empty services frame.
		sendIntent.putExtra(Intent.EXTRA_TEXT, generateExportString(new ArrayList<BluetoothGattService>()));
		startActivity(Intent.createChooser(sendIntent, getString(R.string.exporter_email_device_list_picker_text)));
		
		
	}
	
	/**
	 * Update the state of the device
	 * @param status The new state
	 */
	private void updateConnectionState(final String status) {
		// A null status is ignored. The update is posted to the UI thread so callers on other
		// threads can use it. CONNECTED maps to green, CONNECTING to white, DISCONNECTED to yellow
		// standby, and any other value to red scanning.
		if (status == null){
			return;
		}

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				int stringRes = R.string.scanning;
				int color = Color.RED;

				switch (status) {
				case "CONNECTED":
					stringRes = R.string.connected;
					color = Color.GREEN;
					break;
				case "CONNECTING":
					stringRes = R.string.connecting;
					color = Color.WHITE;
					break;
				case "DISCONNECTED":
					stringRes = R.string.standby;
					color = Color.YELLOW;
					break;
				}

				final String statusText = getString(stringRes);

				final TextView tvState = (TextView) findViewById(R.id.connection_state);
				if (tvState == null) {
					return;
				}

				tvState.setText(statusText);
				tvState.setTextColor(color);
			}
		});
	}	
}
