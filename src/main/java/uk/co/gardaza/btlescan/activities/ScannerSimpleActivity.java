/*
 * Lists nearby Bluetooth LE devices that pass both NiskoDeviceBLEProtocol checks (isNiskoDevice
 * and isValve), and returns the tapped device's getMak() text to the caller as the "result" extra
 * with RESULT_OK. Scanning starts in onResume and stops in onPause, and the menu can also start
 * and stop it. Two callbacks feed the same list. The legacy LeScanCallback adds each matching
 * device on the UI thread. Batched ScanCallback results are filtered on a private HandlerThread
 * and then added on the UI thread. Both paths share existingIds, so an address is listed at most
 * once for the life of the activity.
 */
package uk.co.gardaza.btlescan.activities;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.RequiresApi;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import uk.co.gardaza.btlescan.Entities.NiskoDeviceBLEProtocol;
import uk.co.gardaza.btlescan.Entities.NiskoDeviceGeneralData;
import uk.co.gardaza.btlescan.R;
import uk.co.gardaza.btlescan.adapters.LEDeviceArrayAdapter;
import uk.co.gardaza.btlescan.util.BLEUtils;
import uk.co.gardaza.btlescan.util.Delayer;
import uk.co.gardaza.btlescan.util.Utils;

public class ScannerSimpleActivity extends DeviceActivity
{

    private ListView listView;
    private BLEUtils mBLEUtils;
    private View mEmpty;
    private LEDeviceArrayAdapter listAdapter;
    /**
     * Drives which menu items onCreateOptionsMenu shows. It is set as soon as a scan is requested,
     * before the deferred start actually runs.
     */
    private volatile boolean isScanning;
    private boolean gettingBatch = false;
    /**
     * Addresses already added to the list, shared by both scan callbacks. Because it is never
     * cleared, a device that goes out of range and returns is not listed again.
     */
    private HashSet<String> existingIds = new HashSet<>();

    /**
     * The thread is started in onCreate, and handler is built on its looper. Batch filtering runs
     * here and not on the thread that delivers scan results.
     */
    private HandlerThread handlerThread = new HandlerThread("SimpleScannerHandlerThread");
    /**
     * Stays null until onCreate. onBatchScanResults drops any batch that arrives before then.
     */
    private Handler handler = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scanner_simple);

        //first, disable share item
        disableShareItem();

        //then start handler thread and handler
        handlerThread.start();
        handler= new Handler(handlerThread.getLooper());

        mEmpty = findViewById(android.R.id.empty);
        listView = (ListView) findViewById(R.id.list);
        listView.setEmptyView(mEmpty);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent i = new Intent();
                // The adapter item at the tapped position gives the value returned to the caller,
                // and the activity then closes.
                i.putExtra("result",listAdapter.getItem(position).getMak().toString());
                setResult(RESULT_OK,i);
                finish();
            }
        });
        // The list starts empty and only grows. Nothing is ever removed from it.
        listAdapter = new LEDeviceArrayAdapter( this, new ArrayList< NiskoDeviceGeneralData >(),false);
        // Each add or addAll on the adapter refreshes the ListView at once, so neither callback
        // needs an explicit notify call.
        listAdapter.setNotifyOnChange(true);
        listView.setAdapter(listAdapter);

        mBLEUtils = new BLEUtils(this);
    }

    /**
     * The Bluetooth state is read before the user is asked to enable it. If Bluetooth was off,
     * this call does not start a scan, and a later call such as the next onResume must do it. The
     * start itself is deferred through Delayer with 500 and the "start scan" label, and is skipped
     * when scanning was stopped meanwhile.
     */
    public void startScanning(){
        final boolean bluetoothOn = mBLEUtils.isBluetoothOn();
        final boolean bleSupported = mBLEUtils.isBluetoothLeSupported();
        mBLEUtils.askUserToEnableBluetoothIfNeeded();
        if(bluetoothOn && bleSupported){
            isScanning=true;
            new Delayer(new Runnable() {
                @Override
                public void run() {
                    if(isScanning)
                        BLEUtils.startScan(mLeScanCallback , scanCallback, 1000);
                    Log.e("start scan","Thread - "+Thread.currentThread().getId()+","+System.currentTimeMillis());
                }
            },500,"start scan").startInFutur();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        startScanning();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Scanning is stopped whenever the screen leaves the foreground, so no callback keeps
        // adding to a hidden list.
        stopScanning(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handlerThread.quitSafely();
    }

    private void stopScanning(boolean fromUser) {
        isScanning = false;
        // Both callbacks are passed so that whichever scanner API BLEUtils used is stopped.
        BLEUtils.stopScan(mLeScanCallback , scanCallback);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.scanner_simple_menu, menu);
        // The menu mirrors isScanning. onOptionsItemSelected calls invalidateOptionsMenu after
        // each toggle so that this runs again.
        if (!isScanning) {
            menu.findItem(R.id.menu_stop).setVisible(false);
            menu.findItem(R.id.menu_scan).setVisible(true);
            menu.findItem(R.id.menu_refresh).setActionView(null);
        } else {
            menu.findItem(R.id.menu_stop).setVisible(true);
            menu.findItem(R.id.menu_scan).setVisible(false);
            menu.findItem(R.id.menu_refresh).setActionView(R.layout.actionbar_progress_indeterminate);
        }
        return super.onCreateOptionsMenu(menu);
    }




    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);

        switch (item.getItemId()) {
            case R.id.menu_scan:
                startScanning();
                invalidateOptionsMenu();
                break;
            case R.id.menu_stop:
                stopScanning(false);
                invalidateOptionsMenu();
                break;
        }
        // Every item is reported as handled, including ones this switch does not match.
        return true;

    }


    /**
     * Callbacks for the LE scanner
     *
     */
    public final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {


        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            Log.e("mLeScanCallback","mLeScanCallback this "+System.currentTimeMillis()+" Thread "+Thread.currentThread().getId());

            // Only devices that pass both checks are considered. The address is then the key for
            // duplicates.
            if(NiskoDeviceBLEProtocol.isNiskoDevice(device)&&NiskoDeviceBLEProtocol.isValve(device)) {
                if(existingIds.contains(device.getAddress())){
                    return;
                }
                existingIds.add(device.getAddress());
                // The raw scan record and RSSI are kept with the address. The add happens on the
                // UI thread, whatever thread delivers this callback.
                final NiskoDeviceGeneralData data = new NiskoDeviceGeneralData(device.getAddress(), scanRecord,  rssi);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listAdapter.add(data);
                    }
                });
            }
        }
    };


    private final ScanCallback scanCallback = new ScanCallback() {
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void onScanResult(int callbackType, ScanResult result) {

        }

        @Override
        public void onBatchScanResults(final List<ScanResult> results)
        {
            if(handler==null)return;
            if(gettingBatch==true){
                return;
            }
            // Filtering and de-duplication run on handlerThread, so existingIds is updated off the
            // calling thread.
            handler.post(new Runnable() {
                @Override
                @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
                public void run() {
                    Log.e("onBatchScanResults","results count = "+results.size()+"  Thread - "+Thread.currentThread().getId()+","+System.currentTimeMillis());
                    Utils.sleep(5L);
                    // Matches are collected first and then handed to the adapter in a single
                    // addAll on the UI thread, because the ListView's adapter must be changed
                    // there.
                    final List<NiskoDeviceGeneralData> res = new ArrayList<>();
                    for(ScanResult result:results){
                        if(result.getScanRecord()==null)
                            continue;
                        Log.e("onBatchScanResults","result address "+result.getDevice().getAddress() + ", " +result.getScanRecord().getDeviceName()+", "+Thread.currentThread().getName());
                        if(NiskoDeviceBLEProtocol.isNiskoDevice(result)&&NiskoDeviceBLEProtocol.isValve(result)) {
                            // A device already seen by either callback is skipped. For example, an
                            // address that appears in two batches is added only from the first.
                            if(existingIds.contains(result.getDevice().getAddress())){
                                continue;
                            }
                            existingIds.add(result.getDevice().getAddress());
                            res.add( new NiskoDeviceGeneralData(result.getDevice().getAddress(), result.getScanRecord().getBytes(),  result.getRssi()));
                        }

                    }

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listAdapter.addAll(res);
                        }
                    });
                    gettingBatch = false;
                }
            });
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
        }
    };




    /**
     * DeviceActivity hooks that this screen does not use. It applies no authorization filter, has
     * no shareable data (null), has no share action and ignores incoming device bytes.
     */
    @Override
    protected void filterByAuthorization() {

    }

    @Override
    public StringBuilder getOrganizedData() {
        return null;
    }

    @Override
    protected void shareAction() {

    }

    @Override
    public void onDataReceived(byte[] source) {

    }

}
