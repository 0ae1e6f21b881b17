/*
 * Tests AtmoView under Robolectric with three sound files in place and every created MediaPlayer
 * recorded. Screens are opened by atmo index, and playback is judged by how many players are both
 * playing and looping. The tests cover the play/pause button and its icon, a user atmo, the sleep
 * timer's timing and result code, and the settings screen storing the timer choice as a string of
 * minutes.
 */
package net.valtatix;

import static net.valtatix.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AtmoViewTest {
	private Context context;
	private ArrayList<MediaPlayer> players;

	@Before
	public void setUp() throws Exception {
		mountStorage();
		context = RuntimeEnvironment.getApplication();
		putSounds(context, "birds.mp3", "wind.mp3", "stream.mp3");
		// Recording starts before any activity is built, so the list holds every player the
		// screens create.
		players = recordPlayers();
	}

	private AtmoView open(int id) {
		return Robolectric.buildActivity(AtmoView.class, new Intent(context, AtmoView.class).putExtra("id", id))
				.setup().get();
	}

	private int playing() {
		int count = 0;
		for (MediaPlayer player : players) {
			if (player.isPlaying() && player.isLooping()) {
				count++;
			}
		}
		return count;
	}

	@Test
	public void builtInAtmoPlaysAllTracksAndButtonPausesAndResumes() {
		// Recreating, as a rotation does, keeps one player screen.
		AtmoView view = Robolectric.buildActivity(AtmoView.class, new Intent(context, AtmoView.class).putExtra("id", 0))
				.setup().recreate().get();
		assertEquals(1, ((ViewGroup) view.findViewById(R.id.fragmentContainer)).getChildCount());

		assertEquals("Forest", ((TextView) view.findViewById(R.id.name)).getText().toString());
		// Three players running after recreate means one per Forest track, with no extra set left
		// over from the first instance.
		assertEquals(3, playing());

		ImageButton button = (ImageButton) view.findViewById(R.id.btnPlayPause);
		button.performClick();
		assertEquals(0, playing());
		assertEquals(R.drawable.btn_play, shadowOf(button.getDrawable()).getCreatedFromResId());

		button.performClick();
		assertEquals(3, playing());
	}

	@Test
	public void userAtmoPlaysItsOwnTracks() {
		addUserAtmo(context, "Mine", "wind.mp3", "stream.mp3");

		// The list AtmoView reads: Forest, Home, then the user atmos.
		AtmoView view = open(2);

		assertEquals("Mine", ((TextView) view.findViewById(R.id.name)).getText().toString());
		// Two players, one per track stored for the user atmo.
		assertEquals(2, playing());
	}

	@Test
	public void sleepTimerStopsPlaybackAndEndsWithResultOne() {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("timer", "15").commit();
		AtmoView view = open(0);

		// Idling moves the clock: at 14 of the 15 minutes the timer has not fired, and the last
		// minute reaches 900000 ms and runs timerStop.
		ShadowLooper.idleMainLooper(14, TimeUnit.MINUTES);
		assertFalse(view.isFinishing());
		ShadowLooper.idleMainLooper(1, TimeUnit.MINUTES);

		assertTrue(view.isFinishing());
		assertEquals(1, shadowOf(view).getResultCode());
		// timerStop released the players before finishing, so none still plays.
		assertEquals(0, playing());
	}

	@Test
	public void settingsStoresTheTimerChoice() {
		TabSettings settings = Robolectric.setupActivity(TabSettings.class);
		ListPreference timer = (ListPreference) settings.findPreference("timer");

		// Index 1 of the timer list is the 15-minute entry; index 0 is the off label.
		timer.setValueIndex(1);

		assertEquals("15", PreferenceManager.getDefaultSharedPreferences(context).getString("timer", null));
		assertEquals(context.getString(R.string.timer_off), timer.getEntries()[0].toString());
	}
}
