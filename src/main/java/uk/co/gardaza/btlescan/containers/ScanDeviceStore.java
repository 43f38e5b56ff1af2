/*
 * Keeps one in-memory map of BLE devices keyed by MAC string, shared through a lazily created
 * instance. On creation it loads every database device through addOfflineDevice, which never
 * replaces an existing key. Scan results enter through addOrUpdateOnlineDevice, which updates an
 * existing object in place, or addOnlineDevice, which replaces it. The list methods split the map
 * into the user's own devices, taken from MyDevices and merged with their user data, and all the
 * rest; getListAsCsv exports the user's own devices.
 */
package uk.co.gardaza.btlescan.containers;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import uk.co.gardaza.btlescan.Controllers.App;
import uk.co.gardaza.btlescan.Entities.Consts;
import uk.co.gardaza.btlescan.Entities.MyDevices;
import uk.co.gardaza.btlescan.Entities.NiskoDeviceGeneralData;
import uk.co.gardaza.btlescan.Entities.NiskoDeviceModel;
import uk.co.gardaza.btlescan.Entities.UserDevice;
import uk.co.gardaza.btlescan.util.CsvWriterHelper;
import uk.co.gardaza.btlescan.util.TimeFormatter;
import uk.co.gardaza.btlescan.util.Utils;
import uk.co.gardaza.easycursor.objectcursor.EasyObjectCursor;

public class ScanDeviceStore {


    /**
     * Scan entries are keyed by BluetoothDevice.getAddress and database ones by getMak, so a scan
     * updates a database entry only when the two strings are equal.
     */
    private final Map<String, NiskoDeviceGeneralData> allDevicesMap = new HashMap<>();
    private static ScanDeviceStore deviceStore;


    /**
     * The first call builds the instance and loads the database; later calls return the same
     * object, so the database is read only once.
     */
    public static ScanDeviceStore getInstance(){
        if (deviceStore == null){
            deviceStore = new ScanDeviceStore();
        }
        return deviceStore;
    }

    private ScanDeviceStore(){
        allDevicesMap.clear();
        addDBDevicesToStore();
    }

    private void addDBDevicesToStore() {
        // Goes through addOfflineDevice, so if two records share a MAC the first one loaded is
        // kept.
        for(NiskoDeviceModel device : App.getDbHelper().getDB().values() ) {
            addOfflineDevice(device.getNiskoDeviceGeneralData());
        }
    }

    public NiskoDeviceGeneralData addOrUpdateOnlineDevice(BluetoothDevice device, byte[] scanRecord, int rssi) {
        NiskoDeviceGeneralData niskoDeviceGeneralData = null;
        Log.e("addOnlineDevice", "addOnlineDevice " + Thread.currentThread().getName());

        // A new address creates an entry from the scan record and RSSI; a known one is updated in
        // place, keeping the same object and any merged user data, and rssi is not passed to
        // update.
        if (!allDevicesMap.containsKey(device.getAddress())) {

            niskoDeviceGeneralData = new NiskoDeviceGeneralData(device.getAddress(), scanRecord, rssi);
            allDevicesMap.put(device.getAddress(), niskoDeviceGeneralData);
        }
        else {
            niskoDeviceGeneralData = allDevicesMap.get(device.getAddress());
            niskoDeviceGeneralData.update(scanRecord);
        }
        return niskoDeviceGeneralData;
    }

    public boolean addOnlineDevice(BluetoothDevice device, byte[] scanRecord, int rssi) {
        Log.e("addOnlineDevice", "addOnlineDevice " + Thread.currentThread().getName());

        // Unlike addOrUpdateOnlineDevice, this always replaces any entry for the address, dropping merged
        // user data.
        allDevicesMap.put(device.getAddress(), new NiskoDeviceGeneralData(device.getAddress(), scanRecord, rssi));
        return true;
    }

    public boolean addOfflineDevice(NiskoDeviceGeneralData device){

        // Returns true only when the device was added; null or an already present MAC returns
        // false.
        if (device == null) return false;
        Log.e("addOfflineDevice", "addOfflineDevice " + System.currentTimeMillis() + " Thread " + Thread.currentThread().getId());
        if (!allDevicesMap.containsKey(device.getMak())) {
            allDevicesMap.put(device.getMak(), device);
            return true;
        }
        return false;
    }

    public void reset() {
        // Also drops the database-loaded devices; the constructor does not run again, so they
        // return only through addOfflineDevice.
        allDevicesMap.clear();

    }

    public EasyObjectCursor<NiskoDeviceGeneralData> getDeviceCursor(boolean useMyDevicesOnly){
        Log.e("EasyObjectCursor", "GetDeviceCursor called " + System.currentTimeMillis());
        return new EasyObjectCursor<>(NiskoDeviceGeneralData.class, getDeviceList(useMyDevicesOnly), "mak");
    }

    public List<NiskoDeviceGeneralData> getDeviceList(boolean useMyDevicesOnly) {
        Log.e("getDeviceList", "Thread - " + Thread.currentThread().getId() + ", time start " +  System.currentTimeMillis());

        List<NiskoDeviceGeneralData> returnDeviceList = new ArrayList<>();
        // Only the user's devices that are present in the map are listed, each merged with its
        // UserDevice first; the merge changes the stored object itself.
        if (useMyDevicesOnly) {
            for (UserDevice myDevice : MyDevices.getInstance().getMyDevices().values()){
                NiskoDeviceGeneralData niskoDevice = allDevicesMap.get(myDevice.getMak());
                if (niskoDevice != null) {
                    niskoDevice.mergeUserDevice(myDevice);
                    returnDeviceList.add(niskoDevice);
                }
            }
        }
        else {
            returnDeviceList.addAll(allDevicesMap.values());
            // A MAC missing from the map gives null, and remove(null) finds nothing to remove,
            // since the map holds no null values.
            for (String mak : MyDevices.getInstance().getMyDevices().keySet()) {
                returnDeviceList.remove(allDevicesMap.get(mak));
            }
        }
        // Ascending by device ID: IDs 7, 3 and 5 come out as 3, 5, 7.
        Collections.sort(returnDeviceList, new Comparator<NiskoDeviceGeneralData>() {
            @Override
            public int compare(NiskoDeviceGeneralData device, NiskoDeviceGeneralData device1) {
                return Long.compare(device.getmDeviceID(), device1.getmDeviceID());
            }
        });

        Log.e("getDeviceList", "Thread - " + Thread.currentThread().getId() + ", time end " +  System.currentTimeMillis());

        return returnDeviceList;
    }

    /**
     * Returns the devices in the chosen group that are absent from foundDevices, unsorted; the
     * match uses List.contains, so it depends on NiskoDeviceGeneralData.equals.
     */
    public List<NiskoDeviceGeneralData> getMissingDeviceList(boolean useMyDevicesOnly, List<NiskoDeviceGeneralData> foundDevices) {
        Log.e("getDeviceList", "Thread - " + Thread.currentThread().getId() + ", time start " +  System.currentTimeMillis());

        List<NiskoDeviceGeneralData> returnDeviceList = new ArrayList<>();
        if (useMyDevicesOnly) {
            for (UserDevice myDevice : MyDevices.getInstance().getMyDevices().values()){
                NiskoDeviceGeneralData niskoDevice = allDevicesMap.get(myDevice.getMak());
                if (niskoDevice != null) {
                    niskoDevice.mergeUserDevice(myDevice);
                    if (!foundDevices.contains(niskoDevice)) {
                        returnDeviceList.add(niskoDevice);
                    }
                }
            }
        }
        else {
            for (NiskoDeviceGeneralData device: allDevicesMap.values()){
                // Leaves out the user's own devices, the same split getDeviceList uses.
                if (!MyDevices.getInstance().isDeviceMyn(device.getMak()) && !foundDevices.contains(device)){
                    returnDeviceList.add(device);
                }
            }
        }

        Log.e("getDeviceList", "Thread - " + Thread.currentThread().getId() + ", time end " +  System.currentTimeMillis());

        return returnDeviceList;
    }

    private String getListAsCsv(){
        // Exports only the user's devices, already merged and sorted by ID.
        List<NiskoDeviceGeneralData> devices = getDeviceList(true);

        StringBuilder sb = new StringBuilder();

        sb.append(CsvWriterHelper.addStuff("mac"));
        sb.append(CsvWriterHelper.addStuff("name"));
        sb.append(CsvWriterHelper.addStuff("firstTimestamp"));
        sb.append(CsvWriterHelper.addStuff("firstRssi"));
        sb.append(CsvWriterHelper.addStuff("currentTimestamp"));
        sb.append(CsvWriterHelper.addStuff("currentRssi"));
        sb.append(CsvWriterHelper.addStuff("adRecord"));
        sb.append(CsvWriterHelper.addStuff("iBeacon"));
        // A line feed ends the header row and each data row.
        sb.append(Consts.NEW_LINE);

        for (NiskoDeviceGeneralData device : devices) {
            sb.append(CsvWriterHelper.addStuff(device.getMak()));
            sb.append(CsvWriterHelper.addStuff(device.getmInternNameDevice()));
            // The first and current columns take the same getUpdatedTime and getRssi values, so
            // each pair matches in every row.
            sb.append(CsvWriterHelper.addStuff(TimeFormatter.getIsoDateTime(device.getUpdatedTime())));
            sb.append(CsvWriterHelper.addStuff(device.getRssi()));
            sb.append(CsvWriterHelper.addStuff(TimeFormatter.getIsoDateTime(device.getUpdatedTime())));
            sb.append(CsvWriterHelper.addStuff(device.getRssi()));
            sb.append(CsvWriterHelper.addStuff(Utils.bytesToHex(device.getmRawData())));
            // The cast selects the String overload of addStuff.
            sb.append(CsvWriterHelper.addStuff((String) null));
            sb.append(Consts.NEW_LINE);
        }
        return sb.toString();
    }

    public void shareDataAsEmail(final Context context){

    }

    /**
     * Writes the whole string, flushes and closes in finally; an IOException is printed, not
     * thrown, and the returned writer is already closed, or null if it could not be opened.
     */
    private static FileWriter generateFile(File file, String fileDataToSaved) {
        FileWriter out = null;

        try {
            out = new FileWriter(file);
            out.append(fileDataToSaved);
            out.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }finally {
            if (out != null)
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }
        return out;
    }

    public void removeDevice (String mac){
        // Removes the entry from memory only; an unknown MAC is ignored.
        allDevicesMap.remove(mac);
    }
}
