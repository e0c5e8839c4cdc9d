/*
 * Runs one text command per task against a Bluetooth LE device and reports each step back through
 * a listener. doInBackground passes the token array to exec, which dispatches on the first token
 * to a handler. Most handlers start an Rx subscription or a helper thread and return at once, so
 * doInBackground then blocks on waitob until a completion path sets isDone and notifies. Device,
 * connection, scan list, variables and file data live in static fields of holder and MainActivity,
 * so a connect must run before service, read, write and file-write commands, which all subscribe
 * to holder.connectionObservable.
 */
package de.mivero.leupdate;

import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.jakewharton.rx.ReplayingShare;
import com.polidea.rxandroidble2.RxBleClient;
import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.RxBleDevice;
import com.polidea.rxandroidble2.scan.ScanSettings;

import io.reactivex.Observable;
import io.reactivex.ObservableTransformer;
import io.reactivex.Single;
import io.reactivex.disposables.Disposable;

import java.util.Stack;
import java.util.concurrent.TimeUnit;

public class ble_operation extends AsyncTask<String[], String, String> {
    /**
     * Created from MainActivity's context when the task is constructed; the scan and connect
     * handlers use it.
     */
    RxBleClient rxBleClient = RxBleClient.create(MainActivity.getContext());
    Boolean cont = true;
    Boolean isCanceled = false;
    /**
     * Guarded by waitob and set to true by every completion path (finish, catchException, the scan
     * timer); doInBackground loops on it.
     */
    Boolean isDone = false;

    int fc = 0;
    int counter = 0;

    Stack<String[]> cmdStack = new Stack<>();

    /**
     * Monitor that guards isDone and that doInBackground waits on.
     */
    Object waitob = new Object();

    private AsyncTaskListener listener;
    /**
     * Set only when the wait in doInBackground throws; onPostExecute then reports MSG_ERROR_GEN
     * before the result.
     */
    Exception exception;

    /**
     * The context must implement AsyncTaskListener, otherwise the cast throws ClassCastException
     * here.
     */
    public ble_operation(Context ctx) {
            listener = (AsyncTaskListener) ctx;
    }

    @Override
    protected String doInBackground(String[]... strings) {
        // Only the first array is used: index 0 is the command name, later indexes are its
        // arguments, e.g. {CMD_WAIT, "5"}.
        exec(strings[0]);

        // Block until the started command signals completion via waitob
        synchronized (waitob) {
            try {
                // Every command path has to end in finish(), catchException() or the scan timer's
                // notify. Without one of these, this wait never returns and the task never posts a
                // result. isDone keeps a wake that comes before this wait from being lost.
                while (!isDone) waitob.wait();
            } catch (Exception e) {
                exception = e;
                return "";
            }
        }

        // The returned string is always empty; all command output reaches the listener through
        // publishProgress.
        return "";
    }

    /**
     * Command names are compared with equals against values loaded into holder, and the first
     * matching branch wins. An unknown name ends the task with MSG_ERROR_CMD_NOT_FOUND.
     */
    private void  exec(String[] args) {
        if (args[0].equals(holder.CMD_SCAN)) {
            doScan(args);
        } else if (args[0].equals(holder.CMD_CONNECT)) {
            doConnect(args);
        } else if (args[0].equals(holder.CMD_SERVICES)) {
            doScanServices(args);
        } else if (args[0].equals(holder.CMD_INFO)) {
            getInfo(args);
        } else if (args[0].equals(holder.CMD_SET)) {
            setVar(args);
        } else if (args[0].equals(holder.CMD_READ)) {
            doRead(args);
        } else if (args[0].equals(holder.CMD_WRITE)) {
            doWrite(args);
        } else if (args[0].equals(holder.CMD_FILE_SET)) {
            // CMD_FILE_SET does no work in this class and only releases the wait.
            finish();
        } else if (args[0].equals(holder.CMD_FILE_REMOVE)) {
            remFile(args);
        } else if (args[0].equals(holder.CMD_FILE_WRITE)) {
            doWriteFile(args);
        } else if (args[0].equals(holder.CMD_FILE_WRITE_BLOCK)) {
            doWriteFileBlock(args);
        } else if (args[0].equals(holder.CMD_WAIT)) {
            doWait(args);
        } else if (args[0].equals(holder.CMD_DISCONNECT)) {
            doDisconnect(args);
        } else {
            finish(holder.MSG_ERROR_CMD_NOT_FOUND);
        }
    }

    /**
     * Emitting on disconnectTriggerSubject ends the connection stream through takeUntil in
     * prepareConnectionObservable. The thread then polls holder.device until its state is neither
     * CONNECTED nor DISCONNECTING. It needs holder.device from an earlier connect.
     */
    private void doDisconnect(final String[] command) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                holder.disconnectTriggerSubject.onNext(true);

                // Busy-wait until the device has left the connected/disconnecting states
                while (holder.device.getConnectionState() == RxBleConnection.RxBleConnectionState.CONNECTED || holder.device.getConnectionState() == RxBleConnection.RxBleConnectionState.DISCONNECTING) { }

                // Reports the final state name, for example DISCONNECTED.
                finish(holder.device.getConnectionState().toString());
            }
        };

        thread.start();
    }

    /**
     * Sleeps for command[1] seconds on its own thread, so "5" holds the task open for five
     * seconds. A non-numeric argument throws NumberFormatException inside the try and is reported
     * through catchException.
     */
    private void doWait(final String[] command) {
        Thread thread = new Thread() {

            @Override
            public void run() {
                try {
                    Log.i("Timer", "Start");
                    TimeUnit.SECONDS.sleep(Integer.parseInt(command[1]));
                } catch (Exception e) {
                    catchException(e, command[0]);
                }
                finish();
            }
        };

        thread.start();
    }

    /**
     * Sends holder.dataset's bytes to characteristic command[1] as a long write split into batches
     * of at most command[2] bytes; for example, 100 bytes with batch size 20 go out in five
     * writes. Without loaded data it fails with MSG_ON_ERROR_WRITE_FILE_NO_FILE.
     */
    private String doWriteFileBlock(String[] command) {
        if (holder.dataset == null) {
            catchException(holder.MSG_ON_ERROR_WRITE_FILE_NO_FILE);
            return "";
        }

        try {
            // flatMap is needed because the long-write builder yields an Observable rather than a
            // Single.
            Disposable disposable = holder.connectionObservable.flatMap(rxBleConnection -> rxBleConnection.createNewLongWriteBuilder()
                    .setCharacteristicUuid(helper.makeuuid(command[1]))
                    .setBytes(holder.dataset.getBytes())
                    .setMaxBatchSize(Integer.parseInt(command[2]))
                    .build())
                    .subscribe(
                            bytes -> {
                                finish(holder.MSG_ON_SUCCESS_LONG_WRITE);
                            },
                            throwable -> {
                                catchException(throwable, command[0]);
                            }
                    );
            // The subscription is kept in the shared holder container, so it outlives this task.
            holder.compositeDisposable.add(disposable);
        } catch (Exception e) {
            catchException(e, command[0]);
        }

        return "";
    }

    /**
     * Writes all of holder.dataset's bytes in one writeCharacteristic call, unlike the batched
     * long write in doWriteFileBlock.
     */
    private String doWriteFile(String[] command) {
        if (holder.dataset == null) {
            catchException(holder.MSG_ON_ERROR_WRITE_FILE_NO_FILE);
            return "";
        }

        try {
            Disposable disposable = holder.connectionObservable.flatMapSingle(rxBleConnection -> rxBleConnection.writeCharacteristic(helper.makeuuid(command[1]), holder.dataset.getBytes()))
                    .subscribe(
                            bytes -> {
                                finish(holder.MSG_ON_SUCCESS_WRITE_FILE);
                            },
                            throwable -> {
                                catchException(throwable, command[0]);
                            }
                    );
            holder.compositeDisposable.add(disposable);
        } catch (Exception e) {
            catchException(e, command[0]);
        }

        return "";

    }

    /**
     * Drops the loaded file unless SETTINGS_FILE_INTERNAL is true, in which case it reports
     * MSG_ON_ERROR_FILE_REM and keeps the data. Once cleared, both file-write commands fail with
     * the no-file message.
     */
    private String remFile(String[] command) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                if (holder.SETTINGS_FILE_INTERNAL) {
                    finish(holder.MSG_ON_ERROR_FILE_REM);
                    return;
                }

                holder.dataset = null;
                finish(holder.MSG_ON_SUCCESS_FILE_REM);
            }
        };

        thread.start();
        return "";
    }

    private String setFile(final String[] command) {
        return "";
    }

    /**
     * command[1] names the characteristic and command[2] the value, e.g. "'hi'" sends the two text
     * bytes of hi, while "0A1B" sends {0x0A, 0x1B}. A quote anywhere selects text mode, and every
     * quote is stripped.
     */
    private String doWrite(String[] command) {
        try {
            byte[] bytes;

            // Quoted values are sent as text, everything else is parsed as hex
            if (command[2].contains("'")) {
                bytes = command[2].replaceAll("'", "").getBytes();
            } else {
                bytes = helper.hexStringToByteArray(command[2]);
            }

            Disposable disposable = holder.connectionObservable
                    .flatMapSingle(rxBleConnection -> rxBleConnection.writeCharacteristic(helper.makeuuid(command[1]), bytes))
                    .subscribe(
                            characteristicValue -> {
                                finish(holder.MSG_ON_SUCCESS_WRITE_CHAR);
                            }, throwable -> {
                                catchException(throwable, command[0]);
                            });

            holder.compositeDisposable.add(disposable);

            return "e";

        } catch (Exception e) {
            catchException(e, command[0]);
        }

        return "";
    }

    /**
     * Wraps the bytes that were read in a packet and appends its getasString() text to
     * MSG_ON_SUCCESS_READ_CHAR.
     */
    private String doRead(String[] command) {
        try {
            Disposable disposable = holder.connectionObservable
                    .flatMapSingle(rxBleConnection -> rxBleConnection.readCharacteristic(helper.makeuuid(command[1])))
                    .subscribe(
                            characteristicValue -> {
                                packet pkg = new packet(characteristicValue);
                                finish(holder.MSG_ON_SUCCESS_READ_CHAR + pkg.getasString());
                            }, throwable -> {
                                catchException(throwable, command[0]);
                            });

            holder.compositeDisposable.add(disposable);
        } catch (Exception e) {
            catchException(e, command[0]);
        }

        return "";
    }

    /**
     * Stores command[2] under the name command[1] in holder.variables, replacing any earlier value
     * for that name, and echoes both back.
     */
    private String setVar(final String[] command) {
        try {
            Thread thread = new Thread() {
                @Override
                public void run() {
                    holder.variables.put(command[1], command[2]);
                    finish(holder.MSG_ON_SUCCESS_SET_VAR+command[1] + " " + command[2]);
                }
            };

            thread.start();
        } catch (Exception e) {
            catchException(e, command[0]);
        }

        return "";
    }

    /**
     * Runs on the task thread and completes with MainActivity's status text for holder.device.
     */
    private String getInfo(String[] command) {
        try {
            finish(MainActivity.deviceStatus(holder.device));
        } catch (Exception e) {
            catchException(e, command[0]);
        }
        return "";
    }

    /**
     * firstOrError takes the connection that ReplayingShare replays, so discovery runs once. It
     * publishes a header and then one UUID line per service before completing. If the stream ends
     * without a connection, firstOrError signals an error that goes to catchException.
     */
    private String doScanServices(String[] command) {
        Disposable discoveryDisposable = holder.connectionObservable
                .firstOrError()
                .flatMap(RxBleConnection::discoverServices)
                .subscribe(
                        rxBleDeviceServices -> {
                            publishProgress(holder.MSG_ON_SUCCESS_SERVICE_DISCOVER);
                            for (BluetoothGattService service : rxBleDeviceServices.getBluetoothGattServices()) {
                                publishProgress(service.getUuid().toString());
                            }

                            finish();
                        }, throwable -> {
                            publishProgress(holder.MSG_ERROR_SERVICE_DISCOVER+throwable.getMessage());
                            catchException(throwable, command[0]);
                        }
                );

        holder.compositeDisposable.add(discoveryDisposable);
        return "";
    }

    /**
     * Resolves command[1] to an address in one of three ways. A MAC is uppercased. Digits index
     * the list from the last scan, so "0" is the first device found. A quoted name picks the first
     * scanned device whose name matches without the quotes, so "'Sensor'" matches Sensor. With no
     * match the address stays empty and is passed to getBleDevice as it is.
     */
    private String doConnect(String[] command) {
        try {
            String device = "";

            // The target may be a MAC address, an index into the scan list or a quoted device name
            if (helper.isMac(command[1])) {
                device = command[1].toUpperCase();
            } else if (helper.isNumber(command[1])) {
                device = MainActivity.deviceList.get(Integer.parseInt(command[1])).getMacAddress();
            } else if (helper.isString(command[1])) {
                for (RxBleDevice dev : MainActivity.deviceList) {
                    if (helper.getString(command[1]).equals(dev.getName())) {
                        device = dev.getMacAddress();
                        break;
                    }
                }
            }

            // Replaces the shared device and connection stream used by every later command.
            holder.device = rxBleClient.getBleDevice(device);

            holder.connectionObservable = prepareConnectionObservable();

            // The connection stays open only while a subscriber exists. This one is kept in
            // holder.compositeDisposable, so later tasks reuse the link after this task ends.
            Disposable disposable = holder.connectionObservable
                    .subscribe(
                        connection -> {
                            finish(holder.MSG_INFO_CONNECTION_STATE_CHANGED + holder.device.getConnectionState());
                        },
                        throwable -> {
                            publishProgress(holder.MSG_ON_CONNECTION_ERROR + throwable.getMessage());
                            catchException(throwable, command[0]);
                        }
                );

            holder.compositeDisposable.add(disposable);

        } catch (Exception e) {
            catchException(e, command[0]);
        }

        return "";
    }

    /**
     * Order matters. takeUntil ends the stream when a disconnect is triggered, the MTU step runs
     * on each new connection, and ReplayingShare shares one upstream connection and replays the
     * latest one to later subscribers, so read, write and discovery do not open new links.
     * establishConnection is passed true for autoConnect.
     */
    private Observable<RxBleConnection> prepareConnectionObservable() {
        return holder.device
                .establishConnection(true)
                .takeUntil(holder.disconnectTriggerSubject)
                .compose(mtuNegotiationObservableTransformer)
                .compose(ReplayingShare.instance());
    }

    /**
     * Asks for an MTU of 517 and publishes the granted value, which may be lower. The connection
     * is passed downstream only after negotiation succeeds, and a failed request errors the whole
     * stream.
     */
    private ObservableTransformer<RxBleConnection, RxBleConnection> mtuNegotiationObservableTransformer =
            rxBleConnectionObservable -> rxBleConnectionObservable
                    .flatMapSingle(rxBleConnection -> rxBleConnection.requestMtu(517)
                            .doOnSubscribe(disposable -> Log.i("MTU", "Negotiating MTU started"))
                            .doOnSuccess(integer -> publishProgress(holder.MSG_ON_SUCCESS_MTU_NEGOTIATE+integer))
                            .ignoreElement()
                            .andThen(Single.just(rxBleConnection)));

    /**
     * Clears the device list and starts a low-latency scan. Each device is added once, tested with
     * contains, and announced as "Found: name, MAC". The list order sets the indexes that
     * doConnect's numeric form uses. Scan errors are published but do not end the task; only the
     * timer thread completes it.
     */
    private String doScan(String[] command) {
        synchronized (waitob) {
            try {
                MainActivity.deviceList.clear();

                int time = Integer.parseInt(command[1]);

                Disposable scanSubscription = rxBleClient.scanBleDevices(
                        new ScanSettings.Builder()
                                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                                .build())
                        .subscribe(
                                scanResult -> {
                                    Log.i("Result: ", scanResult.toString());
                                    if (!MainActivity.deviceList.contains(scanResult.getBleDevice())) {
                                        MainActivity.deviceList.add(scanResult.getBleDevice());
                                        publishProgress("Found: " + scanResult.getBleDevice().getName() + ", MAC: " + scanResult.getBleDevice().getMacAddress());
                                    }
                                },
                                throwable -> {
                                    publishProgress(holder.MSG_ERROR_GEN+throwable.toString());
                                }
                        );

                // Stop the scan after the given number of seconds
                Thread thread = new Thread() {
                    @Override
                    public void run() {
                        try {
                            Log.i("Timer","Start");
                            TimeUnit.SECONDS.sleep(time);
                        } catch (Exception e) {
                            // An interrupted sleep still falls through to dispose the scan and
                            // release the wait.
                            scanSubscription.dispose();
                        }
                        scanSubscription.dispose();
                        synchronized (waitob) {
                            isDone = true;
                            waitob.notify();
                        }
                    }
                };

                thread.start();

            } catch (Exception e) {
                catchException(e, command[0]);
                return "";
            }
        }

        return "";
    }

    /**
     * Runs on the UI thread; only the first value is forwarded, and every publishProgress call in
     * this class passes exactly one.
     */
    @Override
    protected void onProgressUpdate(String... values) {
        listener.updateResult(values[0]);
    }

    /**
     * Runs on the UI thread after doInBackground returns, then signals through onFinishedexec that
     * this command has ended.
     */
    @Override
    protected void onPostExecute(String s) {
        Log.i("Timer","Stopp");

        if (exception != null) {
            listener.updateResult(holder.MSG_ERROR_GEN);
        }

        listener.updateResult(s);
        listener.onFinishedexec();
    }

    /**
     * Returns at once and does the work on a new thread. Publishing before releasing the wait
     * queues the message ahead of onPostExecute on the main thread.
     */
    private void finish(final String msg) {
        Thread ret = new Thread() {
            @Override
            public void run() {
                publishProgress(msg);

                synchronized (waitob) {
                    isDone = true;
                    waitob.notify();
                }
            }
        };

        ret.start();
    }

    /**
     * Same as finish(msg) but ends the command without a message.
     */
    private void finish() {
        Thread ret = new Thread() {
            @Override
            public void run() {
                synchronized (waitob) {
                    isDone = true;
                    waitob.notify();
                }
            }
        };

        ret.start();
    }

    /**
     * Publishes the command name with the error text, sets isCanceled, calls listener.stopErr and
     * releases the wait, all while holding waitob.
     */
    protected void catchException(final Exception e, final String atcmd) {
        Thread ret = new Thread() {
            @Override
            public void run() {
                synchronized (waitob) {
                    publishProgress(holder.MSG_ON_ERROR_EXECUTION_FATAL + atcmd + " " + e.getMessage());
                    isCanceled = true;
                    listener.stopErr();
                    isDone = true;
                    waitob.notify();
                }
            }
        };

        ret.start();
    }

    /**
     * Same steps as the Exception overload; this one takes the Throwable that Rx error callbacks
     * supply.
     */
    protected void catchException(final Throwable e, final String atcmd) {
        Thread ret = new Thread() {
            @Override
            public void run() {
                synchronized (waitob) {
                    publishProgress(holder.MSG_ON_ERROR_EXECUTION_FATAL + atcmd + " " + e.getMessage());
                    isCanceled = true;
                    listener.stopErr();
                    isDone = true;
                    waitob.notify();
                }
            }
        };

        ret.start();
    }

    /**
     * Used for checks that have no exception: atcmd carries the message text itself, such as
     * MSG_ON_ERROR_WRITE_FILE_NO_FILE.
     */
    protected void catchException(final String atcmd) {
        Thread ret = new Thread() {
            @Override
            public void run() {
                synchronized (waitob) {
                    publishProgress(holder.MSG_ON_ERROR_EXECUTION_FATAL + atcmd);
                    isCanceled = true;
                    listener.stopErr();
                    isDone = true;
                    waitob.notify();
                }
            }
        };

        ret.start();
    }
}
