/*
 * Builds and parses the byte frames exchanged with the supported BLE devices, and sorts scanned
 * devices by name. Advertisement parsing starts with getOffsetPayLoadData, which skips the
 * variable-length name. The calc and get readers then add fixed field offsets to that payload
 * offset and map coded bytes through the FACTORS, COUNT_UNITS and FLOW_UNITS tables. Outgoing
 * frames, such as the clock set and the broadcast copy, are packed byte by byte, and scaling
 * helpers convert between raw counts and factored values. PROGRAM_NUMBER_ADAPTER is shared mutable
 * state, and Device_Name_Len_offset and Device_Name_offset are not final, so changes to either
 * affect every caller.
 */
package uk.co.gardaza.btlescan.Entities;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.support.annotation.RequiresApi;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import uk.co.gardaza.btlescan.Controllers.App;
import uk.co.gardaza.btlescan.R;
import uk.co.gardaza.btlescan.adapters.ProgramNumberAdapter;
import uk.co.gardaza.btlescan.util.StatusAlert.StatAlert;
import uk.co.gardaza.btlescan.util.Utils;

public class NiskoDeviceBLEProtocol
{
	/**
	 * Write opcodes are the read opcode minus 0x80, which as a byte is the read code with the high
	 * bit set: RTC_WRITE_op = 1 - 128 = -127, sent as 0x81.
	 */
	private static final int WRITE_COMMAND_CONVERTER = 0x80;
	public static final int RTC_READ_op = 1; public static final int RTC_WRITE_op = -1 * WRITE_COMMAND_CONVERTER + 1; 
	public static final int TEST_READ_op = 2;public static final int TEST_WRITE_op = -1 * WRITE_COMMAND_CONVERTER + 2;
	public static final int PARAMS_READ_op = 3;public static final int PARAMS_WRITE_op = -1 * WRITE_COMMAND_CONVERTER + 3;
	public static final int GENERAL_SETTINGS_READ_op = 4;public static final int GENERAL_SETTINGS_WRITE_op = -1 * WRITE_COMMAND_CONVERTER + 4;
	public static final int ALERT_PARAMS_READ_op = 5;public static final int ALERT_PARAMS_WRITE_op = -1 * WRITE_COMMAND_CONVERTER + 5;
	public static final int BLE_COMM_READ_op = 6;public static final int BLE_COMM_WRITE_op = -1 * WRITE_COMMAND_CONVERTER + 6;
	public static final int PROGRAMS_READ_op = 7;public static final int PROGRAMS_WRITE_op = -1 * WRITE_COMMAND_CONVERTER + 7;
	public static final int REMOTE_PROGRAM_READ_op = 8;public static final int REMOTE_PROGRAM_WRITE_op = -1 * WRITE_COMMAND_CONVERTER + 8;
	public static final int BRIDGE_MODE = -6;
	/**
	 * The APN writes follow the same rule by literal: 17 - 128 = -111 and 18 - 128 = -110.
	 */
	public static final int APN_READ_1 = 17;public static final int APN_WRITE_1 = -111;
	public static final int APN_READ_2 = 18; public static final int APN_WRITE_2 = -110;
	public static final int DAILY_LOGGER_READ_op = 12;
	public static final int IRRIGATION_ALERTS_READ_op = 14; public static final int IRRIGATION_ALERTS_WRITE_op = -1 * WRITE_COMMAND_CONVERTER + 14;
	public static final int LOGGER_READ_op = 13;
	public static final int MIN_RESPONSE_LENGTH = 20;
	public static final int VALVE_CONTROL_READ_op = 22; public static final int VALVE_CONTROL_WRITE_op = -1 * WRITE_COMMAND_CONVERTER + 22;
	public static final int CALIB_READ_op = 19; public static final int CALIB_WRITE_op = -1 * WRITE_COMMAND_CONVERTER + 19;
	public static final byte CALIB_ADV = -15;
	public static final int MANUAL_PROGRAM_INDEX = 4;
	/**
	 * These field offsets are relative to the payload start returned by getOffsetPayLoadData, not
	 * to the start of the raw advertisement.
	 */
	public static final int CWAcc_offset = 5;
	public static final int Id_offset = 1;
	public static final int Flow_offset = 12;
	public static final int Status_offset = 14;
	/**
	 * Matches the write rule for code 20: 20 - 128 = -108.
	 */
	public static final int CHANNEL_WRITE = -108;


	/**
	 * A single adapter shared by every user of this class; adjustMaxProgramsForCurrentDevice
	 * changes its program limit for all of them.
	 */
	public static final ProgramNumberAdapter PROGRAM_NUMBER_ADAPTER = new ProgramNumberAdapter();

	/**
	 * True when index falls on the given slot of a 5-step cycle: index 7 with module 2 gives 7 % 5
	 * = 2, so true. A negative index yields a negative remainder, so it never matches a
	 * non-negative module.
	 */
	public static boolean isInMainCycleProgram(int index , int module)
	{
		if(index % CYCLE_FOR_OPERATIONS == module)
		{
			return true;
		}

		return false;
	}


	public static final int LOG_LEN = 8;
	public static final int MAX_PROGRAM_TABS = 4;
	public static final int CYCLE_FOR_OPERATIONS = 5;
	

	
	/**
	 * These static arrays are filled in declaration order when the class loads; the lookup helpers
	 * index them by small codes decoded from advertisement bytes.
	 */
	public static final Double[] FACTORS = getFactorsMap();
	public static final String[] COUNT_UNITS = getCountUnitsMap();
	public static final String[] FLOW_UNITS = getFlowUnitsMap();
    /**
     * Not final, so reassigning either one shifts the name and payload position for every parser
     * in this class.
     */
    public static int Device_Name_Len_offset = 3;
    public static int Device_Name_offset = 4;
    public static final int MeterUnits_offset = 9;
	public static final int MeterFactor_offset = 10;
	public static final int MeterType_offset = 11;

	/**
	 * Index 0 is the empty string, so an unset count unit code yields no label.
	 */
	private static final String[] getCountUnitsMap() 
	{
		final String[] units = { 
				"",
			"m3"
			, "gal"
			, "cuf"
			, "af" };
		return units;
	}
	
	
	
	private static final String[] getMeterTypesMap() 
	{
				
		final String[] types = { 
			""
			, "Water"
			, "Electricity" 
			, "GAZ"};
		return types;
	}
	
	/**
	 * The table is indexed by the factor byte: code n gives 10 to the power n - 5.
	 */
	private static final Double[] getFactorsMap() 
	{
				
		final Double[] factors = { 
			0.0
			, 0.0001
			, 0.001
			, 0.01
			, 0.1
			, 1.0
			, 10.0
			, 100.0
			, 1000.0
			, 10000.0};
		return factors;
	}
	
	private static final String[] getFlowUnitsMap() 
	{
		final String[] units = { 
			""
			, "M3H"
			, "GPM"
			, "CFS"
			,"LS"};
		return units;
	}
    
    /**
     * Largest unsigned value that fits in sizeInBytes, scaled like a stored count: for 2 bytes and
     * f = 1.0, 65535 * 1.0 / 1000 = 65.535.
     */
    public static double limitFactoredCount(double f, int sizeInBytes)
    {
    	return factorEquation((long)(Math.pow(2, (8 * sizeInBytes)) - 1), f);    	
    }
    
    /**
     * Reads the two status bytes at payload + 14 and + 15 and adds one alert per set bit. Several
     * alerts can be reported together, and an empty list means no bit is set. Bytes are
     * sign-extended when promoted, but masking with 0x80 still isolates the top bit.
     */
    public static List<StatAlert> calculateAlertsStatus(byte[] rawData, int offset)
    {
    	List<StatAlert> alerts = new ArrayList<StatAlert>();
    	if((rawData[Status_offset+1+offset] & 0x01) == 0x01)
    	{
    		alerts.add(StatAlert.LEAK);
    	}

    	if((rawData[Status_offset+1+offset] & 0x80) == 0x80)
    	{
    		alerts.add(StatAlert.OVERFLOW);
    	}

    	if((rawData[Status_offset+offset] & 0x01) == 0x01)
    	{
    		alerts.add(StatAlert.UNDERFLOW);
    	}

    	if((rawData[Status_offset+offset] & 0x40) == 0x40)
    	{
    		alerts.add(StatAlert.CLOSE_WITH_FLOW);
    	}

    	if((rawData[Status_offset+offset] & 0x02) == 0x02)
    	{
    		alerts.add(StatAlert.OPEN_NOFLOW);
    	}
    	
    	return alerts;
    }
    
    
    /**
     * Builds a 20-byte clock-set frame from the phone's current local time; bytes 7 to 19 stay
     * zero.
     */
    public static byte[] RTCProtocol()
    {
    	Calendar cal = Calendar.getInstance();
    	byte[] bytes = new byte[20];
    	// Fits in a byte without a cast because the opcode is a compile-time constant of -127.
    	bytes[0] = RTC_WRITE_op;
    	bytes[1] = (byte)cal.get(Calendar.SECOND);
    	bytes[2] = (byte)cal.get(Calendar.MINUTE);
    	bytes[3] = (byte)cal.get(Calendar.HOUR_OF_DAY);
    	
    	bytes[4] = (byte)cal.get(Calendar.DAY_OF_MONTH);
    	// Calendar months run from 0, so January is sent as 1.
    	bytes[5] = (byte) (cal.get(Calendar.MONTH) + 1);
    	// Only the last two digits of the year are sent.
    	bytes[6] = (byte) (cal.get(Calendar.YEAR) % 100);
    	
    	return bytes;
    }
    
    /**
     * Looks up the factor code at payload + 10 in FACTORS through Utils.getFromArr.
     */
    public static double calcFactor(byte[] rawData, int offset)
    {
    	int index = MeterFactor_offset;
    	Double result = 0.0;
    	result = Utils.getFromArr(FACTORS, rawData, index + offset, 5);
    	
    	return result.doubleValue();
    }
    
    
    public static String getCountUnit(byte[] rawData, int offset)
    {
    	String result = "";
    	int index = MeterUnits_offset;
    	// The low nibble is the count unit code: a units byte of 0x21 gives code 1 here and flow
    	// code 2 in getFlowUnits.
    	int cu = rawData[index + offset] & 0x0f;
    	result = Utils.getFromArr(COUNT_UNITS, cu, 1);
    	
    	return result;
    }
    
    public static String getFlowUnits(byte[] rawData, int offset)
    {
    	String result = "";
    	int index = MeterUnits_offset;
    	// Arithmetic shift of the signed byte; for bytes below 0x80 this is the high nibble.
    	int fu = rawData[index + offset] >> 4;
    	result = Utils.getFromArr(FLOW_UNITS, fu, 1);
    	
    	return result;
    }

    public static long calcCWAccumulator(byte[] rawData, int offset)
    {
    	int index = CWAcc_offset;

    	// The four-byte accumulator at payload + 5 is combined by the forward helper, while
    	// calcDeviceId uses the backward helper on payload + 1.
    	return Utils.convert4ByteToUintForWard(rawData[index + offset], rawData[index + offset + 1], rawData[index + offset + 2], rawData[index + offset + 3]);
    }
    
    public static long calcDeviceId(byte[] rawData, int offset)
    {
    	int index = Id_offset;
    	return Utils.convert4ByteToUintBackWard(rawData[index + offset], rawData[index + offset + 1], rawData[index + offset + 2], rawData[index + offset + 3]);
    }   
    
    public static long calcFlow(byte[] rawData, int offset, boolean forward)
    {
    	int index = Flow_offset;
    	if(forward)
    		return Utils.convert4ByteToUintForWard(rawData[index + offset], rawData[index + offset + 1], rawData[index + offset + 2], rawData[index + offset + 3]);
    	// In short mode only two flow bytes exist, so two zero bytes are placed ahead of them to
    	// reuse the four-byte converter.
    	return Utils.convert4ByteToUintForWard(((byte)0), ((byte)0), rawData[index + offset], rawData[index + offset + 1]);
    }
    
    public static int getOffsetPayLoadData(byte[] rawData)
    {
    	// The payload begins two bytes past the name: a name length byte of 5 gives 4 + 5 + 2 =
    	// 11. A length byte of 128 or more is read as negative.
    	return Device_Name_offset + rawData[Device_Name_Len_offset] + 2;
    }

	public static boolean isNiskoDevice(BluetoothDevice bluetoothDevice) {
		if(bluetoothDevice== null){
			return false;
		}
		final String deviceName = bluetoothDevice.getName();
		if(deviceName == null){
			return false;
		}

		// Matching is by exact lowercase name against the list, so a name with any suffix is
		// rejected here.
		return Consts.NISKO_DEVICE_NAMES.contains(deviceName.toLowerCase());
	}

	@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
	public static boolean isNiskoDevice(ScanResult scanResult) {
		String deviceName = scanResult.getDevice().getName();
		String deviceAddress = scanResult.getDevice().getAddress();
		// Some scans report no device name, so the name from the advertisement record is used
		// instead.
		if (deviceName == null && scanResult.getScanRecord() != null) {
			deviceName = scanResult.getScanRecord().getDeviceName();
		}
		// Any name beginning with NBLEV is cut down to that prefix so that suffixed names still
		// match the list.
		if(deviceName != null && deviceName.startsWith("NBLEV")){
			deviceName = "NBLEV";
		}
		return deviceName != null && Consts.NISKO_DEVICE_NAMES.contains(deviceName.toLowerCase());
	}

	public static String getNiskoDeviceNameByAdv(String advDeviceName) {
		String res="";
		// List position selects the label. Positions 0–3 and 4–7 map to the same four labels, with
		// 5 and 6 in swapped order relative to 1 and 2. Not found (-1) or beyond 7 gives the error
		// label, and a null name throws from toLowerCase.
		switch (Consts.NISKO_DEVICE_NAMES.indexOf(advDeviceName.toLowerCase()))
		{
			case 0:{
				res = App.getContext().getString(R.string.nisko_ble_m);
				break;
			}
			case 1:{
				res = App.getContext().getString(R.string.nisko_ultra_m);
				break;
			}
			case 2:{
				res = App.getContext().getString(R.string.nisko_gsm_m);
				break;
			}
            case 3:{
                res = App.getContext().getString(R.string.nisko_v);
                break;
            }
			case 4:{
				res = App.getContext().getString(R.string.nisko_ble_m);
				break;
			}
			case 5:{
				res = App.getContext().getString(R.string.nisko_gsm_m);
				break;
			}
			case 6:{
				res = App.getContext().getString(R.string.nisko_ultra_m);
				break;
			}
            case 7:{
                res = App.getContext().getString(R.string.nisko_v);
                break;
            }
			default:{
				res = App.getContext().getString(R.string.nisko_ble_error_m);
				break;
			}
		}
		return res;
	}

    public static byte[] getDeviceNameInBytes(byte[] rawDataInBytes) {
        // Null or too-short input yields an empty array instead of failing.
        if (rawDataInBytes == null || rawDataInBytes.length <= Device_Name_Len_offset) {
            return new byte[0];
        }
        int len = rawDataInBytes[Device_Name_Len_offset];
        int available = Math.max(0, rawDataInBytes.length - Device_Name_offset);
        // Clamps the declared length to what the array holds, and a negative length byte becomes
        // 0. Example: a 10-byte array with length byte 8 has 6 bytes after offset 4, so 6 are
        // copied.
        len = Math.max(0, Math.min(len, available));
        byte[] deviceNameInBytes = new byte[len];
        for(int i=0; i<deviceNameInBytes.length;i++){
            deviceNameInBytes[i] = rawDataInBytes[Device_Name_offset+i];
        }
        return deviceNameInBytes;
    }






	/**
	 * Treats the colon-separated parts from the third onward as hex bytes of a big-endian id:
	 * parts p2 to p5 give p2*256^3 + p3*256^2 + p4*256 + p5. With fewer than three parts the loop
	 * does not run and 0 is returned; any non-hex part returns -1.
	 */
	public static long getMeterIdFromMAK(String MAK) {
		long id=0;
		String[] tmp =MAK.split(":");
		try {
			for (int i = 0; i < tmp.length - 2; i++) {
				id = (long)(id + Long.parseLong(tmp[2 + i], 16) * Math.pow(0x100, 3 - i));
			}
		}
		catch (Exception e){
			id = -1;
			e.printStackTrace();
		}

		return id;
	}
public static int convertPulseWidthToms(int pw){
	// Converts ticks of a 32768 Hz clock to milliseconds, rounding to nearest: 16384 ticks gives
	// 500 ms.
	return (int)((pw* 1000.0)/32768 + 0.5);
}
	public static int convertPulseWidthmsToTicks(int ms){
		// Truncates toward zero: 500 ms gives 16384 ticks. The product must fit in an int, which
		// holds for ms up to 65535.
		return (ms*32768)/1000;
	}
	public static void adjustMaxProgramsForCurrentDevice(String deviceName, String currentDeviceFromAdv) {
		// List positions 2 and 5 get a limit of 5 programs, and every other position, including
		// not found, gets 15; only currentDeviceFromAdv is consulted.
		int devIndex = Consts.NISKO_DEVICE_NAMES.indexOf(currentDeviceFromAdv.toLowerCase());
		if(devIndex ==2 || devIndex ==5) {//GSM device
			PROGRAM_NUMBER_ADAPTER.setMAX_PROGRAMS(5);
		}
		else{
			PROGRAM_NUMBER_ADAPTER.setMAX_PROGRAMS(15);
		}

	}
	public static boolean isEmptyField(byte val){
		// A byte of 0xFF (-1) marks a field the device left unset.
		return val == -1;
	}


	public static boolean isEmptyField(byte lSB, byte mSB){
		// Both bytes must be 0xFF; a single 0xFF byte in a 16-bit value is a valid reading.
		if(lSB == -1 && mSB == -1){
			return true;
		}
		else{
			return false;
		}
	}
	public static String toStringOnlyPositive(int number) {
		// Zero is kept and shown as "0"; only negatives become empty.
		if(number < 0){
			return "";
		}
		return String.valueOf(number);

	}

	public static String toStringIfNull(int number) {
		// Only -1 is treated as unset; other negatives are still printed.
		if(number == -1){
			return "";
		}
		return String.valueOf(number);

	}

	public static double factorEquation(long n, double factor) {
		// Raw count times factor over 1000: n = 12345 with factor 0.1 gives 1.2345.
		return (n * factor)/1000;
	}

	public static long unfactorEquation(double f, double factor) {
		// Inverse of factorEquation, truncated toward zero: f = 2.5 with factor 0.5 gives 2500 /
		// 0.5 = 5000. A factor of 0.0, the first FACTORS entry, gives infinity, which the cast
		// turns into Long.MAX_VALUE for positive f.
		return (long) ((f * 1000)/factor);
	}

	public static long convertFlowToMeterUnits(double flow, int units , double factor) {
		double ans=0;
		// Codes 0 and 1 share the per-hour formula, 3 and 4 share the per-second one, and any
		// other code returns 0. Example for code 1: flow 3.6 with factor 1.0 gives 3.6e9 / 3600 =
		// 1,000,000.
		switch(units){
			case 0:
			case 1://m3H
				ans = (1000*1000*1000*flow)/3600/factor;
				return (long)ans;
			case 2://gls/mins
				ans =  (1000*1000*flow)/60/factor;
				return (long)ans;
			case 3://cucF/SecS
			case 4://lPerSecs*1000
				ans =  (1000*1000*flow)/factor;
				return (long)ans;
		}

		return 0;
	}

	/**
	 * Inverse of convertFlowToMeterUnits: n = 1,000,000 with code 1 and factor 1.0 gives 1e6 *
	 * 3600 / 1e9 = 3.6; unknown codes return 0.0.
	 */
	public static double convertMeterUnitsToFlow(long n, int units, double factor) {
		double ans=0;
		switch(units){
			// This converts in the opposite direction, so codes 3 and 4 share a formula here too.
			case 0:
			case 1://m3H
				ans =(n*factor*3600)/(1000*1000*1000);
				return ans;
			case 2://gls/mins
				ans =  (n*factor*60)/(1000*1000);
				return ans;
			case 3://cucF/SecS
			case 4://lPerSecs*1000
				ans= (n*factor)/(1000*1000);
				return ans;
		}
		return 0.0;
	}

    public static long checksum(byte[] dataInBytes) {
        // Bytes are summed as unsigned 0–255, so values of 0x80 and above add positively; the sum
        // is not truncated here.
        long s = 0;
        for (byte b : dataInBytes) {
            s += Utils.byteToUnsignedInt(b);
        }

        return s;
    }

    public static byte[] convertToRawDataForBroacast(NiskoDeviceAdvData niskoDeviceAdvData) {

        // In this 38-byte frame the fields fill bytes 0–31, bytes 32–35 stay zero, and the last
        // two hold the checksum.
        byte[] rawDataInBroadcast = new byte[38];
        long checksum;

        int i=0;
        rawDataInBroadcast[i++] = 1;//Product code
        rawDataInBroadcast[i++] = 2;//Version
        rawDataInBroadcast[i++] = 0;//Sequnce
        rawDataInBroadcast[i++] = 1;//op code
        final WifiManager wifiManager = (WifiManager) App.getContext().getSystemService(Context.WIFI_SERVICE);
        final WifiInfo connectionInfo = wifiManager.getConnectionInfo();
        int ipAsInt                   = connectionInfo.getIpAddress();
        // The Wi-Fi address int is written low byte first.
        rawDataInBroadcast[i++] =  (byte)(ipAsInt);//IP 1
        rawDataInBroadcast[i++] = (byte)(ipAsInt>>8);//IP 2
        rawDataInBroadcast[i++] = (byte)(ipAsInt>>(8*2));//IP 3
        rawDataInBroadcast[i++] = (byte)(ipAsInt>>(8*3));//IP 4;
        rawDataInBroadcast[i++] = 0;//Unit revision
        rawDataInBroadcast[i++] = 0;//Batch Revision 1=0
        rawDataInBroadcast[i++] = 1;//Batch Revision 2;
        long deviceId = niskoDeviceAdvData.getNiskoDeviceGeneralData().getmDeviceID();
        rawDataInBroadcast[i++] = (byte)(deviceId);//SN1;
        rawDataInBroadcast[i++] = (byte)(deviceId >> 8);//SN2;
        rawDataInBroadcast[i++] = (byte)(deviceId >> (8*2));//SN3;
        rawDataInBroadcast[i++] = (byte)(deviceId >> (8*3));//SN4;
        rawDataInBroadcast[i++] = 0;//rTmpeLowBatt
        rawDataInBroadcast[i++] = 0;//counter
        rawDataInBroadcast[i++] = 0;//counter
        rawDataInBroadcast[i++] = 0;//rTmpeAmbient
        rawDataInBroadcast[i++] = 0;//rTmpeAmbient
        // Clock time is packed as the decimal number HHMMSS, so 13:45:30 gives 134530, which is
        // then written low byte first.
        long timeInSecs=Calendar.getInstance().get(Calendar.SECOND) + (Calendar.getInstance().get(Calendar.MINUTE) * 100) + (Calendar.getInstance().get(Calendar.HOUR_OF_DAY)*10000);
        rawDataInBroadcast[i++] = (byte)(timeInSecs);//time;
        rawDataInBroadcast[i++] = (byte)(timeInSecs >>8);//tme;
        rawDataInBroadcast[i++] = (byte)(timeInSecs >> (8*2));//time;
        rawDataInBroadcast[i++] = (byte)(timeInSecs >> (8*3));//time;
        // Copies the four bytes calcCWAccumulator reads, payload + 5 to + 8, in reverse order.
        int curFlowOffset = niskoDeviceAdvData.getNiskoDeviceGeneralData().getOffsetPayload() + CWAcc_offset;
        rawDataInBroadcast[i++] = niskoDeviceAdvData.getNiskoDeviceGeneralData().getmRawData()[curFlowOffset+3];//Flow Rate
        rawDataInBroadcast[i++] = niskoDeviceAdvData.getNiskoDeviceGeneralData().getmRawData()[curFlowOffset+2];
        rawDataInBroadcast[i++] = niskoDeviceAdvData.getNiskoDeviceGeneralData().getmRawData()[curFlowOffset+1];
        rawDataInBroadcast[i++] = niskoDeviceAdvData.getNiskoDeviceGeneralData().getmRawData()[curFlowOffset];
        int factorOffset = niskoDeviceAdvData.getNiskoDeviceGeneralData().getOffsetPayload() + MeterFactor_offset;
        rawDataInBroadcast[i++] = niskoDeviceAdvData.getNiskoDeviceGeneralData().getmRawData()[factorOffset];//Meter factor
        rawDataInBroadcast[i++] = 0; //valve position
        // factorOffset + 4 and + 5 are payload + 14 and + 15, the positions calculateAlertsStatus
        // reads as status.
        rawDataInBroadcast[i++] = niskoDeviceAdvData.getNiskoDeviceGeneralData().getmRawData()[(factorOffset+4)];//battery voltage
        rawDataInBroadcast[i++] = niskoDeviceAdvData.getNiskoDeviceGeneralData().getmRawData()[(factorOffset+5)];
        //calculte checksum
        checksum = checksum(rawDataInBroadcast);
        // The checksum covers all 38 bytes while the last two are still zero, so they add nothing;
        // it is stored low byte first.
        rawDataInBroadcast[rawDataInBroadcast.length - 2] = (byte)(checksum);
        rawDataInBroadcast[rawDataInBroadcast.length - 1] = (byte)(checksum >> 8);
        return rawDataInBroadcast;
    }

    /**
     * Exact, case-sensitive match on two names, unlike the prefix match in the ScanResult
     * overload.
     */
    public static boolean isValve(BluetoothDevice mBluetoothDevice) {
		if(mBluetoothDevice== null){
			return false;
		}
		final String mDeviceNameFromBLE = mBluetoothDevice.getName();
		if(mDeviceNameFromBLE == null)
			return false;
		else if(mDeviceNameFromBLE.equals("NVV") || mDeviceNameFromBLE.equals("NBLEV"))
			return true;
		else
			return  false;
    }
	@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
	public static boolean isValve(ScanResult result) {
		if(result == null){return false;}
		final BluetoothDevice mBluetoothDevice = result.getDevice();
		if(mBluetoothDevice== null){
			return false;
		}
		String mDeviceNameFromBLE = mBluetoothDevice.getName();
		if(mDeviceNameFromBLE == null) {
			if (result.getScanRecord() == null) {
				return false;
			} else{
				mDeviceNameFromBLE = result.getScanRecord().getDeviceName();
				if(mDeviceNameFromBLE == null)
				{
					return false;
				}
				else {
					if (mDeviceNameFromBLE.startsWith("NBLEV") | mDeviceNameFromBLE.startsWith("NVV"))
						return true;
				}
			}

		}
		if (mDeviceNameFromBLE.startsWith("NBLEV") | mDeviceNameFromBLE.startsWith("NVV"))
			return true;
		else
			return false;
	}
    
}
