/*
 * Builds a list of screen titles from the class names in R.array.activity_000_classes, using each
 * activity's manifest label, and starts the matching activity when a row is tapped. The titles
 * array is filled in the same order as screenClasses, so one row position indexes both.
 */
package com.lantavel.postmalonebestsong;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher. It lists the audio screens named by R.array.activity_000_classes by their titles
 * and opens the one chosen.
 */
public class HomeActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
    private String[] screenClasses;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home);
        setSupportActionBar(findViewById(R.id.toolbar));
        // Each class name is paired with this app's package, by ComponentName here and by
        // setClassName in onItemClick.
        screenClasses = getResources().getStringArray(R.array.activity_000_classes);
        PackageManager pm = getPackageManager();
        String[] titles = new String[screenClasses.length];
        for (int i = 0; i < titles.length; i++) {
            try {
                titles[i] = pm.getActivityInfo(new ComponentName(this, screenClasses[i]), 0).loadLabel(pm).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // A class the package manager does not know shows its class name as the title.
                titles[i] = screenClasses[i];
            }
        }
        ListView screens = findViewById(R.id.screens);
        screens.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        screens.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes screenClasses directly because the adapter holds the titles in the same
        // order.
        startActivity(new Intent().setClassName(this, screenClasses[position]));
    }
}
