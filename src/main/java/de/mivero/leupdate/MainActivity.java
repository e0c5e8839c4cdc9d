/*
 * Runs a screen where the user picks a stored command script from a list, edits the command text
 * and runs it one command at a time through ble_operation, with output added to a console. On
 * execute, &name placeholders are replaced from holder.variables, an optional data file is loaded
 * into holder.dataset, and the text is split on semicolons into a stack of space-split commands.
 * The first command starts at once; each later one is popped when onFinishedexec is called, until
 * the stack is empty or stopErr clears it. Scripts, variables and the data file come from raw
 * resources or from files picked through FileChooser, as the holder settings choose. A one-second
 * timer shows the connection state of holder.device, and showLoading locks the input while
 * commands run.
 */
package de.mivero.leupdate;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.aditya.filebrowser.Constants;
import com.aditya.filebrowser.FileChooser;
import com.nabinbhandari.android.permissions.PermissionHandler;
import com.nabinbhandari.android.permissions.Permissions;
import com.polidea.rxandroidble2.RxBleClient;
import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.RxBleDevice;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements AsyncTaskListener {


    final String TAG="MA";
    /**
     * Static so getContext can return it without an instance; it holds the most recently created
     * MainActivity, and SettingReader reads its resources through it.
     */
    public static Context mContext;

    static ArrayList<RxBleDevice> deviceList = new ArrayList<>();
    RxBleClient rxBleClient;
    ble_operation operation;

    EditText cmd_in;
    TextView console;

    /**
     * Script names shown in the list; each index matches the object at the same index of the JSON
     * array that getScriptCommand reads.
     */
    List<String> Scriptlist = new ArrayList<>();

    ArrayList<String> scripts;
    private ListView lv;
    ArrayAdapter<String> scriptArrayListAdapter;

    ProgressBar progressBar;

    Boolean extScriptSet = false;
    TextView status;
    Uri scruri;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Set first in onCreate, so getContext returns this activity to anything constructed
        // below.
        mContext = this;


        lv = findViewById(R.id.scriptlist);

        console = findViewById(R.id.tv_console);
        cmd_in = findViewById(R.id.cmd_in);

        showLoading(true);




        // Constructed before any holder setting or message is read below.
        new holder();

        // The adapter must exist before loadscript runs, because loadintscript calls
        // notifyDataSetChanged on it.
        scriptArrayListAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, Scriptlist);
        lv.setAdapter(scriptArrayListAdapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
                                  {
                                      @Override
                                      public void onItemClick(AdapterView<?> parent, View itemclicked, int position,long id)
                                      {
                                          showLoading(true);
                                          // getScriptCommand re-reads the script source and takes
                                          // the entry at this position, so the list must keep the
                                          // source's order.
                                          cmd_in.setText(getScriptCommand(position));
                                          showLoading(false);
                                      }
                                  }
        );

        // With an external script source nothing is loaded here; the list stays empty until a
        // script file is picked from the menu.
        if (!loadscript()) helper.unhandable(holder.MSG_ERROR_GEN);

        if(holder.SETTINGS_VARS_INTERNAL)
        {


               // Internal variables come from the vars raw resource; otherwise they are loaded
               // only from a file picked through the menu.
               loadVar(getResources().openRawResource(R.raw.vars));

        }
        if(holder.SETTINGS_FILE_INTERNAL)
        {
            // With an internal data file, holder.dataset is filled once here; otherwise startexec
            // loads it from a file-set command.
            loadintFile();
        }



        Button start = findViewById(R.id.bt_go);
        start.setOnClickListener(view -> startexec());

        console.setMovementMethod(new ScrollingMovementMethod());
        status = findViewById(R.id.status);

        callAsynchronousTask();
        showLoading(false);

        // Runs last; if any listed permission is denied, the dialog shown in getPerms ends the
        // task.
        getPerms(this);
    }

    /**
     * Turns the input box into a stack of commands and starts the first one. Example: input
     * "con;wr &v" with variables {v=0A} becomes "con;wr 0A"; the parts are pushed last to first,
     * so ["con"] runs now and ["wr","0A"] waits for onFinishedexec.
     */
    private void startexec()
    {
        try {
            String tex = cmd_in.getText().toString();
            String[] cp;
            for(String k:holder.variables.keySet())
            {
                // Keys go into a regular expression and values into a replacement string, so
                // characters such as $ or \ keep their regex meaning; when one key is a prefix of
                // another, the result depends on the map's iteration order.
                tex = tex.replaceAll("&".concat(k),holder.variables.get(k));
            }
            // Only with an external data file: each part containing CMD_FILE_SET loads the file
            // named by its second space-separated token. These parts are still pushed onto the
            // stack below along with all the other parts.
            if(!holder.SETTINGS_FILE_INTERNAL)
            {
                for(String cmd : tex.split(";"))
                {
                    if(!cmd.contains(holder.CMD_FILE_SET)) continue;
                    // A part that contains the keyword and is exactly as long as it is the bare
                    // keyword with no path after it.
                    if (cmd.length()==holder.CMD_FILE_SET.length())
                    {
                        writeoutput(holder.MSG_ERROR_GEN);
                        return;
                    }
                    showLoading(true);

                    File file = new File(cmd.split(" ")[1]);
                    // The array is sized to the whole file, and readFully fills it completely or
                    // throws, which lands in the catch below.
                    byte[] bytearray = new byte[(int) file.length()];
                    DataInputStream data = new DataInputStream(new FileInputStream(file));
                    data.readFully(bytearray);
                    data.close();

                    holder.dataset = new packet(bytearray);


                    writeoutput("Success loading file");
                    showLoading(false);
                }
            }

            showLoading(true);

            // Checks the raw input, not the substituted text, so an empty box is rejected only
            // after the file loop has already run.
            if(cmd_in.getText().toString().length()==0) {writeoutput(holder.MSG_ERROR_NO_CMD); showLoading(false); return;}

            // Pushing from the last part to the first leaves the first part on top, so commands
            // pop in the order they were typed.
            for(int i = (tex.split(";").length) - 1; i>=0;i--)
            {
                cp = tex.split(";")[i].split(" ");
                cmdStack.push(cp);
            }

            ble_operation bo = new ble_operation(this);

            // Only the first command starts here; onFinishedexec starts each later one.
            bo.execute(cmdStack.pop());
        }
        catch(Exception e)
        {
            // Any failure, including a missing or unreadable file, is written to the console
            // together with its message.
            writeoutput(holder.MSG_ERROR_GEN + e.getMessage());

        }
    }

    @Override
    public void updateResult(String result)
    {
        writeoutput(result);
    }

    @Override
    public void onFinishedexec() {

        if(!cmdStack.isEmpty())
        {

            ble_operation bo = new ble_operation(this);
            bo.execute(cmdStack.pop());
        }
        else
        {
        writeoutput(holder.MSG_ON_SUCCESS_EXECUTION);
            showLoading(false);
        }
    }

    @Override
    public void stopErr() {
        cmdStack.clear();
        showLoading(false);
    }

    /**
     * Posts its work to the UI thread, so callers on any thread can use it. While loading, the
     * start button becomes Abort wired to stopErr, and the input box and script list are locked;
     * otherwise the button goes back to Execute wired to startexec.
     */
    public void showLoading(final Boolean loading) {
        super.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBar = findViewById(R.id.loadshow);
                Button start = findViewById(R.id.bt_go);

                if (loading) {

                    progressBar.setVisibility(View.VISIBLE);
                    start.setText("Abort");
                    start.setOnClickListener(view -> stopErr());
                    cmd_in.setInputType(EditorInfo.TYPE_NULL);
                    lv.setEnabled(false);

                } else {
                    progressBar.setVisibility(View.INVISIBLE);
                    start.setText("Execute");
                    start.setOnClickListener(view -> startexec());
                    cmd_in.setInputType(EditorInfo.TYPE_CLASS_TEXT);
                    lv.setEnabled(true);
                }
            }
        });

    }

//region Options Menu

        @Override
        public boolean onCreateOptionsMenu (Menu menu){
            getMenuInflater().inflate(R.menu.menu, menu);
            return true;
        }

        @Override
        public boolean onPrepareOptionsMenu (Menu menu){
                // Picker items appear only for sources that are not internal; the file item is
                // always hidden.
                menu.findItem(R.id.menu_loadscript).setVisible(!holder.SETTINGS_SCRIPT_INTERNAL);
                menu.findItem(R.id.menu_loadvar).setVisible(!holder.SETTINGS_VARS_INTERNAL);
                menu.findItem(R.id.menu_loadfile).setVisible(false);
            return true;
        }

        @Override
        public boolean onOptionsItemSelected (MenuItem item){
            Intent sendIntent;
            // Every item, handled or not, ends with a true return below.
            switch (item.getItemId()) {

                case R.id.menu_loadvar:
                    openFileFlow(2);
                    break;
                case R.id.menu_share:
                    sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    // Shares the whole console text as plain text.
                    sendIntent.putExtra(Intent.EXTRA_TEXT, console.getText().toString());
                    sendIntent.setType("text/plain");
                    startActivity(sendIntent);
                    break;
                    case R.id.menu_clear:
                        console.setText("");
                        break;
                case R.id.menu_loadfile:
                        break;
                case R.id.menu_loadscript:
                        openFileFlow(1);
                        break;
                case R.id.menu_about:
                    startActivity(new Intent(this, About.class));
                    break;
                case R.id.menu_add:
                    startActivity(new Intent(this, setVar.class));
                    break;

                default:
                    break;
            }

            return true;
        }


        public static Context getContext() {
            return mContext;
        }

        /**
         * Changes the console view directly, so it must be called on the UI thread.
         */
        public void writeoutput(String s) {
            // The pattern is a regex in which each dot matches any character; it strips the
            // library's exception package prefix from messages.
            s= s.replaceAll("com.polidea.rxandroidble2.exceptions.","");



            console.setText(console.getText().toString()+"\n"+s);
            // Example: text 1200 px tall in an 800 px view scrolls by 400; shorter text gives a
            // negative amount.
            int scrollAmount = console.getLayout().getLineTop(console.getLineCount()) - console.getHeight();
            // scrollAmount is the number of pixels the text extends below the visible area
            console.scrollTo(0, scrollAmount);
        }
//endregion

        //region Script Manager


    private boolean loadscript() {
        if ((holder.SETTINGS_SCRIPT_INTERNAL)) {
            return loadintscript();
        } else
            return true;

    }

    private boolean loadintscript() {
        Scriptlist.clear();
        // readJsonArray yields the "name" values in array order; clearing first keeps a reload
        // from adding duplicates.
        Scriptlist.addAll(0, helper.readJsonArray(getResources().openRawResource(R.raw.script), "name"));
        scriptArrayListAdapter.notifyDataSetChanged();
        return true;
    }

    private boolean loadextscript(Uri p) {
        try {
            Scriptlist.clear();
            // If reading fails, the list is left cleared and the error goes to helper.unhandable.
            Scriptlist.addAll(0, helper.readJsonArray(new FileInputStream(p.getPath()), "name"));
            scriptArrayListAdapter.notifyDataSetChanged();
            return true;
        } catch (Exception e) {
            helper.unhandable(e.getMessage());
            return false;
        }
    }

    /**
     * Re-reads the whole current script source on every call and returns the "cmd" of the object
     * at pos. Any failure, such as an index out of range or no picked file, returns the literal
     * ERROR, which then lands in the input box.
     */
    private String getScriptCommand(int pos) {
        InputStream ins = null;
        try {
            if (holder.SETTINGS_SCRIPT_INTERNAL) {
                ins = getResources().openRawResource(R.raw.script);
            } else {
                ins = new FileInputStream(scruri.getPath());
            }
            JSONArray s = new JSONArray(helper.toStringInputStreamReader(ins));
            JSONObject cur = s.getJSONObject(pos);
            return cur.getString("cmd");
        } catch (Exception e) {
            Log.i("JSON", e.getMessage());
            return "ERROR";
        }
    }

    //endregion

    //region Variable Manager

    private void loadintFile()
    {
        try
        {
            InputStream in = getResources().openRawResource(R.raw.load);
            DataInputStream data = new DataInputStream(in);
            // The array is sized by available(), which readFully must then fill completely.
            byte[] bytearray = new byte[data.available()];
            data.readFully(bytearray);
            data.close();

            holder.dataset = new packet(bytearray);
        }
        catch (Exception e)
        {
            helper.unhandable(e.getMessage());
        }
    }

    /**
     * Adds each object's "name" and "cont" to holder.variables without clearing it, so later loads
     * merge in and a repeated name keeps its last value. On a parse error, entries read before it
     * stay.
     */
    private void loadVar(InputStream in)
    {


        try {
            JSONArray s = new JSONArray(helper.toStringInputStreamReader(in));
            Log.i(s.toString(),"");
            for (int i = 0; i < s.length(); i++) {
                JSONObject cur = s.getJSONObject(i);
                holder.variables.put(cur.getString("name"),cur.getString("cont"));

            }
        } catch (Exception e) {
            helper.unhandable(e.toString());
        }
    }

    //endregion

    //region Permission Stuff

    public void getPerms(final Activity act) {
        String[] PERMISSIONS = {
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE


        };


        // Asks for whichever permissions are missing; onGranted is empty, so a full grant changes
        // nothing on screen.
        Permissions.check(this, PERMISSIONS, holder.MSG_INFO_PERMISSIONREQ, new Permissions.Options()
                        .setRationaleDialogTitle("Info")
                        .setSettingsDialogTitle("Warning"),
                new PermissionHandler() {
                    @Override
                    public void onGranted() {
                    }

                    @Override
                    public void onDenied(Context context, ArrayList<String> deniedPermissions) {
                        // A denial of any permission shows a dialog whose button ends the whole
                        // task.
                        new AlertDialog.Builder(context)
                                .setTitle("Info")
                                .setMessage(holder.MSG_INFO_PERMISSIONDEN)
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        finishAndRemoveTask();
                                    }
                                })

                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .show();
                    }


                });

    }

    /**
     * Opens the chooser in single-selection mode; i comes back as requestCode in onActivityResult,
     * where 1 loads a script and 2 loads variables.
     */
    public void openFileFlow(int i) {
        Intent openFile = new Intent(getApplicationContext(), FileChooser.class);
        openFile.putExtra("SELECTION_MODE", Constants.SELECTION_MODES.SINGLE_SELECTION.ordinal());
        startActivityForResult(openFile, i);
    }

    /**
     * requestCode is the one given to openFileFlow: 1 for a script, 2 for variables.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Other request codes, a cancelled pick or missing data are ignored.
        if (requestCode == 1) {
            if (data != null) {
                if (resultCode == Activity.RESULT_OK) {
                    extScriptSet = true;
                    // Kept so that getScriptCommand can re-read the same file on later clicks.
                    scruri = data.getData();
                    loadextscript(scruri);
                }
            }

        }
        if (requestCode == 2) {
            if (data != null) {
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        // Picked variables are merged into the current ones through loadVar.
                        loadVar(new FileInputStream(data.getData().getPath()));
                    } catch (Exception e) {
                        helper.unhandable(e.getMessage());
                    }
                }

            }
        }
    }

    //endregion

    //region Timer Stuff
    Stack<String[]> cmdStack = new Stack<>();
    /**
     * Kept so that onDestroy can cancel it.
     */
    Timer timer;

    public void callAsynchronousTask() {
        // The Handler is created on the main thread, so posted runnables update the status view
        // there while the Timer ticks on its own thread.
        final Handler handler = new Handler();
        timer = new Timer();
        TimerTask doAsynchronousTask = new TimerTask() {

            @Override
            public void run() {
                handler.post(new Runnable() {

                    public void run() {
                        // Nothing is shown until holder.device is set. Each tick rewrites the text
                        // and colours it red when disconnected, yellow while connecting or
                        // disconnecting and green when connected.
                        if(holder.device!=null)
                        {
                            RxBleConnection.RxBleConnectionState state = holder.device.getConnectionState();

                            status.setText(deviceStatus(holder.device));
                            if(state== RxBleConnection.RxBleConnectionState.DISCONNECTED) {
                                status.setTextColor(Color.RED);

                            }
                            if(state== RxBleConnection.RxBleConnectionState.CONNECTING) {
                                status.setTextColor(Color.YELLOW);

                            }
                            if(state== RxBleConnection.RxBleConnectionState.DISCONNECTING) {
                                status.setTextColor(Color.YELLOW);

                            }
                            if(state== RxBleConnection.RxBleConnectionState.CONNECTED) {
                                status.setTextColor(Color.GREEN);

                            }
                        }
                    }
                });
            }
        };
        timer.schedule(doAsynchronousTask, 0, 1000); // refresh the connection status every second
    }

    @Override
    protected void onDestroy() {
        // The status refresh belongs to this screen; a recreated screen starts its own.
        timer.cancel();
        super.onDestroy();
    }

    /**
     * The device's state, name and MAC, as the status line and the info command show them.
     */
    static String deviceStatus(RxBleDevice device) {
        // Strips the class name from the state's text and puts the name and MAC on lines of their
        // own.
        return device.getConnectionState().toString().replace("RxBleConnectionState","") + " \n Name: " + device.getName() + " \n Mac: " + device.getMacAddress();
    }


}
