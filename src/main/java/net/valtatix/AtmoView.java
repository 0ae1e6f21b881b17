/*
 * Plays one atmo's tracks together as looping MediaPlayers, with a play/pause button and an
 * optional sleep timer. onActivityCreated picks the atmo by the intent's "id" extra, shows its
 * name and image, and schedules timerStop when the "timer" preference is above zero. onResume
 * builds and prepares a player for each track file under the external sound directory, then
 * reapplies the stored play state. onPause releases every player, so players exist only while the
 * screen is in front, while isPlaying carries over between visits. onDestroy removes any pending
 * timer callback.
 */
package net.valtatix;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

import net.valtatix.classes.Atmo;
import net.valtatix.classes.Track;
import net.valtatix.util.Util;

// Проигрывание сценария
public class AtmoView extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.container);
		// A recreated activity gets its fragment back from the fragment manager.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(R.id.fragmentContainer, new AtmoViewFragment()).commit();
		}
	}

	/**
	 * The Handler is created with the fragment on the main thread, so timerStop runs on the UI
	 * thread.
	 */
	public static class AtmoViewFragment extends Fragment {
		private Atmo atmo;
		private String path;
		/**
		 * Starts true so the first onResume starts playback; the button flips it and each later
		 * onResume reapplies it.
		 */
		private boolean isPlaying = true;
		private ImageButton btnPlayPause;
		private Handler handler = new Handler();

		/**
		 * One looping player a track, all playing together. They exist only between onResume and
		 * onPause.
		 */
		ArrayList<MediaPlayer> players = new ArrayList<MediaPlayer>();

		/**
		 * Sleep timer: stops playback and ends with result 1, which closes the app.
		 */
		private Runnable timerStop = new Runnable() {
			public void run() {
				releasePlayers();
				getActivity().setResult(1);
				getActivity().finish();
			}
		};

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View v = inflater.inflate(R.layout.atmosphere, container, false);

			btnPlayPause = (ImageButton) v.findViewById(R.id.btnPlayPause);
			btnPlayPause.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					setPlaying(!isPlaying);
				}
			});

			return v;
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);

			// "id" is an index into the unique built-in atmos followed by the user ones.
			int id = getActivity().getIntent().getIntExtra("id", 0);
			// An id outside the list's range throws from get; a missing extra picks index 0.
			atmo = Util.fillAtmoList(getActivity(), true).get(id);
			// The path ends in a slash so onResume can append track.file directly.
			path = Environment.getExternalStorageDirectory() + "/" + getString(R.string.sd_path) + "/" + getString(R.string.sound_path) + "/";

			((TextView) getView().findViewById(R.id.name)).setText(atmo.name);
			((ImageView) getView().findViewById(R.id.image)).setImageResource(
					getResources().getIdentifier(atmo.image, "drawable", getActivity().getPackageName()));

			// The timer value is in minutes; 0 is off.
			int minutes = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("timer", "0"));
			if (minutes > 0) {
				// The long literal keeps the product from overflowing: 15 minutes gives 900000 ms,
				// while int arithmetic would wrap above 35791 minutes.
				handler.postDelayed(timerStop, minutes * 60000L);
			}
		}

		@Override
		public void onResume() {
			super.onResume();

			// Runs on every resume, building a fresh set after onPause released the previous one.
			for (Track track : atmo.tracks) {
				MediaPlayer player = new MediaPlayer();
				player.setAudioStreamType(AudioManager.STREAM_MUSIC);
				try {
					FileInputStream fis = new FileInputStream(path + track.file);
					player.setDataSource(fis.getFD());
					player.prepare();
					fis.close();
					player.setLooping(true);
					players.add(player);
				} catch (IOException e) {
					// A missing or unreadable file drops only that track; the others still play.
					player.release();
				}
			}
			// If the button had paused playback before leaving, the new players stay stopped and
			// the play icon shows.
			setPlaying(isPlaying);
		}

		@Override
		public void onPause() {
			super.onPause();
			releasePlayers();
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			// Cancels a pending sleep timer so it cannot fire after the fragment is gone.
			handler.removeCallbacks(timerStop);
		}

		/**
		 * Stores the state before touching players so onResume can reapply it; when not playing,
		 * only players that are playing get paused.
		 */
		final void setPlaying(boolean playing) {
			isPlaying = playing;
			for (MediaPlayer player : players) {
				if (playing) {
					player.start();
				} else if (player.isPlaying()) {
					player.pause();
				}
			}
			btnPlayPause.setImageResource(playing ? R.drawable.btn_pause : R.drawable.btn_play);
		}

		final void releasePlayers() {
			for (MediaPlayer player : players) {
				if (player.isPlaying()) {
					player.stop();
				}
				player.release();
			}
			// Emptying the list keeps setPlaying away from released players and lets onResume
			// start from nothing.
			players.clear();
		}
	}
}
