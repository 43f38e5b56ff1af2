/*
 * Lists Bluetooth LE devices that NiskoDeviceBLEProtocol.isNiskoDevice accepts, and closes when
 * any row is tapped. Scan results arrive from either the legacy LeScanCallback or the batch
 * ScanCallback. They are posted to a private HandlerThread, which filters them and builds
 * NiskoDeviceGeneralData items, and these are then posted to the list view so that the adapter is
 * changed on the UI thread. onCreateView must start the thread and set handler before the delayed
 * scan begins. onDestroy stops the scan before quitting the thread. The gettingBatch flag is
 * shared between the scan callback thread and the handler thread.
 */
package uk.co.gardaza.btlescan.dialogs;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

import uk.co.gardaza.btlescan.Entities.NiskoDeviceAdvData;
import uk.co.gardaza.btlescan.Entities.NiskoDeviceBLEProtocol;
import uk.co.gardaza.btlescan.Entities.NiskoDeviceGeneralData;
import uk.co.gardaza.btlescan.R;
import uk.co.gardaza.btlescan.adapters.LEDeviceArrayAdapter;
import uk.co.gardaza.btlescan.util.BLEUtils;
import uk.co.gardaza.btlescan.util.Delayer;
import uk.co.gardaza.btlescan.util.Utils;

public class ScanListDialog extends DialogFragmentBase {

    /**
     * Clicks on views are not handled here. Row taps go through the item listener set in
     * onCreateView.
     */
    @Override
    public void onClick(View view) {

    }

    private View mEmpty;
    private View view;
    private ListView listView;
    private LEDeviceArrayAdapter listAdapter;
    private BLEUtils mBLEUtils;
    private ArrayList<NiskoDeviceAdvData> datalist = new ArrayList<>();
    /**
     * The flag is volatile because it is set on the scan callback thread and cleared on the
     * handler thread.
     */
    private volatile boolean gettingBatch = false;
    /**
     * Scan results are handled on this background thread, away from the binder callbacks. It is
     * started once in onCreateView and quit, with the scan stopped, in onDestroy.
     */
    private HandlerThread handlerThread = new HandlerThread("MyHandlerThread");
    /**
     * Both callbacks post to this handler. It is assigned in onCreateView before the scan is
     * scheduled, so it is already set when the first result arrives.
     */
    private Handler handler = null;

    @Override
    public @Nullable
    View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.scanner_list_dialog, null);
        this.view = view;
        // The thread must be started before getLooper is called, because getLooper returns null
        // for a thread that is not alive.
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
        mEmpty = view.findViewById(android.R.id.empty);
        listView = (ListView) view.findViewById(R.id.list);
        // The empty view is shown while the adapter holds no devices.
        listView.setEmptyView(mEmpty);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Any row closes the dialog; the tapped position is not read here.
                ScanListDialog.this.dismiss();
            }
        });
        // The adapter starts with an empty list and is filled only by the two scan callbacks.
        this.listAdapter = new LEDeviceArrayAdapter(getActivity(), new ArrayList(), false);
        listView.setAdapter(listAdapter);
        mBLEUtils = new BLEUtils(getActivity());
        boolean bluetoothOn = mBLEUtils.isBluetoothOn();
        boolean le_support = mBLEUtils.isBluetoothLeSupported();
        mBLEUtils.askUserToEnableBluetoothIfNeeded();
        // Both flags are read before the enable prompt, so a scan is scheduled only when Bluetooth
        // was already on and LE is supported at the time the view was built.
        if(bluetoothOn && le_support){
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    // No scan starts once the dialog has been dismissed.
                    if (isAdded())
                        BLEUtils.startScan(mLeScanCallback,scanCallback, 1000);
                    Log.e("start scan", "Thread - " + Thread.currentThread().getId() + ","+ System.currentTimeMillis());                }
            };
            // The scan begins 500 ms after the view is built, on whatever thread Delayer uses.
            Delayer delayer = new Delayer(r, 500L, "start scan");
            delayer.startInFutur();
        }
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The scan is stopped before the thread quits, so no new callbacks post work to a looper
        // that is going away. quitSafely still runs messages that were already due, and posts made
        // after it are dropped.
        BLEUtils.stopScan(mLeScanCallback, scanCallback);
        handlerThread.quitSafely();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        RelativeLayout root = new RelativeLayout(getActivity());
        root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // creating the fullscreen dialog
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(root);
        // The dialog fills the screen with the ber_blue1 colour behind the list.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.ber_blue1)));
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        WindowManager.LayoutParams wmlp = new WindowManager.LayoutParams();
        wmlp.copyFrom(dialog.getWindow().getAttributes());
        // The copied attributes keep the full-screen size, and only x and y change to 20-pixel
        // offsets.
        wmlp.y = 20;
        wmlp.x = 20;
        dialog.getWindow().setAttributes(wmlp);
        return dialog;
    }

    public final BluetoothAdapter.LeScanCallback mLeScanCallback =
        new BluetoothAdapter.LeScanCallback() {

            public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
                // The work is posted to the handler thread, off the scan callback thread; the
                // adapter is then changed on the UI thread, which owns the list view.
                handler.post(new Runnable() {
                    public void run() {
                        Log.e("mLeScanCallback", "mLeScanCallback this " + System.currentTimeMillis() + " Thread " + Thread.currentThread().getId());
                        // Devices that fail the protocol check are dropped before any object is
                        // built, so they never reach the UI thread.
                        if (!NiskoDeviceBLEProtocol.isNiskoDevice(device)) return;

                        // The item is built from the address, the raw advertisement bytes and the
                        // RSSI, and is final so that the UI runnable can capture it.
                        final NiskoDeviceGeneralData data = new NiskoDeviceGeneralData(device.getAddress(), scanRecord, rssi);
                        // Each accepted advertisement is added as its own adapter item with one
                        // notify, posted through the list view to the UI thread.
                        listView.post(new Runnable() {
                            public void run() {
                                listAdapter.add(data);
                                listAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                });
            }
        };


    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        public void onScanResult(int callbackType, final ScanResult result) {
        }

        @Override
        public void onBatchScanResults(final List<ScanResult> results) {
            // skip this batch while the previous one is still being processed
            if(gettingBatch) return;
            // The flag is set before posting. If batch A is still being processed when batch B
            // arrives, B returns at once and its devices appear only if a later batch reports them
            // again.
            gettingBatch = true;
            handler.post(new Runnable() {
                @Override
                @RequiresApi(api = 21)
                public void run() {
                    Log.e("onBatchScanResults", "results count = " + results.size() + "  Thread - " + Thread.currentThread().getId() + "," + System.currentTimeMillis() );
                    Utils.sleep(5);
                    // Matches are gathered first, so the UI thread does one addAll and one notify
                    // per batch instead of one per device.
                    final List<NiskoDeviceGeneralData> found = new ArrayList<>();
                    for (ScanResult result : results)
                    {
                        // Results without a scan record are skipped, because the log line and
                        // getBytes both read that record.
                        if (result.getScanRecord() == null) continue;
                        Log.e("onBatchScanResults", "result address " + result.getDevice().getAddress() + ", " + result.getScanRecord().getDeviceName() + ", " + Thread.currentThread().getName());
                        if (NiskoDeviceBLEProtocol.isNiskoDevice(result))
                        {
                            found.add(new NiskoDeviceGeneralData(result.getDevice().getAddress(), result.getScanRecord().getBytes(), result.getRssi()));
                        }
                    }
                    listView.post(new Runnable() {
                        public void run() {
                            listAdapter.addAll(found);
                            listAdapter.notifyDataSetChanged();
                        }
                    });
                    // The flag is cleared once the UI update is posted, not after it runs, so the
                    // next batch can be accepted while the adapter change is still pending.
                    gettingBatch = false;
                }
            });

        }

        @Override
        public void onScanFailed(int errorCode) {
            // A failed scan is only passed to the superclass; the list simply stays as it is.
            super.onScanFailed(errorCode);
        }
    };
}
