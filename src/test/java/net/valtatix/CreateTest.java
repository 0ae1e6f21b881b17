/*
 * Tests creating, editing and deleting user atmos. TabCreate's new button opens AtmoEdit with id
 * "-1". The editor offers tracks as checkable rows with preview buttons, and saving writes the
 * name and checked tracks to the user database. TabCreate's delete button asks for confirmation
 * before removing an atmo and its track rows. The helpers open the editor from an id string, fetch
 * list rows as fresh adapter views, and type a name before pressing save.
 */
package net.valtatix;

import static net.valtatix.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import net.valtatix.classes.Atmo;
import net.valtatix.util.UserDatabaseHelper;
import net.valtatix.util.Util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CreateTest {
	private Context context;
	private ArrayList<MediaPlayer> players;

	@Before
	public void setUp() throws Exception {
		mountStorage();
		context = RuntimeEnvironment.getApplication();
		putSounds(context, "birds.mp3", "wind.mp3", "stream.mp3");
		// Every player the editor makes is recorded, so the preview test can take the first one.
		players = recordPlayers();
	}

	private AtmoEdit edit(String id) {
		return Robolectric.buildActivity(AtmoEdit.class, new Intent(context, AtmoEdit.class).putExtra("id", id))
				.setup().get();
	}

	private static View row(View screen, int listId, int position) {
		ListView list = (ListView) screen.findViewById(listId);
		// A fresh row from the adapter, so the test does not depend on the list having laid out
		// its children.
		return list.getAdapter().getView(position, null, list);
	}

	private static View trackRow(AtmoEdit edit, int position) {
		return row(edit.findViewById(R.id.fragmentContainer), R.id.trackListView, position);
	}

	private static void save(AtmoEdit edit, String name) {
		((EditText) edit.findViewById(R.id.editName)).setText(name);
		edit.findViewById(R.id.btnSave).performClick();
	}

	@Test
	public void newAtmoIsSavedAndListed() {
		TabCreate create = Robolectric.setupActivity(TabCreate.class);
		create.findViewById(R.id.btnNew).performClick();
		Intent intent = shadowOf(create).getNextStartedActivity();
		// A new atmo is marked by the string extra "-1".
		assertEquals("-1", intent.getStringExtra("id"));

		ActivityController<AtmoEdit> controller = Robolectric.buildActivity(AtmoEdit.class, intent).setup();
		// Recreating, as a rotation does, keeps one editor and its one atmo row.
		AtmoEdit edit = controller.recreate().get();
		assertEquals(1, ((ViewGroup) edit.findViewById(R.id.fragmentContainer)).getChildCount());
		SQLiteDatabase database = new UserDatabaseHelper(context).getReadableDatabase();
		// Counted before saving, so the atmo row already exists once the editor opens.
		assertEquals(1, DatabaseUtils.queryNumEntries(database, "atmos"));
		database.close();
		// Forest's three tracks and Home's first: home2.mp3 and home3.mp3 are never offered.
		assertEquals(4, ((ListView) edit.findViewById(R.id.trackListView)).getAdapter().getCount());
		trackRow(edit, 0).findViewById(R.id.check).performClick();
		// Checks row 0, a Forest track, and row 3, Home's first track, so two tracks are saved.
		trackRow(edit, 3).findViewById(R.id.check).performClick();
		save(edit, "Evening");
		assertTrue(edit.isFinishing());

		shadowOf(create).receiveResult(intent, 0, null);
		View listed = row(create.findViewById(R.id.fragmentContainer), R.id.atmoListView, 0);
		assertEquals("Evening", ((TextView) listed.findViewById(R.id.name)).getText().toString());
		ArrayList<Atmo> grid = Util.fillAllAtmoList(context, true);
		// In the full list the user atmo follows Forest, Home and Sea, so it sits at index 3 with
		// its two checked tracks.
		assertEquals("Evening", grid.get(3).name);
		assertEquals(2, grid.get(3).tracks.size());
	}

	@Test
	public void editingKeepsCheckedTracksAndRenames() {
		String id = addUserAtmo(context, "Evening", "birds.mp3", "home1.mp3");

		AtmoEdit edit = edit(id);
		assertEquals("Evening", ((EditText) edit.findViewById(R.id.editName)).getText().toString());
		// The stored birds.mp3 is row 0 and home1.mp3 row 3, so those rows come checked and row 1
		// does not.
		assertTrue(((CheckBox) trackRow(edit, 0).findViewById(R.id.check)).isChecked());
		assertFalse(((CheckBox) trackRow(edit, 1).findViewById(R.id.check)).isChecked());
		assertTrue(((CheckBox) trackRow(edit, 3).findViewById(R.id.check)).isChecked());
		save(edit, "Night");

		Atmo atmo = Util.fillUserAtmoList(context).get(0);
		assertEquals("Night", atmo.name);
		// The rename updates the same atmo, still the only user one, keeping both its tracks.
		assertEquals(2, atmo.tracks.size());
	}

	@Test
	public void saveWithoutTrackOrNameOnlyWarns() {
		AtmoEdit edit = edit("-1");

		save(edit, "Evening");
		// The missing-track warning comes first, even with a name typed.
		assertEquals(context.getString(R.string.no_tracks), ShadowToast.getTextOfLatestToast());

		trackRow(edit, 0).findViewById(R.id.check).performClick();
		save(edit, "");
		assertEquals(context.getString(R.string.no_playlist_name), ShadowToast.getTextOfLatestToast());

		assertFalse(edit.isFinishing());
		assertTrue(Util.fillUserAtmoList(context).isEmpty());
	}

	@Test
	public void previewButtonPlaysAndStopsATrack() {
		AtmoEdit edit = edit("-1");
		// Taken before any click, so the preview player already exists when the editor opens.
		MediaPlayer player = players.get(0);

		trackRow(edit, 0).findViewById(R.id.btnPlayPause).performClick();
		assertTrue(player.isPlaying());

		// A second press on a fresh view of the same row stops it, so the play state is kept
		// outside the row view.
		trackRow(edit, 0).findViewById(R.id.btnPlayPause).performClick();
		assertFalse(player.isPlaying());
	}

	@Test
	public void deleteAsksThenRemovesAtmoAndItsTracks() {
		addUserAtmo(context, "Evening", "birds.mp3", "wind.mp3");
		TabCreate create = Robolectric.setupActivity(TabCreate.class);

		row(create.findViewById(R.id.fragmentContainer), R.id.atmoListView, 0).findViewById(R.id.btnDelete).performClick();
		AlertDialog dialog = waitForDialog(create, R.string.dialog_atmo_delete);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Lets the deletion and list refresh queued by the confirm button run on the main looper.
		idle();

		assertEquals(0, ((ListView) create.findViewById(R.id.atmoListView)).getAdapter().getCount());
		SQLiteDatabase database = new UserDatabaseHelper(context).getReadableDatabase();
		assertEquals(0, DatabaseUtils.queryNumEntries(database, "atmos"));
		// Both tables end empty: the atmo's track rows are removed with it.
		assertEquals(0, DatabaseUtils.queryNumEntries(database, "atmo_tracks"));
		database.close();
	}
}
