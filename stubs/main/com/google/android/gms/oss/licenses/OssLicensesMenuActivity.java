/*
 * Stand-in for the open-source licence screen of com.google.android.gms:play-services-oss-licenses,
 * which no registry here serves; only what this app calls. Shows the app's raw resource
 * third_party_licenses: its third-party libraries and their licences.
 */
package com.google.android.gms.oss.licenses;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.InputStream;
import java.util.Scanner;

public class OssLicensesMenuActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int id = getResources().getIdentifier("third_party_licenses", "raw", getPackageName());
        InputStream in = getResources().openRawResource(id);
        TextView text = new TextView(this);
        text.setText(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        ScrollView scroll = new ScrollView(this);
        scroll.addView(text);
        setContentView(scroll);
    }
}
