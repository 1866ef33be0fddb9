/*
 * Robolectric tests of navigation. The launcher must list three playlist titles in order, and a
 * tap on each row must start the class at the same index of MainActivity.SCREENS. A playlist
 * screen must fill its list from its resource arrays, take its title from the playlist, and send
 * the home button back to the launcher.
 */
package com.solvivel.laguminang2018lengkap;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void launcherListsAndOpensTheThreePlaylists() {
        Host.app();
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = launcher.getListView();
        String[] titles = {"Lagu Minang Pilihan", "Lagu Minang Populer", "Lagu Minang Terbaru"};
        // Index i ties together the adapter row, the clicked position and the expected SCREENS
        // entry, so reordering either the titles or SCREENS breaks the test.
        for (int i = 0; i < 3; i++) {
            assertEquals(titles[i], list.getAdapter().getItem(i));
            shadowOf(list).performItemClick(i);
            Intent started = shadowOf(launcher).getNextStartedActivity();
            assertEquals(MainActivity.SCREENS[i].getName(), started.getComponent().getClassName());
        }
    }

    @Test
    public void screenListsItsTracksFromItsArraysAndGoesUpToTheLauncher() {
        Host.bindServices();
        ActivityController<Audio399058> controller = Robolectric.buildActivity(Audio399058.class).setup();
        Audio399058 screen = controller.get();
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        // The RecyclerView creates no child views until it is measured and laid out, here in a
        // 480x800 box, and getChildAt needs those views.
        recycler.measure(0, 0);
        recycler.layout(0, 0, 480, 800);
        assertEquals(2, recycler.getAdapter().getItemCount());
        // Row 1 is the second of the two rows counted above.
        TextView title = (TextView) recycler.getChildAt(1).findViewById(android.R.id.text1);
        assertEquals("Kampuang Nan Jauh Di Mato", title.getText().toString());
        assertEquals("Lagu Minang Pilihan", screen.getTitle().toString());

        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
