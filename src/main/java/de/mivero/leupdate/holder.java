/*
 * Process-wide static state shared by all command tasks. It holds the current device and its
 * shared connection stream, the command names, message texts and settings switches read once from
 * SettingReader when the class loads, the disconnect trigger, the subscription container, script
 * variables and the loaded file data. Each new ble_operation sees whatever the previous command
 * left here.
 */
package de.mivero.leupdate;

import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.RxBleDevice;

import io.reactivex.Observable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.subjects.PublishSubject;

import java.util.HashMap;
import java.util.Map;

public class holder {
    /**
     * Null until a connect; doConnect sets it, and the read, write, discovery and file-write
     * handlers subscribe to it.
     */
    static Observable<RxBleConnection> connectionObservable;
    static RxBleDevice device;
    /**
     * Must stay above the constants, because static initializers run in text order and every
     * constant below reads from it.
     */
    static SettingReader res = new SettingReader();

    /**
     * exec compares the first command token with these values using equals, so the command words
     * come from settings rather than code.
     */
    static final String CMD_SCAN = res.getString("CMD_SCAN");
    static final String CMD_CONNECT = res.getString("CMD_CONNECT");
    static final String CMD_SERVICES = res.getString("CMD_SERVICES");
    static final String CMD_INFO = res.getString("CMD_INFO");
    static final String CMD_SET = res.getString("CMD_SET");
    static final String CMD_READ = res.getString("CMD_READ");
    static final String CMD_WRITE = res.getString("CMD_WRITE");
    static final String CMD_FILE_SET = res.getString("CMD_FILE_SET");
    static final String CMD_FILE_REMOVE = res.getString("CMD_FILE_REMOVE");
    static final String CMD_FILE_WRITE = res.getString("CMD_FILE_WRITE");
    static final String CMD_FILE_WRITE_BLOCK = res.getString("CMD_FILE_WRITE_BLOCK");
    static final String CMD_WAIT = res.getString("CMD_WAIT");
    static final String CMD_DISCONNECT = res.getString("CMD_DISCONNECT");

    /**
     * Message texts for the listener; several are prefixes that handlers extend with a value or
     * error text.
     */
    static final String MSG_ERROR_GEN = res.getString("MSG_ON_ERROR_EXECUTION_GENERIC");
    static final String MSG_ERROR_NO_CMD = res.getString("MSG_ON_ERROR_EXECUTION_NOCMD");
    static final String MSG_ERROR_CMD_NOT_FOUND = res.getString("MSG_ERROR_CMD_NOT_FOUND");
    static final String MSG_ERROR_UNHANDABLE = res.getString("MSG_ERROR_UNHANDABLE");
    static final String MSG_ERROR_SERVICE_DISCOVER = res.getString("MSG_ERROR_SERVICE_DISCOVER");
    static final String MSG_ON_SUCCESS_MTU_NEGOTIATE = res.getString("MSG_ON_SUCCESS_MTU_NEGOTIATE");
    static final String MSG_ON_CONNECTION_ERROR = res.getString("MSG_ON_CONNECTION_ERROR");
    static final String MSG_INFO_PERMISSIONREQ = res.getString("MSG_INFO_PERMISSIONREQ");
    static final String MSG_INFO_CONNECTION_STATE_CHANGED = res.getString("MSG_INFO_CONNECTION_STATE_CHANGED");
    static final String MSG_INFO_PERMISSIONDEN = res.getString("MSG_INFO_PERMISSIONDEN");
    static final String MSG_ON_SUCCESS_SERVICE_DISCOVER = res.getString("MSG_ON_SUCCESS_SERVICE_DISCOVER");
    static final String MSG_ON_ERROR_EXECUTION_FATAL = res.getString("MSG_ON_ERROR_EXECUTION_FATAL");
    static final String MSG_ON_SUCCESS_SET_VAR = res.getString("MSG_ON_SUCCESS_SET_VAR");
    static final String MSG_ON_SUCCESS_READ_CHAR = res.getString("MSG_ON_SUCCESS_READ_CHAR");
    static final String MSG_ON_SUCCESS_WRITE_CHAR = res.getString("MSG_ON_SUCCESS_WRITE_CHAR");
    static final String MSG_ON_SUCCESS_FILE_REM = res.getString("MSG_ON_SUCCESS_FILE_REM");
    static final String MSG_ON_ERROR_FILE_REM = res.getString("MSG_ON_ERROR_FILE_REM");
    static final String MSG_ON_ERROR_WRITE_FILE_NO_FILE = res.getString("MSG_ON_ERROR_WRITE_FILE_NO_FILE");
    static final String MSG_ON_SUCCESS_WRITE_FILE = res.getString("MSG_ON_SUCCESS_WRITE_FILE");
    static final String MSG_ON_SUCCESS_LONG_WRITE = res.getString("MSG_ON_SUCCESS_LONG_WRITE");
    static final String MSG_ON_SUCCESS_EXECUTION = res.getString("MSG_ON_SUCCESS_EXECUTION");

    /**
     * SETTINGS_FILE_INTERNAL set to true makes remFile refuse to clear the loaded file.
     */
    static final Boolean SETTINGS_SCRIPT_INTERNAL = res.getBool("SETTINGS_SCRIPT_INTERNAL");
    static final Boolean SETTINGS_VARS_INTERNAL = res.getBool("SETTINGS_VARS_INTERNAL");
    static final Boolean SETTINGS_FILE_INTERNAL = res.getBool("SETTINGS_FILE_INTERNAL");

    static final String UI_NAME_CONSOLE = res.getString("UI_NAME_CONSOLE");

    /**
     * An emission ends any connection stream built by prepareConnectionObservable. A
     * PublishSubject keeps no value, so an emission with no connection subscribed has no effect on
     * a later connect.
     */
    static PublishSubject<Boolean> disconnectTriggerSubject = PublishSubject.create();

    /**
     * Holds the subscriptions of every task, including the one that keeps the connection open.
     */
    static final CompositeDisposable compositeDisposable = new CompositeDisposable();

    /**
     * Written by setVar from its own thread; a repeated name replaces the earlier value.
     */
    static Map<String, String> variables = new HashMap<>();

    /**
     * Null means no file is loaded: remFile sets it back to null, and both file-write commands
     * check for it.
     */
    static packet dataset =  null;
}
