/*
 * Decodes one advertisement's raw bytes into a device reading at construction: the device ID comes
 * from the MAC, a 32-bit accumulator from bytes 13 to 16, a unit label from byte 17 and a
 * power-of-ten multiplier from byte 18. The raw array is kept so that getStatus can read the leak
 * flag from byte 24 later. The constructor therefore needs at least 19 bytes, and getStatus needs
 * at least 25.
 */
package uk.co.gardaza.btlescan.Entities;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.os.Build;
import android.util.Log;

import java.text.DecimalFormat;
import java.util.Arrays;

import uk.co.gardaza.btlescan.util.StatusAlert;

public class NiskoDevice {
	private String m_MAK;
	private String m_DeviceID;
	private int m_CWaccumulator;
	private String m_MeterFactor;
	private double m_Factor;
	//NBLE
	private long updatedTime;
	private byte[] m_rawdata;

	public long getUpdatedTime() {
		return this.updatedTime;
	}

	public void setUpdatedTime(long time) {
		this.updatedTime = time;
	}

	public NiskoDevice(byte[] rawdata, String mak) {
		//NBLE
		this.m_rawdata = rawdata;
		Log.e("rawdata", Arrays.toString(rawdata));
		this.m_MAK = mak;
		this.m_DeviceID = getID(this.m_MAK);
		this.m_CWaccumulator = calcWaterFlow(rawdata[13], rawdata[14],
				rawdata[15], rawdata[16]);
		this.m_MeterFactor = calcMeterFactor(rawdata[17]);
		this.m_Factor = calcFactor(rawdata[18]);
		this.updatedTime = System.currentTimeMillis();
	}

	public synchronized String getDeviceID() {
		return m_DeviceID;
	}

	public String getAddress() {
		return this.m_MAK;
	}
	/*
	 * Returns the device status as a StatusAlert.StatAlert type
	 *
	 */

	public StatusAlert.StatAlert getStatus() {
		return clcLeakStatus();
	}

	//NBLE
	public double getWaterFlowAfterFactor() {
		// For example, an accumulator of 12345 with factor 0.01 gives 123.45 / 1000 = 0.12345.
		return (this.m_CWaccumulator * this.m_Factor) / 1000;
	}


	/**
	 * Return true if device is not a Nisko device
	 */
	public static boolean isntNiskoDevice(BluetoothDevice device) {
		return !NiskoDeviceBLEProtocol.isNiskoDevice(device);
	}

	//NBLE
	private String getID(String mac) {
		// Reads the parts after the first two as hex bytes, most significant first, so
		// "00:11:00:00:01:02" gives 1*256 + 2 = 258. The format pattern prints the whole number
		// with no grouping or decimals.
		String[] macParts = mac.split(":");
		double deviceID = 0;
		try {
			for (int i = 0; i < macParts.length - 2; i++)
				deviceID += Long.parseLong(macParts[i + 2], 16) * Math.pow(256, 3 - i);
		} catch (IndexOutOfBoundsException e) {
			//ERROR
			deviceID = 1234567891234L;
		}
		return String.valueOf(new DecimalFormat("############").format(deviceID));
	}

	//NBLE
	private int calcWaterFlow(Byte one, Byte two, Byte three, Byte four) {
		// Combines the bytes big-endian; when byte 13 is 0x80 or more, the sum overflows into a
		// negative int.
		int wf = (this.byteToUnsignedInt(one) << 24) +
				(this.byteToUnsignedInt(two) << 16) +
				(this.byteToUnsignedInt(three) << 8) +
				(this.byteToUnsignedInt(four));

		return wf;
	}
	@TargetApi(Build.VERSION_CODES.KITKAT)
	private static synchronized int byteToUnsignedInt(byte b) {
		return b & 0xff;
	}

	//NBLE
	private double calcFactor(Byte factor) {
		// Byte 0 gives 1, 7 gives 100 and 8 gives 1000; any other value from 1 to 9 gives 10 to
		// the power of value minus 5, so 3 gives 0.01; anything else leaves 0.
		double multFactor = 0;
		int exp = -5;
		for (int i = 0; i < 10; i++){
			if(factor == 0){multFactor = 1; break;}
			if(factor == 7){multFactor = Math.pow(10,2); break;}
			if(factor == i){multFactor = Math.pow(10,exp); break;}
			if(factor == 8){multFactor = Math.pow(10,3); break;}
			exp += 1;
		}
		return multFactor;
	}

	//NBLE
	private StatusAlert.StatAlert clcLeakStatus() {
		// Only bit 0 of byte 24 is tested, and 1 means a leak.
		int mask = 0x1;
		int leak = (this.m_rawdata[24]) & mask;

		if (leak == mask)
			return StatusAlert.StatAlert.LEAK;
		else
			return StatusAlert.StatAlert.OK;
	}


	private String calcMeterFactor(byte meterFactor) {
		String meterFac;
		// Code 5 and any unknown code both give cubic metres as HTML markup.
		switch (meterFactor) {
			case 5:
				meterFac = "m<sup>3</sup>"; //HTML TWICK
				break;
			case 6:
				meterFac = "gal";
				break;
			case 7:
				meterFac = "cuf";
				break;
			default:
				meterFac = "m<sup>3</sup>";
				break;
		}
		return meterFac;
	}
}
