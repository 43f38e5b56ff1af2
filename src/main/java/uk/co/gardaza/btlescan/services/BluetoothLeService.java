/*
 * Runs one GATT session for the controller. initialize must find the adapter before connect, which
 * closes any earlier session, marks the state CONNECTING and opens a new one with mGattCallback.
 * On connect the callback starts service discovery, then finds the meter's service and
 * characteristic, hands the characteristic to the controller and turns notifications on; the end
 * of the descriptor write triggers onDeviceReadyToCommunicate. Notified values then flow to
 * newRawDataReceived, and outgoing bytes go through setCharacteristicOnClientService.
 * setController must be called before discovery ends, or the characteristic is kept but readiness
 * is never reported.
 */
package uk.co.gardaza.btlescan.services;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.util.UUID;

import uk.co.gardaza.btlescan.Controllers.NiskoDeviceController;
import uk.co.gardaza.btlescan.Entities.Consts;

/**
 * Keeps the GATT connection to one meter and hands what happens on it to the controller: each
 * connection change, the meter's characteristic once found, readiness once notifications are on,
 * and each notified frame.
 */
public class BluetoothLeService extends Service {
    private static final String TAG = BluetoothLeService.class.getSimpleName();
    /**
     * The Client Characteristic Configuration descriptor (0x2902) from the Bluetooth standard; the
     * peer sends notifications only once this descriptor is written with
     * ENABLE_NOTIFICATION_VALUE.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final IBinder mBinder = new LocalBinder();
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mBluetoothGatt;
    private BluetoothGattCharacteristic mCharacteristic;
    private NiskoDeviceController controller;
    /**
     * Volatile because the GATT callbacks and connect/close write it, while getmConnectionState
     * may read it from another thread.
     */
    private volatile String mConnectionState = "DISCONNECTED";

    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Dropping the last binding also releases the GATT connection, so the link does not
        // outlive its clients.
        close();
        return super.onUnbind(intent);
    }

    public void setController(NiskoDeviceController controller) {
        this.controller = controller;
    }

    public String getmConnectionState() {
        return mConnectionState;
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.e(TAG, "connection state " + newState + " status " + status);
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                mConnectionState = "CONNECTED";
                // Discovery restarts on every connection; its result arrives in
                // onServicesDiscovered, which does the rest of the setup.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                mConnectionState = "DISCONNECTED";
            }
            // Every state change is reported with code -5 and no data. This includes states other
            // than connected and disconnected, which leave mConnectionState as it was.
            if (controller != null)
                controller.onDataReceived(-5, null, TAG);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothGattService service = gatt.getService(UUID.fromString(Consts.GENERAL_SERVICE));
            // A failed discovery or a missing service ends the setup here: the controller gets no
            // characteristic and no readiness.
            if (status != BluetoothGatt.GATT_SUCCESS || service == null)
                return;
            mCharacteristic = service.getCharacteristic(UUID.fromString(Consts.GENERAL_CLIENT));
            // The characteristic is kept even with no controller, so
            // setCharacteristicOnClientService can still write, but notifications stay off.
            if (mCharacteristic == null || controller == null)
                return;
            controller.setmCharacteristic(mCharacteristic);
            // This only enables notifications on the local side; the descriptor write below is
            // what asks the meter to send them.
            gatt.setCharacteristicNotification(mCharacteristic, true);
            BluetoothGattDescriptor descriptor = mCharacteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
            // With no configuration descriptor there is nothing to wait for, so readiness is
            // reported at once.
            if (descriptor == null) {
                controller.onDeviceReadyToCommunicate();
                return;
            }
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            // Readiness is reported later, in onDescriptorWrite, once this write completes.
            gatt.writeDescriptor(descriptor);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Only a write to the configuration descriptor counts as readiness; writes to other
            // descriptors are ignored.
            if (controller != null && CLIENT_CHARACTERISTIC_CONFIG.equals(descriptor.getUuid()))
                controller.onDeviceReadyToCommunicate();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            if (controller != null)
                controller.newRawDataReceived(characteristic.getValue());
        }
    };

    public boolean initialize() {
        // The adapter is looked up once and then reused, so repeated calls are cheap and return
        // true after the first success.
        if (mBluetoothAdapter == null) {
            BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager != null)
                mBluetoothAdapter = bluetoothManager.getAdapter();
        }
        return mBluetoothAdapter != null;
    }

    public boolean connect(String address) {
        if (mBluetoothAdapter == null || address == null)
            return false;
        // Closing first keeps at most one GATT object open and drops the old characteristic, so
        // writes wait for the new discovery.
        close();
        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        mConnectionState = "CONNECTING";
        // autoConnect false makes a direct connection attempt; the result is false only when no
        // GATT object is returned.
        mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
        return mBluetoothGatt != null;
    }

    public void disconnect() {
        // This leaves mBluetoothGatt in place; the new state arrives through
        // onConnectionStateChange, and close is still needed to release the object.
        if (mBluetoothGatt != null)
            mBluetoothGatt.disconnect();
    }

    public void close() {
        if (mBluetoothGatt == null)
            return;
        mBluetoothGatt.close();
        // Nulling the fields makes close repeatable and turns later disconnect and write calls
        // into no-ops until the next connect.
        mBluetoothGatt = null;
        mCharacteristic = null;
        mConnectionState = "DISCONNECTED";
    }

    public boolean setCharacteristicOnClientService(byte[] data) {
        // Before discovery has found the characteristic, nothing is sent and the result is false.
        if (mBluetoothGatt == null || mCharacteristic == null)
            return false;
        mCharacteristic.setValue(data);
        // The result only tells whether the write was started; its completion is not tracked here.
        return mBluetoothGatt.writeCharacteristic(mCharacteristic);
    }
}
