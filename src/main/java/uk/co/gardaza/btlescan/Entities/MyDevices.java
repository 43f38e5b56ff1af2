/*
 * Keeps the user's own devices as a map from MAK to UserDevice, persisted as one JSON array under
 * the MY_DEVICES preference key. getInstance shares one copy built from App's context, while
 * getNewInstance and getMynMakHashset read a fresh copy from storage, so they miss changes made
 * with addDevice(false, ...). Writes go through store, which deletes the key when the map is
 * empty. Removing devices also removes their cached models from DBHelper.
 */
package uk.co.gardaza.btlescan.Entities;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.HashSet;

import uk.co.gardaza.btlescan.Controllers.App;
import uk.co.gardaza.btlescan.DB.DBHelper;
import uk.co.gardaza.btlescan.database.SharedPreferencesManager;

public class MyDevices {
    private final HashMap<String, UserDevice> myDevicesMap;
    private static final String MY_DEVICES = "MY_DEVICES";
    private static MyDevices myDevices;

    public static HashSet<String> getMynMakHashset(Context context) {
        final HashSet<String> filter = new HashSet<>();
        for (final String str : getNewInstance(context).myDevicesMap.keySet()) {
            filter.add(str);
        }
        return filter;
    }

    public static MyDevices getNewInstance(Context context) {
        return new MyDevices(context);
    }

    public MyDevices(Context context) {
        this.myDevicesMap = new HashMap<>();
        final Gson gson = new Gson();
        final String devices = SharedPreferencesManager.getStringByKey(context, MY_DEVICES);
        // With no saved value, Gson yields null and the map starts empty; a later device with the
        // same MAK overwrites an earlier one.
        final UserDevice[] devicesFromJSON = gson.fromJson(devices, UserDevice[].class);

        if (devicesFromJSON != null)
        {
            for (final UserDevice device : devicesFromJSON) {
                if (device != null) {
                    myDevicesMap.put(device.getMak(), device);
                }
            }
        }
        removeEmptyDevices();
    }

    private MyDevices() {
        this(App.getContext());
    }

    /**
     * Drops entries keyed by an empty string or by null, which HashMap allows.
     */
    private void removeEmptyDevices() {
        if (this.myDevicesMap == null || myDevicesMap.size() == 0)
            return;
        this.myDevicesMap.remove("");
        this.myDevicesMap.remove(null);
    }

    public static MyDevices getInstance() {
        if (myDevices == null) {
            myDevices = new MyDevices();
        }
        return myDevices;
    }

    public boolean isDeviceMyn(String mak) {
        return myDevicesMap.containsKey(mak);
    }

    /**
     * A null array clears the map and deletes the key. Otherwise each MAK is added as a bare
     * UserDevice, which replaces any existing entry with that MAK and keeps all other entries.
     */
    public boolean setFilterDevices(String[] MAKs, Context context) {
        if (MAKs == null) {
            this.myDevicesMap.clear();
            return SharedPreferencesManager.removeByKey(context, MY_DEVICES);
        }
        String tempMAK;
        for (int i = 0; i < MAKs.length; i++) {
            tempMAK = MAKs[i];
            myDevicesMap.put(tempMAK, new UserDevice(tempMAK));
        }
        removeEmptyDevices();
        return store();
    }


    public boolean addDeviceToMyn(String mak) {
        myDevicesMap.put(mak, new UserDevice(mak));
        return store();
    }

    private boolean store() {
        if (myDevicesMap.size() == 0)
            return SharedPreferencesManager.removeByKey(App.getContext(), MY_DEVICES);
        else
            return SharedPreferencesManager.writeKeyValue(App.getContext(), MY_DEVICES, new Gson().toJson(myDevicesMap.values()));
    }

    public HashMap<String, UserDevice> getMyDevices() {
        return myDevicesMap;
    }


    /**
     * With store false, the && skips store() and the method returns false even though the map
     * changed.
     */
    public boolean addDevice(boolean store, UserDevice newDevice) {
        Log.e("MY DEVICES", "add " + newDevice.getMak());
        myDevicesMap.put(newDevice.getMak(), newDevice);
        return store && store();
    }

    /**
     * Also drops the device's cached model through DBHelper, then saves the shortened list.
     */
    public void removeDevice(String mak) {
        myDevicesMap.remove(mak);
        DBHelper.getInstance().remove(mak);
        store();
    }

    public void cleanup() {
        myDevicesMap.clear();
        DBHelper.getInstance().cleanup();
        store();
    }

    public UserDevice getDevice(String mak) {
        return myDevicesMap.get(mak);
    }

    @Override
    public String toString() {
        return "MyDevices{" +
                "myDevicesMap=" + myDevicesMap +
                '}';
    }

    /**
     * The MAK must already be in the map; otherwise get returns null and this throws
     * NullPointerException.
     */
    public void changePasswordDevice(String mak, int password, boolean doSave) {
        myDevicesMap.get(mak).setShouldBeSaved(doSave);
        myDevicesMap.get(mak).setPassword(password);
        store();
    }

    /**
     * The new device is marked to be saved only when doSave is true and the password differs from
     * the current one, so doSave true with an unchanged password gives false. The MAK must already
     * be present.
     */
    public UserDevice changeUserDevice(String mak, String name, int password, boolean doSave) {
        final UserDevice newDevice = new UserDevice(mak, name, password);
        newDevice.setShouldBeSaved(doSave && password != myDevicesMap.get(mak).getPassword());
        myDevicesMap.put(mak, newDevice);
        store();
        return newDevice;
    }
}
