/*
 * Bluetooth LE helpers. An instance wraps an Activity's adapter for support checks, enabled checks
 * and the enable prompt. The static methods start and stop legacy scans on the system adapter and
 * build device-name scan filters on API 21 and above.
 */
package uk.co.gardaza.btlescan.util;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import uk.co.gardaza.btlescan.Entities.Consts;

public final class BLEUtils {

    /**
     * Request code for the enable prompt; the activity's onActivityResult receives it back.
     */
    public static final int REQUEST_ENABLE_BT = 2001;

    private final Activity mActivity;
    private final BluetoothAdapter mBluetoothAdapter;

    public BLEUtils(final Activity activity) {
        mActivity = activity;

        final BluetoothManager bluetoothManager =
                (BluetoothManager) mActivity.getSystemService(Context.BLUETOOTH_SERVICE);
        // getAdapter returns null on hardware without Bluetooth; the methods below test for null.
        mBluetoothAdapter = bluetoothManager.getAdapter();
    }

    public void askUserToEnableBluetoothIfNeeded() {
        // Prompts only when the LE feature exists and the adapter is missing or disabled.
        if (isBluetoothLeSupported() &&
                (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled())) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            mActivity.startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        }
    }

    public BluetoothAdapter getBluetoothAdapter() {
        return mBluetoothAdapter;
    }
    public boolean isBluetoothLeSupported() {
        return mActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public boolean isBluetoothOn() {
        return mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();
    }

    public static void startLeScan(final Context context,final BluetoothAdapter.LeScanCallback leScanCallback)
    {
        // Returns at once and starts the scan on a new thread, so the scan may not be running when
        // the caller continues. Stopping it needs the same callback instance.
        final Thread thread = (new Thread(new Runnable() {
            @Override
            public void run() {

                BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
                bluetoothManager.getAdapter().startLeScan(leScanCallback);
            }
        }));
        thread.start();



    }




    public static BluetoothAdapter.LeScanCallback startLeScan(final Context context)
    {
        // This callback only logs the thread id. It is returned so that stopLeScan can be given it.
        final BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                Log.e("New LeScan","Thread " +  Thread.currentThread().getId());
            }
        };
        final Thread thread = (new Thread(new Runnable() {
            @Override
            public void run() {

                BluetoothManager bluetoothManager =
                        (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
                bluetoothManager.getAdapter().startLeScan(leScanCallback);
            }
        }));
        thread.start();
        return leScanCallback;
    }
    public static void stopLeScan(Context context,BluetoothAdapter.LeScanCallback leScanCallback)
    {
        BluetoothManager bluetoothManager =
                (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothManager.getAdapter().stopLeScan(leScanCallback);
    }


    /**
     * Ignores scanCallback and SDK_INT and always uses the legacy startLeScan. It does nothing
     * when there is no default adapter.
     */
    public static void startScan(BluetoothAdapter.LeScanCallback scanCallBack, ScanCallback scanCallback, int SDK_INT)
    {
        BluetoothAdapter mBluetoothAdapter=BluetoothAdapter.getDefaultAdapter();
        if(mBluetoothAdapter==null)
            return;
        mBluetoothAdapter.startLeScan(scanCallBack);
    }


    /**
     * Returns null below API 21, where ScanFilter does not exist, so callers must handle null.
     * Otherwise it builds one name filter per entry in NISKO_DEVICE_NAMES.
     */
    public static List<ScanFilter> niskoScanFilters()
    {
        if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP )
            return null;

        List<ScanFilter> filter = new ArrayList<>();

        for(String name : Consts.NISKO_DEVICE_NAMES)
            filter.add( new ScanFilter.Builder().setDeviceName(name).build() );

        return filter;
    }

    public static void stopScan(BluetoothAdapter.LeScanCallback scanCallBack,ScanCallback scanCallback)
    {
        BluetoothAdapter mBluetoothAdapter=BluetoothAdapter.getDefaultAdapter();

        if(mBluetoothAdapter==null)
            return;

        // startScan always starts the legacy scan, so it is stopped the same way on every API level.
        mBluetoothAdapter.stopLeScan(scanCallBack);

    }
}
