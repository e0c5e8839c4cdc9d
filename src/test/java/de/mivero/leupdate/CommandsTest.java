package de.mivero.leupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.graphics.Color;
import android.os.Environment;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/** Each command typed into MainActivity's field and run against the BLE device stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CommandsTest {
    /**
     * Connects by MAC address; tests add further commands after a semicolon.
     */
    private static final String CONNECT = "connect " + BleDeviceStandIn.MAC;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // Runs before the activity is built, so the permissions, Bluetooth and the device are
        // already in place when it starts.
        BleDeviceStandIn.inRange(RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // holder's static variables and data set would otherwise carry over from earlier tests;
        // for example, filewrite in errorPaths could find a data set left loaded.
        holder.variables.clear();
        holder.dataset = null;
    }

    /** The status timers of earlier tests' activities keep posting; with no device they do nothing. */
    @After
    public void tearDown() {
        holder.device = null;
    }

    private String run(String line) throws InterruptedException {
        return ConsoleHost.execute(activity, line);
    }

    /** Fails unless each part appears in the output, in this order. */
    private static void assertInOrder(String output, String... parts) {
        // Each search starts just past the previous match: for the parts "ab" and "c" in "abxc",
        // "ab" is found at 0, from becomes 2, and "c" is then found at 3.
        int from = 0;
        for (String part : parts) {
            int at = output.indexOf(part, from);
            assertTrue("'" + part + "' in order in:\n" + output, at >= 0);
            from = at + part.length();
        }
    }

    @Test
    public void scanThenConnectByIndexReadAndDisconnect() throws Exception {
        assertInOrder(run("scan 1;connect 0;read FFF1;disconnect"),
                "Found: Heater, MAC: AA:BB:CC:DD:EE:01", "MTU negotiated: 517",
                "Connection state: RxBleConnectionState{CONNECTED}", "Value: 0102",
                "RxBleConnectionState{DISCONNECTED}", "Execution finished");
    }

    @Test
    public void connectByMacAndByNameAndTheStatusLine() throws Exception {
        TextView status = activity.findViewById(R.id.status);
        // The lower-case MAC still connects, so the address is matched without regard to case.
        assertInOrder(run(CONNECT.toLowerCase()), "Connection state: RxBleConnectionState{CONNECTED}");
        // The status line changes on a timer, so the looper runs for up to two seconds until the
        // new state shows, and only then are its text and colour checked.
        ConsoleHost.idleUntil(() -> status.getText().toString().startsWith("{CONNECTED}"), 2000);
        assertEquals("{CONNECTED} \n Name: Heater \n Mac: AA:BB:CC:DD:EE:01", status.getText().toString());
        assertEquals(Color.GREEN, status.getCurrentTextColor());

        run("disconnect");
        ConsoleHost.idleUntil(() -> status.getText().toString().startsWith("{DISCONNECTED}"), 2000);
        assertEquals(Color.RED, status.getCurrentTextColor());

        // Connect also accepts a quoted device name once a scan has found that device.
        assertInOrder(run("scan 1;connect 'Heater';disconnect"), "Connection state: RxBleConnectionState{CONNECTED}",
                "RxBleConnectionState{DISCONNECTED}");
    }

    @Test
    public void setThenVariablesInWritesAndReadsInHexAndText() throws Exception {
        assertInOrder(run("set c FFF1"), "Variable set: c FFF1", "Execution finished");
        // &c is replaced by the value of variable c, FFF1; quoted text is written as its character
        // bytes, so 'AB' reads back as 4142; the full 128-bit UUID reaches the same characteristic
        // as the short FFF1.
        assertInOrder(run(CONNECT + ";write &c 0aff;read &c;write &c 'AB';read 0000fff1-0000-1000-8000-00805f9b34fb;disconnect"),
                "Value written", "Value: 0aff", "Value written", "Value: 4142", "Execution finished");
    }

    @Test
    public void fileSetWriteWriteBlockAndRemove() throws Exception {
        File data = new File(Environment.getExternalStorageDirectory(), "data.bin");
        try (FileOutputStream out = new FileOutputStream(data)) {
            out.write(new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12});
        }
        // fileset loads the twelve bytes; filewriteblock with 5 splits them into blocks of 5, 5
        // and 2, so the read afterwards shows only the last block, 0b0c.
        assertInOrder(run(CONNECT + ";fileset " + data + ";filewrite FFF2;read FFF2;filewriteblock FFF2 5;read FFF2;fileremove;disconnect"),
                "Success loading file", "Data set written", "Value: 0102030405060708090a0b0c",
                "Data set written in blocks", "Value: 0b0c", "Data set removed", "Execution finished");
    }

    @Test
    public void servicesThenInfo() throws Exception {
        assertInOrder(run(CONNECT + ";services;info;disconnect"), "Services:", BleDeviceStandIn.SERVICE.toString(),
                "{CONNECTED} \n Name: Heater \n Mac: AA:BB:CC:DD:EE:01", "DISCONNECTED", "Execution finished");
    }

    @Test
    public void waitAndAbort() throws Exception {
        // wait 1 must take at least 1000 ms of wall-clock time.
        long start = System.currentTimeMillis();
        assertInOrder(run("wait 1"), "Execution finished");
        assertTrue(System.currentTimeMillis() - start >= 1000);

        Button go = activity.findViewById(R.id.bt_go);
        TextView console = activity.findViewById(R.id.tv_console);
        // Only console text added after this point is checked, since the earlier run in this test
        // already printed Execution finished.
        int before = console.getText().length();
        ((EditText) activity.findViewById(R.id.cmd_in)).setText("wait 1;set a 1");
        go.performClick();
        // While a run is going the button reads Abort; a second press stops the run and puts
        // Execute back.
        assertEquals("Abort", go.getText().toString());
        go.performClick();
        assertEquals("Execute", go.getText().toString());
        // The running wait ends; the command after it does not run.
        ConsoleHost.idleUntil(() -> console.getText().toString().substring(before).contains("Execution finished"), 3000);
        assertInOrder(console.getText().toString().substring(before), "Execution finished");
        assertFalse(holder.variables.containsKey("a"));
    }

    @Test
    public void errorPaths() throws Exception {
        assertInOrder(run("bogus"), "Command not found", "Execution finished");
        assertInOrder(run(""), "No command entered");
        // setUp set holder.dataset to null, so there is no data set to write.
        assertInOrder(run("filewrite FFF2"), "Execution stopped at: no data set loaded");
        // No scan ran in this test, so index 5 lies outside the list of found devices.
        assertInOrder(run("connect 5"), "Execution stopped at: connect Index 5 out of bounds");
        // info with no device connected stops that run, and the next one still works.
        assertInOrder(run("info"), "Execution stopped at: info");
        assertInOrder(run("set a 1"), "Variable set: a 1", "Execution finished");
        // A device that refuses the connection stops the run.
        BluetoothDevice refusing = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AA:BB:CC:DD:EE:02");
        // The interceptor answers the connection attempt with an immediate disconnect carrying
        // status 133.
        shadowOf(refusing).setGattConnectionInterceptor(gatt -> shadowOf(refusing).simulateGattConnectionChange(133, BluetoothProfile.STATE_DISCONNECTED));
        assertInOrder(run("connect AA:BB:CC:DD:EE:02;set b 2"), "Connection error", "Execution stopped at: connect");
        // set b 2 came after the failed connect and never ran.
        assertFalse(holder.variables.containsKey("b"));
    }
}
