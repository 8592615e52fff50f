/*
 * Fills the activity's content view with a preference screen built from R.xml.server_settings.
 * PreferenceFragmentCompat writes edited values to the default shared preferences, where the login
 * flow reads keys such as edit_instanz_url and the config switches.
 */
package com.normezo.mde

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceFragmentCompat

/**
 * Server settings: the instance URL and the config switches that LoginActivity sends.
 */
class ServerSettingsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportFragmentManager.beginTransaction()
                .replace(android.R.id.content, SettingsFragment())
                .commit()
    }

    class SettingsFragment : PreferenceFragmentCompat() {
        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            setPreferencesFromResource(R.xml.server_settings, rootKey)
        }
    }
}
