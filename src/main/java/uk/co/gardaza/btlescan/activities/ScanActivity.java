/*
 * Runs the device scan screen. Scanning starts on resume and stops on pause. Each matching
 * advertisement, from either the legacy LeScanCallback or the batch ScanCallback, is posted to a
 * background HandlerThread that adds it to the shared ScanDeviceStore. A looping refresher copies
 * the store's two lists (the user's own devices and the others) into two adapters on the UI
 * thread. Ticking rows in the second list collects addresses in selectedKeys, which saveFilters
 * turns into the user's device filter and pushes to ScanIntentService. The options menu toggles
 * scanning, a demo device, calibration mode, filters, language and the about dialog.
 */
package uk.co.gardaza.btlescan.activities;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.RequiresApi;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import uk.co.gardaza.btlescan.Controllers.App;
import uk.co.gardaza.btlescan.Entities.Consts;
import uk.co.gardaza.btlescan.Entities.MyDevices;
import uk.co.gardaza.btlescan.Entities.NiskoDeviceBLEProtocol;
import uk.co.gardaza.btlescan.Entities.NiskoDeviceGeneralData;
import uk.co.gardaza.btlescan.Entities.NiskoDeviceModel;
import uk.co.gardaza.btlescan.Entities.UserDevice;
import uk.co.gardaza.btlescan.R;
import uk.co.gardaza.btlescan.adapters.LEDeviceArrayAdapter;
import uk.co.gardaza.btlescan.containers.ScanDeviceStore;
import uk.co.gardaza.btlescan.database.SharedPreferencesManager;
import uk.co.gardaza.btlescan.dialogs.ChangePasswordDialog;
import uk.co.gardaza.btlescan.services.ScanIntentService;
import uk.co.gardaza.btlescan.util.BLEUtils;
import uk.co.gardaza.btlescan.util.CsvWriterHelper;
import uk.co.gardaza.btlescan.util.Delayer;
import uk.co.gardaza.btlescan.util.UIUtils;
import uk.co.gardaza.btlescan.util.Utils;

public class ScanActivity extends DeviceActivity implements AdapterView.OnItemClickListener {
    /**
     * Addresses ticked in the second list. The list's click listener fills it, saveFilters and
     * isSelected read it, and updateListAdapters clears it whenever the lists are rebuilt.
     */
    private final HashSet<String> selectedKeys = new HashSet<>();
    /**
     * Set in startScanning and cleared in stopScanning. It is volatile because the delayed
     * scan-start runnable reads it on another thread to decide whether to start the radio scan,
     * and the menu reads it to choose between the stop and scan items.
     */
    private volatile boolean isScanning;
    private LEDeviceArrayAdapter otherListAdapter;
    private LEDeviceArrayAdapter mytListAdapter;
    protected ScanDeviceStore scanDeviceStore;
    private BLEUtils mBLEUtils;
    /**
     * Loop flag for the refresher body, which keeps looping while it is true. stopScanning(false)
     * clears it and kills the refresher; stopScanning(true) leaves it set, so the lists keep
     * updating after a timed stop.
     */
    private boolean listRefresh;
    private View mEmpty;
    private boolean calibModeEnable = false;
    private AtomicInteger scanResultsReceived = new AtomicInteger(0);
    private AtomicBoolean refreshingList = new AtomicBoolean(false);
    private ListView otherListView;
    private ListView myListView;
    private Delayer refresher;
    /**
     * True from the moment a batch is queued until its loop finishes. It is volatile because it is
     * set on the callback thread and cleared on the handler thread.
     */
    private volatile boolean gettingBatch = false;
    /**
     * Single background thread on which every store insert from both scan callbacks runs in order.
     * It is started in onCreate and quit in onDestroy.
     */
    private HandlerThread handlerThread = new HandlerThread("MyHandlerThread");
    /**
     * Null until onCreate has started the thread, and both callbacks return early while it is
     * null.
     */
    private Handler handler = null;
    /**
     * Row counts seen by the refresher on its previous pass; a change triggers the list-height
     * recalculation for that list.
     */
    private int oldCountMyList;
    private int oldCountOtherList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Disposes the device controller before anything else; onResume repeats the same step
        // before each scan start.
        niskoDeviceController().dispose();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan);
        disableShareItem();
        // startScanService does nothing unless the logger permission constant is on, and otherwise
        // checks for the service 500 ms later.
        startScanService();
        // The thread must be started before its looper is fetched; getLooper waits until the
        // thread has created it.
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
        mEmpty = findViewById(android.R.id.empty);
        myListView = (ListView) findViewById(R.id.myList);
        // Both lists share one empty view.
        myListView.setEmptyView(mEmpty);
        // A long press on one of the user's devices opens a delete dialog for that device's
        // address. Returning true consumes the press, so no normal click follows.
        myListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                final NiskoDeviceGeneralData data = mytListAdapter.getItem(i);
                UIUtils.ColorDialogButtons(UIUtils.createDeleteDialog(ScanActivity.this, data.getMak()));
                return true;
            }
        });
        myListView.setOnItemClickListener(this);
        otherListView = (ListView) findViewById(R.id.OtherList);
        otherListView.setEmptyView(mEmpty);
        otherListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Tapping anywhere on the row toggles its checkbox, and the checkbox's new state
                // decides whether the address joins or leaves selectedKeys.
                CheckBox tvViewFilter = ((CheckBox) view.findViewById(R.id.filter));
                tvViewFilter.setChecked(!tvViewFilter.isChecked());
                final NiskoDeviceGeneralData data = otherListAdapter.getItem(i);
                if (data == null)
                    return;
                String key = data.getMak();

                if (tvViewFilter.isChecked())
                    selectedKeys.add(key);
                else
                    selectedKeys.remove(key);
                Log.e(TAG, "box clicked at " + i + " mak=" + key + " selected=" + tvViewFilter.isChecked());
                // The save-filter button is shown while at least one address is ticked and hidden
                // once the set is empty.
                showSaveFilterButton(!(selectedKeys.size() == 0));

            }
        });
        // The store comes from getInstance and is shared with both scan callbacks and the
        // refresher.
        scanDeviceStore = ScanDeviceStore.getInstance();

        mBLEUtils = new BLEUtils(ScanActivity.this);
        // The boolean marks which adapter holds the user's own devices (true) and which holds the
        // others (false), matching the flags the refresher passes to getDeviceList.
        mytListAdapter = new LEDeviceArrayAdapter(ScanActivity.this, new ArrayList<NiskoDeviceGeneralData>(), true);
        otherListAdapter = new LEDeviceArrayAdapter(ScanActivity.this, new ArrayList<NiskoDeviceGeneralData>(), false);
        myListView.setAdapter(mytListAdapter);
        otherListView.setAdapter(otherListAdapter);
        // Fills both lists once from the store, offline entries included, before any scan result
        // arrives.
        updateListAndAddOfflines();
        Log.e("onCreate ScanActivity", "" + Thread.currentThread().getId());
    }

    @Override
    protected void filterByAuthorization() {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // quitSafely lets store inserts already queued on the looper finish before it stops.
        handlerThread.quitSafely();
    }

    /**
     * Legacy scan callback. Each advertisement is posted to the handler thread, where devices
     * failing the protocol check are dropped and the rest are added to the store with their raw
     * scan record and RSSI.
     */
    public final BluetoothAdapter.LeScanCallback mLeScanCallback =
            new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
                    // Results that arrive before onCreate has created the handler are dropped.
                    if (handler == null)
                        return;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Log.e("mLeScanCallback", "mLeScanCallback this " + System.currentTimeMillis() + " Thread " + Thread.currentThread().getId());
                            if (!NiskoDeviceBLEProtocol.isNiskoDevice(device))
                                return;
                            scanDeviceStore.addOnlineDevice(device, scanRecord, rssi);
                        }
                    });
                }
            };
    /**
     * Newer scan callback. Single results and failures do nothing here; only onBatchScanResults
     * processes results.
     */
    private final ScanCallback scanCallback = new ScanCallback() {
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
        }

        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void onBatchScanResults(final List<ScanResult> results) {
            if (handler == null)
                return;
            // Skip new batches while the previous one is still being processed
            if (gettingBatch)
                return;
            // The flag is set on the callback thread and cleared at the end of the posted
            // runnable, so at most one batch is queued or running at a time. A batch arriving
            // meanwhile is dropped, not merged.
            gettingBatch = true;
            handler.post(new Runnable() {
                @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
                @Override
                public void run() {
                    Log.e("onBatchScanResults", "results count = " + results.size() + "  Thread - " + Thread.currentThread().getId() + "," + System.currentTimeMillis());
                    Utils.sleep(5);
                    boolean callCounterInc = false;
                    for (ScanResult sr : results) {
                        // A result that carries no scan record is skipped: the log, the protocol
                        // filter and the store all read it.
                        if (sr.getScanRecord() == null)
                            continue;
                        Log.e("onBatchScanResults", "result address " + sr.getDevice().getAddress() + ", " + sr.getScanRecord().getDeviceName() + ", " + Thread.currentThread().getName());
                        if (!(NiskoDeviceBLEProtocol.isNiskoDevice(sr)))
                            continue;
                        // Records that this batch held at least one matching device.
                        callCounterInc = true;
                        scanDeviceStore.addOnlineDevice(sr.getDevice(), sr.getScanRecord().getBytes(), sr.getRssi());
                    }
                    // Cleared only after every result in the batch has been stored, which lets the
                    // next batch through.
                    gettingBatch = false;
                    // A batch with at least one match sets the counter to 2 rather than adding to
                    // it.
                    if (callCounterInc)
                        scanResultsReceived.set(2);


                }
            });
        }
    };

    @Override
    public void onBackPressed() {
        // Back asks for confirmation before doing anything. Yes disposes the device controller,
        // brings up the home screen in a new task and finishes this activity; No leaves everything
        // as it is.
        UIUtils.ColorDialogButtons(new AlertDialog.Builder(ScanActivity.this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(getString(R.string.logout))
                .setMessage(getString(R.string.wanna_logout))
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        niskoDeviceController().dispose();
                        Intent intent = new Intent(Intent.ACTION_MAIN);
                        intent.addCategory(Intent.CATEGORY_HOME);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        finish();
                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .show());

    }

    private void displayAboutDialog() {
        // If the package lookup fails, version stays empty and the dialog still shows.
        PackageInfo pInfo = null;
        String version = "";
        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        final float scale = getResources().getDisplayMetrics().density;
        // Converts 5 dp to pixels with rounding: at density 2.0 this is (int)(10 + 0.5) = 10 px,
        // and at 1.5 it is (int)(7.5 + 0.5) = 8 px.
        int dpAsPixels = (int) (5 * scale + 0.5f);

        final TextView message = new TextView(this);
        final SpannableString s = new SpannableString(getString(R.string.about_dialog_text) +
                "\n\n" + getString(R.string.version) + "  " + version);


        message.setText(s);
        // A mask of -1 sets every auto-link bit, and LinkMovementMethod makes the resulting links
        // respond to taps.
        message.setAutoLinkMask(-1);
        message.setMovementMethod(LinkMovementMethod.getInstance());
        message.setPadding(dpAsPixels, dpAsPixels, dpAsPixels, dpAsPixels);
        // Linkify is applied to the TextView's own text, since setText kept a copy of the
        // SpannableString.
        Linkify.addLinks(message, Linkify.ALL);

        AlertDialog dialog = new AlertDialog.Builder(ScanActivity.this)
                .setTitle(R.string.menu_about)
                .setCancelable(true)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setView(message)
                .show();

        // Called after show(), since an AlertDialog creates its buttons only when it is shown.
        UIUtils.ColorDialogButtons(dialog);

    }

    /**
     * Builds, but does not start, a Delayer with the given interval. Its body loops until
     * listRefresh is cleared: every 1500 ms it snapshots the store's own and other lists off the
     * UI thread, then posts one runnable that swaps both adapters' data and resizes only the lists
     * whose row count changed since the last pass.
     */
    private Delayer getListRefresher(final long interval) {
        return new Delayer(new Runnable() {
            @Override
            public void run() {
                while (listRefresh) {
                    try {
                        Utils.sleep(1500);

                        Log.e("LED", "scanResultsReceived " + scanResultsReceived.get() + ", Refreshing " + refreshingList.get() + ", " + System.currentTimeMillis() + " Thread " + Thread.currentThread().getId());
                        Log.e("LED", "START update " + System.currentTimeMillis() + " Thread " + Thread.currentThread().getId());
                        final List<NiskoDeviceGeneralData> myList = scanDeviceStore.getDeviceList(true);
                        final List<NiskoDeviceGeneralData> other = scanDeviceStore.getDeviceList(false);

                        // The counts come from the view and the adapter as they stand, not from
                        // the new snapshots. If a list grows from 3 to 4 rows, the adapter gets
                        // the fourth row on one pass, and the next pass sees 4 against the stored
                        // 3 and resizes the list.
                        final boolean updateMy = oldCountMyList != myListView.getCount();
                        if (updateMy)
                            oldCountMyList = mytListAdapter.getCount();
                        final boolean updateOther = oldCountOtherList != otherListView.getCount();
                        if (updateOther)
                            oldCountOtherList = otherListAdapter.getCount();

                        Log.e("LED", "END update " + System.currentTimeMillis() + " Thread " + Thread.currentThread().getId());

                        // Adapters and views are touched only inside runOnUiThread. The snapshots
                        // are final locals, so the posted runnable uses this pass's data.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                Log.e("LED", "START NOTIFY " + System.currentTimeMillis() + " Thread " + Thread.currentThread().getId());
                                mytListAdapter.updateData(true, myList);
                                otherListAdapter.updateData(true, other);

                                Log.e("LED", "STOP NOTIFY " + System.currentTimeMillis());
                                if (updateMy) {
                                    UIUtils.setListViewHeightBasedOnChildren(myListView);
                                    Log.e("My List refreshed", String.valueOf(System.currentTimeMillis()));
                                }
                                if (updateOther) {
                                    UIUtils.setListViewHeightBasedOnChildren(otherListView);
                                    Log.e("Other List refreshed", String.valueOf(System.currentTimeMillis()));
                                }
                                Log.e("LED", "STOP  ARRANGE VIEW " + System.currentTimeMillis());
                            }
                        });


                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e("Lists refreshed Error", String.valueOf(System.currentTimeMillis()));
                    }

                }

            }
        }, interval, "start getListRefresher");
    }

    /**
     * Schedules a Delayer with no delay that hops to the UI thread. There it rebuilds both
     * adapters from the store, clears the ticks and resizes both lists whether or not their counts
     * changed.
     */
    public void updateListAndAddOfflines() {
        new Delayer(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateListAdapters();//add offlines
                        mytListAdapter.notifyDataSetChanged();
                        otherListAdapter.notifyDataSetChanged();
                        UIUtils.setListViewHeightBasedOnChildren(myListView);
                        UIUtils.setListViewHeightBasedOnChildren(otherListView);
                    }
                });

            }
        }, 0, "updateListAndAddOfflines").startInFutur();


    }

    @Override
    public void onDataReceived(byte[] data) {

    }

    @Override
    public StringBuilder getOrganizedData() {
        scanDeviceStore.getDeviceList(true);


        StringBuilder raport = new StringBuilder();
        raport.append(CsvWriterHelper.addStuff("mac")).append(CsvWriterHelper.addStuff("name")).append(CsvWriterHelper.addStuff("firstTimestamp")).append(CsvWriterHelper.addStuff("firstRssi"))
                .append(CsvWriterHelper.addStuff("currentTimestamp")).append(CsvWriterHelper.addStuff("currentRssi")).append(CsvWriterHelper.addStuff("adRecord")).append('\n');


        return raport;
    }

    private void startCreateTemplate() {
        Intent startCreateTemplate = new Intent(this, TemplateActivity.class);
        startActivity(startCreateTemplate);
    }

    /**
     * Rebuilt through invalidateOptionsMenu whenever scanning starts or stops. While scanning, the
     * stop item and a progress spinner take the place of the scan item.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        if (!isScanning) {
            menu.findItem(R.id.menu_stop).setVisible(false);
            menu.findItem(R.id.menu_scan).setVisible(true);
            menu.findItem(R.id.menu_refresh).setActionView(null);
        } else {
            menu.findItem(R.id.menu_stop).setVisible(true);
            menu.findItem(R.id.menu_scan).setVisible(false);
            menu.findItem(R.id.menu_refresh).setActionView(
                    R.layout.actionbar_progress_indeterminate);
        }
        // The demo item's tick follows whether the demo address is among the user's devices, so
        // the tick is restored when the menu is rebuilt.
        if (MyDevices.getInstance().isDeviceMyn("00:00:00:00:00:00"))
            menu.findItem(R.id.menu_demo).setChecked(true);
        menu.findItem(R.id.menu_calib).setChecked(calibModeEnable);
        // The template item is shown only when the program permission constant is on.
        if (Consts.PROGRAM_PERMISSION)
            menu.findItem(R.id.menu_template).setVisible(true);
        else
            menu.findItem(R.id.menu_template).setVisible(false);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final NiskoDeviceGeneralData data = mytListAdapter.getItem(position);
        if (data == null)
            return;
        if (calibModeEnable) {
            Intent intent = new Intent(ScanActivity.this, MeterMode.class);
            intent.putExtra("address", data.getMak());
            intent.putExtra("data", data.getmRawData());
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
            return;
        }
        Intent i = new Intent(ScanActivity.this, DeviceControlActivity.class);
        startActivity(i);
        overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
        // The controller is opened on a Delayer after the control screen has been launched.
        new Delayer(new Runnable() {
            @Override
            public void run() {
                niskoDeviceController().open(data);
            }
        }, 0, "open Controller").startInFutur();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The base class sees every item first, and this method returns true for every item,
        // including ones no case handles.
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case R.id.menu_scan:
                // -1 means no timeout: startScanning schedules an automatic stop only for positive
                // values.
                startScanning(-1);
                break;
            case R.id.menu_change_pass:
                FragmentManager fm = getFragmentManager();
                ChangePasswordDialog changePassDialog = new ChangePasswordDialog();
                changePassDialog.show(fm, "renewPassDialog");
                break;
            case R.id.menu_stop:
                stopScanning(false);
                break;
            case R.id.menu_clear:
                // Empties the store; the visible lists change on the next refresh.
                scanDeviceStore.reset();
                break;
            case R.id.menu_demo:
                // Checkable options items are not ticked automatically, so the tick is flipped
                // here and then read back.
                item.setChecked(!item.isChecked());
                if (item.isChecked()) {
                    // Turning demo on registers a user device under the fixed demo address and
                    // adds an offline entry with update time 0 to the store. Turning it off
                    // removes that address from both.
                    NiskoDeviceModel model = new NiskoDeviceModel();
                    model.getNiskoDeviceGeneralData().setMak("00:00:00:00:00:00");
                    model.getNiskoDeviceGeneralData().setUpdatedTime(0L);
                    UserDevice userDevice = new UserDevice("00:00:00:00:00:00", getString(R.string.demo_device).toString(), 0);
                    MyDevices.getInstance().addDevice(false, userDevice);
                    model.getNiskoDeviceGeneralData().mergeUserDevice(userDevice);
                    scanDeviceStore.addOfflineDevice(model.getNiskoDeviceGeneralData());
                    Log.e(TAG, "DEMO ON");
                } else {
                    MyDevices.getInstance().removeDevice("00:00:00:00:00:00");
                    scanDeviceStore.removeDevice("00:00:00:00:00:00");
                    Log.e(TAG, "DEMO OFF");
                }
                scanResultsReceived.incrementAndGet();
                break;

            case R.id.menu_calib:
                item.setChecked(!item.isChecked());
                // Calibration mode only changes what a click in the own-devices list opens.
                calibModeEnable = item.isChecked();
                break;

            case R.id.menu_clearFilters:
                // Clears the user's devices and the store, then sends the now empty filter to the
                // service.
                MyDevices.getInstance().cleanup();
                scanDeviceStore.reset();
                sendNewFilterToService();
                scanResultsReceived.incrementAndGet();
                break;

            case R.id.menu_about:
                displayAboutDialog();
                break;
            case R.id.menu_language:
                langChooser();
                break;

            case R.id.menu_template:
                startCreateTemplate();
                break;
        }
        return true;
    }

    /**
     * Picking a language stores its code under DEFAULT_LANGUAGE, applies it as the app locale and
     * recreates the activity so its strings reload. The clicked index selects from
     * languagesValues, so that array must line up with getLanguages.
     */
    private void langChooser() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.choose_language));
        builder.setItems(Consts.getLanguages(), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                dialog.dismiss();
                String lang = Consts.languagesValues[item];
                SharedPreferencesManager.writeKeyValue(ScanActivity.this, "DEFAULT_LANGUAGE", lang);
                App.setLocale(new Locale(lang));
                setLanguage();
                ScanActivity.this.recreate();
            }
        });
        builder.show();
    }

    @Override
    protected void shareAction() {
        scanDeviceStore.shareDataAsEmail(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Scanning stops whenever the screen leaves the foreground, and the false argument also
        // kills the refresher.
        stopScanning(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each return to this screen disposes the controller before scanning restarts.
        niskoDeviceController().dispose();
        startScanning(-1);
    }

    /**
     * Resets the counters and asks the user to turn Bluetooth on if needed. The Bluetooth state is
     * read before that request, so scanning is set up only when Bluetooth was already on and LE is
     * supported; otherwise only the optional timed stop is scheduled.
     */
    public void startScanning(final int timeOut) {
        Log.e(TAG, "START SCANNING Thread ui " + Thread.currentThread().getId() + "," + System.currentTimeMillis());
        refreshingList.set(false);
        scanResultsReceived.set(0);
        boolean bluetoothEnabled = mBLEUtils.isBluetoothOn();
        boolean bluetoothSupported = mBLEUtils.isBluetoothLeSupported();

        mBLEUtils.askUserToEnableBluetoothIfNeeded();
        if (bluetoothEnabled && bluetoothSupported) {
            updateListAndAddOfflines();
            // The scan starts 500 ms later on a Delayer thread, so it begins after
            // updateListAndAddOfflines has been started, unless scanning was stopped meanwhile.
            new Delayer(new Runnable() {
                @Override
                public void run() {
                    if (isScanning)
                        BLEUtils.startScan(mLeScanCallback, scanCallback, 1000);
                    Log.e("start scan", "Thread - " + Thread.currentThread().getId() + "," + System.currentTimeMillis());
                }
            }, 500, "start scan").startInFutur();
            // Set right after scheduling; the delayed start reads it 500 ms later, so a
            // stopScanning in between means the radio scan is never started.
            isScanning = true;
            invalidateOptionsMenu();
            // A refresher is created only on API 21 or higher, and only when none is looping;
            // after a timed stop leaves listRefresh true, the running one is kept.
            if (!(listRefresh) && (Build.VERSION.SDK_INT >= 21)) {
                listRefresh = true;
                refresher = getListRefresher(300);
                refresher.startInFutur();
            }
        }

        // A positive timeout schedules stopScanning(true), which stops the radio scan but keeps
        // the list refresher looping.
        if (timeOut > 0)
            new Delayer(new Runnable() {
                @Override
                public void run() {
                    stopScanning(true);
                }
            }, timeOut, "stop scan").startInFutur();
        Log.e(TAG, "FINISH STARTING SCANNING " + System.currentTimeMillis());


    }


    /**
     * listRef decides whether the refresher survives: true keeps it looping, and false clears
     * listRefresh and kills it. In both cases scanning is stopped for both callbacks and the
     * counter is reset.
     */
    private void stopScanning(boolean listRef) {
        Log.e(TAG, "STOP SCANNING " + System.currentTimeMillis());
        isScanning = false;
        listRefresh = listRef;
        invalidateOptionsMenu();
        if ((!(listRef)) && (refresher != null)) {
            refresher.kill();
            refresher = null;
        }
        BLEUtils.stopScan(mLeScanCallback, scanCallback);
        scanResultsReceived.set(0);
        refreshingList.set(false);

    }

    /**
     * Clearing selectedKeys here drops any ticks not yet saved each time the lists are rebuilt.
     */
    private void updateListAdapters() {
        selectedKeys.clear();
        otherListAdapter.updateData(false);
        mytListAdapter.updateData(false);
    }

    public void startScanService() {

        // Without the logger permission, this screen never starts the background scan service.
        if (!Consts.LOGGER_PERMISSION)
            return;
        new Delayer(new Runnable() {
            @Override
            public void run() {
                // The filter intent is sent only when the service is not already running; sending
                // it is what starts the service.
                if (!isServiceRunning(ScanIntentService.class)) {
                    sendNewFilterToService();
                }
            }
        }, 500, "startScanService").startInFutur();
    }

    /**
     * Searches the running services for one whose class name matches, asking getRunningServices
     * for up to Integer.MAX_VALUE entries.
     */
    private boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        Log.e("scan service", serviceClass.getName());
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {

            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }

        }
        return false;
    }

    /**
     * GONE rather than INVISIBLE, so the hidden button takes no space.
     */
    public void showSaveFilterButton(boolean visible) {
        if (visible)
            findViewById(R.id.bSaveFiler).setVisibility(View.VISIBLE);
        else
            findViewById(R.id.bSaveFiler).setVisibility(View.GONE);
    }

    /**
     * Click handler for the save button. It always hides the button and does nothing more when no
     * address is ticked. On a successful save it resends the filter to the service and rebuilds
     * the lists, which also clears the ticks; on failure it shows a toast and the ticks stay.
     */
    public void saveFilters(View view) {
        ArrayList<String> meters = new ArrayList<>();
        for (String mak : selectedKeys) {
            meters.add(mak);
            Log.e(TAG, "MeterChoosed=" + mak);
        }
        view.setVisibility(View.GONE);
        if (meters.size() == 0)
            return;
        if (!MyDevices.getInstance().setFilterDevices(meters.toArray(new String[meters.size()]), this))
            Toast.makeText(ScanActivity.this, "save to my meters failed", Toast.LENGTH_SHORT).show();
        else {
            sendNewFilterToService();
            updateListAndAddOfflines();
        }

    }

    private void sendNewFilterToService() {
        Intent updateFilterIntent = new Intent(getBaseContext(), ScanIntentService.class);
        // Sends every address in the user's device map as a String array under FILTER;
        // startService both starts the service and delivers the new filter.
        updateFilterIntent.putExtra("FILTER", MyDevices.getInstance().getMyDevices().keySet().toArray(new String[2]));
        startService(updateFilterIntent);
    }

    /**
     * Reports whether an address is currently ticked in the second list.
     */
    public boolean isSelected(String mak) {
        return selectedKeys.contains(mak);
    }

}
