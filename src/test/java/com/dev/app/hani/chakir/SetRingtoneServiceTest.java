/*
 * Checks that SetRingtoneService answers every request with a local broadcast and, on success,
 * sets the system default sound for the requested type. Before each test, a receiver records the
 * last dot-separated part of every reply action. The set() helper builds the request intent, runs
 * the service synchronously, then drains the main looper so the queued replies arrive before
 * assertions read the list.
 */
package com.dev.app.hani.chakir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<String> replies = new ArrayList<String>();

	@Before
	public void listen() {
		IntentFilter filter = new IntentFilter("com.dev.app.hani.chakir.SetRingtoneService.RINGTONE_SET");
		filter.addAction("com.dev.app.hani.chakir.SetRingtoneService.ERROR");
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Keeps only the text after the final dot, so an action ending in ".ERROR" is
				// stored as "ERROR".
				replies.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
			}
		}, filter);
	}

	private void set(AudioItem item, int type) {
		Intent intent = new Intent(app, SetRingtoneService.class)
				.putExtra("com.dev.app.hani.chakir.SetRingtoneService.AUDIO_ITEM", item)
				.putExtra("com.dev.app.hani.chakir.SetRingtoneService.AUDIO_FOLDER", "Audio1")
				.putExtra("com.dev.app.hani.chakir.SetRingtoneService.RINGTONE_TYPE", type);
		// handleIntent runs the service's work on this thread, so the service has finished before
		// the looper is drained.
		Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
		// Without idling, replies sent through LocalBroadcastManager stay queued on the main
		// looper and the list would still be empty.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void eachTypeIsSetFromALocalFile() throws IOException {
		// The source is a three-byte file in the cache directory, so the service gets a real,
		// readable path.
		File file = new File(app.getCacheDir(), "tone.wav");
		FileOutputStream out = new FileOutputStream(file);
		out.write(new byte[]{1, 2, 3});
		out.close();
		AudioItem item = new AudioItem(file.getAbsolutePath(), "Tone", "", AudioItem.TrackType.FILE);
		int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
		for (int type : types) {
			// Each default starts unset, so a non-null URI afterwards can only have come from the
			// service.
			assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, type));
			set(item, type);
			assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, type));
		}
		assertEquals("[RINGTONE_SET, RINGTONE_SET, RINGTONE_SET]", replies.toString());
	}

	@Test
	public void aMissingSourceIsAnError() {
		set(new AudioItem("missing.wav", "Missing", "", AudioItem.TrackType.FILE), RingtoneManager.TYPE_ALARM);
		// A path that does not exist must give exactly one ERROR reply and no RINGTONE_SET.
		assertEquals("[ERROR]", replies.toString());
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
	}
}
