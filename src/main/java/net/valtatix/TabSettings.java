/*
 * Shows the preference screen defined in R.xml.settings, without a title bar.
 */
package net.valtatix;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.Window;

// Настройки
public class TabSettings extends PreferenceActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	// Window features must be requested before any content is added.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.settings);
    }
}
