/*
 * Fetches the settings parameters in one exchange. start sends the opcode alone through
 * programSettingsParams. The first reply received while the request is open is parsed into
 * NiskoDeviceSettingsParams, stored on the shared controller, and ends the exchange with success.
 */
package uk.co.gardaza.btlescan.processes;

import android.content.Context;

import java.util.Calendar;

import uk.co.gardaza.btlescan.Controllers.App;
import uk.co.gardaza.btlescan.Entities.NiskoDeviceSettingsParams;
import uk.co.gardaza.btlescan.util.Utils;

public class GeneralSettingsProcess extends  KeyProcessor{

	public GeneralSettingsProcess(byte opcode) {
		super(opcode, "");
	}

	@Override
	public Object process(byte[] data, Context context) {
		// Replies that come after close or a timeout are ignored.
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
