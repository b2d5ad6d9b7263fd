/*
 * Drives the app from its launcher start to the first playlist screen, printing the home entries
 * and each track as a "title - description" pair. Only two things are asserted: the home list has
 * ten entries, and the opened screen's action bar title equals the first entry.
 */
package com.dev.app.hani.chakir;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start, as the README runs it: the launcher intent of the manifest opens the home
 * screen, which opens the first playlist screen. Prints what both show.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void startsLikeAPhonesLauncher() throws Exception {
		Host host = new Host();
		try {
			HomeActivity home = host.launch();
			ListView screens = Host.list(home);
			System.out.println("Home screen:");
			for (int i = 0; i < screens.getCount(); i++) {
				System.out.println("  " + screens.getItemAtPosition(i));
			}
			AndromoActivity screen = host.open(home, 0).get();
			// The tracks are read from the adapter of the screen's recycler view.
			PlaylistAdapter tracks = (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
			System.out.println(screen.getSupportActionBar().getTitle() + ":");
			for (int i = 0; i < tracks.getItemCount(); i++) {
				System.out.println("  " + tracks.getItem(i).title + " - " + tracks.getItem(i).description);
			}
			assertEquals(10, screens.getCount());
			assertEquals(screens.getItemAtPosition(0), screen.getSupportActionBar().getTitle());
		} finally {
			// Stopping in finally runs even when an assertion fails.
			host.stop();
		}
	}
}
