/*
 * Handles reads that need one request and one reply. start sends the bare opcode through
 * programSettingsParams. process takes the first reply that arrives while the request is open,
 * parses it into the entity that matches the opcode, stores it on the shared controller and
 * closes, which releases the caller blocked in waitForProcessToEnd. NiskoDeviceProcessMap
 * registers this one class for four read opcodes, each under its own display name.
 */
package uk.co.gardaza.btlescan.processes;

import android.content.Context;

import java.util.Calendar;

import uk.co.gardaza.btlescan.Controllers.App;
import uk.co.gardaza.btlescan.Entities.NiskoDeviceAlertConfig;
import uk.co.gardaza.btlescan.Entities.NiskoDeviceBLEProtocol;
import uk.co.gardaza.btlescan.Entities.NiskoDeviceFlowControlSettings;
import uk.co.gardaza.btlescan.Entities.NiskoDeviceGeneralSettings;
import uk.co.gardaza.btlescan.Entities.NiskoDeviceSettingsParams;
import uk.co.gardaza.btlescan.util.Utils;

public class BaseSingleRequestProcess extends KeyProcessor {

	public BaseSingleRequestProcess(byte opcode, String opCodeTxt) {
		super(opcode, opCodeTxt);
	}

	@Override
	public Object process(byte[] data, Context context) {
		// A reply that comes after close or after the wait timed out is dropped, so a late answer
		// cannot overwrite the stored entity.
		if (!isInProcess())
			return null;
		log.append(Utils.bytesToHex(data) + "\n");
		// The switch is on this process's opcode, not on the reply's first byte, so whatever reply
		// is routed here is parsed as the type this instance was built for.
		switch (opcode) {
		case NiskoDeviceBLEProtocol.PARAMS_READ_op:
			App.niskoDeviceController().setNiskoDeviceSettingsParams(new NiskoDeviceSettingsParams(data));
			break;
		case NiskoDeviceBLEProtocol.GENERAL_SETTINGS_READ_op:
			App.niskoDeviceController().setNiskoDeviceGeneralSettings(new NiskoDeviceGeneralSettings(data));
			break;
		case NiskoDeviceBLEProtocol.ALERT_PARAMS_READ_op:
			App.niskoDeviceController().setNiskoDeviceAlertConfig(new NiskoDeviceAlertConfig(data));
			break;
		case NiskoDeviceBLEProtocol.IRRIGATION_ALERTS_READ_op:
			App.niskoDeviceController().setNiskoDeviceFlowLimitsSettings(new NiskoDeviceFlowControlSettings(data));
			break;
		// An unknown opcode stores nothing but still counts as success.
		default:
			break;
		}
		success = true;
		close();
		return null;
	}

	@Override
	public void start() {
		super.start();
		log.append("Start getting " + getName() + " for device  " + App.niskoDeviceController().getNiskoDeviceGeneralData().getmDeviceID() + "   " + Calendar.getInstance().getTime().toLocaleString() + "\n");
		byte[] compose = { opcode };
		App.niskoDeviceController().programSettingsParams(compose);
		
	}
	
	
	
}
