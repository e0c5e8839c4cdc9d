/*
 * Stand-in for the file browser library com.aditya.filebrowser, which no registry serves; only what
 * this app calls. Lists the files of external storage: a tap on a folder opens it, a tap on a file
 * returns that file as a file:// Uri with RESULT_OK.
 */
package com.aditya.filebrowser;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FileChooser extends Activity {
    private File[] files = new File[0];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView list = new ListView(this);
        setContentView(list);
        list.setOnItemClickListener((parent, view, position, id) -> {
            File picked = files[position];
            if (picked.isDirectory()) {
                show(list, picked);
            } else {
                setResult(RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
                finish();
            }
        });
        show(list, Environment.getExternalStorageDirectory());
    }

    private void show(ListView list, File folder) {
        File[] inFolder = folder.listFiles();
        files = inFolder == null ? new File[0] : inFolder;
        Arrays.sort(files);
        List<String> names = new ArrayList<>();
        for (File file : files) {
            names.add(file.isDirectory() ? file.getName() + "/" : file.getName());
        }
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
    }
}
