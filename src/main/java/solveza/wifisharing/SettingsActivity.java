/*
 * Builds its screen from R.xml.setting, stored in the "setting" file that the tests also write
 * directly.
 */
package solveza.wifisharing;

import android.os.Bundle;
import android.preference.PreferenceActivity;

// Edits the "setting" preferences that the play button reads.
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before inflating, since inflation reads each stored value.
        getPreferenceManager().setSharedPreferencesName("setting");
        addPreferencesFromResource(R.xml.setting);
    }
}
