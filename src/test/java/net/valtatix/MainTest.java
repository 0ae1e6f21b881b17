/*
 * Tests the main tab screen and the screens it leads to. Each tag from tab1 to tab4 must carry the
 * expected label and launch the expected activity. Three tab activities must host their fragment
 * in the container. The playlists tab's full-version button must lead to Info, whose button opens
 * the store URL.
 */
package net.valtatix;

import static net.valtatix.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

	@Test
	public void mainHasFourTabsForTheFourScreens() {
		Main main = Robolectric.setupActivity(Main.class);
		int[] labels = { R.string.tab1, R.string.tab2, R.string.tab3, R.string.tab4 };
		Class<?>[] screens = { TabAtmospheres.class, TabCreate.class, TabPlaylists.class, TabSettings.class };

		for (int i = 0; i < labels.length; i++) {
			// Uses the same tag scheme Main builds: "tab" plus the index plus one.
			TabHost.TabSpec spec = shadowOf(main.getTabHost()).getSpecByTag("tab" + (i + 1));
			TextView label = (TextView) shadowOf(spec).getIndicatorAsView().findViewById(R.id.tabsText);
			assertEquals(main.getString(labels[i]), label.getText().toString());
			assertEquals(screens[i].getName(), shadowOf(spec).getContentAsIntent().getComponent().getClassName());
		}
	}

	@Test
	public void tabScreensShowTheirFragments() {
		mountStorage();
		assertTrue(fragmentOf(Robolectric.setupActivity(TabAtmospheres.class)) instanceof TabAtmospheres.AtmoFragment);
		assertTrue(fragmentOf(Robolectric.setupActivity(TabCreate.class)) instanceof TabCreate.CreateFragment);
		assertTrue(fragmentOf(Robolectric.setupActivity(TabPlaylists.class)) instanceof TabPlaylists.PlaylistsFragment);
	}

	private static Object fragmentOf(FragmentActivity activity) {
		// Returns null when no fragment sits in the container, which fails the instanceof checks.
		return activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
	}

	@Test
	public void playlistsButtonOpensInfoWhoseButtonOpensTheStore() {
		TabPlaylists playlists = Robolectric.setupActivity(TabPlaylists.class);
		playlists.findViewById(R.id.btnFullVer).performClick();
		Intent info = shadowOf(playlists).getNextStartedActivity();
		assertEquals(Info.class.getName(), info.getComponent().getClassName());

		Activity screen = Robolectric.buildActivity(Info.class, info).setup().get();
		screen.findViewById(R.id.btnMarket).performClick();
		Intent store = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		// The store intent carries the url string resource as its data.
		assertEquals(Uri.parse(screen.getString(R.string.url)), store.getData());
	}
}
