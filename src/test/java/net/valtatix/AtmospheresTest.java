/*
 * Tests the atmosphere grid tab and the pack download screen. They read grid captions and tap
 * cells to see which activity and "id" the tab starts. They run AtmoDownload against a local HTTP
 * server serving stub packs and check that the extracted sound file appears on storage. A held
 * server keeps one download running across a rotation to check that only one dialog shows.
 */
package net.valtatix;

import static net.valtatix.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class AtmospheresTest {
	private TabAtmospheres screen;
	private GridView grid;

	@Before
	public void setUp() throws Exception {
		mountStorage();
		putSounds(RuntimeEnvironment.getApplication(), "birds.mp3", "wind.mp3", "stream.mp3");
	}

	private void open() {
		screen = Robolectric.setupActivity(TabAtmospheres.class);
		grid = (GridView) screen.findViewById(R.id.gridview);
	}

	private String caption(int position) {
		View item = grid.getAdapter().getView(position, null, grid);
		return ((TextView) item.findViewById(R.id.text)).getText().toString();
	}

	private Intent tap(int position) {
		// Passes no view, only the position, to the grid's click handling; the started intent is
		// then read back, or null if none.
		grid.performItemClick(null, position, 0);
		return shadowOf(screen).getNextStartedActivity();
	}

	@Test
	public void gridCaptionsThenDownloadMakesPackPresent() throws Exception {
		addUserAtmo(RuntimeEnvironment.getApplication(), "Mine", "birds.mp3");
		open();

		// Forest, Home, Sea and the one user atmo make four cells.
		assertEquals(4, grid.getAdapter().getCount());
		assertEquals("Forest", caption(0));
		// Home's caption carries a size line while its pack is absent; after the download below
		// the line is gone.
		assertEquals("Home\n0.0 MB", caption(1));
		assertEquals("Sea", caption(2));
		assertEquals("Mine", caption(3));

		Intent download = tap(1);
		assertEquals(AtmoDownload.class.getName(), download.getComponent().getClassName());
		assertEquals(1, download.getIntExtra("id", -1));

		HttpServer server = ContentServer.start(ContentServer.PORT, new File("stubs/content"));
		try {
			// The server runs only while the download is awaited and is stopped even if waiting
			// fails.
			waitForFinish(Robolectric.buildActivity(AtmoDownload.class, download).setup().get());
		} finally {
			server.stop(0);
		}
		assertTrue(new File(soundDir(screen), "home3.mp3").exists());

		// Handing the result back makes the grid refresh its captions.
		shadowOf(screen).receiveResult(download, 0, null);
		assertEquals("Home", caption(1));
	}

	@Test
	public void downloadNeedsAnIdAndRunsOnceThroughRotation() throws Exception {
		// Started with no "id" extra, the download screen finishes at once.
		assertTrue(Robolectric.buildActivity(AtmoDownload.class).setup().get().isFinishing());

		CountDownLatch answer = new CountDownLatch(1);
		HttpServer server = heldServer(new File("stubs/content/home.zip"), answer);
		try {
			Intent download = new Intent(RuntimeEnvironment.getApplication(), AtmoDownload.class).putExtra("id", 1);
			ActivityController<AtmoDownload> controller = Robolectric.buildActivity(AtmoDownload.class, download).setup();
			// Lets the download begin, so the recreate happens while the held server has not
			// answered.
			idle();
			AtmoDownload activity = controller.recreate().get();
			idle();
			assertEquals(1, showingDialogs());
			answer.countDown();
			waitForFinish(activity);
		} finally {
			// A second countdown does nothing if already zero, and frees a waiting handler if an
			// assertion failed first.
			answer.countDown();
			server.stop(0);
		}
		assertTrue(new File(soundDir(RuntimeEnvironment.getApplication()), "home3.mp3").exists());
	}

	@Test
	public void tapOpensTheTappedAtmoOrInfoWhenLocked() {
		addUserAtmo(RuntimeEnvironment.getApplication(), "First", "birds.mp3");
		addUserAtmo(RuntimeEnvironment.getApplication(), "Second", "wind.mp3");
		open();

		// Grid: Forest, Home, Sea (locked), Second, First; AtmoView's list leaves Sea out.
		assertEquals(0, tap(0).getIntExtra("id", -1));
		// Second, at grid position 3, is the first user atmo after Forest and Home, so it gets id
		// 2; First at position 4 gets id 3.
		assertEquals(2, tap(3).getIntExtra("id", -1));
		Intent first = tap(4);
		assertEquals(AtmoView.class.getName(), first.getComponent().getClassName());
		assertEquals(3, first.getIntExtra("id", -1));
		// Tapping the locked cell opens Info instead of playback.
		assertEquals(Info.class.getName(), tap(2).getComponent().getClassName());
	}
}
