/*
 * Stand-in for a Bluetooth LE water meter, and for the phone's Bluetooth radio that reaches it,
 * installed as Robolectric shadows (Meter$Radio for BluetoothAdapter, Meter$Link for
 * BluetoothGatt) through src/test/resources/robolectric.properties, so every test and the start
 * have it. Making one also gives the phone Bluetooth LE, switched on. Its state is whatever its
 * starter sets; nothing is wired in:
 *
 *   Meter meter = new Meter("C4:4F:33:00:00:01", "NBLEW");   // address, advertised name
 *   meter.id = 1234567; meter.accumulator = 123456; meter.units = 0x11; meter.factor = 5;
 *   meter.status = 0x0100; meter.password = 1234; meter.log = new int[]{10, 20};
 *   meter.label = "Garden"; meter.apn = "internet"; meter.gsm = true;
 *   meter.programs.put(1, frame);                            // 20-byte program frames by number
 *   meter.kept.put(14, frame);                               // 20-byte settings frames by opcode
 *   meter.advertise();                                       // in reach (leave(): out of reach)
 *   ... meter.got(12, 1) / meter.received ...                // the frames the app wrote to it
 *   meter.mute = true;                                       // keeps frames, answers none
 *   meter.unanswered.add(5); meter.kept.put(5, frame);       // answers no op 5; holds frame for op 5
 *   Meter.stopAll();                                         // at the end of a test (AppState)
 *
 * Like a real meter it works on its own thread: while advertising it sends its scan record to every
 * scan the app has started (every 300 ms, delivered on the main thread as Android does), accepts a GATT connection to its address, and answers
 * each frame written to its characteristic with a 20-byte notified frame. Reads answer with the
 * request's opcode (and, for frames it holds no data for, its second byte); writes (opcode with the
 * high bit set) are kept, answered by later reads of opcode & 0x7F, and echoed; programs (7) are
 * kept by number; logs (12, 13) come as packets [op, n, last, eight values low byte first], the
 * values closed by 0x7F 0x7F; the BLE parameters (6) carry the password at bytes 7 and 8 and the
 * label at 9 to 19; the APN (17, 18) comes in two parts of 19 characters; its clock (1) answers
 * UTC until the app writes one, and a meter in GSM reach broadcasts on a long-log read (13), after
 * which the network sets its clock again.
 */
package uk.co.gardaza.btlescan.host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class Meter {
    private static final Map<String, Meter> meters = new ConcurrentHashMap<>();
    private static final UUID SERVICE = UUID.fromString("00000077-0000-1000-8000-00805f9b34fb");
    private static final UUID CLIENT = UUID.fromString("00000277-0000-1000-8000-00805f9b34fb");
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final String address;
    /** Advertised payload: frame id, meter id, accumulator (raw count), units (flow unit code in
     *  the high nibble, count unit code in the low), factor code, flow, status (alert bits). */
    public int frameId, id, units, factor, flow, status;
    public long accumulator;
    public int password;
    /** The name the user gave it, and its GSM access point name. */
    public String label = "", apn = "";
    /** Whether it reaches the GSM network. */
    public boolean gsm;
    public int[] log = {};
    public final Map<Integer, byte[]> programs = new ConcurrentHashMap<>();
    /** Every frame the app wrote, in order. */
    public final List<byte[]> received = new CopyOnWriteArrayList<>();
    /** A mute meter keeps what is written to it but answers nothing. */
    public volatile boolean mute;
    /** Opcodes of frames it keeps but does not answer. */
    public final Set<Integer> unanswered = new CopyOnWriteArraySet<>();
    /** 20-byte frames it holds by read opcode (written ones, or set by its starter), which reads return. */
    public final Map<Integer, byte[]> kept = new ConcurrentHashMap<>();
    private final ScheduledExecutorService radio = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "meter");
        thread.setDaemon(true);
        return thread;
    });
    private final BluetoothDevice device;
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile boolean advertising;

    public Meter(String address, String name) {
        this.address = address;
        // the phone: Bluetooth LE present and on
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(
                gatt -> radio.schedule(() -> connect(gatt), 100, TimeUnit.MILLISECONDS));
        meters.put(address, this);
        radio.scheduleAtFixedRate(this::broadcast, 0, 300, TimeUnit.MILLISECONDS);
    }

    /** In reach: scans see it and it accepts connections. */
    public Meter advertise() {
        advertising = true;
        return this;
    }

    /** Out of reach: no more advertisements or new connections. */
    public void leave() {
        advertising = false;
    }

    public void stop() {
        advertising = false;
        radio.shutdownNow();
        meters.remove(address);
    }

    public static void stopAll() {
        for (Meter meter : meters.values())
            meter.stop();
    }

    /** Whether the app wrote a frame that begins with these bytes. */
    public boolean got(int... start) {
        for (byte[] frame : received) {
            int i = 0;
            while (i < start.length && i < frame.length && frame[i] == (byte) start[i])
                i++;
            if (i == start.length)
                return true;
        }
        return false;
    }

    private void broadcast() {
        if (!advertising)
            return;
        byte[] name = device.getName().getBytes(StandardCharsets.US_ASCII);
        byte[] record = new byte[62];
        record[0] = 2;
        record[1] = 1;
        record[2] = 6;
        record[3] = (byte) name.length;
        System.arraycopy(name, 0, record, 4, name.length);
        int p = 4 + name.length;
        record[p] = 17;
        record[p + 1] = (byte) 0xFF;
        p += 2;
        record[p] = (byte) frameId;
        put(record, p + 1, id, 4, false);
        put(record, p + 5, accumulator, 4, true);
        record[p + 9] = (byte) units;
        record[p + 10] = (byte) factor;
        put(record, p + 12, flow, 2, true);
        put(record, p + 14, status, 2, false);
        // Android delivers scan results on the main thread, to scans not stopped by then
        Set<BluetoothAdapter.LeScanCallback> scans = ((Radio) Shadow.extract(BluetoothAdapter.getDefaultAdapter())).scans;
        for (BluetoothAdapter.LeScanCallback scan : scans)
            main.post(() -> {
                if (scans.contains(scan))
                    scan.onLeScan(device, -60, record);
            });
    }

    private void connect(BluetoothGatt gatt) {
        ShadowBluetoothGatt link = shadowOf(gatt);
        if (!advertising || link.isClosed())
            return;
        BluetoothGattCharacteristic client = new BluetoothGattCharacteristic(CLIENT,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        client.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(client);
        link.addDiscoverableService(service);
        link.allowCharacteristicNotification(client);
        link.notifyConnection(address);
    }

    private void receive(BluetoothGatt gatt, BluetoothGattCharacteristic client, byte[] frame) {
        received.add(frame);
        if (mute || unanswered.contains((int) frame[0]))
            return;
        radio.execute(() -> {
            byte[] reply = answer(frame);
            ShadowBluetoothGatt link = shadowOf(gatt);
            if (link.isClosed() || !link.isConnected())
                return;
            client.setValue(reply);
            link.getGattCallback().onCharacteristicChanged(gatt, client, reply);
        });
    }

    private byte[] answer(byte[] frame) {
        byte op = frame[0];
        byte second = frame.length > 1 ? frame[1] : 0;
        byte[] reply = new byte[20];
        if (op < 0) {
            System.arraycopy(frame, 0, reply, 0, Math.min(frame.length, 20));
            if ((op & 0x7F) == 7)
                programs.put((int) second, reply.clone());
            else
                kept.put(op & 0x7F, reply.clone());
            if ((op & 0x7F) == 6) {
                password = (reply[7] & 0xFF) | (reply[8] & 0xFF) << 8;
                label = new String(reply, 9, 11, StandardCharsets.ISO_8859_1).trim();
            }
            return reply;
        }
        if (op == 13 && gsm)
            radio.schedule(() -> kept.remove(1), 3, TimeUnit.SECONDS);
        byte[] held = op == 7 ? programs.get((int) second) : kept.get((int) op);
        if (held != null) {
            System.arraycopy(held, 0, reply, 0, 20);
        } else {
            reply[1] = second;
            if (op == 1) {
                Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                int[] clock = {now.get(Calendar.SECOND), now.get(Calendar.MINUTE), now.get(Calendar.HOUR_OF_DAY),
                        now.get(Calendar.DAY_OF_MONTH), now.get(Calendar.MONTH) + 1, now.get(Calendar.YEAR) % 100};
                for (int i = 0; i < clock.length; i++)
                    reply[1 + i] = (byte) clock[i];
            }
            if (op == 6) {
                put(reply, 7, password, 2, false);
                byte[] text = label.getBytes(StandardCharsets.ISO_8859_1);
                System.arraycopy(text, 0, reply, 9, Math.min(11, text.length));
            }
            if (op == 17 || op == 18) {
                byte[] text = apn.getBytes(StandardCharsets.US_ASCII);
                int from = (op - 17) * 19;
                if (text.length > from)
                    System.arraycopy(text, from, reply, 1, Math.min(19, text.length - from));
            }
            if (op == 7) {
                Arrays.fill(reply, 2, 20, (byte) -1);
                reply[15] = 2;
            }
            if (op == 12 || op == 13) {
                reply[2] = (byte) (log.length / 8 + 1);
                for (int i = 0, k = (second - 1) * 8; i < 8 && k >= 0 && k <= log.length; i++, k++)
                    put(reply, 3 + 2 * i, k < log.length ? log[k] : 0x7F7F, 2, false);
            }
        }
        reply[0] = op;
        return reply;
    }

    private static void put(byte[] to, int at, long value, int count, boolean highFirst) {
        for (int i = 0; i < count; i++)
            to[at + (highFirst ? count - 1 - i : i)] = (byte) (value >> (8 * i));
    }

    /** The phone's adapter: keeps every LE scan the app starts, for the meters to answer. */
    @Implements(BluetoothAdapter.class)
    public static class Radio extends ShadowBluetoothAdapter {
        public final Set<BluetoothAdapter.LeScanCallback> scans = new CopyOnWriteArraySet<>();

        @Implementation
        protected boolean startLeScan(BluetoothAdapter.LeScanCallback callback) {
            if (!isEnabled())
                return false;
            scans.add(callback);
            return true;
        }

        @Implementation
        protected void stopLeScan(BluetoothAdapter.LeScanCallback callback) {
            scans.remove(callback);
        }
    }

    /** The phone's GATT client: hands each frame written to a meter's characteristic to it. */
    @Implements(BluetoothGatt.class)
    public static class Link extends ShadowBluetoothGatt {
        @RealObject
        private BluetoothGatt gatt;

        @Implementation
        protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
            Meter meter = meters.get(gatt.getDevice().getAddress());
            if (meter == null || isClosed() || !isConnected() || !super.writeCharacteristic(characteristic))
                return false;
            meter.receive(gatt, characteristic, characteristic.getValue().clone());
            return true;
        }
    }
}
