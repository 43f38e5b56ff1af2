/*
 * Reads the device's BLE parameters. start sends this opcode followed by a zero byte through the
 * shared controller. process parses the reply and stores it only when the controller accepts the
 * password carried in the reply, then closes.
 */
package uk.co.gardaza.btlescan.processes;

import android.content.Context;

import java.util.Calendar;

import uk.co.gardaza.btlescan.Controllers.App;
import uk.co.gardaza.btlescan.Controllers.NiskoDeviceController;
import uk.co.gardaza.btlescan.Entities.Consts;
import uk.co.gardaza.btlescan.Entities.NiskoDeviceBLEParams;

public class BLEDeviceParams extends KeyProcessor {

	private NiskoDeviceController controller;
	
	public BLEDeviceParams(byte opcode, String opCodeTxt) {
		super(opcode, opCodeTxt);
		controller = App.niskoDeviceController();
	}

	@Override
	public Object process(byte[] data, Context context) {
		NiskoDeviceBLEParams param = new NiskoDeviceBLEParams(data);
		if(controller.authenticate(param.getPassword())){
			controller.setNiskoDeviceBLEParams(param, true, true);
		}	
		// Success is set whether or not the password was accepted, so executeProcess returns true
		// for any reply that arrives in time.
		success = true;
		close();
		return null;
	}
	
	@Override
	public void close() {
		// When the override flag is on, authenticate(-1) is called before the base close wakes the
		// waiter.
		if(Consts.OVVERIDE_ALL_PERMISSIONS){
			controller.authenticate(-1);
		}
		super.close();
	}
	
	@Override
	public void start() {
		super.start();
		log.append("Start BLEDeviceParams for device  " + controller.getNiskoDeviceGeneralData().getmDeviceID()+"   "+Calendar.getInstance().getTime().toLocaleString()+"\n");
		byte[] compose = {opcode, 0};
		controller.sendData(compose, "BLEDeviceParams");
		
	}

	
	
}
