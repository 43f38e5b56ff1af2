/*
 * The start: launches the manifest's launcher activity under Robolectric (this machine's Android),
 * with one meter (Meter) advertising in reach and the account service stand-in holding one
 * account, logs in with the e-mail and password given as arguments, if any, saves a screenshot
 * of the screen it shows under target/ and prints the texts on it.
 */
package uk.co.gardaza.btlescan.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import uk.co.gardaza.btlescan.R;

import java.io.File;
import java.io.FileOutputStream;

public class Start {

    public static void main(String[] args) {
        // an e-mail and password to log in with, if given (the screen runs in Robolectric's own class loader)
        System.setProperty("start.login", String.join(" ", args));
        Result result = JUnitCore.runClasses(Screen.class);
        for (Failure failure : result.getFailures())
            System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Screen {
        @Test
        public void show() throws Exception {
            AccountService.start().add("user@example.com", "password", "");
            Context context = RuntimeEnvironment.getApplication();
            Meter meter = new Meter("C4:4F:33:00:00:01", "NBLEW");
            meter.id = 1001;
            meter.accumulator = 250000;
            meter.units = 0x11;
            meter.factor = 5;
            meter.password = 0xFFFF;
            meter.advertise();
            Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            Class<? extends Activity> launcherClass =
                    Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(launcherClass, launcher).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            String[] login = System.getProperty("start.login", "").split(" ");
            if (login.length == 2) {
                ((TextView) activity.findViewById(R.id.edtEmail)).setText(login[0]);
                ((TextView) activity.findViewById(R.id.edtPassword)).setText(login[1]);
                activity.findViewById(R.id.bLogin).performClick();
                Intent next = null;
                // the login goes to the account service, then the app opens its next screen
                for (long end = System.currentTimeMillis() + 10000; next == null && System.currentTimeMillis() < end; Thread.sleep(50)) {
                    shadowOf(Looper.getMainLooper()).idle();
                    next = shadowOf(activity).getNextStartedActivity();
                }
                if (next != null) {
                    activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
                    // the meters' advertisements reach the screen's lists
                    for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end; Thread.sleep(50))
                        shadowOf(Looper.getMainLooper()).idle();
                }
            }
            View root = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File file = new File("target/start.png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen: " + activity.getClass().getSimpleName());
            printTexts(root);
            System.out.println("Screenshot: " + file.getAbsolutePath());
            System.out.println("Account: user@example.com, password");
        }

        private static void printTexts(View view) {
            if (view.getVisibility() != View.VISIBLE)
                return;
            if (view instanceof TextView) {
                TextView textView = (TextView) view;
                CharSequence text = textView.getText().length() > 0 ? textView.getText() : textView.getHint();
                if (text != null && text.length() > 0)
                    System.out.println("  " + text);
            }
            if (view instanceof ViewGroup)
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                    printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
