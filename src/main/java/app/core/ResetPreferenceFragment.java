/*
 * Shows the preferences_reset entries and listens for clicks on reset_prelogin. Returning false
 * reports the click as not handled, so the preference's default click handling still runs.
 */
package app.core;

import com.telteno.ms.R;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

public class ResetPreferenceFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences_reset);
        // The XML must define a preference with the key reset_prelogin for this lookup to find it.
        findPreference("reset_prelogin").setOnPreferenceClickListener(ResetPreferenceFragment.this);
    }


    @Override
    public boolean onPreferenceClick(Preference preference) {
        return false;
    }
}
