package de.mivero.leupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.aditya.filebrowser.FileChooser;
import com.google.android.gms.oss.licenses.OssLicensesMenuActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileWriter;
import java.util.TimerTask;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // Grants the permissions before main() builds the activity, so its start-up checks pass.
        BleDeviceStandIn.inRange(RuntimeEnvironment.getApplication());
        activity = main();
        holder.variables.clear();
    }

    /**
     * setup() takes the activity through create, start and resume, so it is fully shown when
     * returned.
     */
    private static MainActivity main() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void startFillsTheScriptListAndATapPutsItsCommandInTheField() {
        ListView list = activity.findViewById(R.id.scriptlist);

        // No alert dialog at the start means no permission problem was reported.
        assertNull("no settings error", ShadowAlertDialog.getLatestAlertDialog());
        // Three scripts are listed before any script file is loaded; the title and command of item
        // 1 are checked.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Connect to the first device found", list.getAdapter().getItem(1));
        shadowOf(list).performItemClick(1);
        assertEquals("scan 3;connect 0;services;info", text(activity, R.id.cmd_in));
    }

    @Test
    public void theStatusRefreshStopsWithTheScreen() {
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        screen.destroy();
        // java.util.Timer throws IllegalStateException from schedule once it has been cancelled,
        // so the throw shows that destroy cancelled the status timer.
        assertThrows(IllegalStateException.class, () -> screen.get().timer.schedule(new TimerTask() {
            @Override
            public void run() {
            }
        }, 0));
    }

    @Test
    public void aRefusedPermissionShowsTheDialogWhoseButtonClosesTheApp() {
        // The permission is denied before the new activity is built, so its start-up check finds
        // location missing.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity refused = main();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(holder.MSG_INFO_PERMISSIONDEN, shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dialog button's click work passes through the main looper, so the looper is idled
        // before finishing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(refused.isFinishing());
    }

    @Test
    public void theMenuClearsSharesAndOpensTheOtherScreens() {
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        // In this starting state, onPrepareOptionsMenu hides loading scripts and files and shows
        // loading variables.
        activity.onPrepareOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.menu_loadscript).isVisible());
        assertTrue(menu.findItem(R.id.menu_loadvar).isVisible());
        assertFalse(menu.findItem(R.id.menu_loadfile).isVisible());

        activity.writeoutput("line one");
        shadowOf(activity).clickMenuItem(R.id.menu_share);
        Intent shared = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        // The shared text is the whole console, and writeoutput puts a line break before each
        // line.
        assertEquals("\nline one", shared.getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(activity).clickMenuItem(R.id.menu_clear);
        assertEquals("", text(activity, R.id.tv_console));

        shadowOf(activity).clickMenuItem(R.id.menu_about);
        // getNextStartedActivity takes each intent off the queue, so each check sees the intent of
        // the item just clicked.
        assertEquals(About.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.menu_add);
        assertEquals(setVar.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** Picks folder/name in FileChooser, started from the menu item, and hands the result back. */
    private void pick(int menuItem, String folder, String name) {
        shadowOf(activity).clickMenuItem(menuItem);
        // peek leaves the intent queued; the same intent builds FileChooser and matches the result
        // handed back.
        Intent chooserIntent = shadowOf(activity).peekNextStartedActivityForResult().intent;
        FileChooser chooser = Robolectric.buildActivity(FileChooser.class, chooserIntent).setup().get();
        // FileChooser's only view is its ListView, the first child of the content root.
        ListView files = (ListView) ((ViewGroup) chooser.findViewById(android.R.id.content)).getChildAt(0);
        // Folders are listed with a trailing slash, so this click opens the folder and the next
        // one picks the file inside it.
        shadowOf(files).clickFirstItemContainingText(folder + "/");
        shadowOf(files).clickFirstItemContainingText(name);
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        // Hands the chooser's file Uri to the activity's result handler, as if the chooser had
        // returned.
        shadowOf(activity).receiveResult(chooserIntent, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());
    }

    @Test
    public void loadVariablesAndLoadScriptGoThroughTheFileChooser() throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), "scripts");
        folder.mkdirs();
        try (FileWriter vars = new FileWriter(new File(folder, "vars.json"));
             FileWriter script = new FileWriter(new File(folder, "mine.json"))) {
            // Variable files are JSON arrays of name and cont entries; script files use name and
            // cmd.
            vars.write("[{\"name\":\"mac\",\"cont\":\"AA:BB:CC:DD:EE:01\"}]");
            script.write("[{\"name\":\"Only scan\",\"cmd\":\"scan 1\"}]");
        }

        pick(R.id.menu_loadvar, "scripts", "vars.json");
        assertEquals("AA:BB:CC:DD:EE:01", holder.variables.get("mac"));

        pick(R.id.menu_loadscript, "scripts", "mine.json");
        ListView list = activity.findViewById(R.id.scriptlist);
        // A loaded script file replaces the listed scripts rather than adding to them.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Only scan", list.getAdapter().getItem(0));
    }

    @Test
    public void aboutShowsTheAppAndItsButtonsOpenMainAndTheLicences() {
        About about = Robolectric.buildActivity(About.class).setup().get();
        // The signed-by text names the app and its package.
        assertTrue(text(about, R.id.tv_signedby).contains("LE Update / de.mivero.leupdate"));

        about.findViewById(R.id.button2).performClick();
        assertEquals(OssLicensesMenuActivity.class.getName(),
                shadowOf(about).getNextStartedActivity().getComponent().getClassName());
        about.findViewById(R.id.button).performClick();
        assertEquals(MainActivity.class.getName(),
                shadowOf(about).getNextStartedActivity().getComponent().getClassName());
        // The button back to the main screen also finishes About.
        assertTrue(about.isFinishing());
    }

    @Test
    public void theVariablesScreenListsAddsAndDeletes() {
        holder.variables.put("mac", "AA:BB:CC:DD:EE:01");
        setVar screen = Robolectric.buildActivity(setVar.class).setup().get();
        ListView list = screen.findViewById(R.id.varlist);
        // Each entry is shown as "key : value".
        assertEquals("mac : AA:BB:CC:DD:EE:01", list.getAdapter().getItem(0));

        ((EditText) screen.findViewById(R.id.et_key)).setText("uuid");
        ((EditText) screen.findViewById(R.id.et_cont)).setText("FFF1");
        ((Button) screen.findViewById(R.id.set)).performClick();
        assertEquals("FFF1", holder.variables.get("uuid"));
        assertEquals(2, list.getAdapter().getCount());

        // The position is searched for rather than assumed, so the test does not depend on the
        // order of the two entries.
        int mac = shadowOf(list).findIndexOfItemContainingText("mac : ");
        list.getOnItemLongClickListener().onItemLongClick(list, null, mac, mac);
        assertFalse(holder.variables.containsKey("mac"));
        assertEquals("uuid : FFF1", list.getAdapter().getItem(0));
        assertEquals(1, list.getAdapter().getCount());
        // Deleting the last one empties the list view too.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        assertEquals(0, list.getCount());

        // The screen shows the up arrow and names MainActivity as its parent, so going up returns
        // there.
        assertTrue((screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertEquals(MainActivity.class.getName(), screen.getSupportParentActivityIntent().getComponent().getClassName());
    }
}
