package uk.co.gardaza.btlescan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import uk.co.gardaza.btlescan.Controllers.App;
import uk.co.gardaza.btlescan.Controllers.DeviceActivityController;
import uk.co.gardaza.btlescan.DB.DBHelper;
import uk.co.gardaza.btlescan.Entities.Consts;
import uk.co.gardaza.btlescan.Entities.MyDevices;
import uk.co.gardaza.btlescan.Entities.NiskoDeviceBLEProtocol;
import uk.co.gardaza.btlescan.containers.ScanDeviceStore;
import uk.co.gardaza.btlescan.database.SharedPreferencesManager;
import uk.co.gardaza.btlescan.host.Meter;
import uk.co.gardaza.btlescan.activities.DeviceControlActivity;
import uk.co.gardaza.btlescan.activities.ScanActivity;
import uk.co.gardaza.btlescan.services.BluetoothLeService;
import uk.co.gardaza.btlescan.util.Delayer;

/**
 * The app's state around a test: `@Rule public AppState app = new AppState();` starts each test
 * with the app's singletons (controller, MyDevices, ScanDeviceStore, DBHelper, permission flags)
 * as a fresh start leaves them, with BluetoothLeService bound as Android binds it (Robolectric
 * binds no service by itself), and after it destroys the screens opened with launch(), stops the
 * meters (host/Meter) and disposes the controller, so none of the app's threads runs on.
 * signIn(level) leaves what a successful login leaves; scanScreenWithMyMeter(meter, level) and
 * openMyMeter(meter, level) open the scan screen and the device screen as a user does; launch(intent) builds the screen an intent
 * names, next(screen) the one a screen started, back(from, to) hands a screen's result back;
 * service(type) runs the service the app started, as Android would, until the test ends;
 * waitFor(what, condition) idles the main looper while the app's threads work, until the
 * condition holds (or fails the test after 15 s).
 */
public class AppState extends ExternalResource {
    private final List<ActivityController<?>> screens = new ArrayList<>();
    private final List<ServiceController<?>> services = new ArrayList<>();

    @Override
    protected void before() throws Exception {
        App.niskoDeviceController().dispose();
        DeviceActivityController.reset();
        Consts.OVVERIDE_ALL_PERMISSIONS = false;
        Consts.TECH_PERMISSION = false;
        Consts.PROGRAM_PERMISSION = true;
        Consts.LOGGER_PERMISSION = true;
        Consts.WRITE_LOG = false;
        NiskoDeviceBLEProtocol.PROGRAM_NUMBER_ADAPTER.setMAX_PROGRAMS(15);
        set(MyDevices.class, "myDevices", null);
        set(ScanDeviceStore.class, "deviceStore", null);
        set(DBHelper.class, "dbHelper", null);
        set(App.class, "dbHelper", DBHelper.getInstance());
        Application context = RuntimeEnvironment.getApplication();
        shadowOf(context).setComponentNameAndServiceForBindService(new ComponentName(context, BluetoothLeService.class),
                Robolectric.setupService(BluetoothLeService.class).onBind(null));
    }

    @Override
    protected void after() {
        for (ServiceController<?> service : services)
            service.destroy();
        for (int i = screens.size() - 1; i >= 0; i--)
            screens.get(i).close();
        Meter.stopAll();
        App.niskoDeviceController().dispose();
        // the app's delayed work (its Delayer threads, such as late status reads) ends here, not
        // in the next test
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (Arrays.stream(thread.getStackTrace()).anyMatch(call -> call.getClassName().startsWith(Delayer.class.getName())))
                try {
                    thread.join(15000);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
        // the screens' delayed updates (runUpdateOnUI waits up to 120 ms) land while this test
        // still owns the main looper, not in the next test's setup
        long settled = System.currentTimeMillis() + 300;
        waitFor("the screens' delayed updates", () -> System.currentTimeMillis() > settled);
    }

    /** Saved details and rights as MainActivity leaves them after a login at this level. */
    public void signIn(int level) {
        long expiry = System.currentTimeMillis() + 30L * 24 * 3600 * 1000;
        int permissions = App.niskoDeviceController().updatePermissions(level, expiry);
        SharedPreferencesManager.setUserNamePassword(RuntimeEnvironment.getApplication(),
                "user@example.com", "secret", permissions, expiry);
    }

    /** The scan screen after a login at this level, listing the meter, saved with its password as
     *  one of my meters. */
    public ScanActivity scanScreenWithMyMeter(Meter meter, int level) throws ClassNotFoundException {
        signIn(level);
        Application context = RuntimeEnvironment.getApplication();
        MyDevices.getInstance().setFilterDevices(new String[]{meter.address}, context);
        MyDevices.getInstance().changePasswordDevice(meter.address, meter.password, false);
        ScanActivity scan = launch(new Intent(context, ScanActivity.class));
        ListView mine = scan.findViewById(R.id.myList);
        waitFor("my meter listed", () -> mine.getCount() == 1);
        shadowOf(mine).populateItems();
        return scan;
    }

    /** The device screen of my meter, tapped on the scan screen, once its data is read. */
    public DeviceControlActivity openMyMeter(Meter meter, int level) throws ClassNotFoundException {
        ScanActivity scan = scanScreenWithMyMeter(meter, level);
        shadowOf((ListView) scan.findViewById(R.id.myList)).performItemClick(0);
        DeviceControlActivity device = next(scan);
        waitFor("the meter's data read", () -> App.niskoDeviceController().isDataRetrieved());
        return device;
    }

    /** Builds, starts and shows the screen the intent names (an intent the app itself made). */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T launch(Intent intent) throws ClassNotFoundException {
        Class<T> screen = (Class<T>) Class.forName(intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent);
        screens.add(controller);
        return controller.setup().get();
    }

    /** Opens the screen `from` started last, pausing and stopping `from` around it as Android does. */
    public <T extends Activity> T next(Activity from) throws ClassNotFoundException {
        Intent intent = shadowOf(from).getNextStartedActivity();
        screen(from).pause();
        T next = launch(intent);
        screen(from).stop();
        return next;
    }

    /** Creates and starts the service the app started last (Robolectric runs none by itself). */
    public <T extends Service> T service(Class<T> type) {
        Application context = RuntimeEnvironment.getApplication();
        waitFor("the service started", () -> shadowOf(context).peekNextStartedService() != null);
        ServiceController<T> controller = Robolectric.buildService(type, shadowOf(context).getNextStartedService());
        services.add(controller);
        return controller.create().startCommand(0, 1).get();
    }

    /** Destroys a screen launched here, as leaving it would. */
    public void close(Activity activity) {
        screen(activity).close();
    }

    /** Returns from `from`, which set its result and finished, to `to` that started it for that
     *  result: `to` gets the result and resumes, and `from` is destroyed, as Android does. */
    public void back(Activity from, Activity to) {
        screen(from).pause();
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        screen(to).restart().resume();
        screen(from).stop().destroy();
    }

    private ActivityController<?> screen(Activity activity) {
        for (ActivityController<?> controller : screens)
            if (controller.get() == activity)
                return controller;
        throw new IllegalArgumentException(activity + " was not launched here");
    }

    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static void set(Class<?> owner, String name, Object value) throws ReflectiveOperationException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
