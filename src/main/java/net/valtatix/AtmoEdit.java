/*
 * Edits an "atmo", a named set of sound tracks stored in the user SQLite database. The activity
 * adds one AtmoEditFragment on first creation. The fragment takes the atmo id from the intent:
 * "-1" inserts a new atmos row, and any other id loads the atmo's saved file names and name. It
 * then lists tracks from every atmo, lets the user tick them and preview one at a time, and on
 * save rewrites the atmo's atmo_tracks rows before closing the screen.
 */
package net.valtatix;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

import net.valtatix.classes.Atmo;
import net.valtatix.classes.Track;
import net.valtatix.util.UserDatabaseHelper;
import net.valtatix.util.Util;

public class AtmoEdit extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        setContentView(R.layout.container);
        // A recreated activity gets its editor back from the fragment manager.
        if (savedInstanceState != null)
        	return;
        
		FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        AtmoEditFragment atmoFragment = new AtmoEditFragment();
        ft.add(R.id.fragmentContainer, atmoFragment, null);
        ft.commit();
	}
	
	public static class AtmoEditFragment extends Fragment {
		/**
		 * Binds the fragment's current tracks list, passed to super. Because getAllTrack builds a
		 * new list, it also sets a new adapter each time.
		 */
		class DataAdapter extends ArrayAdapter<Track> {
			DataAdapter() {
				super(getActivity(), R.layout.item_playlist_track, tracks);
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = null;

				ViewHolder holder;
				if (convertView == null) {
					holder = new ViewHolder();

	    			LayoutInflater inflater = getActivity().getLayoutInflater();

	    			v = inflater.inflate(R.layout.item_playlist_track, parent, false);

					holder.name = (TextView) v.findViewById(R.id.name);
					
					holder.check = (CheckBox) v.findViewById(R.id.check);
					holder.check.setOnClickListener(clickListener);
					
					holder.btnPlayPause = (ImageButton) v.findViewById(R.id.btnPlayPause);
					holder.btnPlayPause.setOnClickListener(playPauseClick);

					v.setTag(holder);
				} else {
					v = convertView;
					holder = (ViewHolder) v.getTag();
				}

				Track item = tracks.get(position);
				// Recycled rows show different tracks, so the position is rewritten on every bind;
				// both click listeners read it from the holder to find their Track.
				holder.position = position;
				holder.name.setText(item.name);
				holder.check.setChecked(item.selected);
				// The icon follows isPlayed, which is why playPauseClick calls invalidateViews
				// after changing play state.
				holder.btnPlayPause.setImageResource(item.isPlayed ? R.drawable.btn_pause : R.drawable.btn_play);

				return v;
			}
		}
		
		static class ViewHolder {
			int position;
			TextView name;
			CheckBox check;
			ImageButton btnPlayPause;
		}
		
		/**
		 * At most one track has isPlayed set. The loop clears and stops the playing one, and the
		 * clicked row starts only if it was not that one, so the button toggles. For example, with
		 * row 2 playing, tapping row 2 just stops it; tapping row 4 stops row 2 and plays row 4.
		 */
		private OnClickListener playPauseClick = new OnClickListener() {
			@Override
			public void onClick(View v) {
				Track playingTrack = null;
				for (Track item : tracks) {
					if (item.isPlayed) {
						item.isPlayed = false;
						playingTrack = item;
						stopTrack();
						break;
					}
				}
				
	    		// The button's parent is taken as the row root that holds the ViewHolder tag, so
	    		// the button must stay a direct child of the row layout.
	    		ViewHolder holder = (ViewHolder) ((View) v.getParent()).getTag();
	    		
				if (playingTrack == null || !tracks.get(holder.position).equals(playingTrack)) {
		    		tracks.get(holder.position).isPlayed = true;
		    		
		    		playTrack(tracks.get(holder.position).file);
				}
				
				trackListView.invalidateViews();
			}
		};
		
		/**
		 * Flips the row's Track.selected and sets the checkbox to match. A click on the checkbox
		 * is redirected to its parent, which holds the tag; any other view passed in must carry
		 * the tag itself.
		 */
		private OnClickListener clickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
	    		if (v instanceof CheckBox) {
	    			v = (View) v.getParent();
	    		}

	    		ViewHolder holder = (ViewHolder) v.getTag();
	    		
	    		if (tracks.get(holder.position).selected) {
		    		tracks.get(holder.position).selected = false;
		    		holder.check.setChecked(false);
	    		} else {
		    		tracks.get(holder.position).selected = true;
		    		holder.check.setChecked(true);
	    		}
			}
		};
		
		ArrayList<Track> tracks;
		
		ListView trackListView;

		/**
		 * Always 1, and written as the image both when a new atmo is inserted and on save.
		 */
		private int imageID = 1;
		private EditText editName;
		private String id;
		private String path;
		private ArrayList<String> selectedTracks;
        private MediaPlayer mediaPlayer;
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View v = inflater.inflate(R.layout.atmos, container, false);
			
			trackListView = (ListView) v.findViewById(R.id.trackListView);
			editName =  (EditText) v.findViewById(R.id.editName);
			
			Button btnSave = (Button) v.findViewById(R.id.btnSave);
			btnSave.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					save();
				}
			});
			btnSave.setOnTouchListener(Util.btnTouch);
			
			return v;
		}
		
		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);

			// After a recreation the saved id is used, so a new atmo's row is not inserted again.
			id = savedInstanceState != null ? savedInstanceState.getString("id") : getActivity().getIntent().getStringExtra("id");
			
			// The sound folder on external storage; playTrack appends a track's file name to it.
			path = Environment.getExternalStorageDirectory() + "/" + getString(R.string.sd_path) + "/" + getString(R.string.sound_path) + "/";

			selectedTracks = new ArrayList<String>();
			
			// "-1" marks a new atmo. The new row gets the default name "My atmo", and its
			// generated row id replaces id, so later queries and save work on that row.
			if (id.equals("-1")) {
				UserDatabaseHelper userHelper = new UserDatabaseHelper(getActivity());
				SQLiteDatabase database = userHelper.getWritableDatabase();
				
	    		ContentValues cv = new ContentValues();
                cv.put("name", "My atmo");
                cv.put("image", imageID);
	            id = String.valueOf(database.insert("atmos", null, cv));
				
				database.close();
			} else {
				UserDatabaseHelper userHelper = new UserDatabaseHelper(getActivity());
				SQLiteDatabase database = userHelper.getReadableDatabase();
				
				// Collects every file name linked to this atmo; getAllTrack matches tracks against
				// these names to pre-tick them.
				Cursor cur = database.rawQuery("SELECT file FROM atmo_tracks WHERE id_atmo = ?", new String[] { id });
				if (cur.moveToFirst()) {
					while (!cur.isAfterLast()) {
						selectedTracks.add(cur.getString(0));
						cur.moveToNext();
					}
				}
				cur.close();
				
				// Only fills the name field when the atmos row exists; otherwise the field keeps
				// its layout value.
				cur = database.rawQuery("SELECT name FROM atmos WHERE _id = ?", new String[] { id });
				if (cur.moveToFirst()) {
					editName.setText(cur.getString(0));
				}
				cur.close();
				
				database.close();
			}
			
			getAllTrack();
		}
  
		@Override
		public void onResume() {
			super.onResume();
			
			// The player lives only between onResume and onPause, where it is released and nulled,
			// so playTrack and stopTrack must be called while the fragment is resumed.
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		}
		
        @Override
        public void onSaveInstanceState(Bundle outState) {
			super.onSaveInstanceState(outState);
			outState.putString("id", id);
		}
        
        @Override
        public void onPause() {
			super.onPause();
			
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
			}
			mediaPlayer.release();
			mediaPlayer = null;
		}
        
        /**
         * Each track of each atmo from Util.fillAtmoList becomes a new Track, ticked when its file
         * is in selectedTracks. There is no de-duplication, so a file found in two atmos shows as
         * two rows. Files home2.mp3 and home3.mp3 are left out of the list.
         */
        public void getAllTrack() {
        	tracks = new ArrayList<Track>();
        	
        	ArrayList<Atmo> atmos = Util.fillAtmoList(getActivity(), false);
        	for (Atmo itemAtmo : atmos) {
        		for (Track itemTrack : itemAtmo.tracks) {
        			if (itemTrack.file.equals("home2.mp3") || itemTrack.file.equals("home3.mp3")) {
        				continue;
        			}
        			
        			tracks.add(new Track(itemTrack.name, itemTrack.file, selectedTracks.contains(itemTrack.file)));
        		}
        	}
        	
			trackListView.setAdapter(new DataAdapter());
        }
        
        final void playTrack(String file) {
    		File f = new File(path + file);
			
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(f);
				// Reset returns the player to its idle state, so a new source can be set after a
				// stop or an earlier track.
				mediaPlayer.reset();
				// The player is given the file descriptor, and the stream is closed after prepare
				// and start, or when they fail.
				mediaPlayer.setDataSource(fis.getFD());
				mediaPlayer.prepare();
				mediaPlayer.start();	
				fis.close();
			}
			catch (IOException e) {
				// Nothing plays, so no track stays shown as playing.
				for (Track item : tracks) {
					item.isPlayed = false;
				}
				Toast.makeText(getActivity(), R.string.dialog_error, Toast.LENGTH_SHORT).show();
				try {
					if (fis != null)
						fis.close();
				} catch (IOException x) {}
			}
        }
        
        /**
         * Only stops the player; the caller clears the track's isPlayed flag.
         */
        final void stopTrack() {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
			}
        }
        
        /**
         * Saving needs at least one ticked track and a non-empty name; otherwise a toast is shown
         * and the screen stays open.
         */
        final void save() {
        	boolean hasSelectedTrack = false;
        	for (Track item : tracks) {
        		if (item.selected) {
        			hasSelectedTrack = true;
        			break;
        		}
        	}
        	
        	if (!hasSelectedTrack) {
        		Toast.makeText(getActivity(), R.string.no_tracks, Toast.LENGTH_LONG).show();
        	} else {
        		if (editName.getEditableText().toString().length() == 0) {
        			Toast.makeText(getActivity(), R.string.no_playlist_name, Toast.LENGTH_LONG).show();
        		} else {
    				UserDatabaseHelper userHelper = new UserDatabaseHelper(getActivity());
    				SQLiteDatabase database = userHelper.getWritableDatabase();
    				
    	    		// The atmo's old track rows are all deleted first, so the inserts below
    	    		// replace the saved selection rather than add to it.
    	    		database.delete("atmo_tracks", "id_atmo = ?", new String[] { id });
    	    		
    	    		ContentValues cv = new ContentValues();
    	    		
    	        	for (Track item : tracks) {        			
    		    		if (item.selected) {
    		    			// One ContentValues is reused, so it is cleared before each row to
    		    			// avoid carrying keys from the previous insert.
    		    			cv.clear();
    		                cv.put("id_atmo", id);
    		                cv.put("name", item.name);
    		                cv.put("file", item.file);
    		                database.insert("atmo_tracks", null, cv);
    		    		}
    	        	}
    	        	
    	        	// The count is zero only if none of the inserts were stored. In that case the
    	        	// atmos row is removed instead of being left with no tracks; otherwise its
    	        	// name and image are updated.
    	        	Cursor cursor = database.rawQuery("SELECT COUNT(*) FROM atmo_tracks WHERE id_atmo = ?", new String[] { id });
    				cursor.moveToFirst();
    				if (cursor.getInt(0) == 0) {
        	    		database.delete("atmos", "_id = ?", new String[] { id });
    				} else {
        	    		cv.clear();
	        	        cv.put("name", editName.getEditableText().toString());
	        	        cv.put("image", imageID);
	        	        database.update("atmos", cv, "_id = ?", new String[] { id });
    				}
    				cursor.close();
    				
    	        	database.close();
    	    		
    				// Closes the editor only after the database is closed, returning to the
    				// previous screen.
    				getActivity().onBackPressed();
        		}
        	}
        }
	}
}
