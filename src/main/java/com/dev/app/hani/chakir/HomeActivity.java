/*
 * Builds a ListView in code, without a layout, whose rows are the strings from TITLES, and starts
 * the activity at the same position in SCREENS when a row is tapped.
 */
package com.dev.app.hani.chakir;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The app's start: lists the playlist screens by their titles and opens the one tapped. Every
 * screen's Up arrow comes back here.
 */
public class HomeActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    /**
     * SCREENS and TITLES are parallel: entry i of TITLES labels the screen at entry i of SCREENS,
     * so both must keep the same length and order, or a tap opens the wrong screen or reaches past
     * the end of SCREENS.
     */
    private static final Class<?>[] SCREENS = {Audio468756.class, Audio468757.class, Audio468759.class, Audio468760.class, Audio468822.class,
            Audio468824.class, Audio468825.class, Audio468826.class, Audio468827.class, Audio468828.class};
    private static final int[] TITLES = {R.string.Audio468756_activity_title, R.string.Audio468757_activity_title,
            R.string.Audio468759_activity_title, R.string.Audio468760_activity_title,
            R.string.Audio468822_activity_title, R.string.Audio468824_activity_title,
            R.string.Audio468825_activity_title, R.string.Audio468826_activity_title,
            R.string.Audio468827_activity_title, R.string.Audio468828_activity_title};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < TITLES.length; i++) {
            titles[i] = getString(TITLES[i]);
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position is the row's index in titles, which is also its index in SCREENS.
        startActivity(new Intent(this, SCREENS[position]));
    }
}
