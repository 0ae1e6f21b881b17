package net.valtatix;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.CountDownLatch;

import net.valtatix.util.UserDatabaseHelper;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;

/** Storage, media and waiting for background work, as the screens under test need them. */
final class TestSupport {
	private static final long TIMEOUT_MS = 20000;

	/**
	 * Mounted external storage with room to spare, and media info for any sound file: a day
	 * long, so looping players post no events while a test idles.
	 */
	static void mountStorage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				return new ShadowMediaPlayer.MediaInfo(86400000, 0);
			}
		});
	}

	/** Collects every MediaPlayer the screens create from now on. */
	static ArrayList<MediaPlayer> recordPlayers() {
		final ArrayList<MediaPlayer> players = new ArrayList<MediaPlayer>();
		ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
			public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
				players.add(player);
			}
		});
		return players;
	}

	static File soundDir(Context context) {
		return new File(Environment.getExternalStorageDirectory() + "/" + context.getString(R.string.sd_path)
				+ "/" + context.getString(R.string.sound_path));
	}

	/** Places sound files as an extracted pack leaves them. */
	static void putSounds(Context context, String... files) throws IOException {
		File dir = soundDir(context);
		dir.mkdirs();
		for (String file : files) {
			FileOutputStream out = new FileOutputStream(new File(dir, file));
			out.write(1);
			out.close();
		}
	}

	/** Stores a user atmo the way AtmoEdit does; returns its id. */
	static String addUserAtmo(Context context, String name, String... files) {
		SQLiteDatabase database = new UserDatabaseHelper(context).getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("name", name);
		cv.put("image", 1);
		String id = String.valueOf(database.insert("atmos", null, cv));
		for (String file : files) {
			cv.clear();
			cv.put("id_atmo", id);
			cv.put("name", file);
			cv.put("file", file);
			database.insert("atmo_tracks", null, cv);
		}
		database.close();
		return id;
	}

	/**
	 * Answers every request on the content server's port with the whole pack, but only once
	 * answer is counted down, so a download stays running until then.
	 */
	static HttpServer heldServer(final File pack, final CountDownLatch answer) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), stubs.ContentServer.PORT), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				try {
					answer.await();
				} catch (InterruptedException e) {
				}
				byte[] data = Files.readAllBytes(pack.toPath());
				exchange.sendResponseHeaders(200, data.length);
				exchange.getResponseBody().write(data);
				exchange.close();
			}
		});
		server.start();
		return server;
	}

	static int showingDialogs() {
		int showing = 0;
		// A dialog is listed again each time it is shown.
		for (Dialog dialog : new HashSet<Dialog>(ShadowDialog.getShownDialogs())) {
			if (dialog.isShowing()) {
				showing++;
			}
		}
		return showing;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void pause(String what, long start) {
		if (System.currentTimeMillis() - start > TIMEOUT_MS) {
			fail("timed out waiting for " + what);
		}
		try {
			Thread.sleep(20);
		} catch (InterruptedException e) {
		}
	}

	static Intent waitForStartedActivity(Activity activity) {
		long start = System.currentTimeMillis();
		while (true) {
			idle();
			Intent intent = shadowOf(activity).getNextStartedActivity();
			if (intent != null) {
				return intent;
			}
			pause("a started activity", start);
		}
	}

	/** Waits for the alert dialog showing the given message. */
	static AlertDialog waitForDialog(Activity activity, int message) {
		long start = System.currentTimeMillis();
		while (true) {
			idle();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			if (dialog != null && dialog.isShowing()
					&& activity.getString(message).equals(String.valueOf(shadowOf(dialog).getMessage()))) {
				return dialog;
			}
			pause(activity.getString(message), start);
		}
	}

	static void waitForFinish(Activity activity) {
		long start = System.currentTimeMillis();
		while (!activity.isFinishing()) {
			idle();
			pause("finish", start);
		}
	}
}
