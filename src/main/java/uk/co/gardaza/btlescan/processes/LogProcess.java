/*
 * Downloads a device log packet by packet. start clears the controller's logger and asks for
 * packet 1. Each reply with the expected packet number is decoded into at most eight values, added
 * to the logger and answered with a request for the next packet. A reply with another number makes
 * process ask for the current packet again. The exchange ends with success once byte 1 of a reply
 * reaches byte 2, or once a 0x7F 0x7F pair appears in the data.
 */
package uk.co.gardaza.btlescan.processes;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;
import java.util.Calendar;

import uk.co.gardaza.btlescan.Controllers.App;
import uk.co.gardaza.btlescan.Entities.NiskoDeviceBLEProtocol;
import uk.co.gardaza.btlescan.Entities.NiskoDeviceLogger;
import uk.co.gardaza.btlescan.util.Utils;

public class LogProcess extends KeyProcessor {

	private boolean findEndSignal = false;
	private int currPacket;
	/**
	 * Scale passed to factorEquation. start replaces it with the device's own factor unless that
	 * factor is 0.
	 */
	private double factor =10;

	@Override
	public void start() {
		App.niskoDeviceController().setNiskoDeviceLogger(new NiskoDeviceLogger());
		log.append("Start getting "+name+" for device  "
				+ App.niskoDeviceController().getNiskoDeviceGeneralData().getmDeviceID() + "   "
				+ Calendar.getInstance().getTime().toLocaleString() + "\n");
		currPacket = 1;
		findEndSignal = false;
		// super.start runs after the counters are set but before the request goes out. By the time
		// the first reply can reach process, inProcess is true and the event is reset.
		super.start();
		byte[] compose = { opcode, (byte) currPacket };
		double deviceFactor =App.niskoDeviceController().getNiskoDeviceGeneralData().getmFactor();
		if(deviceFactor!=0)
			factor = deviceFactor;
		// If the first request cannot be sent, close wakes the waiting caller at once with success
		// still false.
		if (!App.niskoDeviceController().requestDeviceForPacket(currPacket,compose))
			close();
	}

	@Override
	public void close() {
		currPacket=0;
		super.close();
	}

	@Override
	public Object process(byte[] data, Context context) {
		// Opcode, packet number and byte 2 are all read below, so shorter replies are dropped.
		if (data == null || data.length < 3)
			return null;
		// Echoes the reply's opcode and packet number back, used to build the next request.
		byte[] compose = {data[0], data[1]};
		if (!inProcess.get())
			return null;
		Log.e(getClass().toString(), data[1] + "=======" + data[2]);
		// A packet number beyond byte 2, or any reply after the end was found, ends the exchange
		// with success and sends no further request.
		if (data[1] > data[2] || findEndSignal) {
			resetLogger();
			return null;
		}
		// Out-of-order reply. For example, if packet 3 is expected and packet 2 arrives again,
		// packet 3 is requested once more and nothing is stored.
		if (currPacket != data[1] || data[1] > data[2]) {
			App.niskoDeviceController().requestDeviceForPacket(currPacket, new byte[]{data[0], (byte) currPacket});
			return null;
		}
		log.append(currPacket + ": " + Utils.bytesToHex(data) + "\n");
		double[] packetValues = byteArrCompress(data);
		App.niskoDeviceController().getNiskoDeviceLogger().addRangeByPacket(packetValues,currPacket, data[0]); 
		if (findEndSignal)
			resetLogger();
		else {
			// Increments the echoed packet number and keeps currPacket equal to it, so reply 4
			// leads to a request for packet 5.
			currPacket = ++compose[1];
			App.niskoDeviceController().requestDeviceForPacket(currPacket, compose);
		}
		return packetValues;
	}

	private void resetLogger() {
		inProcess.set(false);
		findEndSignal = true;
		success = true;
		close();
	}

	public LogProcess(byte opcode) {
		super(opcode, "Daily Log Process");
		// Both log opcodes use this class; only the name written into the log text differs.
		if(opcode==NiskoDeviceBLEProtocol.LOGGER_READ_op)
			name="Long log Process";
	}

	private double[] byteArrCompress(byte[] data) {
		int value;
		if (data[1] >= data[2])
			findEndSignal = true;
		// Holds at most eight values. A short packet leaves trailing zeros in the full array,
		// while the end marker returns only the values read before it.
		double[] packetValues = new double[8];
		int numOfIntegers = 0;
		// Values are byte pairs starting at index 3. For a 20-byte reply, i runs 3, 5, …, 17,
		// giving eight pairs, and byte 19 is never read.
		for (int i = 3; i < data.length - 1 && numOfIntegers < packetValues.length; i += 2) {
			// 0x7F 0x7F marks the end of the log data
			if (data[i] == 0x7F && data[1 + i] == 0x7F) {
				findEndSignal = true;
				return Arrays.copyOf(packetValues, numOfIntegers);
			}
			// Each pair is combined by byteArrayToIntBackward, then scaled with the current
			// factor.
			value = Utils.byteArrayToIntBackward(data[i], data[i+ 1]);
			packetValues[numOfIntegers++] = NiskoDeviceBLEProtocol.factorEquation(value, factor);
		}
		return packetValues;
	}

}
