/*
 * Callbacks for command output, completion and abort, implemented by MainActivity.
 */
package de.mivero.leupdate;

public interface AsyncTaskListener {
     void updateResult(String result);
     void onFinishedexec();
    void stopErr();

}
