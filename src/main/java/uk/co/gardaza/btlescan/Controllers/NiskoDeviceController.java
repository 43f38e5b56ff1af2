/*
 * Controls one Bluetooth LE device by tying together a NiskoDeviceCommunicator for the link, a
 * NiskoDeviceModel for the device's data, and a NiskoDeviceProcessMap of request processes keyed
 * by opcode. open() loads the model (from the database when the device's mak is stored) and
 * creates the communicator. The two TryToConnect loops then run reconnect attempts on a background
 * thread, each attempt blocking on an AutoResetEvent that onDataReceived releases when code -5
 * arrives. When the device is ready, onDeviceReadyToCommunicate reads the BLE params, then either
 * retrieves all data or runs the registered processes. newRawDataReceived decodes incoming packets
 * into the model and forwards a status code to the DeviceActivityController, and dispose() resets
 * everything so the same instance can be opened again.
 */
package uk.co.gardaza.btlescan.Controllers;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import uk.co.gardaza.btlescan.Entities.Consts;
import uk.co.gardaza.btlescan.Entities.MyDevices;
import uk.co.gardaza.btlescan.Entities.NiskoDeviceAlertConfig;
import uk.co.gardaza.btlescan.Entities.NiskoDeviceApnConfig;
import uk.co.gardaza.btlescan.Entities.NiskoDeviceBLEParams;
import uk.co.gardaza.btlescan.Entities.NiskoDeviceBLEProtocol;
import uk.co.gardaza.btlescan.Entities.NiskoDeviceCalibConfig;
import uk.co.gardaza.btlescan.Entities.NiskoDeviceFlowControlSettings;
import uk.co.gardaza.btlescan.Entities.NiskoDeviceGeneralData;
import uk.co.gardaza.btlescan.Entities.NiskoDeviceGeneralSettings;
import uk.co.gardaza.btlescan.Entities.NiskoDeviceLogger;
import uk.co.gardaza.btlescan.Entities.NiskoDeviceModel;
import uk.co.gardaza.btlescan.Entities.NiskoDeviceProgram;
import uk.co.gardaza.btlescan.Entities.NiskoDeviceSettingsParams;
import uk.co.gardaza.btlescan.Entities.UserDevice;
import uk.co.gardaza.btlescan.Interfaces.Process;
import uk.co.gardaza.btlescan.R;
import uk.co.gardaza.btlescan.activities.DeviceActivity;
import uk.co.gardaza.btlescan.adapters.ProgramOperationsAdapter;
import uk.co.gardaza.btlescan.database.SharedPreferencesManager;
import uk.co.gardaza.btlescan.processes.KeyProcessor;
import uk.co.gardaza.btlescan.processes.NiskoDeviceProcessMap;
import uk.co.gardaza.btlescan.processes.ResetAlertProcess;
import uk.co.gardaza.btlescan.util.AutoResetEvent;
import uk.co.gardaza.btlescan.util.Delayer;
import uk.co.gardaza.btlescan.util.NiskoDeviceCommunicator;
import uk.co.gardaza.btlescan.util.UIUtils;
import uk.co.gardaza.btlescan.util.Utils;
import uk.co.gardaza.btlescan.util.WEBUtils;

/**
 * Fields are read and written both by callers and by the reconnect thread. Only the starting of
 * that thread is serialized through sync, and the two retrieval flags are atomics.
 */
public class NiskoDeviceController {
    private final String TAG = NiskoDeviceController.class.getSimpleName();

    /**
     * Lock held by both connect-loop starters, so two callers cannot each start a loop thread at
     * the same moment.
     */
    private final Object sync = new Object();
    /**
     * Starts unset. waitForConnection resets it and waits with a timeout, and
     * stopWaitingForConnection sets it to end that wait early.
     */
    private final AutoResetEvent autoResetEvent = new AutoResetEvent(false);
    private NiskoDeviceCommunicator niskoDeviceCommunicator;
    /**
     * Set by dispose and cleared by open. Both connect loops check it after every wait and stop
     * once it is true.
     */
    private boolean isDisposed;
    private DeviceActivityController deviceActivityController = DeviceActivityController.getController();
    /**
     * With isDataRetrieved this forms the retrieval state: retrieving and not yet retrieved means
     * a retrieval is in progress. getAllDataFromDevice(long) refuses to start while either flag is
     * set.
     */
    private AtomicBoolean isRetrievingData = new AtomicBoolean(false);
    private AtomicBoolean isDataRetrieved = new AtomicBoolean(false);
    /**
     * Chooses what happens after a successful login: true runs the full data retrieval, false runs
     * the processes in processList. dispose sets it back to true.
     */
    private boolean isRegular = true;
    /**
     * Gate checked by sendData. While it is false, only BLE_COMM_READ_op commands are sent.
     * authenticate sets it, and dispose resets it to the override flag.
     */
    private boolean autanticationSuccess = false;
    public boolean IsAutanticationSuccess() {
        return autanticationSuccess;
    }

    // processes run after authentication when the controller is not in regular mode
    private final List<Process> processList = new ArrayList<>();


    private NiskoDeviceModel niskoDeviceModel = new NiskoDeviceModel();
    private NiskoDeviceProcessMap niskoDeviceProcessMap = new NiskoDeviceProcessMap();


    /**
     * this() applies the defaults first, then the argument replaces the default isRegular.
     */
    public NiskoDeviceController(boolean mIsRegular) {
        this();
        this.isRegular = mIsRegular;
    }

    public NiskoDeviceController() {
        isRegular = true;
        isOnline = false;
    }

    public BluetoothGattCharacteristic getmCharacteristic() {
        return mCharacteristic;
    }

    public void setmCharacteristic(BluetoothGattCharacteristic mCharacteristic) {
        this.mCharacteristic = mCharacteristic;
    }

    public boolean isDataRetrieved() {
        return isDataRetrieved.get();
    }

    public boolean isRetrievingData() {
        return isRetrievingData.get();
    }

    /**
     * True from the moment getAllDataFromDevice(long) sets the retrieving flag until the
     * retrieval's finally block clears it. reportOnFailure uses it to keep single failures off the
     * UI during that time.
     */
    public boolean isInRetrieveProccess(){
        return isRetrievingData() && !isDataRetrieved();
    }

    public void registerDeviceActivity(final DeviceActivity mDeviceActivity, String src) {

        deviceActivityController.registerActivity(mDeviceActivity);
    }

    public void unregisterDeviceActivity(final DeviceActivity mDeviceActivity, String src) {
        deviceActivityController.unregisterActivity(mDeviceActivity);
    }

    /**
     * Code -5 with null data is the connection signal. It marks the device online only if the
     * communicator reports connected, and in every case it wakes a connect loop blocked in
     * waitForConnection. Every code, -5 included, is then passed on to the activity controller.
     */
    public void onDataReceived(int code, byte[] data, String src) {

        if (code == -5 && data == null) {
            if (isConnected())
                isOnline = true;
            stopWaitingForConnection();
        }

        deviceActivityController.onDataReceived(code, data, src);
        // Status codes in this band schedule a database write. For example, a params reply gives
        // whatsDone 7, which is forwarded and then followed by syncDB.
        if (Utils.isBetween(5,code,10)){
            syncDB();
        }
    }

    public NiskoDeviceProcessMap getNiskoDeviceProcessMap() {
        return niskoDeviceProcessMap;
    }

    /**
     * Lazily opens a communicator on first access, so callers do not need to call open() first
     * just to get one.
     */
    public NiskoDeviceCommunicator getNiskoDeviceCommunicator() {
        if (niskoDeviceCommunicator == null) {
            openCommunicator();
        }
        return niskoDeviceCommunicator;
    }

    private boolean isOnline;

    /**
     * Once true, the cached value stays true until setOnline or dispose clears it. While it is
     * false, each call recomputes it from the general data's offline flag and caches the result.
     */
    public boolean isOnline() {
        if (!isOnline)
          isOnline = !getNiskoDeviceGeneralData().isOffline();

        return isOnline;
    }

    public void setOnline(boolean online) {
        isOnline = online;
    }

    /**
     * Closes and drops any existing communicator before creating one bound to this controller, so
     * only one communicator is ever held. The return value reports whether the new one is open.
     */
    public boolean openCommunicator() {
        try {
            if (niskoDeviceCommunicator != null) {
                niskoDeviceCommunicator.close();
                niskoDeviceCommunicator = null;
            }
            niskoDeviceCommunicator = new NiskoDeviceCommunicator(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.e(TAG,"Communicator opened");
        return niskoDeviceCommunicator.isOpen();
    }

    public NiskoDeviceGeneralData getNiskoDeviceGeneralData() {
        return niskoDeviceModel.getNiskoDeviceGeneralData();
    }

    public void setNiskoDeviceLogger(NiskoDeviceLogger niskoDeviceLogger) {
        this.niskoDeviceModel.setNiskoDeviceLogger(niskoDeviceLogger);
    }

    public NiskoDeviceLogger getNiskoDeviceLogger() {
        return this.niskoDeviceModel.getNiskoDeviceLogger();
    }

    /**
     * When Consts.OVVERIDE_ALL_PERMISSIONS is set, the password check is skipped and the result is
     * true. The stored result later gates sendData and onDeviceReadyToCommunicate.
     */
    public boolean authenticate(int password){
        autanticationSuccess = Consts.OVVERIDE_ALL_PERMISSIONS || niskoDeviceModel.getNiskoDeviceGeneralData().authentication(password);
        return autanticationSuccess;
    }

    /**
     * Derives the online flag from the incoming data's offline flag before storing that data in
     * the model.
     */
    public void setNiskoDeviceGeneralData(NiskoDeviceGeneralData niskoDeviceGeneralData) {
        this.isOnline = !niskoDeviceGeneralData.isOffline();
        this.niskoDeviceModel.setNiskoDeviceGeneralData(niskoDeviceGeneralData);
    }

    public List<NiskoDeviceProgram> getNiskoDevicePrograms() {
        return niskoDeviceModel.getNiskoDevicePrograms();
    }

    public NiskoDeviceSettingsParams getNiskoDeviceSettingsParams() {
        return niskoDeviceModel.getNiskoDeviceSettingsParams();
    }

    public void setNiskoDeviceSettingsParams(NiskoDeviceSettingsParams niskoDeviceSettingsParams) {
        this.niskoDeviceModel.setNiskoDeviceSettingsParams(niskoDeviceSettingsParams);
    }

    public int addProgram(NiskoDeviceProgram niskoDeviceProgram, int programNumber) {
        return niskoDeviceModel.addProgram(niskoDeviceProgram, programNumber);
    }
    public Context getContext() {
        return App.getContext();
    }

    /**
     * Closes the communicator but keeps its reference. If a connect loop is alive, it is
     * interrupted and the reference dropped. After a 10 ms pause the event is set, so a loop still
     * blocked in waitForConnection wakes and sees the interrupt or isDisposed.
     */
    public void closeCommunicator() {
        try {
            if (niskoDeviceCommunicator != null) {
                niskoDeviceCommunicator.close();
            }

            if (isTryingToConnect()) {
                tryingToConnect.interrupt();
                tryingToConnect = null;
                Thread.sleep(10);
                stopWaitingForConnection();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Order matters here. closeCommunicator needs the communicator and loop-thread references
     * still in place to close and interrupt them, so it runs before both are nulled. isDisposed is
     * set first, so a waking loop exits instead of retrying.
     */
    public void dispose() {
        Log.e(TAG,"Disposing controller " + System.currentTimeMillis());
        autanticationSuccess = Consts.OVVERIDE_ALL_PERMISSIONS;
        isRegular = true;
        isDisposed = true;
        isOnline = false;
        processList.clear();
        closeCommunicator();
        niskoDeviceProcessMap.cleanup();
        niskoDeviceCommunicator = null;
        // Fresh flag objects start both false, so the next retrieval guard lets a new retrieval
        // through.
        this.isRetrievingData = new AtomicBoolean(false);
        this.isDataRetrieved = new AtomicBoolean(false);
        niskoDeviceModel = null;
        // A new empty model and process map mean the next open() starts from stored or fresh data,
        // not leftovers.
        niskoDeviceModel = new NiskoDeviceModel();
        tryingToConnect = null;
        mCharacteristic = null;
        Utils.runGC("disposing controller");
        niskoDeviceProcessMap = new NiskoDeviceProcessMap();
        // Clears the signal raised by stopWaitingForConnection during closeCommunicator.
        autoResetEvent.reset();
        Log.e(TAG,"controller disposed " + System.currentTimeMillis());
    }


    /**
     * Reports "DISCONNECTED" when no communicator exists, and otherwise returns the communicator's
     * own status string.
     */
    public String getConnectionStatus() {
        if (niskoDeviceCommunicator == null)
            return "DISCONNECTED";
        return niskoDeviceCommunicator.getConnectionStatus();
    }

    public boolean isConnected() {
        return niskoDeviceCommunicator != null && niskoDeviceCommunicator.isConnected();
    }

    /**
     * Has no null check on the communicator, so open() or openCommunicator must have run first.
     */
    public boolean connect() {
        Log.e(TAG,"connecting");
        return niskoDeviceCommunicator.connect();
    }

    /**
     * If a loop thread is already alive, returns it instead of starting a second one. Each
     * accepted reconnect waits 3500 + counter*200 ms for the -5 signal, so try 3 waits 4100 ms. A
     * refused reconnect waits only 200 ms and adds 0.75 to the allowed tries. With maxTries 2, one
     * refusal gives 2.75, so try 3 still breaks; two refusals give 3.5, which allows a third try.
     */
    public Thread TryToConnectXtimes(final int maxTries) {
        synchronized (sync) {
            if (isTryingToConnect()) {
                return tryingToConnect;
            }


            tryingToConnect = new Thread(new Runnable() {
                @Override
                public void run() {
                    int counter = 0;
                    double currentTires = maxTries;
                    int sleep;
                    int randomNum= (int)(Math.random()*50000);
                    // The loop ends when the device is connected, the try budget is spent, the
                    // controller is disposed, or the thread is interrupted.
                    while (!isConnected()) {
                        counter++;
                        if (counter > currentTires) {
                            break;
                        }
                        try {
                            Log.e(TAG,"thread id " + randomNum + ". connection stat = " + String.valueOf(isConnected()) + " try number = " + counter + "  " + System.currentTimeMillis());
                            if (reconnect()) {
                                sleep = 3500 + (counter * 200);
                            } else {
                                currentTires = currentTires + 0.75;
                                sleep = 200;
                            }
                            waitForConnection(sleep);
                            if (isDisposed)
                                break;
                            Log.e(TAG,"thread id " + randomNum + ". connection stat after waiting = " + String.valueOf(isConnected()) + " try number = " + counter + "  " + System.currentTimeMillis());
                            if (Thread.currentThread().isInterrupted()){
                                break;
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                    Log.e(TAG,"thread id " + randomNum + ". finish TryToConnectXtimes -> connection stat now  = " + String.valueOf(isConnected()) + " try number = " + counter + "  " + System.currentTimeMillis());
                    Utils.runGC("TryToConnectXtimes");
                    // The RTC packet is sent once, and only when the loop ended with a live
                    // connection.
                    if (isConnected()) {
                        sendRTCOnce();
                    }
                    try {
                        finalize();
                    } catch (Throwable throwable) {
                        throwable.printStackTrace();
                    }

                }
            });

            tryingToConnect.start();

            return tryingToConnect;
        }
    }

    private void sendRTCOnce() {
       if (niskoDeviceCommunicator!=null){
           niskoDeviceCommunicator.sendRTCOnce();
       }
    }

    public boolean isCommunicatorOpen(){
        return niskoDeviceCommunicator!=null && niskoDeviceCommunicator.isOpen();
    }

    /**
     * The reset discards any signal raised before the wait begins, so only a -5 arriving during
     * the wait ends it early. The loops' own isConnected check still catches connections that
     * happened before.
     */
    private void waitForConnection(long sleep) {
        try {
            Log.e(TAG,"waitForConnection start  timeout " + sleep + " time " + System.currentTimeMillis());
            autoResetEvent.reset();
            autoResetEvent.waitOne(sleep);
            Log.e(TAG,"waitForConnection end  timeout " + sleep + " time " + System.currentTimeMillis());
        } catch (InterruptedException e) {
            e.printStackTrace();
            Log.e(TAG,"waitForConnection InterruptedException  timeout " + sleep + " time " + System.currentTimeMillis());
            // kept for the connect loop's isInterrupted check
            Thread.currentThread().interrupt();
        }
    }

    private void stopWaitingForConnection() {
        Log.e(TAG,"stopWaitingForConnection " + System.currentTimeMillis());
        autoResetEvent.set();
    }

    /**
     * Checks isAlive as well as null, so a finished thread's leftover reference does not block a
     * new loop from starting.
     */
    private boolean isTryingToConnect() {
        return tryingToConnect != null && tryingToConnect.isAlive();
    }

    private Thread tryingToConnect;

    /**
     * Differs from TryToConnectXtimes in several ways. The budget is a fixed 10, still raised by
     * 0.75 per refused reconnect. The loop also stops once data is retrieved. The counter is
     * incremented after each attempt, so the first wait is 3500 ms. With no refusals this makes 11
     * attempts, because the break happens when counter reaches 11. No RTC is sent at the end, and
     * no thread is returned.
     */
    public void TryToConnectForRetreive() {
        synchronized (sync) {
            if (isTryingToConnect()) {
                return;
            }

            tryingToConnect = new Thread(new Runnable() {
                @Override
                public void run() {
                    int counter = 0;
                    float currentTires = 10;
                    int sleep;
                    int randomNum= (int)(Math.random()*50000);
                    while (!isConnected() && !isDataRetrieved.get()) {

                        try {
                            Log.e(TAG,"thread id " + randomNum + " TryToConnectForRetreive go to sleep  with conn stat = " + String.valueOf(isConnected()) + " " + System.currentTimeMillis());
                            if (reconnect()) {
                                sleep = (3500 + (counter * 200));
                            } else {
                                currentTires = (float) (currentTires + 0.75);
                                sleep = 200;
                            }
                            waitForConnection(sleep);

                            if (isDisposed)
                                break;
                            Log.e(TAG,"thread id " + randomNum + " TryToConnectForRetreive awake with conn stat = " + String.valueOf(isConnected()) + " " + System.currentTimeMillis());

                            if (Thread.currentThread().isInterrupted()) {
                                break;
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        counter++;
                        if (counter > currentTires) {
                            break;
                        }
                    }
                    Utils.runGC("TryToConnectForRetreive");
                    try {
                        finalize();
                    } catch (Throwable throwable) {
                        throwable.printStackTrace();
                    }
                }
            });

            tryingToConnect.start();
        }
    }


    /**
     * Returns false without trying when no communicator exists. The loops treat that as a refused
     * attempt.
     */
    public boolean reconnect() {
        Log.e(TAG,"reconnect at " + System.currentTimeMillis());
        return niskoDeviceCommunicator != null && niskoDeviceCommunicator.reconnect();
    }

    private BluetoothGattCharacteristic mCharacteristic;

    /**
     * Runs as the delayed retrieval task. It registers the read processes allowed by the current
     * permissions and executes them one after another. A single failure marks the whole retrieval
     * failed, but the remaining processes still run.
     */
    private void getAllDataFromDevice() {

        boolean prepareSus;
        int shouldDisconnectCode = 2;
        boolean isSucceed = true;
        try {


            prepareRelevantProcess();
            for (Iterator<KeyProcessor> iterator = niskoDeviceProcessMap.getAllProcess().iterator(); iterator.hasNext(); ) {
                prepareSus = NiskoDeviceProcessMap.executeProcess(iterator.next());

                if (isSucceed && !prepareSus) {
                    isSucceed = false;
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
            isSucceed = false;
        } finally {

            isRetrievingData.set(false);
            niskoDeviceProcessMap.cleanup();
            // After dispose() the communicator is null and counts as closed.
            if (isCommunicatorOpen()) {
                if (isSucceed)
                    isDataRetrieved.set(true);

                niskoDeviceCommunicator.setMY_TIME_OUT_CONNECTION(90);
                sendRTCOnce();
                syncDB();

                Utils.sleep(100);
            }
            Log.e(TAG,"Finish retrieving - go for disconnection success=" + isSucceed);
            onDataReceived(isSucceed ? shouldDisconnectCode : 100, null, "getAllDataFromDevice");
        }
    }


    private void onAutanticationFailed(){
        deviceActivityController.onAutanticationFailed();
    }

    /**
     * Clears the map, then registers reads according to the permission flags. Without
     * LOGGER_PERMISSION it registers nothing. Otherwise it registers the logger read, adds the
     * programs read with PROGRAM_PERMISSION, and adds four more reads with TECH_PERMISSION. For
     * example, logger plus program permission yields two processes.
     */
    private void prepareRelevantProcess() {
        niskoDeviceProcessMap.cleanup();

        if (!Consts.LOGGER_PERMISSION)
            return;

        niskoDeviceProcessMap.setDefaultProcess(NiskoDeviceBLEProtocol.DAILY_LOGGER_READ_op);
        if (Consts.PROGRAM_PERMISSION)
            niskoDeviceProcessMap.setDefaultProcess(NiskoDeviceBLEProtocol.PROGRAMS_READ_op);
        if (Consts.TECH_PERMISSION) {
            Log.e("rawname",niskoDeviceModel.getNiskoDeviceGeneralData().getRawName().toLowerCase());
            niskoDeviceProcessMap.setDefaultProcess(NiskoDeviceBLEProtocol.PARAMS_READ_op);
            niskoDeviceProcessMap.setDefaultProcess(NiskoDeviceBLEProtocol.IRRIGATION_ALERTS_READ_op);
            niskoDeviceProcessMap.setDefaultProcess(NiskoDeviceBLEProtocol.ALERT_PARAMS_READ_op);
            niskoDeviceProcessMap.setDefaultProcess(NiskoDeviceBLEProtocol.GENERAL_SETTINGS_READ_op);
        }
    }


    /**
     * Writes the model to the database on a Delayer task with zero delay, and any exception is
     * only printed. The task reads the niskoDeviceModel field when it runs, not when it is
     * scheduled, so it writes whichever model is current at that time.
     */
    public void syncDB() {

        final Runnable r = new Runnable() {
            @Override
            public void run() {
                try {
                    App.getDbHelper().update(niskoDeviceModel);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        new Delayer(r, 0, "syncDB").startInFutur();
    }


    /**
     * Schedules a retrieval 10 ms from now. It does nothing if a retrieval is already running or
     * has already finished.
     */
    public void retrieveData() {
        getAllDataFromDevice(10);
    }

    /**
     * Marking data as retrieved blocks new retrievals and ends TryToConnectForRetreive. With dc
     * true, it also disconnects and asks the communicator not to keep the connection.
     */
    public void stopRetrieve(boolean dc) {
        this.isDataRetrieved.set(true);
        this.isRetrievingData.set(false);
        if (dc) {
            disconnect(true);
            dontKeepConnection();
        }
    }

    /**
     * Clearing both flags lets the retrieval guard pass again before the new retrieval is
     * scheduled.
     */
    public void restartRetreive() {
        this.isDataRetrieved.set(false);
        this.isRetrievingData.set(false);
        retrieveData();
    }


    /**
     * @param millis to wait
     */
    private void getAllDataFromDevice(long millis) {
        // This guard keeps at most one retrieval per open: it rejects a call while one is running
        // or after one has succeeded.
        if (isRetrievingData.get() || isDataRetrieved.get()) {
            return;
        }

        isRetrievingData.set(true);
        // Code 0 is sent to the activity before the task is scheduled, so the UI learns that
        // retrieval has started.
        this.onDataReceived(0, null, "getAllDataFromDevice");

        final Runnable r = new Runnable() {
            @Override
            public void run() {
                getAllDataFromDevice();
            }
        };

        new Delayer(r, millis, "getAllDataFromDevice").startInFutur();
    }


    /**
     * Returns the communicator's answer, which decides whether newRawDataReceived goes on to
     * process the packet.
     */
    public boolean filterAndNotifiyQManger(byte[] data) {
        return niskoDeviceCommunicator.updateQIfWaitedToResponse(data);
    }


    /**
     * The stored model is loaded before the general data is applied, so the freshly received
     * general data replaces the stored copy. The communicator is opened last, once the model is in
     * place.
     */
    public void open(NiskoDeviceGeneralData niskoDeviceGeneralData) {
        this.isDisposed = false;
        if (App.getDbHelper().exist(niskoDeviceGeneralData.getMak())) {
            niskoDeviceModel = App.getDbHelper().getDB().get(niskoDeviceGeneralData.getMak());
        }
        this.setNiskoDeviceGeneralData(niskoDeviceGeneralData);
        isOnline = !niskoDeviceGeneralData.isOffline();
        openCommunicator();
    }

    public void open() {
        this.open(getNiskoDeviceGeneralData());
    }


    /**
     * Every packet first passes the communicator filter, and packets shorter than 2 bytes are then
     * dropped. If a process registered for the first byte is in progress, the packet goes only to
     * that process and no status code is sent. Otherwise only 20-byte packets are decoded here;
     * other lengths are ignored.
     */
    public void newRawDataReceived(byte[] data) {
        Log.e(TAG,"newRawDataReceived before filtering at " + System.currentTimeMillis() + " for " + Arrays.toString(data));
        if (!filterAndNotifiyQManger(data))
            return;

        if (data == null || data.length < 2)
            return;

        KeyProcessor currentProcess;
        byte rawDataHeader = data[0];
        byte rawDataHeader2 = data[1];
        int whatsDone = 0;


        currentProcess = niskoDeviceProcessMap.getProcess(rawDataHeader);
        // notify flow
        if (currentProcess != null && currentProcess.isInProcess()) {
            currentProcess.process(data, getContext());
        } else if (data.length == 20) {


            // Maps the opcode to a status code for onDataReceived. Codes 5 to 10 also trigger
            // syncDB, and -99 marks an opcode or program index that is not handled.
            switch (rawDataHeader) {

                case NiskoDeviceBLEProtocol.PROGRAMS_READ_op:
                    whatsDone = 12;
                    break;

                case NiskoDeviceBLEProtocol.PARAMS_WRITE_op:
                    setNiskoDeviceSettingsParams(new NiskoDeviceSettingsParams(data));
                    whatsDone = 7;
                    break;
                case NiskoDeviceBLEProtocol.GENERAL_SETTINGS_WRITE_op:
                    setNiskoDeviceGeneralSettings(new NiskoDeviceGeneralSettings(data));
                    whatsDone = 8;
                    break;
                case NiskoDeviceBLEProtocol.APN_WRITE_1:
                case NiskoDeviceBLEProtocol.APN_WRITE_2:
                case NiskoDeviceBLEProtocol.CHANNEL_WRITE:
                    whatsDone = 8;
                    break;
                case NiskoDeviceBLEProtocol.BLE_COMM_WRITE_op:
                    setNiskoDeviceBLEParams(new NiskoDeviceBLEParams(data), true, true);
                    whatsDone = 7;
                    // After new BLE params are stored, the device's id and password are uploaded,
                    // but only if the device is marked to be saved and the network is reachable.
                    UserDevice dev = MyDevices.getInstance().getDevice(getNiskoDeviceGeneralData().getMak());
                    if (dev.isShouldBeSaved() && WEBUtils.isOnline(getContext()))
                        WEBUtils.UploadMeterPassword(SharedPreferencesManager.getUser(getContext()),
                                String.valueOf(getNiskoDeviceGeneralData().getmDeviceID()),
                                String.valueOf(dev.getPassword()),dev.getMak());
                    break;

                // for program
                case NiskoDeviceBLEProtocol.PROGRAMS_WRITE_op:
                    if (rawDataHeader2 == NiskoDeviceBLEProtocol.MANUAL_PROGRAM_INDEX) {
                        // Bytes 11 to 14 decide the status for the manual program. All zero gives
                        // 6; for example, bytes 0,0,0,1 OR to 1 and give 11.
                        if ((data[11] | data[12] | data[13] | data[14]) == 0)
                            whatsDone = 6;
                        else
                            whatsDone = 11;
                    } else if (rawDataHeader2 >= 0
                            && rawDataHeader2 < NiskoDeviceBLEProtocol.PROGRAM_NUMBER_ADAPTER.getMAX_PROGRAMS()
                            && rawDataHeader2 < getNiskoDevicePrograms().size()) {
                        getNiskoDevicePrograms().set(rawDataHeader2, new NiskoDeviceProgram(data, true));
                        whatsDone = 5;
                    } else {
                        whatsDone = -99;
                    }
                    break;

                case NiskoDeviceBLEProtocol.IRRIGATION_ALERTS_WRITE_op:
                    setNiskoDeviceFlowLimitsSettings(new NiskoDeviceFlowControlSettings(data));
                    whatsDone = 10;
                    break;

                case NiskoDeviceBLEProtocol.ALERT_PARAMS_WRITE_op:
                    setNiskoDeviceAlertConfig(new NiskoDeviceAlertConfig(data));
                    whatsDone = 9;
                    break;
                case NiskoDeviceBLEProtocol.CALIB_WRITE_op:
                    setNiskoDeviceCalibConfig(new NiskoDeviceCalibConfig(data));
                    whatsDone = 8;
                    break;
                case NiskoDeviceBLEProtocol.REMOTE_PROGRAM_WRITE_op:
                case NiskoDeviceBLEProtocol.VALVE_CONTROL_WRITE_op:
                case NiskoDeviceBLEProtocol.BRIDGE_MODE:
                    whatsDone = 11;
                    break;


                case NiskoDeviceBLEProtocol.APN_READ_1:
                case NiskoDeviceBLEProtocol.APN_READ_2:
                    whatsDone = 13;
                    break;

                default:
                    whatsDone = -99;
                    break;

            }

            // The blocker is released before the status is forwarded, so the communicator can move
            // on to its next exchange.
            niskoDeviceCommunicator.unleashBlocker("newRawDataReceived");
            onDataReceived(whatsDone, data, "newRawDataReceived");
        }
    }


    /**
     * After a 50 ms delay, runs the BLE_COMM_READ_op process and removes it from the map, so later
     * packets with that opcode are not routed to it. If the login flag is still false, a
     * successful read reports an authentication failure, while no reply shows a dialog on the
     * registered activity or, without one, a toast. If the flag is true, regular mode retrieves
     * all data and other modes run processList in order.
     */
    public void onDeviceReadyToCommunicate() {

        final Runnable r = new Runnable() {
            @Override
            public void run() {
                Log.e(TAG,"on notify at " + System.currentTimeMillis() + ". unleash and retreieve data. isRegular=" + isRegular);

                KeyProcessor mKeyProcessor = niskoDeviceProcessMap.setDefaultProcess(NiskoDeviceBLEProtocol.BLE_COMM_READ_op);
                NiskoDeviceProcessMap.executeProcess(mKeyProcessor, 3);
                mKeyProcessor.close();
                boolean result = mKeyProcessor.isSuccess();
                niskoDeviceProcessMap.remove(mKeyProcessor);

                if (!autanticationSuccess){
                    if (result)
                    {
                        onAutanticationFailed();
                    }
                    else if (deviceActivityController.getDeviceActivityRegistered() != null) {
                        deviceActivityController.setUIOperation(new Runnable() {
                            @Override
                            public void run() {
                                UIUtils.createSimpleDialog(deviceActivityController.getDeviceActivityRegistered(),
                                        android.R.string.dialog_alert_title, R.string.dev_not_respond_to_login,
                                        android.R.drawable.ic_dialog_alert);
                            }
                        });
                    }
                    else {
                        Toast.makeText(getContext(), R.string.dev_not_respond_to_login, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    if (isRegular) {

                        retrieveData();
                    } else {
                        for (Process process : processList) {
                            process.process();
                        }
                    }
                }


            }
        };

        new Delayer(r, 50, "onDeviceReadyToCommunicate").startInFutur();
    }

    public void setUIOperation(Runnable run){
        deviceActivityController.setUIOperation(run);
    }

    // get the currently registered device activity
    public DeviceActivity currentActivity() {
        return deviceActivityController.getDeviceActivityRegistered();
    }

    // get a wrapper for program, good for presentation
    public List<ProgramOperationsAdapter> getprogramOperationsAdapters() {
        return ProgramOperationsAdapter.convertProgramsToAdapters(getNiskoDevicePrograms(), getNiskoDeviceGeneralData().getmFactor());
    }


    /**
     * Closes the process registered for the opcode, if any. During a retrieval, positive opcodes
     * are not shown to the UI because the retrieval reports one overall result. Zero and negative
     * opcodes, including opcodes of 128 and above since byte is signed, are still reported.
     */
    public void reportOnFailure(byte opcode) {
        KeyProcessor processFail = niskoDeviceProcessMap.getProcess(opcode);
        if (processFail != null)
            processFail.close();

        if (isInRetrieveProccess() && opcode>0)
            return;

        currentActivity().updateFailedStatusRequest(opcode);
    }

    public void setNiskoDeviceFlowLimitsSettings(NiskoDeviceFlowControlSettings niskoDeviceFlowControlSettings) {
        niskoDeviceModel.setNiskoDeviceFlowControlSettings(niskoDeviceFlowControlSettings);
    }

    public NiskoDeviceFlowControlSettings getNiskoDeviceFlowLimitsSettings() {
        return niskoDeviceModel.getNiskoDeviceFlowControlSettings();
    }

    /**
     * When the params came from the device, the user-device registry entry for this mak is updated
     * first (its name only if changeName is true) and merged into the general data. Only after
     * that are the params stored in the model.
     */
    public void setNiskoDeviceBLEParams(NiskoDeviceBLEParams niskoDeviceBLEParams, boolean changeName, boolean fromBLE) {
        if (fromBLE) {
            this.getNiskoDeviceGeneralData().mergeUserDevice(MyDevices.getInstance().
                    changeUserDevice(getNiskoDeviceGeneralData().getMak(),
                            niskoDeviceBLEParams.getName(),
                            niskoDeviceBLEParams.getPassword(), changeName));
        }
        niskoDeviceModel.setNiskoDeviceBLEParams(niskoDeviceBLEParams);
    }

    public NiskoDeviceBLEParams getNiskoDeviceBLEParams() {
        return niskoDeviceModel.getNiskoDeviceBLEParams();
    }

    public NiskoDeviceAlertConfig getNiskoDeviceAlertConfig() {
        return niskoDeviceModel.getNiskoDeviceAlertConfig();
    }

    public void setNiskoDeviceAlertConfig(NiskoDeviceAlertConfig niskoDeviceAlertConfig) {
        niskoDeviceModel.setNiskoDeviceAlertConfig(niskoDeviceAlertConfig);
    }

    public void disconnect(boolean dc) {
        if (niskoDeviceCommunicator != null)
            niskoDeviceCommunicator.disconnect(dc);
    }

    public void dontKeepConnection() {
        if (niskoDeviceCommunicator != null)
            niskoDeviceCommunicator.dontKeepConnection();
    }

    /**
     * Registers a ResetAlertProcess under ALERT_PARAMS_READ_op and executes it with argument 2. It
     * is then closed and removed from the map, so that opcode is free for other processes, and its
     * execution result is returned.
     */
    public boolean resetAlertsProcess() {
        KeyProcessor resetAlerts = new ResetAlertProcess((byte) NiskoDeviceBLEProtocol.ALERT_PARAMS_READ_op, "resetAlertsProcess", this);
        niskoDeviceProcessMap.setProcess(resetAlerts);
        boolean resultBool = NiskoDeviceProcessMap.executeProcess(resetAlerts, 2);
        resetAlerts.close();
        niskoDeviceProcessMap.remove(resetAlerts);

        return resultBool;
    }


    public boolean getIsRegular() {
        return isRegular;
    }



    /**
     * Reopens the device saved by saveTmpMemo. It does nothing when there is no memo or its mak is
     * empty. The memo is cleared after opening, so a second call does nothing.
     */
    public void openlast() {
        if (tmpMemo == null)
            return;
        String mak = tmpMemo.getMak();
        if (mak.isEmpty())
            return;
        byte[] raw = tmpMemo.getmRawData();
        this.open(new NiskoDeviceGeneralData(mak, raw));
        tmpMemo = null;
    }




    /**
     * Copy of the mak and raw data taken by saveTmpMemo. openlast uses it and then clears it.
     */
    private NiskoDeviceGeneralData tmpMemo;

    public void setIsRegular(boolean isRegular) {
        this.isRegular = isRegular;
    }

    /**
     * The offset is only logged; the command bytes go out unchanged through sendData.
     */
    public boolean requestDeviceForPacket(int off, byte[] command) {
        Log.e(TAG,"requestDeviceForPacket " + off);
        return sendData(command,"requestDeviceForPacket");
    }
    public boolean requestDeviceForProgram(int commandID, byte[] command) {
        Log.e(TAG,"requestDeviceForProgram " + commandID);
        return sendData(command,"requestDeviceForProgram");
    }


    /**
     * The tag includes command[1], so the command must have at least two bytes.
     */
    public boolean sendProgram( byte[] command){
        return sendData(command,"sendProgram - " + command[1]);
    }


    public boolean sendForTest(byte[] command){
        return sendData(command,"sendForTest");
    }

    /**
     * Builds a two-byte command led by 7, followed by the given byte.
     */
    public boolean sendForStatus(byte command) {
        return sendData(new byte[]{7, command}, "sendForStatus");
    }

    public boolean programGeneralSettings(byte[] raw) {
        return sendData(raw, "programGeneralSettings");
    }

    public boolean programAlertsConfig(byte[] raw) {
        return sendData(raw, "programGeneralSettings");
    }

    public boolean programFlowControl(byte[] raw) {
        return sendData(raw, "programGeneralSettings");
    }

    public boolean programCalibConfigs(byte[] raw) {
        return sendData(raw, "programCalibConfigs");
    }

    public boolean programApnConfig(byte[] raw) {
        return sendData(raw, "programApnConfig");
    }

    public boolean readApnConfig(byte[] raw) {
        return sendData(raw, "readApnConfig");
    }

    public boolean programSettingsParams(byte[] raw) {
        return sendData(raw, "programFlowControl");
    }

    /**
     * Sends a fixed 16-byte command through the same authentication gate as the other senders.
     */
    public boolean sendStopProgram() {
        return sendData(new byte[]{-121, 4, -1, -1, -1, -1, -1, -1, -1, -1, -1, 0, 0, 0, 0, 1}, "StopProgram");
    }



    /**
     * Before login, only BLE_COMM_READ_op commands pass. Any other command returns false and,
     * while connected, triggers the authentication-failure callback. A true result means only that
     * customSending was called, not that the device replied. The TAG parameter shadows the class
     * field.
     */
    public boolean sendData(byte[] command, String TAG) {
        if (!autanticationSuccess && command[0] != NiskoDeviceBLEProtocol.BLE_COMM_READ_op) {
            if (isConnected())
                    onAutanticationFailed();
            return false;
        }
        if (niskoDeviceCommunicator == null) {
            return false;
        }

        niskoDeviceCommunicator.customSending(command,TAG);
        return true;
    }



    /**
     * Clears every permission flag except LOGGER_PERMISSION, which this method only ever sets. An
     * expiry of 0, or one less than an hour from now, forces the level to 2 even if it was 0 or 1.
     * For example, level 4 expiring two hours ahead enables logger, program, tech and write-log
     * and returns 4. Level 5 with expiry 0 becomes 2, enabling logger and program only.
     */
    public int updatePermissions(int per, long expiryDate) {
        Consts.OVVERIDE_ALL_PERMISSIONS = false;
        Consts.WRITE_LOG = false;
        Consts.TECH_PERMISSION = false;
        Consts.PROGRAM_PERMISSION = false;
        if (expiryDate == 0) {
            per = 2;
        }  else if (expiryDate < System.currentTimeMillis() + 3600000)
            per = 2;


        if(per>=1)
            Consts.LOGGER_PERMISSION = true;
        if(per>=2)
            Consts.PROGRAM_PERMISSION = true;

        if (per>=3) {
            Consts.TECH_PERMISSION = true;
            Consts.WRITE_LOG = true;

            // Level 3 enables tech and logging but is reported back to the caller as 2.
            if (per == 3)
                per = 2;

            if (per >= 5)
                Consts.OVVERIDE_ALL_PERMISSIONS = true;
        }



        Log.e(TAG, "PERMISSIONS " + per + ", " + expiryDate + ". " + Consts.PROGRAM_PERMISSION + ", " + Consts.TECH_PERMISSION + ", " + Consts.WRITE_LOG);
        return per;
    }

    /**
     * Takes a memo only when the current general data has a non-empty mak, so openlast never
     * receives an empty one from here.
     */
    public void saveTmpMemo() {
        if (!this.getNiskoDeviceGeneralData().getMak().isEmpty())
            this.tmpMemo = new NiskoDeviceGeneralData(this.getNiskoDeviceGeneralData().getMak(),
                    this.getNiskoDeviceGeneralData().getmRawData());
    }

    public NiskoDeviceGeneralSettings getNiskoDeviceGeneralSettings() {
        return this.niskoDeviceModel.getNiskoDeviceGeneralSettings();
    }

    public NiskoDeviceApnConfig getNiskoDeviceApnConfig() {
        return this.niskoDeviceModel.getNiskoDeviceApnConfig();
    }

    public long[] getSols() {
        return niskoDeviceModel.getSols();
    }

    public void setSol(int idx, long val) {
        this.niskoDeviceModel.setSolsIndex(idx,val);
    }

    public NiskoDeviceCalibConfig getNiskoDeviceCalibConfig() {
        return this.niskoDeviceModel.getNiskoDeviceCalibConfig();
    }

    public void setNiskoDeviceCalibConfig(NiskoDeviceCalibConfig niskoDeviceCalibConfig) {
        this.niskoDeviceModel.setNiskoDeviceCalibConfig(niskoDeviceCalibConfig);
    }

    public void setNiskoDeviceApnConfig(NiskoDeviceApnConfig apnConfig) {
        this.niskoDeviceModel.setNiskoDeviceApnConfig(apnConfig);
    }

    public void setNiskoDeviceGeneralSettings(NiskoDeviceGeneralSettings niskoDeviceGeneralSettings) {
        this.niskoDeviceModel.setNiskoDeviceGeneralSettings(niskoDeviceGeneralSettings);
    }

    /**
     * Processes run in the order they were added, and only in non-regular mode after a successful
     * login.
     */
    public void addProcess(Process process) {
        this.processList.add(process);
    }

    public void removeProcess(Process process) {
        this.processList.remove(process);
    }
}
