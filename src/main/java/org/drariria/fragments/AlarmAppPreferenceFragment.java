/*
 * Builds the settings screen from R.xml.preferences. It fills in the version summary, shows
 * whether storage read permission is granted and asks for it on tap, and refreshes that status
 * text once a second. The developer mode preference stays hidden until a tap sequence on the
 * version entry unlocks it: taps 6 to 9 show a countdown toast, and tap 10 stores developer_mode
 * as true and puts the preference back. The one-second refresh and the shared-preference listener
 * both start in onCreate. onDestroy stops them through two boolean flags.
 */
package org.drariria.fragments;

import android.Manifest;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import org.drariria.R;
import org.drariria.application.AlarmApp;
import org.drariria.util.ExtraRingtonePreference;
import org.drariria.util.LogEx;

public class AlarmAppPreferenceFragment extends PreferenceFragment {


    /**
     * This is set only when the preference was removed at creation. Null means developer mode was
     * already on, and the tap handler uses that to tell the cases apart.
     */
    private Preference developerModePreference;
    /**
     * The last toast shown, kept so the next tap can cancel it before showing a new one.
     */
    private Toast toast;
    /**
     * Counts taps on the version entry during this fragment's lifetime.
     */
    private int click_counter = 0;
    private ExtraRingtonePreference ringtonePref;
    private boolean isSmartphoneCreatedListenerRegistered = false;

    // Keeps the periodic storage permission summary refresh running
    // until the fragment is destroyed
    private boolean shouldRunSmartphoneStoragePermissionUpdater = true;

    SharedPreferences.OnSharedPreferenceChangeListener preferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s) {
            LogEx.info("Shared Preference Changed");
        }
    };

    @Override
    public void onDestroy() {
        // Unregisters only if onCreate registered the listener, so it is never removed twice.
        if(isSmartphoneCreatedListenerRegistered) {
            AlarmApp.getPreferences().unregisterOnSharedPreferenceChangeListener(preferenceChangeListener);
            isSmartphoneCreatedListenerRegistered = false;
        }

        // Clearing the flag makes the next scheduled tick skip its update and not post itself
        // again, which ends the loop.
        if (shouldRunSmartphoneStoragePermissionUpdater) {
            shouldRunSmartphoneStoragePermissionUpdater = false;
        }

        super.onDestroy();
    }

    /**
     * Returns the installed package's versionName. A failed package lookup throws
     * NameNotFoundException to the caller.
     */
    public String appVersion() throws PackageManager.NameNotFoundException {
        return getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LogEx.info("Showing preferences");

        addPreferencesFromResource(R.xml.preferences);

        Preference developerInfoPreference = findPreference("developer");
        developerInfoPreference.setSummary("AlarmApp.org");
        developerInfoPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Returning false leaves the preference's default click handling in place.
                return false;
            }
        });

        final Preference versionInfoPreference = findPreference("version");
        try {
            // If the lookup fails, the stack trace is printed and the summary keeps its value from
            // the XML.
            versionInfoPreference.setSummary(appVersion());
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        ringtonePref = (ExtraRingtonePreference) findPreference("alarm_ringtone");

        // Request Permission to Access Storage (for listing files)
        Preference storageAccessPermissionPrefObject = findPreference("permission_access_storage");
        // Sets the status once now, so it is right before the first periodic refresh a second
        // later.
        updateStoragePermissionSummaryText();
        storageAccessPermissionPrefObject.setOnPreferenceClickListener( new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The grant result isn't handled here. The once-a-second refresh shows the new
                // status after the user answers.
                if (!hasAccessStoragePermission()) {
                //user selects the preference, you get the preference using the key and then show a dialog to ask for permission
                    ActivityCompat.requestPermissions(getActivity(),
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        0 /* User-defined Request Code */);
                }

                return false;
            }
        });

        // Built with no looper argument, so the ticks run on the thread running onCreate.
        Handler storagePermissionUpdateHandler = new Handler();
        shouldRunSmartphoneStoragePermissionUpdater = true;
        storagePermissionUpdateHandler.postDelayed(new Runnable() {
            public void run() {
                // The flag is checked on every tick. Once onDestroy clears it, the runnable stops
                // posting itself again.
                if(shouldRunSmartphoneStoragePermissionUpdater) {
                    updateStoragePermissionSummaryText();
                    storagePermissionUpdateHandler.postDelayed(this, 1000);
                }
            }
        }, 1000);

        SharedPreferences pref =  PreferenceManager.getDefaultSharedPreferences(getActivity());
        // A missing developer_mode value counts as off, so the preference is hidden by default.
        if(!pref.getBoolean("developer_mode", false)) {
            // Not in Developer Mode,
            // hide Developer Mode Preference
            LogEx.info("Hiding Developer Mode Preference");
            developerModePreference = findPreference("developer_mode");
            PreferenceScreen prefScreen = getPreferenceScreen();
            prefScreen.removePreference(developerModePreference);
        }

        // Developer Mode EasterEgg
        versionInfoPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                LogEx.info("Clicked on Preference "+click_counter);
                // The count goes up before the checks, so the first tap counts as 1.
                click_counter++;

                // For example, tap 7 shows "Noch 3 Schritte". If developer mode was already on,
                // tap 6 shows the already-active toast and resets the count to 0, so 10 is never
                // reached in that case.
                if(click_counter >= 6 && click_counter < 10) {
                    if(toast != null) {
                        toast.cancel();
                    }
                    if(developerModePreference == null) {
                        toast = Toast.makeText(getActivity(), "Entwickler Modus ist schon aktiviert", Toast.LENGTH_SHORT);
                        click_counter = 0;
                    } else {
                        toast = Toast.makeText(getActivity(), "Noch " + (10 - click_counter) + " Schritte zum Entwickler", Toast.LENGTH_SHORT);
                    }
                    toast.show();
                }

                // The count is not reset here. Taps after 10 fall outside both ranges and do
                // nothing.
                if(click_counter == 10) {
                    if(toast != null) {
                        toast.cancel();
                    }
                    toast = Toast.makeText(getActivity(), "Entwicklermodus aktiviert", Toast.LENGTH_SHORT);
                    toast.show();
                    SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
                    edit.putBoolean("developer_mode", true);
                    edit.commit();
                    PreferenceScreen prefScreen = getPreferenceScreen();
                    // Puts back the same preference object that onCreate removed.
                    prefScreen.addPreference(developerModePreference);
                }

                return false;
            }
        });

        // Register Listener for Application Preferences
        AlarmApp.getPreferences().registerOnSharedPreferenceChangeListener(preferenceChangeListener);
        // Marks the registration so that onDestroy unregisters it.
        isSmartphoneCreatedListenerRegistered = true;
    }

    private void updateStoragePermissionSummaryText() {
        Preference storageAccessPermissionPrefObject = findPreference("permission_access_storage");
        // The summary is the base text, a space, then either the granted or the not-granted
        // string.
        if (hasAccessStoragePermission()) {
            storageAccessPermissionPrefObject.setSummary(this.getResources().getString(R.string.pref_access_phone_storage_summary)  + " " + this.getResources().getString(R.string.pref_access_phone_storage_granted));
        } else {
            storageAccessPermissionPrefObject.setSummary(this.getResources().getString(R.string.pref_access_phone_storage_summary)  + " " + this.getResources().getString(R.string.pref_access_phone_storage_not_granted));
        }
    }

    private boolean hasAccessStoragePermission() {
        // Checks READ_EXTERNAL_STORAGE against the activity hosting this fragment.
        return (ContextCompat.checkSelfPermission(this.getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
    }

}
