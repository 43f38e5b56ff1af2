/*
 * Caches a NiskoDeviceModel per device MAC in memory and mirrors each one as JSON in shared
 * preferences under the key "_id" plus the MAC. The single instance loads on first use and keeps
 * only stored models that are fresh and whose MAC is in MyDevices; all others are deleted from
 * storage. update and remove change the map and storage together, while getDB hands out the live
 * map, whose direct edits are not written back.
 */
package uk.co.gardaza.btlescan.DB;

import android.util.Log;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import uk.co.gardaza.btlescan.Controllers.App;
import uk.co.gardaza.btlescan.Entities.Consts;
import uk.co.gardaza.btlescan.Entities.MyDevices;
import uk.co.gardaza.btlescan.Entities.NiskoDeviceModel;
import uk.co.gardaza.btlescan.database.SharedPreferencesManager;

public class DBHelper {
    private final Map<String, NiskoDeviceModel> db;
    private static DBHelper dbHelper;
    public static final String _id = "_id";


    private DBHelper() {
        this.db = new HashMap<>();
        this.db.clear();
        retrieveDataFromStorage();
    }

    public static DBHelper getInstance() {
        if (dbHelper == null)
            dbHelper = new DBHelper();

        return dbHelper;
    }

    private void retrieveDataFromStorage() {
        Map<String, ?> allEntries = SharedPreferencesManager.getAllEntries();

        MyDevices myDevices = MyDevices.getInstance();


        for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
            if (entry.getKey().startsWith(_id)) {
                Log.e("map values", entry.getKey());
                final Gson gson = new Gson();
                final NiskoDeviceModel niskoDeviceModel = gson.fromJson(entry.getValue().toString(),
                        NiskoDeviceModel.class);
                // An entry survives only if now minus its updated time is at most
                // TIME_TO_FORGET_FROM_DB milliseconds and MyDevices knows its MAC; failing either
                // test deletes the stored key.
                if ((System.currentTimeMillis() - niskoDeviceModel
                        .getNiskoDeviceGeneralData().getUpdatedTime()) <= Consts.TIME_TO_FORGET_FROM_DB &&
                        myDevices.getDevice(niskoDeviceModel.getNiskoDeviceGeneralData().getMak()) != null) {
                    // The map key comes from the stored key, so "_idAA:BB:CC:DD:EE:FF" becomes
                    // "AA:BB:CC:DD:EE:FF".
                    db.put(generateMACFromKey(entry.getKey()), niskoDeviceModel);
                } else {
                    SharedPreferencesManager.removeByKey(App.getContext(), entry.getKey());
                }
            }
        }
    }

    public Map<String, NiskoDeviceModel> getDB() {
        return db;
    }

    public static String generateKeyFromMAC(String key) {
        return _id + key;
    }

    /**
     * Removes every occurrence of "_id", not just the prefix.
     */
    public static String generateMACFromKey(String key) {
        return key.replace(_id, "");
    }

    public void update(NiskoDeviceModel niskoDeviceModel) {
        Log.e("DB", "put " + niskoDeviceModel.getNiskoDeviceGeneralData().getMak());
        db.put(niskoDeviceModel.getNiskoDeviceGeneralData().getMak(), niskoDeviceModel);
        store(niskoDeviceModel);
    }

    private void store(NiskoDeviceModel niskoDeviceModel) {
        SharedPreferencesManager.writeKeyValue(App.getContext(),
                generateKeyFromMAC(niskoDeviceModel.getNiskoDeviceGeneralData().getMak()),
                new Gson().toJson(niskoDeviceModel));
    }

    public void remove(String mak) {
        db.remove(mak);
        SharedPreferencesManager.removeByKey(App.getContext(), generateKeyFromMAC(mak));
    }

    public boolean exist(String mak) {
        return db.containsKey(mak);
    }

    /**
     * Deletes the stored key of each MAC in the map, then empties the map.
     */
    public void cleanup() {
        for (String k : db.keySet()) {
            SharedPreferencesManager.removeByKey(App.getContext(), generateKeyFromMAC(k));
        }
        db.clear();
    }
}
