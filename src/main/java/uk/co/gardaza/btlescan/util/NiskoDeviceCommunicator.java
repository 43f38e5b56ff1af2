/*
 * Sends byte commands to a BLE device through a bound BluetoothLeService, with one request in
 * flight at a time. Callers enqueue Request objects through requestForSendingData. A worker thread
 * started by setup runs QueueManager, which sends the queue head, waits on syncRetrys for a
 * timeout that grows with each try, and resends until one of two things happens. Either
 * updateQIfWaitedToResponse matches an incoming notification and removes the head, or the tries
 * run out and SendingFailed reports to the controller. While the queue is idle, the worker
 * enqueues a limited number of RTC reads as a keep-alive. close stops the loop, empties the queue
 * and unbinds the service.
 */
package uk.co.gardaza.btlescan.util;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.google.gson.Gson;

import java.util.Arrays;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import uk.co.gardaza.btlescan.Controllers.App;
import uk.co.gardaza.btlescan.Controllers.NiskoDeviceController;
import uk.co.gardaza.btlescan.Entities.Consts;
import uk.co.gardaza.btlescan.Entities.NiskoDeviceBLEParams;
import uk.co.gardaza.btlescan.Entities.NiskoDeviceBLEProtocol;
import uk.co.gardaza.btlescan.enums.RequestStatus;
import uk.co.gardaza.btlescan.services.BluetoothLeService;

public class NiskoDeviceCommunicator {
    private static final String TAG = NiskoDeviceCommunicator.class.getSimpleName();
    /**
     * sendData fails a request once trys exceeds 7, so a request is written at most 7 times.
     * SendingFailed reports it as exhausted when trys is at least 7.
     */
    private static final int MAX_RETRY = 7;
    /**
     * A new request is refused only when the queue already holds more than 10, so the queue can
     * reach 11.
     */
    private static final int MAX_REQUEST = 10;

    /**
     * Keep-alive budget. calcucateTimeOut converts it into countDown, the number of RTC reads the
     * worker may enqueue while the queue is idle.
     */
    private int MY_TIME_OUT_CONNECTION = 90;
    public static final long TIME_OUT_CONNECTION = 3500;

    private static final int MUMBER_OF_RETRY = 8;
    /**
     * Base wait after each send. QueueManager adds 30 ms per earlier try, so tries 1 to 7 wait
     * 200, 230, and so on up to 380 ms.
     */
    private static final long TIME_OUT_REQUEST = 200;

    private BluetoothLeService mBluetoothLeService;
    private NiskoDeviceController controller;
    private BluetoothGattCharacteristic mNotifyCharacteristic;
    /**
     * Wakes the worker before its timeout. It is set by unleashBlocker and by close, and reset at
     * the top of each worker pass.
     */
    private final AutoResetEvent syncRetrys = new AutoResetEvent(false);
    /**
     * The head is the only request that is sent, retried or matched against responses.
     */
    private final ConcurrentLinkedQueue<Request> requestsQ = new ConcurrentLinkedQueue<>();
    private static final String logFile = "requestsLog.txt";
    /**
     * Set when an RTC write is acknowledged; sendRTCOnce checks it.
     */
    private boolean rtcSent;

    public void setController(NiskoDeviceController controller) {
        this.controller = controller;
    }

    public NiskoDeviceCommunicator(NiskoDeviceController controller) {
        this.controller = controller;
        setup();
    }

    public void setMY_TIME_OUT_CONNECTION(int MY_TIME_OUT_CONNECTION) {
        this.MY_TIME_OUT_CONNECTION = MY_TIME_OUT_CONNECTION;
        calcucateTimeOut();
    }

    private void calcucateTimeOut() {
        // Divides by 0.8 and truncates. The default 90 gives 112, and 0 gives 0, which means no
        // keep-alive.
        countDown = (int) (MY_TIME_OUT_CONNECTION / (0.8));
        Log.e(TAG, "calcucateTimeOut COUNT=" + countDown);
    }

    /**
     * Zeroes the keep-alive budget at once, so the worker enqueues no more RTC reads.
     */
    public void dontKeepConnection() {
        MY_TIME_OUT_CONNECTION = 0;
        calcucateTimeOut();
    }

    public NiskoDeviceCommunicator() {
        setup();
    }


    /**
     * Binding is asynchronous, so mBluetoothLeService stays null until onServiceConnected runs.
     * The worker starts after 100 ms on a Delayer thread. If bindService refused the bind,
     * isOpen() is already false and QueueManager returns at once.
     */
    public void setup() {
        calcucateTimeOut();
        bindBLEService(App.getContext());
        new Delayer(new Runnable() {
            @Override
            public void run() {
                QueueManager();
            }
        }, 100, "start QueueManager").startInFutur();

    }


    /**
     * True only when bindService accepted the bind. isOpen() combines it with isOpen, so the
     * worker loop ends if binding failed or close ran.
     */
    private AtomicBoolean isBind = new AtomicBoolean(false);
    /**
     * Every 100th worker pass runs Utils.runGC.
     */
    private volatile int countQ = 0;
    private boolean isOpen = true;


    /**
     * Pauses 100 ms after the GATT disconnect. With isForCompletlyClose true, it then
     * re-initialises the service and pauses a further 10 ms.
     */
    public void disconnect(boolean isForCompletlyClose) {
        Log.e(TAG, "disconnect");
        if (mBluetoothLeService == null)
            return;
        mBluetoothLeService.disconnect();
        Utils.sleep(100);
        if (!isForCompletlyClose)
            return;
        mBluetoothLeService.initialize();
        Utils.sleep(10);
    }

    private void unbindService() {
        App.getContext().unbindService(mServiceConnection);
    }


    /**
     * Returns false when the queue is empty or the response is shorter than MIN_RESPONSE_LENGTH.
     * Otherwise it accepts the response if either the per-command table or the read rule in
     * processExpected matches the head.
     */
    private boolean receiveExpectedResponse(byte[] response) {

        if (noDataExpected()) return false;
        if (response.length >= NiskoDeviceBLEProtocol.MIN_RESPONSE_LENGTH && (CommandOpcodeExpected(response[0], response[1]) || processExpected(response[0], response[1]))) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Called with incoming notification bytes. On a match, the head gets the bytes and SUCCESS, is
     * removed, is written to the log file, and true is returned.
     */
    public boolean updateQIfWaitedToResponse(byte[] data) {
        boolean ret = false;

        // Only the head request can match, so a late response to a removed request can complete
        // the next one if its opcodes match. The queue is locked so the worker cannot remove the
        // head between the match and its marking.
        synchronized (requestsQ) {
            if (receiveExpectedResponse(data)) {
                Request request = requestsQ.peek();
                request.response = data;
                request.status = RequestStatus.SUCCESS;
                ret = true;
                SendingSuccess(request);
                request.toLog();
            } else {
                ret = false;
                Log.e(TAG, "receive NOT ExpectedResponse at " + System.currentTimeMillis() + " for " + Arrays.toString(data));
            }
        }
        return ret;
    }


    /**
     * status starts as WAITING, becomes SENT on the first write, and ends as SUCCESS or FAILED.
     * The worker raises trys before each send attempt. log gathers a text trail that toLog appends
     * to requestsLog.txt.
     */
    public class Request {
        public byte[] data;
        public byte[] response;
        public RequestStatus status = RequestStatus.WAITING;
        public int trys;

        public String log = "";

        public Request(byte[] data, String toDo) {
            this.data = data;
            this.log = "";
            log += toDo;
        }

        @Override
        public String toString() {
            return "Request{" +
                    "data=" + Arrays.toString(data) +
                    ", status=" + status +
                    ", trys=" + trys +
                    ", log='" + log + '\'' +
                    ", response=" + Arrays.toString(response) +
                    '}';
        }

        public void toLog() {
            Utils.saveToFile(toString() + "\n", Consts.NBLE_PATH_FOLDER, logFile);
        }
    }

    /**
     * Sets the event only when requests are pending; with an empty queue it only logs.
     */
    public void unleashBlocker(String how) {
        synchronized (requestsQ) {
            if (requestsQ.size() > 0) {
                Log.e(TAG, "unleash mutex by " + how + " at " + System.currentTimeMillis());
                syncRetrys.set();
            } else
                Log.e(TAG, "not unleash mutex cause is empty  by " + how + " at " + System.currentTimeMillis());
        }
    }

    /**
     * Removes the request, marks it FAILED and reports one byte to the controller. The byte is 0
     * if the request failed before reaching 7 tries, for example because the device would not
     * connect. An exhausted manual-program read reports -1 when the first byte's high bit is set,
     * otherwise -2. Any other exhausted request reports its own first byte.
     */
    public void SendingFailed(final Request request) {
        synchronized (requestsQ) {
            requestsQ.remove(request);
        }
        request.status = RequestStatus.FAILED;
        request.log += "_POLLED and Failed at " + System.currentTimeMillis();
        request.toLog();
        int errorOccured = 0;
        if (request.trys < getMAXRetry())
            errorOccured = 0;
        else
            // error occured after MAX trys
            if ((request.data[0] & 0x7F) == NiskoDeviceBLEProtocol.PROGRAMS_READ_op && request.data[1] == NiskoDeviceBLEProtocol.MANUAL_PROGRAM_INDEX)
                errorOccured = (request.data[0] & 0x80) == 0x80 ? -1 : -2;
            else
                errorOccured = request.data[0];
        controller.reportOnFailure((byte) errorOccured);
        Log.e(TAG, request.toString());

        Utils.sleep(10);
    }

    /**
     * Only removes the request and extends its log. The caller sets the status, and this does not
     * set syncRetrys.
     */
    private void SendingSuccess(Request request) {
        requestsQ.remove(request);
        request.log += "_POLLED and SUCCESS at " + System.currentTimeMillis();
        Log.e(TAG, "receiveExpectedResponse " + "SUCCESS at " + System.currentTimeMillis() + "  " + request.toString());
    }

    private boolean noDataExpected() {
        return requestsQ.isEmpty();
    }

    /**
     * The head's first byte must equal the response opcode. An RTC write acknowledgement also sets
     * rtcSent. The listed reads and bridge mode match on opcode alone. Any other opcode returns
     * false here and is left to processExpected.
     */
    private boolean CommandOpcodeExpected(int responseOpcode, int secondByteResponse) {
        int requestOpcode = requestsQ.peek().data[0];
        if (requestOpcode != responseOpcode)
            return false;
        switch (responseOpcode) {
            case NiskoDeviceBLEProtocol.RTC_WRITE_op:
                rtcSent = true;
                return true;
            // these responses must also echo the request's second byte
            case NiskoDeviceBLEProtocol.PARAMS_WRITE_op:
            case NiskoDeviceBLEProtocol.GENERAL_SETTINGS_WRITE_op:
            case NiskoDeviceBLEProtocol.ALERT_PARAMS_WRITE_op:
            case NiskoDeviceBLEProtocol.BLE_COMM_WRITE_op:
            case NiskoDeviceBLEProtocol.PROGRAMS_WRITE_op:
            case NiskoDeviceBLEProtocol.REMOTE_PROGRAM_WRITE_op:
            case NiskoDeviceBLEProtocol.IRRIGATION_ALERTS_WRITE_op:
            case NiskoDeviceBLEProtocol.APN_WRITE_1:
            case NiskoDeviceBLEProtocol.APN_WRITE_2:
            case NiskoDeviceBLEProtocol.CALIB_WRITE_op:
            case NiskoDeviceBLEProtocol.CHANNEL_WRITE:
            case NiskoDeviceBLEProtocol.VALVE_CONTROL_WRITE_op:
                return requestsQ.peek().data[1] == secondByteResponse;
            case NiskoDeviceBLEProtocol.BRIDGE_MODE:
            case NiskoDeviceBLEProtocol.RTC_READ_op:
            case NiskoDeviceBLEProtocol.REMOTE_PROGRAM_READ_op:
            case NiskoDeviceBLEProtocol.APN_READ_1:
            case NiskoDeviceBLEProtocol.APN_READ_2:
            case NiskoDeviceBLEProtocol.VALVE_CONTROL_READ_op:
                return true;
            default:
                return false;
        }
    }

    /**
     * The five parameter-style reads match the head on opcode alone; every other opcode must also
     * match the head's second byte. For example, a response starting with GENERAL_SETTINGS_READ_op
     * completes a head starting with that byte, whatever second byte either carries.
     */
    private boolean processExpected(int responseOpcode, int secondByteResponse) {
        if (responseOpcode == NiskoDeviceBLEProtocol.PARAMS_READ_op || responseOpcode == NiskoDeviceBLEProtocol.GENERAL_SETTINGS_READ_op
                || responseOpcode == NiskoDeviceBLEProtocol.ALERT_PARAMS_READ_op || responseOpcode == NiskoDeviceBLEProtocol.BLE_COMM_READ_op
                || responseOpcode == NiskoDeviceBLEProtocol.IRRIGATION_ALERTS_READ_op)
            return requestsQ.peek().data[0] == responseOpcode;
        else
            return requestsQ.peek().data[0] == responseOpcode && requestsQ.peek().data[1] == secondByteResponse;

    }


    /**
     * A null request wakes the worker instead of sending. The write result is only logged. A false
     * or throwing write leaves the request at the head, so the worker resends it after the wait.
     */
    private void sendData(final Request request) {
        if (request == null)
            unleashBlocker("sendData, cause req is null");
        else {
            if (request.trys > MAX_RETRY) {
                SendingFailed(request);
                return;
            }
            try {
                // Only WAITING moves to SENT, so later passes see SENT and mark the request as
                // retrying.
                if (request.status == RequestStatus.WAITING)
                    request.status = RequestStatus.SENT;
                boolean isWriteSend = mBluetoothLeService.setCharacteristicOnClientService(request.data);
                Log.e(TAG, "write = " + isWriteSend);
                request.log += "_sent at " + System.currentTimeMillis() + "_";
            } catch (Exception e) {
                e.printStackTrace();
                request.log += "_" + e.getMessage();
                Log.e(TAG, request.toString());
            }

        }
    }


    private void requestForSendingData(final Request request) {
        // Read before the add, so the worker is woken only by the request that turns an empty
        // queue into a queue of one. When the queue is non-empty, the worker is already cycling on
        // the head and reaches this request later.
        final boolean answerWait = requestsQ.isEmpty();
        int sizeQ = requestsQ.size();
        // A rejected request is marked FAILED but never enqueued or reported to the controller.
        if (sizeQ > MAX_REQUEST) {
            request.log += "request rejected - overflow size. Qsize is " + sizeQ;
            request.status = RequestStatus.FAILED;
            Log.e(TAG, request.toString());
            return;
        }
        Utils.sleep(5);

        requestsQ.add(request);
        Log.e(TAG, "REQUESTS SIZE: " + requestsQ.size());
        Log.e(TAG, "Q state: " + new Gson().toJson(requestsQ));
        if (answerWait && requestsQ.size() == 1)
            unleashBlocker(" add request - was empty and now has 1");

    }

    public int getMAXRetry() {
        return MAX_RETRY;
    }

    private void QueueManager() {
        while (isOpen()) {
            try {
                // Reset at the top of each pass, so a set left over from an earlier pass cannot
                // shorten this pass's wait.
                syncRetrys.reset();
                countQ++;
                if (countQ % 100 == 0)
                    Utils.runGC(TAG + " " + countQ);
                if (requestsQ.isEmpty()) {
                    Log.e(TAG, "request empty - goto sleep at " + System.currentTimeMillis());
                    // Waits up to 800 ms. If the queue is still empty, it spends one keep-alive
                    // credit by enqueuing an RTC read, which a later pass sends.
                    syncRetrys.waitOne(800);
                    if (requestsQ.isEmpty()) {
                        if (countDown-- > 0) {
                            Log.e(TAG, "getRTC to keep alive " + countDown);
                            getRTC();
                        }
                    }
                    Log.e(TAG, "request was empty awake at " + System.currentTimeMillis());
                    continue;
                }
                if (!isConnected()) {
                    Log.e(TAG, "device is not connected - try to connect x times at " + System.currentTimeMillis());
                    // Blocks the worker until the controller's connection attempts finish. If the
                    // device is still disconnected, the head is failed with its current trys,
                    // which reports 0 unless it had already used 7 tries.
                    controller.TryToConnectXtimes(MUMBER_OF_RETRY).join();
                    Log.e(TAG, "Sync release after no connection with try x times at " + System.currentTimeMillis() + "" +
                            " current status connection is " + isConnected());
                    if (!isConnected()) {
                        SendingFailed(requestsQ.peek());
                        Log.e(TAG, "while is Not Connected request is null so continue");
                        continue;
                    }
                }
                // Peeked again because a response or clearRequestsStack may have removed the head
                // during the connect wait.
                Request request = requestsQ.peek();
                if (request == null) {
                    Log.e(TAG, "while isConnected request is null so continue");
                    continue;
                }
                switch (request.status) {
                    case WAITING:
                        break;
                    case SENT:
                        request.log += "_retrying_";
                        break;
                    // A head already marked SUCCESS is removed without being sent again.
                    case SUCCESS:
                        SendingSuccess(request);
                        continue;
                }
                request.trys++;
                sendData(request);
                Log.e(TAG, "sync block at " + System.currentTimeMillis());
                // The timeout grows with each try; the third try waits 200 + 2 × 30 = 260 ms
                // unless the event is set sooner.
                syncRetrys.waitOne(TIME_OUT_REQUEST + ((request.trys - 1) * 30));
                Log.e(TAG, "sync release at " + System.currentTimeMillis());
            } catch (Exception e) {
                Log.e(TAG, "error at " + System.currentTimeMillis());
                e.printStackTrace();
            }
        }
    }

    /**
     * Drops every pending request without reporting any of them to the controller.
     */
    public void clearRequestsStack() {
        Log.e(TAG, "STACK CLEARED");
        synchronized (requestsQ) {
            requestsQ.clear();
        }
    }

    public void sendRTCOnce() {
        if (!rtcSent)
            sendRTC();
    }

    public void sendRTC() {
        requestForSendingData(new Request(NiskoDeviceBLEProtocol.RTCProtocol(), "sendingRTC"));
    }

    /**
     * The worker enqueues this read as the idle keep-alive.
     */
    public void getRTC() {
        requestForSendingData(new Request(new byte[]{1}, "sending get RTC"));
    }


    /**
     * calcucateTimeOut overwrites this value during setup, so the default budget is 112, not 100.
     */
    private int countDown = 100;


    /**
     * The flags are cleared and the queue emptied before the event is set, so the woken worker
     * finds isOpen() false and exits. The service is closed and unbound afterwards.
     */
    public void close() {
        try {
            isOpen = false;
            isBind.set(false);
            clearRequestsStack();
            countDown = 0;
            syncRetrys.set();
            if (mBluetoothLeService != null)
                mBluetoothLeService.close();
            unbindService();
            this.mBluetoothLeService = null;
            this.finalize();
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }


    public boolean isOpen() {
        return isBind.get() && isOpen;
    }

    /**
     * Returns the service's own state string, or DISCONNECTED before binding completes.
     * isConnected compares the result with CONNECTED.
     */
    public String getConnectionStatus() {
        if (mBluetoothLeService == null) {
            return "DISCONNECTED";
        } else {
            return mBluetoothLeService.getmConnectionState();
        }
    }

    /**
     * Disconnects without re-initialising the service, then connects again.
     */
    public boolean reconnect() {
        disconnect(false);
        Log.e(TAG, "reconnect " + System.currentTimeMillis());
        return connect();
    }

    /**
     * If no service is bound, starts a bind and waits 50 ms. The service arrives only through
     * onServiceConnected, so it may still be null, and then the method returns false. Otherwise it
     * initialises the service and connects to the value from getNiskoDeviceGeneralData().getMak().
     */
    public boolean connect() {
        if (mBluetoothLeService == null) {
            bindBLEService(App.getContext());
            Utils.sleep(50);
        }
        return mBluetoothLeService != null &&
                mBluetoothLeService.initialize() &&
                mBluetoothLeService.connect(controller.getNiskoDeviceGeneralData().getMak());
    }


    private void bindBLEService(Context context) {
        Log.e(TAG, "bindBLEService start" + System.currentTimeMillis());
        Intent gattServiceIntent = new Intent(context, BluetoothLeService.class);
        // Records whether bindService accepted the request, not whether the service has connected
        // yet.
        isBind.set(context.bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE));
        Log.e(TAG, "bindBLEService done" + System.currentTimeMillis());
    }

    /**
     * On connect, stores the local service, gives it the controller and asks the controller to
     * connect; without a controller, only the reference is kept. On disconnect, closes the service
     * and clears the reference, so getConnectionStatus then reports DISCONNECTED.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            if (controller == null)
                return;
            mBluetoothLeService.setController(controller);
            controller.TryToConnectForRetreive();
            Log.e(TAG, "TryToConnectForRetreive " + System.currentTimeMillis());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            if (mBluetoothLeService != null) {
                mBluetoothLeService.close();
            }
            mBluetoothLeService = null;
        }
    };

    /**
     * Enqueues arbitrary bytes, with the title recorded in the request's log trail.
     */
    public void customSending(byte[] data, String title) {
        requestForSendingData(new Request(data, "Sending - " + title));
    }


    public boolean isConnected() {
        return getConnectionStatus().equals("CONNECTED");
    }

    /**
     * Enqueues fixed name and password values, serialised by DataToRaw.
     */
    public void sendBleParams() {
        NiskoDeviceBLEParams bleParam = new NiskoDeviceBLEParams();
        bleParam.setName("TESTUSER");
        bleParam.setPassword(9999);
        requestForSendingData(new Request(bleParam.DataToRaw(), "sendBLEParams"));
    }
}
