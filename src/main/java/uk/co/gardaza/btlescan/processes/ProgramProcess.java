/*
 * Fetches the device's programs one index at a time. start requests program 0. Each reply whose
 * index matches the expected one is stored through addProgram before the next index is requested.
 * A reply for another index makes process ask for the expected one again. Once the index reaches
 * the adapter's maximum, the exchange ends with success.
 */
package uk.co.gardaza.btlescan.processes;

import android.content.Context;

import java.util.Calendar;

import uk.co.gardaza.btlescan.Controllers.App;
import uk.co.gardaza.btlescan.Entities.NiskoDeviceBLEProtocol;
import uk.co.gardaza.btlescan.Entities.NiskoDeviceProgram;
import uk.co.gardaza.btlescan.util.Utils;

public class ProgramProcess extends KeyProcessor {

	public ProgramProcess(byte opcode) {
		super(opcode, "Program Process");
	}

	private int currProgramNumber;

	@Override
	public Object process(byte[] data, Context context) {
		if (!inProcess.get())
			return null;
		if (data == null || data.length < 2)
			return null;
		// A reply carrying the manual index goes to onDataReceived with code 100 and gets no new
		// request.
		if (data[1] == NiskoDeviceBLEProtocol.MANUAL_PROGRAM_INDEX) {
			// case of manual oper in program fetching
			App.niskoDeviceController().onDataReceived(100, data, "Log Process recognize manual op");
			return null;
		}
		if (currProgramNumber == data[1]) {
			log.append(currProgramNumber + ": " + Utils.bytesToHex(data) + "\n");
			
			App.niskoDeviceController().addProgram(new NiskoDeviceProgram(data, true),data[1]);
			currProgramNumber++;
			// When isInMainCycleProgram accepts the new index against the manual index, that index
			// is skipped by one more step.
			if(NiskoDeviceBLEProtocol.isInMainCycleProgram(currProgramNumber, NiskoDeviceBLEProtocol.MANUAL_PROGRAM_INDEX)){
				currProgramNumber++;
			}
		} 
		// This check runs for matching and non-matching replies alike, so reaching the maximum
		// ends the fetch without another request.
		if (currProgramNumber >= NiskoDeviceBLEProtocol.PROGRAM_NUMBER_ADAPTER.getMAX_PROGRAMS()) {
			success = true;
			close();
			return null;
		}

		// A non-matching reply reaches this point with the index unchanged, so the same program is
		// requested again.
		byte[] compose = { data[0], (byte) currProgramNumber };
		App.niskoDeviceController().requestDeviceForProgram(currProgramNumber, compose);
		return null;
	}

	@Override
	public void start() {
		currProgramNumber = 0;
		log.append("Start getting Programs for device  " + App.niskoDeviceController().getNiskoDeviceGeneralData().getmDeviceID() + "   "
				+ Calendar.getInstance().getTime().toLocaleString() + "\n");
		super.start();
		byte[] compose = { opcode, (byte) currProgramNumber };
		// If the first request cannot be sent, close wakes the waiter with success false.
		if (!App.niskoDeviceController().requestDeviceForProgram(currProgramNumber, compose))
			close();
	}

	
}
