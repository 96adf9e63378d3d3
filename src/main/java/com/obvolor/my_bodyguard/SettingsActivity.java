package com.obvolor.my_bodyguard;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Edits the preferences that AppSettings.UpdateSettings reads; MainActivity reads them again when
 * this screen closes.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
