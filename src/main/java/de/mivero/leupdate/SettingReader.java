/*
 * Parses the strings raw resource into one JSON object when an instance is created and answers
 * string and boolean lookups from it. Any failure goes to helper.unhandable and returns a fallback
 * value.
 */
package de.mivero.leupdate;

import android.util.Log;

import java.io.InputStream;

import org.json.JSONObject;

public class SettingReader {
    JSONObject reader;

    InputStream stream = MainActivity.getContext().getResources().openRawResource(R.raw.strings);
    /**
     * Declared after stream because field initializers run in order; it needs MainActivity's
     * context to be set already.
     */
    boolean loaded = init();

    private boolean init() {
        try {
            reader = new JSONObject(helper.toStringInputStreamReader(stream));
            return true;
        }
        catch(Exception e)
        {
            helper.unhandable(e.getMessage());
            return false;
        }
    }

    public String getString(String k) {
        try {
            return reader.getString(k);
        } catch (Exception e) {
            Log.i("JSON",e.getMessage());
            helper.unhandable(e.getMessage());

           return "ERROR in Settings";
           }
    }
    public Boolean getBool(String k) {
        try {
            return reader.getBoolean(k);
        } catch (Exception e) {
            Log.i("JSON",e.getMessage());
            helper.unhandable(e.getMessage());
            return false;
        }
    }
}
