/*
 * Resets alerts in two steps. start asks the device with this opcode and a zero byte. A reply
 * echoing the opcode is turned into an alert-params write, with bytes 1 and 2 zeroed, and sent
 * back. The reply to that write marks success and closes. Any other reply repeats the first
 * request.
 */
package uk.co.gardaza.btlescan.processes;

import android.content.Context;

import java.util.Calendar;

import uk.co.gardaza.btlescan.Controllers.NiskoDeviceController;
import uk.co.gardaza.btlescan.Entities.NiskoDeviceBLEProtocol;

public class ResetAlertProcess extends KeyProcessor {

	private NiskoDeviceController controller;

	public ResetAlertProcess(byte opcode, String name, NiskoDeviceController controller) {
		super(opcode, name);
		this.controller = controller;
	}

	@Override
	public Object process(byte[] arrayData, Context context) {
		if (arrayData[0] == NiskoDeviceBLEProtocol.ALERT_PARAMS_WRITE_op) {
			success = true;
			close();
		} else if (arrayData[0] == opcode) {
			// The reply buffer is edited in place and resent, so its remaining bytes go back as
			// the device sent them. The reply needs at least three bytes.
			arrayData[0] = NiskoDeviceBLEProtocol.ALERT_PARAMS_WRITE_op;
			arrayData[1] = 0;
			arrayData[2] = 0;
			// write to device
			controller.sendData(arrayData, "Write Reset Params");
		} else
			controller.sendData(new byte[] { opcode, 0 }, "ResetAlertProcess");
		return null;
	}

	@Override
	public void close() {
		super.close();
	}

	@Override
	public void start() {
		super.start();
		log.append("Start ResetAlertProcess for device  "
				+ controller.getNiskoDeviceGeneralData().getmDeviceID() + "   "
				+ Calendar.getInstance().getTime().toLocaleString() + "\n");
		controller.sendData(new byte[] { opcode, 0 }, "ResetAlertProcess");
	}

}
