/*
 * The app's start on this machine, where Robolectric stands in for the phone. Launches the
 * manifest's launcher activity with the BLE device stand-in in range, then for each line of
 * standard input types it into the command field, presses Execute, waits until the run ends and
 * prints the console's new lines and the status line. It stops at the end of the input.
 */
package de.mivero.leupdate;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class ConsoleHost {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(ConsoleHost.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BleDeviceStandIn.inRange(app);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        TextView status = activity.findViewById(R.id.status);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            System.out.println("> " + line);
            System.out.println(execute(activity, line));
            // The status line is refreshed once a second.
            idleUntil(() -> false, 1100);
            System.out.println("Status: " + status.getText().toString().replace("\n", ""));
        }
    }

    /**
     * Types the line into the command field and presses Execute. Returns the console's new text
     * once the button reads Execute again and the console has been still for a moment, or after a
     * minute.
     */
    public static String execute(Activity activity, String line) throws InterruptedException {
        TextView console = activity.findViewById(R.id.tv_console);
        Button go = activity.findViewById(R.id.bt_go);
        int before = console.getText().length();
        ((EditText) activity.findViewById(R.id.cmd_in)).setText(line);
        go.performClick();
        String[] seen = {null};
        long[] changed = {0};
        idleUntil(() -> {
            long now = System.currentTimeMillis();
            if (!console.getText().toString().equals(seen[0])) {
                seen[0] = console.getText().toString();
                changed[0] = now;
            }
            return go.getText().toString().equals("Execute") && now - changed[0] > 300;
        }, 60_000);
        return console.getText().toString().substring(before).trim();
    }

    /** Runs the main looper until done answers true or millis have passed. */
    public static void idleUntil(BooleanSupplier done, long millis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }
}
