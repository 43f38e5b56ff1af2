/*
 * Shows live meter readings for one device taken from its BLE advertisements. onCreate parses the
 * address and advertisement bytes passed in the intent and fills the views. A BLE scan runs only
 * between onResume and onPause. Each advertisement from the same address replaces the parsed data
 * and refreshes the quantity, flow and unit labels on the UI thread.
 */
package uk.co.gardaza.btlescan.activities;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import uk.co.gardaza.btlescan.Entities.NiskoDeviceGeneralData;
import uk.co.gardaza.btlescan.R;
import uk.co.gardaza.btlescan.util.BLEUtils;

public class MeterMode extends AppCompatActivity {
    private static final String TAG = "MeterMode";
    private TextView tvQ;
    private TextView tvF;
    private TextView tvRp;
    private TextView tvFp;
    /**
     * Replaced by each matching advertisement; its address is what the scan callback compares
     * against.
     */
    private NiskoDeviceGeneralData m_NiskoDeviceGeneralData =
            new NiskoDeviceGeneralData();
    private final BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Ignores other devices; the address stays the same, because the replacement object is
            // built from the address that matched.
            if(device.getAddress().equals(m_NiskoDeviceGeneralData.getMak())){
                m_NiskoDeviceGeneralData = new NiskoDeviceGeneralData(device.getAddress(), scanRecord);
                // Scan callbacks may arrive off the main thread, and views must only be touched on
                // the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        tvQ.setText(String.valueOf(m_NiskoDeviceGeneralData.getFactoredAccumulator()));
                        tvF.setText(String.valueOf(m_NiskoDeviceGeneralData.getFlow()));
                        tvRp.setText(String.valueOf(m_NiskoDeviceGeneralData.getCountUnits()));
                        tvFp.setText(String.valueOf(m_NiskoDeviceGeneralData.getFlowUnits()));
                    }
                });
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_meter_mode);
        Intent i = getIntent();
        m_NiskoDeviceGeneralData = new NiskoDeviceGeneralData(i.getStringExtra("address"), i.getByteArrayExtra("data"));
        ((TextView) findViewById(R.id.idDev)).setText(String.valueOf(m_NiskoDeviceGeneralData.getmDeviceID()));
        tvQ = (TextView) findViewById(R.id.quantity);
        tvF = (TextView) findViewById(R.id.flow);
        tvRp = (TextView) findViewById(R.id.reading_param);
        tvFp = (TextView) findViewById(R.id.flow_param);
        tvQ.setText(String.valueOf(m_NiskoDeviceGeneralData.getFactoredAccumulator()));
        tvF.setText(String.valueOf(m_NiskoDeviceGeneralData.getFlow()));
        tvRp.setText(m_NiskoDeviceGeneralData.getCountUnits());
        tvFp.setText(m_NiskoDeviceGeneralData.getFlowUnits());
    }

    @Override
    public void onResume(){
        super.onResume();
        // Scanning is tied to the visible lifetime and stopped in onPause with the same callback.
        BLEUtils.startLeScan(this, leScanCallback);
    }

    @Override
    protected void onPause() {
        super.onPause();
        BLEUtils.stopLeScan(this, leScanCallback);
    }
}
