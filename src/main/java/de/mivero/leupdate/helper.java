/*
 * Static utilities for the command layer: classifying argument strings (MAC, quoted name, digits),
 * turning them into UUIDs and byte arrays for BLE calls, reading a JSON array from a stream, and
 * showing a blocking error dialog that closes MainActivity on confirm.
 */
package de.mivero.leupdate;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class helper {
    /**
     * The whole string must be six hex pairs joined by colons, in either case, e.g.
     * "aa:BB:01:23:45:67".
     */
    public static boolean isMac(String macAddr) {
        return macAddr.matches("([0-9A-Fa-f]{2}:){5}([0-9A-Fa-f]{2})");
    }

    /**
     * The whole string must be quoted with no quote inside: "'dev one'" matches, "'a'b'" does not,
     * and "''" does.
     */
    public static boolean isString(String name) {
        return name.matches("'(?:[^'])*'");
    }

    /**
     * Only digits; the empty string also matches.
     */
    public static boolean isNumber(String num) {
        return num.matches("^[0-9]*$");
    }

    public static String getString(String str) {
        return str.replaceAll("'", "");
    }

    /**
     * Reads UTF-8 text in 1024-character chunks until read returns -1; the stream is not closed
     * here.
     */
    public static String toStringInputStreamReader(InputStream in) throws IOException {
        InputStreamReader inputStreamReader = new InputStreamReader(in, Charset.forName("UTF-8"));
        char[] buffer = new char[1024];
        int n= 0;

        StringBuilder result = new StringBuilder();

        do {
            n = inputStreamReader.read(buffer,0, buffer.length);
            if (n < 0){
                break;
            }
            result.append(buffer,0, n);
        } while(true);

        return result.toString();
    }

    // Short UUIDs are expanded using the Bluetooth base UUID
    public static UUID makeuuid(String uuid) {
        // The short form replaces the first "0000-" in the base string, so "2A37" becomes
        // "00002A37-0000-1000-8000-00805F9B34FB".
        if (uuid.length() < 36) {
            String newUuid = "00000000-0000-1000-8000-00805F9B34FB".replaceFirst("0000-",uuid+"-");
            return UUID.fromString(newUuid);
        }

        return UUID.fromString(uuid);
    }

    public static byte[] hexStringToByteArray(String s) {
        byte[] b;
        int len;

        // An odd trailing digit is ignored
        if (s.length() % 2 == 0) {
             len = s.length();
        } else {
            len = s.length()-1;
        }

        // For "ABC", len is 2, giving a single byte 0xAB.
        b = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            // The first digit is the high nibble, e.g. "1F" gives (1 << 4) + 15 = 31.
            b[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }

        return b;
    }

    /**
     * Shows a dialog that cannot be dismissed by cancel; pressing Ok finishes the activity,
     * casting MainActivity's context to MainActivity.
     */
    public static void unhandable(final String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.getContext());
        builder.setMessage(msg);
        builder.setTitle("ERROR");
        builder.setCancelable(false);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ((MainActivity) MainActivity.getContext()).finish();
            }
        });

        builder.create().show();
    }

    /**
     * Parses the whole stream as a JSON array of objects and returns the string stored under key
     * in each one. Any error is logged and shown through unhandable.
     */
    public static List<String> readJsonArray(InputStream in, String key) {
        List<String> list = new ArrayList<>();

        try {
            JSONArray ja_data= new JSONArray(toStringInputStreamReader(in));
            Log.i(ja_data.toString(), "");
            for(int i = 0, count = ja_data.length(); i< count; i++) {
                JSONObject jsonObject = ja_data.getJSONObject(i);
                // Collects each object's key field. On a parse error the list holds what was
                // read before the error.
                list.add(jsonObject.getString(key));
            }
        } catch (Exception e) {
            Log.i("JSON", e.getMessage());
            unhandable(e.getMessage());
        }

        return list;
    }
}
