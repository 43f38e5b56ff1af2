/*
 * Keeps one KeyProcessor per opcode and runs them. setDefaultProcess builds the handler for a
 * known read opcode the first time it is asked for and returns the stored one after that.
 * getProcess finds the handler for an incoming reply. executeProcess starts a handler and blocks
 * the calling thread until that handler closes or the timeout passes. cleanup closes every handler
 * so blocked callers wake, then empties the map.
 */
package uk.co.gardaza.btlescan.processes;

import android.util.Log;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import uk.co.gardaza.btlescan.Entities.NiskoDeviceBLEProtocol;

public class NiskoDeviceProcessMap {
	/**
	 * Wrapped by Collections.synchronizedMap, so single calls are locked, but iterating the values
	 * needs the map's own lock, as cleanup takes.
	 */
	private Map<Integer, KeyProcessor> mMap;
	private static final String TAG = NiskoDeviceProcessMap.class.getSimpleName();

	public NiskoDeviceProcessMap() {
		mMap = Collections.synchronizedMap(new HashMap<Integer, KeyProcessor>(5));
	}

	public KeyProcessor getProcess(int key){
		// reset alarms responses are handled by the alert settings process
		if(key==NiskoDeviceBLEProtocol.ALERT_PARAMS_WRITE_op){
			key = NiskoDeviceBLEProtocol.ALERT_PARAMS_READ_op;
		}
		return mMap.get(key);
	}
	
	public KeyProcessor setDefaultProcess(int key) {
		Log.e(TAG, "ProcessMap request at " + System.currentTimeMillis() + "  size = " + mMap.size());

		// An existing handler is kept, so repeated calls for one opcode return the same instance,
		// state included.
		if (!mMap.containsKey(key)) {
			switch (key) {
			case NiskoDeviceBLEProtocol.PARAMS_READ_op:
				Log.e(TAG, "PUT SettingsParamsDeviceProcess");
				mMap.put(key, new BaseSingleRequestProcess((byte) key, "Settings Params Device"));
				break;
				
			case NiskoDeviceBLEProtocol.GENERAL_SETTINGS_READ_op:
				Log.e(TAG, "PUT BaseSettingsProcess");
				mMap.put(key, new BaseSingleRequestProcess((byte) key, "Base Settings"));
				break;
				
			case NiskoDeviceBLEProtocol.ALERT_PARAMS_READ_op:
				Log.e(TAG, "PUT AlertSettingsParamsDeviceProcess");
				mMap.put(key, new BaseSingleRequestProcess((byte) key, "Alert Settings Params"));
				break;
				
			case NiskoDeviceBLEProtocol.DAILY_LOGGER_READ_op:
				Log.e(TAG, "PUT Long LogProcess");
				mMap.put(key, new LogProcess((byte) key));
				break;
				
			case NiskoDeviceBLEProtocol.LOGGER_READ_op:
				Log.e(TAG, "PUT LogProcess");
				mMap.put(key, new LogProcess((byte) key));
				break;
				
			case NiskoDeviceBLEProtocol.IRRIGATION_ALERTS_READ_op:
				Log.e(TAG, "PUT FlowLimitsSettingsProcess");
				mMap.put(key, new BaseSingleRequestProcess((byte) key, "Flow Control Settings"));
				break;
			case NiskoDeviceBLEProtocol.BLE_COMM_READ_op:
				Log.e(TAG, "PUT BLESettingsProcess");
				mMap.put(key, new BLEDeviceParams((byte) key, "BLE Settings"));
				break;
			case NiskoDeviceBLEProtocol.PROGRAMS_READ_op:
				Log.e(TAG, "PUT ProgramProcess");
				mMap.put(key, new ProgramProcess((byte) key));
				break;
			// Only the local key changes; nothing is stored. The final get returns the alert read
			// handler only if one was registered earlier.
			case NiskoDeviceBLEProtocol.ALERT_PARAMS_WRITE_op :
				key = NiskoDeviceBLEProtocol.ALERT_PARAMS_READ_op;
			default:
				break;
			}
		}
		Log.e(TAG, "ProcessMap response at " + System.currentTimeMillis() + " size = " + mMap.size());

		// Returns null for opcodes without a case here that were not set earlier.
		return mMap.get(key);
	}

	public void setProcess(int key, KeyProcessor process) {
		mMap.put(key, process);
	}

	public void setProcess(KeyProcessor process) {
		// The byte opcode is sign-extended, so an opcode above 0x7F is stored under a negative
		// key.
		mMap.put((int) process.opcode, process);
	}

	public void cleanup() {
		try {
			// Each entry is closed before clearing so a caller blocked in waitForProcessToEnd is
			// released; the map is locked so no process is added during the iteration.
			synchronized (mMap) {
				for (KeyProcessor process : mMap.values()) {
					if (process != null)
						process.close();
				}
				mMap.clear();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public Collection<KeyProcessor> getAllProcess(){
		return mMap.values();
	}

	public void remove(KeyProcessor key) {
		// Removes by value: the first entry holding this processor is dropped, whatever its key.
		mMap.values().remove(key);

	}

	public static boolean executeProcess(KeyProcessor process, int numOfPackets) {
		Log.e(TAG, process.getName() + " START: " + System.currentTimeMillis());
		// start resets the shared event before sending, so only a close that happens after this
		// point ends the wait.
		process.start();

		// The timeout is 3500 ms per packet; the default of 3 packets gives 10500 ms. The result
		// is read afterwards, whether the wait ended by close or by timeout.
		process.waitForProcessToEnd(numOfPackets * 3500L);
		Log.e(TAG, process.getName() + " END: " + System.currentTimeMillis() + " success = " + process.isSuccess());
		return process.isSuccess();
	}

	public static boolean executeProcess(KeyProcessor process) {
		return executeProcess(process, 3);
	}

}
