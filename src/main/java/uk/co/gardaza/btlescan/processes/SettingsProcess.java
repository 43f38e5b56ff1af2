/*
 * Reads general settings and then alert settings in one exchange. start sends the opcode through
 * programGeneralSettings. The reply echoing that opcode is stored as NiskoDeviceGeneralSettings
 * and followed by an alerts request. The next reply ends the exchange with success.
 */
package uk.co.gardaza.btlescan.processes;

import android.content.Context;

import java.util.Calendar;

import uk.co.gardaza.btlescan.Controllers.App;
import uk.co.gardaza.btlescan.Entities.NiskoDeviceAlertConfig;
import uk.co.gardaza.btlescan.Entities.NiskoDeviceBLEProtocol;
import uk.co.gardaza.btlescan.Entities.NiskoDeviceGeneralSettings;
import uk.co.gardaza.btlescan.util.Utils;

public class SettingsProcess extends KeyProcessor {
	
	
	public SettingsProcess(byte opcode) {
		super(opcode, "");
	}

	@Override
	public Object process(byte[] data, Context context) {
		if (!isInProcess())
			return null;
		log.append(Utils.bytesToHex(data) + "\n");
		if (data[0] == opcode) {
			App.niskoDeviceController().setNiskoDeviceGeneralSettings(new NiskoDeviceGeneralSettings(data));
			App.niskoDeviceController().programAlertsConfig(new byte[] { 5 });
			// Returns without closing, so the caller stays blocked until the alerts reply arrives
			// or the timeout passes.
			return null;
		} else if (data[0] == NiskoDeviceBLEProtocol.ALERT_PARAMS_READ_op) {
			App.niskoDeviceController().setNiskoDeviceAlertConfig(new NiskoDeviceAlertConfig(data));
		}
		// A reply with any other first byte also ends the exchange as a success, without storing
		// anything.
		success = true;
		close();
		return null;
	}

	@Override
	public void start() {
		super.start();
		log.append("Start getting Settings for device  " + App.niskoDeviceController().getNiskoDeviceGeneralData().getmDeviceID() + "   " + Calendar.getInstance().getTime().toLocaleString() + "\n");
		byte[] compose = { opcode };
		App.niskoDeviceController().programGeneralSettings(compose);
		
	}
	
	
	
}
