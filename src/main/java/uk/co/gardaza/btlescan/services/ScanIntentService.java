/*
 * Runs a background Android service that scans for BLE devices, keeps only devices whose address
 * is in a set of followed addresses, and tracks each one's latest advertised data in a map keyed
 * by address. Scan results from the batch callback and from the legacy per-device callback both
 * reach the synchronized onScanResult. That method decides whether to send the raw advertisement
 * over UDP, which it does at most once per thirty-minute window per device. It also decides
 * whether to raise an insistent alarm notification and open StopAlertActivity. A broadcast
 * receiver stops or restarts scanning when Bluetooth is switched off or on. When the network comes
 * back, it uploads the saved meter passwords.
 */
package uk.co.gardaza.btlescan.services;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import uk.co.gardaza.btlescan.Entities.Consts;
import uk.co.gardaza.btlescan.Entities.MyDevices;
import uk.co.gardaza.btlescan.Entities.NiskoDeviceAdvData;
import uk.co.gardaza.btlescan.Entities.NiskoDeviceBLEProtocol;
import uk.co.gardaza.btlescan.Entities.NiskoDeviceGeneralData;
import uk.co.gardaza.btlescan.Entities.UserDevice;
import uk.co.gardaza.btlescan.R;
import uk.co.gardaza.btlescan.activities.StopAlertActivity;
import uk.co.gardaza.btlescan.database.SharedPreferencesManager;
import uk.co.gardaza.btlescan.util.BLEUtils;
import uk.co.gardaza.btlescan.util.Delayer;
import uk.co.gardaza.btlescan.util.UDPSender;
import uk.co.gardaza.btlescan.util.Utils;
import uk.co.gardaza.btlescan.util.WEBUtils;

public class ScanIntentService extends Service implements BluetoothAdapter.LeScanCallback {

    private final static String TAG = ScanIntentService.class.getSimpleName();
    /**
     * Fixed notification id. Each new alert replaces the previous notification, and
     * cancelNotification removes it by this same id.
     */
    private static final int id = 42815;
    private static final Long TIME_TO_FORGET_STATUS = 3600000L;
    /**
     * Minimum gap between UDP sends per device: 1,800,000 ms, which is 30 minutes.
     */
    private static final Long TIME_BETWEEN_SENT = 1800000L;
    /**
     * Latest advertisement per followed device, keyed by address. It is cleared whenever scanning
     * restarts or Bluetooth turns off, so the next sighting of a device counts as a first sighting
     * again.
     */
    private final HashMap<String, NiskoDeviceAdvData> devices = new HashMap<>();
    /**
     * Addresses to follow. onStartCommand rebuilds it on every call, and onScanResult drops any
     * device not in it.
     */
    private final HashSet<String> myDevices = new HashSet<>();
    private boolean sendData = false;
    private boolean receiverRegistered = false;
    private HashMap<String, byte[]> advs = new HashMap<>();
    private String TICKER;
    /**
     * Counts scan results for the periodic GC request. It is only incremented inside the
     * synchronized onScanResult.
     */
    private volatile int count;


    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // check of change of bluetooth state
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // Defaults to ERROR when the extra is missing, and no case matches it, so such an
                // intent is ignored.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                        BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        Log.e(TAG, "get event BluetoothAdapter.STATE_OFF at " + System.currentTimeMillis());
                        Utils.saveToFile(Utils.formatedDateForTests(new Date()) + " Stop scanning\n", Consts.NBLE_PATH_FOLDER, "service.txt");
                        ((BluetoothManager) getBaseContext().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().stopLeScan(ScanIntentService.this);
                        synchronized (ScanIntentService.this) {
                            devices.clear();
                        }
                        break;
                    case BluetoothAdapter.STATE_ON:
                        Log.e(TAG, "get event BluetoothAdapter.STATE_ON at " + System.currentTimeMillis());

                        // start new scan
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                startScan();
                            }
                        }).start();
                        break;
                }
            }
            // change of net state
            else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                Log.e(TAG, "get event Connectivity.CHANGED at " + System.currentTimeMillis());
                if (WEBUtils.isOnline(getApplicationContext())) {
                    for (UserDevice ud : MyDevices.getInstance().getMyDevices().values()) {
                        // Uploads only devices marked to be saved whose password differs from
                        // 0xFFFF. The meter id is derived from the device's address.
                        if (ud.isShouldBeSaved() && ud.getPassword() != 0xFFFF)
                            WEBUtils.UploadMeterPassword(SharedPreferencesManager.getUser(getApplicationContext()), String.valueOf(NiskoDeviceBLEProtocol.getMeterIdFromMAK(ud.getMak())), String.valueOf(ud.getPassword()), ud.getMak());
                    }
                }
            }
        }
    };


    // Device scan callback for Lolipop or above
    private final ScanCallback scanCallback = new ScanCallback() {

        @Override
        @TargetApi(21)
        public void onScanResult(int callbackType, ScanResult result) {
            // Single results are only logged here. Devices are processed only through
            // onBatchScanResults.
            Log.e("onScanResult", "Thread - " + Thread.currentThread().getId());
        }

        @Override
        public void onBatchScanResults(final List<ScanResult> results) {

            // Hands the batch to a Delayer with zero delay, so the callback thread returns while
            // each result is processed one by one through the service's onScanResult.
            new Delayer(new Runnable() {
                @Override
                @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
                public void run() {
                    Log.e("onBatchScanResults", "results count service = " + results.size() + "Thread - " + Thread.currentThread().getId() + "," + System.currentTimeMillis());
                    for (ScanResult r : results) {
                        // getScanRecord() may be null for some results; those are skipped.
                        if (r.getScanRecord() != null)
                            ScanIntentService.this.onScanResult(r.getDevice(), r.getRssi(), r.getScanRecord().getBytes());
                    }
                }
            }, 0, "onBatchScanResults").startInFutur();


        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
        }
    };


    public ScanIntentService() {
    }

    @Override
    public void onCreate() {

        // When LOGGER_PERMISSION is off, init is skipped. The receiver is then never registered,
        // receiverRegistered stays false, and onDestroy does not unregister it.
        if (!Consts.LOGGER_PERMISSION) return;

        // A failure in init is written to service.txt instead of crashing the service. If
        // registerReceiver throws, receiverRegistered stays false.
        try {
            init();
        } catch (Exception e) {
            Utils.saveToFile(Utils.formatedDateForTests(new Date()) + " Error in init()=" + Arrays.toString(e.getStackTrace()) + "\n" + e.getMessage(), Consts.NBLE_PATH_FOLDER, "service.txt");
        }

    }

    public void init() {

        TICKER = getBaseContext().getString(R.string.ticker_stat_alert_change);

        Utils.saveToFile(Utils.formatedDateForTests(new Date()) + " Service Created context=" + getBaseContext().toString() + " scanCallback=" + toString(), Consts.NBLE_PATH_FOLDER, "service.txt");

        final IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(mReceiver, filter);                // registering the bluetooth change receiver
        receiverRegistered = true;

    }


    @Override
    public synchronized int onStartCommand(Intent intent, int flags, int startId) {
        // The same flag check as in onCreate. Without it the service does nothing and asks not to
        // be restarted.
        if (!Consts.LOGGER_PERMISSION) return START_NOT_STICKY;

        Log.e("onStartCommand", "Thread   " + Thread.currentThread().getId());
        Utils.saveToFile(Utils.formatedDateForTests(new Date()) + " onStartCommand starting  ", Consts.NBLE_PATH_FOLDER, "service.txt");

        try {
            // A one-slot array is passed to toArray below. With an empty hash set it comes back as
            // a single null element, which the loop then skips.
            String[] arr = new String[1];

            // Clears the followed addresses so that each start command replaces the filter instead
            // of adding to it.
            myDevices.clear();
            if (intent != null && intent.hasExtra("FILTER")) {

                arr = intent.getStringArrayExtra("FILTER");
                Log.e(TAG, "filter from Intent " + Arrays.toString(arr));
                Utils.saveToFile(Utils.formatedDateForTests(new Date()) + " onStartCommand from intent arr=" + Arrays.toString(arr), Consts.NBLE_PATH_FOLDER, "service.txt");

            } else {

                // This path is also taken when the system restarts the sticky service with a null
                // intent, so the followed devices are then read from the stored device list.
                HashSet<String> hs = MyDevices.getMynMakHashset(getBaseContext());
                arr = hs.toArray(arr);
                Log.e(TAG, "filter from MyDevices " + Arrays.toString(arr));
                Utils.saveToFile(Utils.formatedDateForTests(new Date()) + " onStartCommand from My Devices arr=" + Arrays.toString(arr), Consts.NBLE_PATH_FOLDER, "service.txt");

            }

            if (arr != null) {
                for (String mak : arr) {
                    // Null or empty entries are dropped. For example, {"", "AA:BB"} adds only
                    // "AA:BB".
                    if (mak != null && !mak.isEmpty()) {
                        Log.e(TAG + " MAK", mak);
                        myDevices.add(mak);
                    }
                }
            }

            startScan();

        } catch (Exception e) {
            Utils.saveToFile(Utils.formatedDateForTests(new Date()) + " Error in onStartCommand()=" + Arrays.toString(e.getStackTrace()) + "\n" + e.getMessage(), Consts.NBLE_PATH_FOLDER, "service.txt");
        }

        // START_STICKY makes the system recreate the service after it is killed. The later call
        // arrives with a null intent.
        return START_STICKY;

    }

    private synchronized void startScan() {

        // Emptying the map makes every followed device that still reports alerts notify again
        // after each scan restart.
        devices.clear();
        new Delayer(new Runnable() {
            @Override
            public void run() {
                BLEUtils.startScan(ScanIntentService.this, scanCallback, 3000);
            }
        }, 0, "scanintent start scan").startInFutur();

        Utils.saveToFile(Utils.formatedDateForTests(new Date()) + " Scan starting.  MyDevices=" + myDevices.toString(), Consts.NBLE_PATH_FOLDER, "service.txt");
        Log.e(TAG, "START scan service Thread " + Thread.currentThread().getId() + Thread.currentThread().getName() + Thread.currentThread().getContextClassLoader().toString());

    }

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        return null;
    }


    @Override
    public void onDestroy() {

        // Stop the BLE Scan
        try {
            // Stopping the scan is wrapped so that a failure there still lets the map be cleared,
            // the receiver be unregistered and the destroy be logged.
            BLEUtils.stopScan(this, scanCallback);
        } catch (Exception exc) {
            exc.printStackTrace();
        }

        // clear devices
        synchronized (this) {
            devices.clear();
        }

        // unregister receiver
        if (receiverRegistered) unregisterReceiver(mReceiver);


        Utils.saveToFile(Utils.formatedDateForTests(new Date()) + " Service Destroyed\n", Consts.NBLE_PATH_FOLDER, "service.txt");

        super.onDestroy();
    }

    /**
     * Synchronized because it is reached from the batch Delayer, from the legacy callback and
     * while the receiver clears the map. All of them share devices, advs and count.
     */
    public synchronized void onScanResult(BluetoothDevice device, int rssi, byte[] scanRecord) {


        // Every 150th scan result, counted across all callers, triggers a GC request.
        if (++count % 150 == 0) {
            Utils.runGC(TAG);
        }

        String outLine = Utils.formatedDateForTests(new Date()) + " " + device.getAddress() + " " + device.getName() + " ";

        // only nisko devices
        if (!NiskoDeviceBLEProtocol.isNiskoDevice(device)) {
            Utils.saveToFile(outLine + "Is Not NBLE device", Consts.NBLE_PATH_FOLDER, "service.txt");
            return;
        }

        // Device not in my devices
        if (!myDevices.contains(device.getAddress())) {
            Utils.saveToFile(outLine + "is Not My Device", Consts.NBLE_PATH_FOLDER, "service.txt");
            return;
        }

        advs.put(device.getAddress(), scanRecord);
        NiskoDeviceGeneralData ndgd = new NiskoDeviceGeneralData(device.getAddress(), scanRecord);
        NiskoDeviceAdvData adv = new NiskoDeviceAdvData(ndgd, rssi);

        outLine += "Is My Device " + "meterId=" + adv.getNiskoDeviceGeneralData().getmDeviceID() + " ";

        boolean shouldNotify = false;

        // first sighting of the device while it reports alerts
        if (addToDevicesListForFirstTime(adv) && adv.getNiskoDeviceGeneralData().getmMeterStatus().size() > 0) {
            shouldNotify = true;
        }

        // try to decide if broadcast device status.
        NiskoDeviceAdvData nda = devices.get(adv.getNiskoDeviceGeneralData().getMak());
        if (isToBroadcastData(nda)) {
            outLine += "need to be broadcast ";
            // Sends the new advertisement but stamps lastSent on the stored entry. Because the
            // stored object is kept across sightings, the thirty-minute window is tracked per
            // device.
            UDPSender.sendUDPMessage(NiskoDeviceBLEProtocol.convertToRawDataForBroacast(adv), "udp-collector.example", Consts.PORT_TO_BROADCAST, " MeterId=" + nda.getNiskoDeviceGeneralData().getmDeviceID());
            nda.setLastSent(System.currentTimeMillis());
        } else {
            outLine += "skip broadcast ";
        }


        // Old device new Status
        if (isStatusChanged(nda, adv)) {
            shouldNotify = true;
        }

        // Keeps the stored object, along with its lastSent, and swaps in the newest general data.
        // The next comparison is therefore against this sighting.
        nda.setNiskoDeviceGeneralData(adv.getNiskoDeviceGeneralData());

        if (!shouldNotify) {
            outLine += "no need to notify ";
            Utils.saveToFile(outLine, Consts.NBLE_PATH_FOLDER, "service.txt");
            return;               // Don't notify
        } else {
            outLine += "should notify for " + nda.getNiskoDeviceGeneralData().getStatusNumber() + " ";
        }


        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getBaseContext());
        NotificationManager mNotifyMgr =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // A status change to an empty status list still reaches this point but raises no alarm. It
        // only logs "Alerts Stop".
        if (adv.getNiskoDeviceGeneralData().getmMeterStatus().size() != 0) {

            // [1] Build Notification
            mBuilder.setSmallIcon(R.drawable.weather);
            mBuilder.setTicker(TICKER);
            mBuilder.setWhen(System.currentTimeMillis());
            mBuilder.setContentTitle(getBaseContext().getString(R.string.noti_alert_at) + adv.getNiskoDeviceGeneralData().getmDeviceID());
            mBuilder.setContentText(getBaseContext().getString(R.string.noti_please_check_alert_at) + adv.getNiskoDeviceGeneralData().getmDeviceID());
            mBuilder.setWhen(System.currentTimeMillis());

            // [2] set alarm
            Uri alarmSound = getUriSoundAlarm();
            mBuilder.setSound(alarmSound);
            Notification notification = mBuilder.build();
            // FLAG_INSISTENT repeats the sound until the notification is cancelled.
            // FLAG_AUTO_CANCEL removes it when the user taps it.
            notification.flags |= Notification.FLAG_AUTO_CANCEL | Notification.FLAG_INSISTENT;

            // [3] Notify
            mNotifyMgr.notify(id, notification);

            // well write alarm status to log file
            outLine += adv.getNiskoDeviceGeneralData().getStatusAsString();

            // [4] Launch stop alert activity
            Intent dialogIntent = new Intent(this, StopAlertActivity.class);
            // Needed because the activity is started from a service context rather than from an
            // activity.
            dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            dialogIntent.putExtra("MAK_EXTRA", device.getAddress());
            dialogIntent.putExtra("METERID_EXTRA", String.valueOf(adv.getNiskoDeviceGeneralData().getmDeviceID()));
            dialogIntent.putExtra("ALERTS_EXTRA", adv.getNiskoDeviceGeneralData().getStatusAsString());

            startActivity(dialogIntent);

        } else {
            outLine += "Alerts Stop";
        }

        Utils.saveToFile(outLine, Consts.NBLE_PATH_FOLDER, "service.txt");
        Log.e(TAG, Arrays.toString(scanRecord));

    }

    private boolean isToBroadcastData(NiskoDeviceAdvData nda) {

        // True only once the window has passed. For example, with lastSent = 1,000,000 the next
        // send happens when the current time exceeds 2,800,000 ms.
        return (nda.getLastSent() + TIME_BETWEEN_SENT) < System.currentTimeMillis();

    }

    /**
     * Returns true only when the address was absent and the new advertisement has just been
     * stored. An existing entry is left untouched.
     */
    private boolean addToDevicesListForFirstTime(NiskoDeviceAdvData adv) {
        final String key = adv.getNiskoDeviceGeneralData().getMak();
        if (!devices.containsKey(key)) {
            devices.put(key, adv);
            return true;
        }
        return false;
    }

    private boolean isStatusChanged(NiskoDeviceAdvData oldDevice, NiskoDeviceAdvData newDevice) {
        // need to return false if the device are the same
        if (oldDevice == newDevice) return false;

        // if Different status
        return (newDevice.getNiskoDeviceGeneralData().getStatusNumber() != oldDevice.getNiskoDeviceGeneralData().getStatusNumber());
    }

    private Uri getUriSoundAlarm() {
        // Builds an android.resource URI from the package name and the raw alarm resource id, so
        // the sound comes from the app's own resources.
        return Uri.parse("android.resource://" + getBaseContext().getPackageName() + "/" + R.raw.alarm);
    }

    public static void cancelNotification(Context ctx) {
        NotificationManager nMgr = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        nMgr.cancel(id);
    }

    /**
     * Gives the holder of the binder direct access to the running service instance.
     */
    public class LocalBinder extends Binder {
        public ScanIntentService getService() {
            return ScanIntentService.this;
        }
    }

    @Override
    public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
        Log.e(TAG, "Thread scan in intent " + Thread.currentThread().getName());
        // Legacy scan results go through the same filtering and notification path as batch
        // results.
        onScanResult(device, rssi, scanRecord);
    }


}
