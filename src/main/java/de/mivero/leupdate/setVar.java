/*
 * Shows each entry of the shared holder.variables map as a "key : value" line in a list. Two text
 * fields add or overwrite an entry, and a long press removes one. Each change goes to the map
 * first, and then updateList rebuilds the displayed lines from it.
 */
package de.mivero.leupdate;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

public class setVar extends AppCompatActivity {


    /**
     * Display strings behind the adapter; they are rebuilt from the map, so editing them directly
     * lasts only until the next update.
     */
    List<String> varEntries = new ArrayList<String>();
    ListView varlist;
    ArrayAdapter<String> varArrayListAdapter;
    Button save;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_var);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        varlist = findViewById(R.id.varlist);
        varArrayListAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,varEntries);
        varlist.setAdapter(varArrayListAdapter);
        // The adapter must be created before this call, because updateList notifies it.
        updateList();
        varArrayListAdapter.notifyDataSetChanged();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        save = findViewById(R.id.set);
        EditText keyinput = findViewById(R.id.et_key);
        EditText valinput = findViewById(R.id.et_cont);
        // put replaces the value of a key that already exists, and empty fields are stored as
        // empty strings.
        save.setOnClickListener( view -> addList(keyinput.getText().toString(),valinput.getText().toString()));
        varlist.setLongClickable(true);
        varlist.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Gets the key back by cutting the displayed line at " :", so a key that contains
                // " :" is cut short there.
                String key = varEntries.get(i).split(" :")[0];
                delList(key);
                // Returning true consumes the long press.
                return true;
            }
        });
    }

    public void updateList(){
        // Clearing first makes removed keys disappear; the lines follow the map's key iteration
        // order.
        varEntries.clear();
        for (String key : holder.variables.keySet()) {
            varEntries.add(key + " : " + holder.variables.get(key));
            Log.i(key,holder.variables.get(key));
        }
        varArrayListAdapter.notifyDataSetChanged();
    }

    public void addList(String Key,String value){
        holder.variables.put(Key,value);
        updateList();

    }

    public void delList(String key){
        holder.variables.remove(key);
        varArrayListAdapter.notifyDataSetChanged();
        updateList();

    }

    public void button(){

    }

}
