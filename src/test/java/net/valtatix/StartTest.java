/*
 * Tests the launch screen Start, with storage, free space and network set up through shadows and
 * with a local content server. Present sound files lead straight to Main. A first run asks,
 * downloads and unpacks the base pack, opens Main and leaves no temp file. A cut-off download
 * fails and then resumes. One progress dialog survives rotation and its button cancels. Missing
 * storage, too little space and no network each get their own dialog.
 */
package net.valtatix;

import static net.valtatix.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import stubs.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Rule
	public TemporaryFolder packs = new TemporaryFolder();

	private HttpServer server;
	/**
	 * Holds heldServer's answers until counted down.
	 */
	private final CountDownLatch answer = new CountDownLatch(1);

	@After
	public void stopServer() {
		// Counting down first frees any request still waiting in a held server before stop is
		// called.
		answer.countDown();
		if (server != null) {
			server.stop(0);
		}
	}

	private static AlertDialog clickOk(AlertDialog dialog) {
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		return dialog;
	}

	/** Starts the app from its launcher, as the README says. */
	@Test
	public void launcherFirstRunDownloadsBasePackAndOpensMain() throws Exception {
		mountStorage();
		server = ContentServer.start(ContentServer.PORT, new File("stubs/content"));
		// The launcher intent must resolve to Start, so the launcher entry is checked as well.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("net.valtatix");
		assertEquals(Start.class.getName(), launch.getComponent().getClassName());
		Start start = Robolectric.buildActivity(Start.class, launch).setup().get();

		clickOk(waitForDialog(start, R.string.dialog_load_text));

		assertEquals(Main.class.getName(), waitForStartedActivity(start).getComponent().getClassName());
		String[] files = soundDir(start).list();
		Arrays.sort(files);
		// The base pack holds these three files; sorting fixes their order for the comparison.
		assertArrayEquals(new String[] { "birds.mp3", "stream.mp3", "wind.mp3" }, files);
		// data.tmp, beside the sound directory, must be gone once extraction ends.
		assertFalse(new File(soundDir(start).getParent(), "data.tmp").exists());
	}

	@Test
	public void presentContentOpensMainWithoutDownload() throws Exception {
		mountStorage();
		Context context = RuntimeEnvironment.getApplication();
		putSounds(context, "birds.mp3", "wind.mp3", "stream.mp3");

		Start start = Robolectric.setupActivity(Start.class);

		assertEquals(Main.class.getName(), waitForStartedActivity(start).getComponent().getClassName());
	}

	@Test
	public void incompleteDownloadShowsFailureThenContinueResumesWithRange() throws Exception {
		mountStorage();
		byte[] pack = Files.readAllBytes(new File("stubs/content/forest.zip").toPath());
		File served = new File(packs.getRoot(), "forest.zip");
		// Only the first 3000 bytes are served at first, so the download ends short.
		Files.write(served.toPath(), Arrays.copyOf(pack, 3000));
		server = ContentServer.start(ContentServer.PORT, packs.getRoot());
		Start start = Robolectric.setupActivity(Start.class);

		clickOk(waitForDialog(start, R.string.dialog_load_text));
		AlertDialog fail = waitForDialog(start, R.string.dialog_download_fail);

		// The 3000 bytes stay in data.tmp; the rest comes only through a Range request.
		Files.write(served.toPath(), pack);
		// OK on the failure dialog retries; with the whole file now served, Main opens with all
		// three sounds.
		clickOk(fail);
		assertEquals(Main.class.getName(), waitForStartedActivity(start).getComponent().getClassName());
		assertEquals(3, soundDir(start).list().length);
	}

	@Test
	public void rotationDuringDownloadKeepsOneProgressDialogWhoseCancelWorks() throws Exception {
		mountStorage();
		server = heldServer(new File("stubs/content/forest.zip"), answer);
		ActivityController<Start> controller = Robolectric.buildActivity(Start.class).setup();
		clickOk(waitForDialog(controller.get(), R.string.dialog_load_text));
		// Lets the download start against the held server before the rotation.
		idle();

		Start start = controller.recreate().get();
		idle();
		assertEquals(1, showingDialogs());
		// The latest alert dialog is taken as the progress dialog just counted.
		ProgressDialog progress = (ProgressDialog) ShadowAlertDialog.getLatestAlertDialog();
		// The neutral button cancels; the countdown then lets the cancelled request end, and the
		// failure dialog follows.
		progress.getButton(ProgressDialog.BUTTON_NEUTRAL).performClick();
		answer.countDown();
		waitForDialog(start, R.string.dialog_download_fail);
	}

	@Test
	public void storageSpaceAndNetworkErrorsShowTheirDialogs() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		waitForDialog(Robolectric.setupActivity(Start.class), R.string.dialog_sd_fail);

		mountStorage();
		// 100 blocks with 1 free and 1 available leave too little room, so after OK the free-space
		// dialog shows.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 1, 1);
		Start start = Robolectric.setupActivity(Start.class);
		clickOk(waitForDialog(start, R.string.dialog_load_text));
		waitForDialog(start, R.string.dialog_sd_freespace_fail);

		// Remounting registers ample space again, so only the missing network remains.
		mountStorage();
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, OK leads to the connection dialog.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		start = Robolectric.setupActivity(Start.class);
		clickOk(waitForDialog(start, R.string.dialog_load_text));
		waitForDialog(start, R.string.dialog_conn_fail);
	}
}
