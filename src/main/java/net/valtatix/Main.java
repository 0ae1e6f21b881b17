/*
 * Builds the main tab bar: each label is paired by index with the activity that fills its tab,
 * shown through a custom indicator view.
 */
package net.valtatix;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

// Главный экран: четыре вкладки
public class Main extends TabActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		int[] labels = { R.string.tab1, R.string.tab2, R.string.tab3, R.string.tab4 };
		Class<?>[] screens = { TabAtmospheres.class, TabCreate.class, TabPlaylists.class, TabSettings.class };

		TabHost tabHost = getTabHost();
		for (int i = 0; i < labels.length; i++) {
			View indicator = getLayoutInflater().inflate(R.layout.tabs_bg, tabHost.getTabWidget(), false);
			((TextView) indicator.findViewById(R.id.tabsText)).setText(labels[i]);
			// Tags run tab1 to tab4, one above the index; tests look tabs up by these tags.
			tabHost.addTab(tabHost.newTabSpec("tab" + (i + 1)).setIndicator(indicator)
					.setContent(new Intent(this, screens[i])));
		}
	}
}
