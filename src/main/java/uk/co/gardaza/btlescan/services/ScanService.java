/*
 * Runs a background Bluetooth LE scan and processes only advertisements that pass
 * NiskoDeviceBLEProtocol.isNiskoDevice and the isDeviceMyn check on myDevices. The first
 * advertisement seen for each address is kept in the devices map, and later scans for that address
 * update it. Each matching advertisement may be forwarded over UDP at most once per 30 minutes per
 * device. A notification is raised when the device's status list changes or the stored data is
 * more than 10 minutes old. onCreate registers the Bluetooth state receiver, onStartCommand starts
 * scanning and onDestroy stops the scan and unregisters the receiver; all of them share the map,
 * the static adapter and the static context.
 */
package uk.co.gardaza.btlescan.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

import uk.co.gardaza.btlescan.Controllers.DeviceActivityController;
import uk.co.gardaza.btlescan.Entities.Consts;
import uk.co.gardaza.btlescan.Entities.MyDevices;
import uk.co.gardaza.btlescan.Entities.NiskoDeviceAdvData;
import uk.co.gardaza.btlescan.Entities.NiskoDeviceBLEProtocol;
import uk.co.gardaza.btlescan.Entities.NiskoDeviceGeneralData;
import uk.co.gardaza.btlescan.R;
import uk.co.gardaza.btlescan.activities.DeviceActivity;
import uk.co.gardaza.btlescan.util.StatusAlert;
import uk.co.gardaza.btlescan.util.UDPSender;
import uk.co.gardaza.btlescan.util.Utils;

public class ScanService extends  Service implements BluetoothAdapter.LeScanCallback {

    private static final String TAG = ScanService.class.getSimpleName();
    /**
     * Keyed by getMak(), with one entry per device. The first advertisement object stays in the
     * map and only its general data is replaced later, so the lastSent value survives updates. The
     * map is cleared when a scan starts, when the service is destroyed and when Bluetooth turns
     * off, which restarts both the send throttle and the status history.
     */
    private final HashMap<String,NiskoDeviceAdvData> devices = new HashMap<>();

    /**
     * Counts scan callbacks so that a GC can be requested on every 150th one.
     */
    private volatile int count;

    private String TICKER;

    /**
     * Static, so it outlives one service instance; it is filled lazily in onCreate or startScan.
     */
    private static BluetoothAdapter bluetoothAdapter;

    private static MyDevices myDevices;

    /**
     * 600000 ms is 10 minutes; stored data older than this is treated as a status change.
     */
    private static final Long TIME_TO_FORGET_STATUS = 600000L;
    /**
     * 1800000 ms is 30 minutes, the minimum gap between UDP sends for one device.
     */
    private static final Long TIME_BETWEEN_SENT = 1800000L;
    /**
     * One id is shared by the alert and alert-cancelled notifications, so each new notification
     * replaces the last one, and cancelNotification removes whichever is showing.
     */
    private static final int id = 42815;

    /**
     * Set once from the first instance's base context; later instances reuse it.
     */
    private static Context context;

    private boolean receiverRegistered = false;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started.
        return null;
    }

    @Override
    public void onCreate() {
        // When the flag is off the service does no setup and registers no receiver.
        if(!Consts.LOGGER_PERMISSION)
            return;

        super.onCreate();
        if(context==null)
            context=getBaseContext();
        if(bluetoothAdapter==null)
        {
            BluetoothManager bluetoothManager =
                    (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            bluetoothAdapter = bluetoothManager.getAdapter();
        }

        // Reloaded here and again in onStartCommand, so every start sees the current device list.
        myDevices = MyDevices.getNewInstance(context);
        TICKER= context.getString(R.string.ticker_stat_alert_change);
        Utils.saveToFile(Utils.formatedDateForTests(new Date()) + " Sevice Created context=" + context.toString() +  " scanCallback=" + this.toString(), Consts.NBLE_PATH_FOLDER, "service.txt");
        /// register the mReceiver to get the event of turnning on / off BLE hardware
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        // The receiver stops the scan when Bluetooth turns off and restarts it when Bluetooth
        // turns on.
        registerReceiver(mReceiver, filter);
        receiverRegistered = true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(!Consts.LOGGER_PERMISSION)
            return START_NOT_STICKY;
        myDevices = MyDevices.getNewInstance(context);
        startScan();
        Utils.saveToFile(Utils.formatedDateForTests(new Date()) + " Service Starting", Consts.NBLE_PATH_FOLDER, "service.txt");
        // START_STICKY asks the system to recreate the service if it is killed.
        return START_STICKY;
    }

    private synchronized void startScan()
    {
        // Clearing the map resets the per-device throttle and status history for the new scan.
        devices.clear();
        if(bluetoothAdapter==null)
        {
            BluetoothManager bluetoothManager =
                    (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            bluetoothAdapter = bluetoothManager.getAdapter();
        }
        // The service itself is the scan callback. A false result is only logged, not acted on.
        boolean result =  bluetoothAdapter.startLeScan(this);
        Utils.saveToFile(Utils.formatedDateForTests(new Date()) + " Scan starting\n" + myDevices.toString() + "\n scanCallback= " + this.toString() + " bluetoothAdapter=" + bluetoothAdapter.toString() + " start=" + String.valueOf(result)+ " context=" + context.toString(), Consts.NBLE_PATH_FOLDER, "service.txt");
        Log.e(TAG, "START scan service");
    }
    @Override
    public void onDestroy() {
        // stopLeScan must receive the same callback instance that was given to startLeScan, which
        // here is this.
        if(bluetoothAdapter!=null)
            bluetoothAdapter.stopLeScan(this);

        synchronized (this) {
            devices.clear();
        }
        if(receiverRegistered)
            unregisterReceiver(mReceiver);
        Utils.saveToFile(Utils.formatedDateForTests(new Date()) + " Sevice Destroyed\n", Consts.NBLE_PATH_FOLDER, "service.txt");
        super.onDestroy();
    }

    /**
     * Filters the device, records it, throttles the UDP send, then decides whether to notify.
     * Every exit point appends a line to service.txt that says which branch was taken.
     */
    public synchronized void onScanResult(final BluetoothDevice device,int rssi, byte[] scanRecord )
    {
        Log.e(TAG,"onScanResult called By Thec");

        ++count;
        if ((count % 150) == 0) {
            Utils.runGC(TAG);
        }
        String logLine = Utils.formatedDateForTests(new Date()) + " " + device.getAddress() + " ";


        // Advertisements from other devices end here without touching the map.
        if(!NiskoDeviceBLEProtocol.isNiskoDevice(device)) {
            Utils.saveToFile(logLine + "Is Not NBLE device", Consts.NBLE_PATH_FOLDER, "service.txt");
            return;
        }
        if(!myDevices.isDeviceMyn(device.getAddress()))
        {
            Utils.saveToFile(logLine + "is Not My Device", Consts.NBLE_PATH_FOLDER, "service.txt");
            return;
        }
        NiskoDeviceAdvData broadCastData = new NiskoDeviceAdvData(new NiskoDeviceGeneralData
                (device.getAddress(),scanRecord),rssi);
        logLine+="Is My Device meterId="+broadCastData.getNiskoDeviceGeneralData().getmDeviceID() + " ";

        //gets in a devices list, so filter only changes are notify
        addToDevicesList(broadCastData);

        // addToDevicesList has just run, so this lookup always finds an entry. On the first
        // sighting the entry is broadCastData itself, so the status comparison below compares the
        // data with itself and only the age test can report a change.
        NiskoDeviceAdvData old = devices.get(broadCastData.getNiskoDeviceGeneralData().getMak());
        // For example, with lastSent at 1,000,000 ms a send happens once the current time passes
        // 2,800,000 ms.
        if(isToBroadCastData(old))
        {
            logLine+="need to be broadcast ";
            UDPSender.sendUDPMessage(NiskoDeviceBLEProtocol.convertToRawDataForBroacast(broadCastData),
                    "meter-server.example",Consts.PORT_TO_BROADCAST," MeterId=" + old.getNiskoDeviceGeneralData().getmDeviceID());
            // The time is stored on the map entry, not on the new object, so it is kept for later
            // scans.
            old.setLastSent(System.currentTimeMillis());
        }
        else{
            logLine+="skip broadcast ";
        }

        //put the last data for this specific meter
        boolean isChanged = isStatusChanged(old, broadCastData);
        // Only the general data is swapped, so the entry keeps its lastSent value.
        old.setNiskoDeviceGeneralData(broadCastData.getNiskoDeviceGeneralData());

        if(!isChanged)
        {
            Utils.saveToFile(logLine + "no need to notify ", Consts.NBLE_PATH_FOLDER, "service.txt");
            return ;
        }
        Utils.saveToFile(logLine + "should notify ", Consts.NBLE_PATH_FOLDER, "service.txt");

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // A non-empty status list raises an alert notification; an empty one raises an
        // alert-cancelled notification under the same id.
        if(broadCastData.getNiskoDeviceGeneralData().getmMeterStatus().size()!=0)
        {
            builder.setSmallIcon(R.drawable.weather);
            builder.setTicker(TICKER);
            builder.setWhen(System.currentTimeMillis());
            builder.setContentTitle(context.getString(R.string.noti_alert_at) + broadCastData.getNiskoDeviceGeneralData().getmDeviceID());
            builder.setContentText(context.getString(R.string.noti_please_check_alert_at)+broadCastData.getNiskoDeviceGeneralData().getmDeviceID());
            builder.setSound(getUriSoundAlarm());
            Notification notification = builder.build();
            notification.flags |= Notification.FLAG_AUTO_CANCEL | Notification.FLAG_INSISTENT;
            nm.notify(id, notification);
        }
        else {
            builder.setSmallIcon(R.drawable.weather);
            builder.setTicker(TICKER);
            builder.setWhen(System.currentTimeMillis());
            builder.setContentTitle(context.getString(R.string.noti_alert_canceled_at) + broadCastData.getNiskoDeviceGeneralData().getmDeviceID());
            builder.setContentText(broadCastData.getNiskoDeviceGeneralData().getmDeviceID() + context.getString(R.string.noti_cancel_alert));
            builder.setSound(getUriSoundAlarm());
            Notification notification = builder.build();
            notification.flags |= Notification.FLAG_AUTO_CANCEL | Notification.FLAG_INSISTENT;

            nm.notify(id, notification);
        }

        // Hands the stop-alert overlay to the controller, which decides when and where it runs.
        DeviceActivityController.getController().setUIOperation(getShowStopAlert());
        Log.e("scan service", Arrays.toString(scanRecord));

    }

    /**
     * True once more than TIME_BETWEEN_SENT has passed since the last send recorded on this entry.
     */
    private boolean isToBroadCastData(NiskoDeviceAdvData old) {
        return old.getLastSent() + TIME_BETWEEN_SENT <
                System.currentTimeMillis();
    }

    /**
     * Inserts only when the address is absent and never replaces an existing entry.
     */
    private void addToDevicesList(NiskoDeviceAdvData niskoDeviceAdvData) {
        NiskoDeviceAdvData old = devices.get(niskoDeviceAdvData.getNiskoDeviceGeneralData().getMak());
        if(old == null)
            devices.put(niskoDeviceAdvData.getNiskoDeviceGeneralData().getMak(),niskoDeviceAdvData);

    }

    /**
     * Reports a change when the old data is more than 10 minutes old, or when the two status lists
     * differ. For example, data updated at t and compared at t+700000 counts as expired even if
     * the statuses match.
     */
    private boolean isStatusChanged(NiskoDeviceAdvData old,NiskoDeviceAdvData newData)
    {
        boolean timeExpired = false;
        boolean statsDifferent = false;

        if(old.getNiskoDeviceGeneralData().getUpdatedTime() + TIME_TO_FORGET_STATUS < System.currentTimeMillis())
            timeExpired = true;

        // The size check catches most differences cheaply; the StatToString comparison catches
        // lists of equal size with different contents.
        if(newData.getNiskoDeviceGeneralData().getmMeterStatus().size() != old.getNiskoDeviceGeneralData().getmMeterStatus().size() ||
                !StatusAlert.StatToString(old.getNiskoDeviceGeneralData().getmMeterStatus()).equals(StatusAlert.StatToString(newData.getNiskoDeviceGeneralData().getmMeterStatus())))
            statsDifferent = true;

        return timeExpired || statsDifferent;
    }


    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // A missing extra gives ERROR, which matches neither case, so the intent is
                // ignored.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        Log.e(TAG, "get event BluetoothAdapter.STATE_OFF at " + System.currentTimeMillis());
                        // must stop scan as soon as BLE hardware is turned off
                        Utils.saveToFile(Utils.formatedDateForTests(new Date()) + " Stop scanning\n", Consts.NBLE_PATH_FOLDER, "service.txt");

                        BluetoothManager bluetoothManager =
                                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                        // Gets the adapter fresh from the system rather than from the static
                        // field, and stops with this same callback instance.
                        bluetoothManager.getAdapter().stopLeScan(ScanService.this);
                        // Clearing here means throttling and status tracking start over when
                        // Bluetooth returns.
                        synchronized (ScanService.this) {
                            devices.clear();
                        }
                        break;
                    case BluetoothAdapter.STATE_ON:
                        Log.e(TAG, "get event BluetoothAdapter.STATE_ON at " + System.currentTimeMillis());
                        // start the scanning as soon as BLE hardware is turned on
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                startScan();
                            }
                        }).start();
                        break;
                }
            }
        }
    };


    /**
     * The returned runnable does nothing if no DeviceActivity is registered. Otherwise it adds a
     * padded red stop-alert button to that activity's root view. Clicking the button cancels the
     * notification and removes only its own frame, so repeated alerts can stack several frames.
     */
    private Runnable getShowStopAlert()
    {
        return new Runnable() {
            @Override
            public void run() {

                final DeviceActivity registered = DeviceActivityController.getController().getDeviceActivityRegistered();
                if(registered==null)
                    return;

                final ViewGroup view = (ViewGroup) registered
                        .getWindow().getDecorView().getRootView();

                FrameLayout frameLayout = new FrameLayout(context);

                FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT);
                frameLayoutParams.gravity = Gravity.CENTER_VERTICAL | Gravity.START;
                frameLayout.setLayoutParams(frameLayoutParams);

                final Button button = new Button(context);
                button.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));
                frameLayout.setPadding(30,30,30,30);
                button.setText(R.string.stop_alert);
                button.setTextSize(11);
                button.setBackgroundResource(R.drawable.circle_red_draw);
                button.setTextColor(Color.BLACK);
                button.setTypeface(null, Typeface.BOLD);

                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        cancelNotification(context);
                        view.removeView(frameLayout);
                    }
                });

                frameLayout.addView(button);
                view.addView(frameLayout);

            }
        };
    }



    private Uri getUriSoundAlarm()
    {
        // Builds an android.resource URI from the package name and the alarm's raw resource id.
        return Uri.parse("android.resource" +
                "://" + context.getPackageName() + "/"
                + R.raw.alarm);
    }

    /**
     * Static, so other components can cancel the notification; it uses the shared id.
     */
    public static void cancelNotification(Context ctx) {

        NotificationManager nMgr = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        nMgr.cancel(id);
    }

    @Override
    public void onLeScan(BluetoothDevice device, int i, byte[] bytes) {
        Log.e(TAG,"onLeCalled By Thec");
        onScanResult(device,i,bytes);
    }
}
