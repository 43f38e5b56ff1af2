/*
 * Requests the settings parameters and stores them. start sends only the opcode through
 * programSettingsParams. The first reply that arrives while the request is still open becomes
 * NiskoDeviceSettingsParams on the shared controller, and closing then marks success and releases
 * the waiter.
 */
package uk.co.gardaza.btlescan.processes;

import android.content.Context;

import java.util.Calendar;

import uk.co.gardaza.btlescan.Controllers.App;
import uk.co.gardaza.btlescan.Entities.NiskoDeviceSettingsParams;
import uk.co.gardaza.btlescan.util.Utils;

public class SettingsParamsDeviceProcess extends KeyProcessor {
	
	
	public SettingsParamsDeviceProcess(byte opcode) {
		super(opcode, "");
	}

	@Override
	public Object process(byte[] data, Context context) {
		// Late replies, after close or timeout, are dropped.
		if (!isInProcess())
			return null;
		log.append(Utils.bytesToHex(data) + "\n");
		App.niskoDeviceController().setNiskoDeviceSettingsParams(new NiskoDeviceSettingsParams(data));
		success = true;
		close();
		return null;
	}

	@Override
	public void start() {
		super.start();
		log.append("Start getting Params for device  " + App.niskoDeviceController().getNiskoDeviceGeneralData().getmDeviceID() + "   " + Calendar.getInstance().getTime().toLocaleString() + "\n");
		byte[] compose = { opcode };
		App.niskoDeviceController().programSettingsParams(compose);
		
	}
	
	
	
}
