/*
 * Lists the three playlist screens by title and starts the chosen screen's activity when a row is
 * tapped.
 */
package com.solvivel.laguminang2018lengkap;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/** The launcher: the three playlists by their titles; a tap opens one. */
public class MainActivity extends ListActivity {
    /**
     * The order must match the titles' order in onCreate, because a row's position indexes this
     * array directly.
     */
    static final Class<?>[] SCREENS = {Audio399058.class, Audio399098.class, Audio399130.class};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new String[]{
                getString(R.string.Audio399058_activity_title), getString(R.string.Audio399098_activity_title),
                getString(R.string.Audio399130_activity_title)}));
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        // Position 0 opens Audio399058, 1 opens Audio399098 and 2 opens Audio399130.
        startActivity(new Intent(this, SCREENS[position]));
    }
}
