/*
 * Hosts the signed-in main screen: a navigation drawer that swaps fragments into one content
 * container, a header for choosing between organizations, and a stack of warning banners driven by
 * device state and by per-banner opt-out flags in the default SharedPreferences. onCreate sends
 * users to login or migration first, then wires the views and hands banner visibility to
 * setupWarningToolbar, which every banner button calls again after changing a flag or a setting.
 * Drawer choices either replace the content fragment or run an action such as logout, which
 * unregisters push registrations on a background thread and then wipes the local Realm data on the
 * UI thread.
 */
package org.drariria.activities;

import android.Manifest;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;

import io.realm.Realm;
import io.realm.RealmResults;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;

import org.drariria.R;
import org.drariria.application.AlarmApp;
import org.drariria.fragments.AlarmAppPreferenceFragment;
import org.drariria.fragments.AlarmCreateFragment;
import org.drariria.fragments.AlarmListFragment;
import org.drariria.fragments.InformationFragment;
import org.drariria.fragments.JoinRequestsFragment;
import org.drariria.fragments.MemberListFragment;
import org.drariria.model.db.Organization;
import org.drariria.model.db.PushServiceRegistration;
import org.drariria.services.AlarmAppFirebaseMessagingService;
import org.drariria.services.WebSockConnectionLogger;
import org.drariria.util.ActivityUtil;
import org.drariria.util.IntentUtil;
import org.drariria.util.LogEx;
import org.drariria.util.PushServiceUtil;
import org.drariria.web.WebException;

public class MainActivity extends AppCompatActivity {
    /**
     * Keys of boolean preferences in the default SharedPreferences; a missing key reads as true,
     * so each banner shows until its hide button stores false.
     */
    public final static String SHOULD_SHOW_RINGTONE_NOT_AVAILABLE_WARNING="shouldShowRingtoneNotAvailableWarning";
    public final static String SHOULD_SHOW_PRIORITY_INFO="shouldShowPriorityInfo";
    public final static String SHOULD_SHOW_DOZE_WARNING="shouldShowDozeWarning";

    private DrawerLayout mDrawer;
    private Toolbar toolbar;


    private ActionBarDrawerToggle drawerToggle;
    private NavigationView nvDrawer;
    private Button disableDozeButton;
    private Button requestHighPriorityButton;
    private Button requestPhoneStorageAccessButton;
    private TextView tvUsername;
    private TextView tvOrganization;
    private ImageView ivOrganizationToggle;
    private TextView btHideDisableDozeButton;
    private TextView btHideRequestHighPriorityButton;
    private TextView btHideRingtoneNotAvailableWarning;
    private Spinner spinner;
    private Button migrateToFcmButton;

    private ArrayList<String> organizationList;
    ProgressDialog pDialog;
    /**
     * Guards showDialog_ConnectionFailure. It is boxed and is only set to false near the end of
     * the logged-in branch of onCreate.
     */
    private Boolean dialog_isShown;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * When true, onCreateOptionsMenu hides the refresh item even while the alarm list is on
     * screen.
     */
    boolean loading = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without a login only the login screen is opened and this activity finishes, so no
        // blank main screen stays under it and onResume does not open it a second time.
        if (!AlarmApp.isUserLoggedIn()) {
            IntentUtil.displayLoginActivity(this);
            finish();
        } else if (AlarmApp.isMigrationRequired()) {
            IntentUtil.displayMigrateActivity(this);
            finish();
        } else {
            setContentView(R.layout.main);

            LogEx.info("MainActivity OnCreate");
            toolbar = (Toolbar) findViewById(R.id.tool_bar);
            setSupportActionBar(toolbar);

            organizationList = new ArrayList<>();

            // load main fragment
            if (savedInstanceState == null) {
                FragmentTransaction fragmentTransaction = getFragmentManager()
                        .beginTransaction();
                fragmentTransaction.add(R.id.fragMainContent, new AlarmListFragment(), "mContent");
                fragmentTransaction.commit();
            }

            // Find our drawer view
            mDrawer = (DrawerLayout) findViewById(R.id.drawer_layout);
            // Setup drawer view
            drawerToggle = setupDrawerToggle();
            nvDrawer = (NavigationView) findViewById(R.id.nvView);
            setupDrawerContent(nvDrawer);
            View hView = nvDrawer.getHeaderView(0);
            tvUsername = (TextView) hView.findViewById(R.id.username);
            tvOrganization = (TextView) hView.findViewById(R.id.organization);
            ivOrganizationToggle = (ImageView) hView.findViewById(R.id.organizationToggle);
            tvUsername.setText(AlarmApp.getUserR().getFirstName() + " " + AlarmApp.getUserR().getLastName());
            tvOrganization.setText(AlarmApp.getCurrentOrganization().getName());
            // The toggle icon and the click handler are set up only when the user has more than
            // one organization; with one, the header is plain text.
            if (AlarmApp.getUserR().getOrganizations().size() > 1) {
                ivOrganizationToggle.setVisibility(View.VISIBLE);
                tvOrganization.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Names are added in getOrganizations() order, so the position `which`
                        // passed to the callback is the same index that setCurrentOrganization
                        // expects.
                        ArrayList<String> organizationItems = new ArrayList<String>();
                        for (Organization organization : AlarmApp.getUserR().getOrganizations()) {
                            organizationItems.add(organization.getName());
                        }
                        new MaterialDialog.Builder(MainActivity.this)
                                .title("Organisation auswählen")
                                .items(organizationItems)
                                .itemsCallback(new MaterialDialog.ListCallback() {
                                    @Override
                                    public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                        // After switching, the header name is refreshed and
                                        // setupDrawerContent re-evaluates the role-based entries
                                        // for the new organization and checks the alarm list entry
                                        // again.
                                        AlarmApp.setCurrentOrganization(which);
                                        tvOrganization.setText(AlarmApp.getCurrentOrganization().getName());
                                        setupDrawerContent(nvDrawer);
                                    }
                                })
                                .show();
                    }
                });
            } else {
                // Hide organization toggle image
                ivOrganizationToggle.setVisibility(View.GONE);
            }

            // These four banners must be looked up before setupWarningToolbar runs, because it
            // calls setVisibility on most of them without a null check.
            fcm_migration_toolbar = (Toolbar) findViewById(R.id.fcm_migration_toolbar);
            ringtone_not_accessible_warning_toolbar = (Toolbar) findViewById(R.id.ringtone_not_accessible_warning);
            doze_warning_toolbar = (Toolbar) findViewById(R.id.battery_optimizations_warning);
            notification_priority_warning_toolbar = (Toolbar) findViewById(R.id.app_priority_information);


            setupWarningToolbar();

            migrateToFcmButton=(Button) findViewById(R.id.btFcmMigrateNow);
            migrateToFcmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    LogEx.info("Clickd on Request PhoneStoragePermission Button");
                    // The token lookup and server registration run on a plain background thread so
                    // network work stays off the UI thread; a WebException is only logged. The
                    // banner is hidden right away, whatever the result.
                    Thread t = new Thread() {
                        @Override
                        public void run() {
                            try {
                                String token = AlarmAppFirebaseMessagingService.getFcmToken(MainActivity.this);
                                PushServiceUtil.registerFcmPushService(token);
                            } catch (WebException e) {
                                LogEx.exception(e);
                            }

                        }
                    };
                    t.start();
                    fcm_migration_toolbar.setVisibility(View.GONE);
                }

            });

            requestPhoneStorageAccessButton = (Button) findViewById(R.id.btRequestAccessPhoneStoragePermission);
            requestPhoneStorageAccessButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    LogEx.info("Clicked on Request PhoneStoragePermission Button");
                    // Request code 0 is passed. The banner is hidden at once and
                    // setupWarningToolbar runs again 7000 ms later, giving the user time to answer
                    // the permission dialog; once reading the ringtone succeeds, the re-check
                    // leaves it hidden.
                    ActivityCompat.requestPermissions(MainActivity.this,
                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                            0);
                    if (ringtone_not_accessible_warning_toolbar != null) ringtone_not_accessible_warning_toolbar.setVisibility(View.GONE);
                    // Created on the UI thread, this Handler posts the delayed re-check back to
                    // the main looper, where touching the views is allowed.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            setupWarningToolbar();
                        }
                    }, 7000);
                }

            });

            btHideRingtoneNotAvailableWarning=(TextView) findViewById(R.id.btHideRingtoneNotAvailableWarning);
            btHideRingtoneNotAvailableWarning.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    LogEx.info("click on Request Hide High Priority button");
                    // The opt-out is written with commit() before setupWarningToolbar runs, so the
                    // re-evaluation already reads false and does not show the warning again.
                    disableShowRingtoneNotAvailableWarning();
                    ringtone_not_accessible_warning_toolbar.setVisibility(View.GONE);
                    setupWarningToolbar();
                }
            });

            disableDozeButton = (Button) findViewById(R.id.btRequestDeactivateDoze);
            disableDozeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    LogEx.info("Clicked on Disable Doze Button");
                    // The system dialog is opened and the banner is hidden; 7000 ms later the
                    // banner state is re-checked, so it comes back only if the app is still not
                    // exempt from battery optimizations.
                    IntentUtil.requestIgnoreBatteryOptimizations(MainActivity.this);
                    if (doze_warning_toolbar != null) doze_warning_toolbar.setVisibility(View.GONE);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            setupWarningToolbar();
                        }
                    }, 7000);
                }
            });

            requestHighPriorityButton = (Button) findViewById(R.id.btRequestHighPriority);
            requestHighPriorityButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    LogEx.info("Clicked on Enable High Priority Button");


                    // Below Lollipop this click does nothing. On newer versions the notification
                    // settings are opened and the info flag is turned off at once, so the banner
                    // does not return whatever the user changes there.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                        Intent intent = new Intent();
                        intent.setAction(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                        intent.putExtra("app_package", getPackageName());
                        intent.putExtra("app_uid", getApplicationInfo().uid);
                        startActivity(intent);
                        disableShowPriorityInfo();
                        setupWarningToolbar();
                    }
                }
            });




            btHideDisableDozeButton=(TextView) findViewById(R.id.btHideRequestDeactivateDoze);
            btHideRequestHighPriorityButton=(TextView) findViewById(R.id.btHideRequestHighPriority);

            // The hide buttons only store the opt-out and re-run the banner logic; they change no
            // system setting.
            btHideRequestHighPriorityButton.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View view) {
                        LogEx.info("click on Request Hide High Priority button");
                        disableShowPriorityInfo();
                        setupWarningToolbar();
                    }
            });

            btHideDisableDozeButton.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view) {
                    LogEx.info("click on Request Hide Disable Doze Mode button");
                    disableShowDozeWarning();
                    setupWarningToolbar();
                }
            });


            // Sets the developer entry from the current preference once; later changes arrive
            // through spChanged.
            updateDeveloperOptionsMenuEntry();

            // Change menu entry when DeveloperMode Shared Preference is modified
            PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(spChanged);

            dialog_isShown=false;
        }
    }

    /**
     * Banner toolbars assigned in onCreate and read by setupWarningToolbar and the button
     * handlers.
     */
    Toolbar fcm_migration_toolbar;
    Toolbar ringtone_not_accessible_warning_toolbar;
    Toolbar doze_warning_toolbar;
    Toolbar notification_priority_warning_toolbar;

    @Override
    protected void onResume() {
        super.onResume();
        // The same checks as in onCreate cover a logout or a migration need that arises while this
        // activity is paused, but here the activity is not finished.
        if (!AlarmApp.isUserLoggedIn()) {
            IntentUtil.displayLoginActivity(this);
        } else if (AlarmApp.isMigrationRequired()) {
            IntentUtil.displayMigrateActivity(this);
        }
    }


    private boolean isNotificationServiceRunning() {
        // The secure setting lists enabled listener components as one string, or is null when none
        // are set. The result is true if the package name appears anywhere in it as a substring.
        String enabledNotificationListeners = Settings.Secure.getString(getContentResolver(), "enabled_notification_listeners");
        String packageName = getPackageName();
        return enabledNotificationListeners != null && enabledNotificationListeners.contains(packageName);
    }

    private boolean shouldShowDozeWarning(){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Defaults to true, so a fresh install shows the doze warning.
        return prefs.getBoolean(SHOULD_SHOW_DOZE_WARNING, true);
    }

    private boolean shouldShowPriorityInfo(){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        return prefs.getBoolean(SHOULD_SHOW_PRIORITY_INFO, true);
    }

    private boolean shouldShowRingtoneNotAvailableWarning(){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        return prefs.getBoolean(SHOULD_SHOW_RINGTONE_NOT_AVAILABLE_WARNING, true);
    }

    private void disableShowDozeWarning(){
        // commit() writes synchronously, so a setupWarningToolbar call that follows reads the new
        // value.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(SHOULD_SHOW_DOZE_WARNING,false).commit();
    }

    private void disableShowPriorityInfo(){
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(SHOULD_SHOW_PRIORITY_INFO,false).commit();

    }

    private void disableShowRingtoneNotAvailableWarning(){
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(SHOULD_SHOW_RINGTONE_NOT_AVAILABLE_WARNING,false).commit();
    }

    /**
     * Returns true only if the alarm_ringtone preference exists and its URI can be opened and one
     * byte read. A missing key, a file that is not found, a read error, or a SecurityException
     * (for example without storage permission) all give false.
     */
    private boolean isRingtoneCurrentlyAvailable(){
        try {
            if (AlarmApp.getPreferences().contains("alarm_ringtone")) {
                Uri ringTone = Uri.parse(AlarmApp.getPreferences().getString("alarm_ringtone", null));
                LogEx.info("Ringtone is located at: " + ringTone.getEncodedPath());
                try {
                    InputStream in = MainActivity.this.getContentResolver().openInputStream(ringTone);
                    in.read();
                    in.close();
                    return true;
                } catch (FileNotFoundException e) {
                    LogEx.warning("Ringtone not found");
                    return false;
                } catch (IOException e) {
                    LogEx.warning("Can't read from ringtone file");
                    return false;
                }
            }
        } catch (SecurityException e){
            LogEx.warning("No permission to open ringtone file.");
            return false;
        }
        return false;
    }

    private void setupWarningToolbar(){
        // Enable fcm migration dialog
        if(!PushServiceUtil.hasRegistration("fcma")){
            fcm_migration_toolbar.setVisibility(View.VISIBLE);
        }


        // check if battery optimization is off
        boolean doze_warning=false;
        // Battery optimization exemptions exist from Marshmallow on; on older versions the doze
        // banner is always hidden.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
            String packageName = getApplicationContext().getPackageName();
            // Example: on API 23 with no exemption and the flag unset, doze_warning becomes true
            // and the doze banner shows, which suppresses both lower banners below.
            if (! powerManager.isIgnoringBatteryOptimizations(packageName)) {
                LogEx.info("App is not ignoring Batter optimizations. ");
                if (shouldShowDozeWarning()) {
                    LogEx.info("Show DOZE Warning dialog");
                    doze_warning=true;
                    doze_warning_toolbar.setVisibility(View.VISIBLE);
                } else {
                    LogEx.info("User opt out to show doze warning");
                    doze_warning_toolbar.setVisibility(View.GONE);
                }
            } else {
                LogEx.info("App is ignoring Batter optimizations.");
                doze_warning_toolbar.setVisibility(View.GONE);
            }
        } else {
            LogEx.info("Doze-Warning not relvant for current android version.");
            doze_warning_toolbar.setVisibility(View.GONE);
        }

        boolean priority_information_needed=false;
        // The priority banner yields to the doze banner. It is hidden first and shown again only
        // when the flag is still true and the device runs Lollipop or later.
        if (doze_warning==false){
            notification_priority_warning_toolbar.setVisibility(View.GONE);
            if (shouldShowPriorityInfo()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                   priority_information_needed=true;
                    notification_priority_warning_toolbar.setVisibility(View.VISIBLE);
                }
            }
        }



        // The ringtone warning is considered only when neither higher banner is needed. This
        // method only shows it and never hides it; the ringtone buttons hide it themselves.
        if(doze_warning==false && priority_information_needed==false ){


            // The flag is checked first, so the ringtone file is opened only when the warning
            // could still be shown.
            if (shouldShowRingtoneNotAvailableWarning() && !isRingtoneCurrentlyAvailable()){

                if (ringtone_not_accessible_warning_toolbar != null) ringtone_not_accessible_warning_toolbar.setVisibility(View.VISIBLE);


            }
        }

    }



    /**
     * Resets the checked entry to the alarm list, hides the three role-dependent entries, then
     * re-shows them from the current organization's roles: staff managers get members and join
     * requests, alarm managers get alarm creation. Each call installs a new selection listener in
     * place of the last one.
     */
    private void setupDrawerContent(NavigationView navigationView) {
        setActiveMenuEntry(R.id.alarm_list);
        navigationView.getMenu().findItem(R.id.members).setVisible(false);
        navigationView.getMenu().findItem(R.id.alarm_create).setVisible(false);
        navigationView.getMenu().findItem(R.id.join_requests).setVisible(false);

        if (AlarmApp.getUserR() != null) {
            if (AlarmApp.getCurrentOrganization().isStaffManager()) {
                navigationView.getMenu().findItem(R.id.members).setVisible(true);
                navigationView.getMenu().findItem(R.id.join_requests).setVisible(true);
            }
            if (AlarmApp.getCurrentOrganization().isAlarmManager()) {
                navigationView.getMenu().findItem(R.id.alarm_create).setVisible(true);
            }
        }
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                handleSelectDrawerItem(menuItem);
                return true;
            }
        });
    }

    /**
     * Shows the developer options entry only when developer_mode is true; a missing key counts as
     * false.
     */
    private void updateDeveloperOptionsMenuEntry() {
        LogEx.info("Updating Developer Options Menu Visibility");
        MenuItem developerOptions = nvDrawer.getMenu().findItem(R.id.developerOptionsMenu);
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("developer_mode", false)) {
            developerOptions.setVisible(true);
        } else {
            developerOptions.setVisible(false);
        }
    }

    SharedPreferences.OnSharedPreferenceChangeListener spChanged = new
            SharedPreferences.OnSharedPreferenceChangeListener() {
                public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
                    // Only the developer_mode key matters here; changes to the banner flags and
                    // other keys are ignored.
                    if (key.equals("developer_mode")) {
                        updateDeveloperOptionsMenuEntry();
                    }
                }
            };

    /**
     * Unchecks every listed entry, then checks `id`. Every listed id and `id` itself must exist in
     * the drawer menu, because findItem's result is used without a null check.
     */
    private void setActiveMenuEntry(int id) {
        int[] entryIds = {
                R.id.alarm_list,
                R.id.log_out,
                R.id.settings,
                R.id.informations,
                R.id.feedback,
                R.id.migrate,
                R.id.alarm_create,
                R.id.sendLogFile,
                R.id.members,
                R.id.feedback,
                R.id.join_requests
        };

        for (int entryId : entryIds) {
            nvDrawer.getMenu().findItem(entryId).setChecked(false);
        }
        nvDrawer.getMenu().findItem(id).setChecked(true);
    }

    public void handleSelectDrawerItem(MenuItem menuItem) {
        // Create the fragment for the selected entry, or run its action
        Fragment fragment = null;

        // Entries that create a fragment fall through to the replace block below. Logout,
        // feedback, migrate and send log file only start an action, so the content, the checked
        // entry and the title stay as they were.
        switch (menuItem.getItemId()) {
            case R.id.members:
                fragment = new MemberListFragment();
                break;
            case R.id.alarm_list:
                fragment = new AlarmListFragment();
                break;
            case R.id.join_requests:
                fragment = new JoinRequestsFragment();
                break;
            case R.id.settings:
                fragment = new AlarmAppPreferenceFragment();
                break;
            case R.id.log_out:
                handleLogoutClick();
                break;
            case R.id.informations:
                fragment = new InformationFragment();
                break;
            case R.id.feedback:
                IntentUtil.sendFeedbackEmailIntent(MainActivity.this);
                break;
            case R.id.migrate:
                IntentUtil.displayMigrateActivity(this);
                break;
            case R.id.alarm_create:
                fragment = new AlarmCreateFragment();
                break;
            case R.id.sendLogFile:
                sendLogFileViaEmail();
                break;

        }

        if (fragment != null) {
            LogEx.info("Replacing Fragment content with " + String.valueOf(fragment.getClass()));
            FragmentManager fragmentManager = getFragmentManager();
            // The new fragment replaces the content container and the transaction is put on the
            // back stack, so Back returns to the previous fragment.
            fragmentManager.beginTransaction()
                    .replace(R.id.fragMainContent, fragment)
                    .addToBackStack("TAG")
                    .commit();
            LogEx.info(String.valueOf(fragment.getClass()) + " Is visible now");
            setActiveMenuEntry(menuItem.getItemId());

            LogEx.info(String.valueOf(fragment.getClass()) + " menu item activated");
            setTitle(menuItem.getTitle());
            LogEx.info(String.valueOf(fragment.getClass()) + " title changed");
            // Re-runs onCreateOptionsMenu, so the refresh icon follows the new content fragment.
            invalidateOptionsMenu(); // refresh menu entries in ActionBar
        }
        // Close the drawer
        mDrawer.closeDrawers();

    }

    private void sendLogFileViaEmail() {
        // The whole log file content becomes the mail body text; the chooser lets the user pick
        // the app that sends it.
        String logFileContent = WebSockConnectionLogger.getLogfileContent(this);
        LogEx.info("Sending Content of Log file. Length " + logFileContent.length());
        Intent email = new Intent(Intent.ACTION_SEND);
        email.setType("vnd.android.cursor.dir/email");
        String to[] = {"logs@mailbox.example"};
        email.putExtra(Intent.EXTRA_EMAIL, to);
        email.putExtra(Intent.EXTRA_SUBJECT, "Logdaten der Alarmapp-Nutzung");
        email.putExtra(Intent.EXTRA_TEXT, logFileContent);

        startActivity(Intent.createChooser(email, "Log-Daten verschicken"));
    }


    private ActionBarDrawerToggle setupDrawerToggle() {
        // NOTE: Make sure you pass in a valid toolbar reference.  ActionBarDrawToggle() does not require it
        // and will not render the hamburger icon without it.
        return new ActionBarDrawerToggle(this, mDrawer, toolbar, R.string.drawer_open, R.string.drawer_close);
    }

    /**
     * dialog_isShown makes sure only one connection error dialog is shown at a time. Further
     * failures are dropped until it is reset by one of the dialog's buttons.
     */
    public void showDialog_ConnectionFailure(WebException e) {
        //PopUp-Meldung
        if (!dialog_isShown) {
            dialog_isShown = true;
            String msg;
            boolean mobileDataEnabled = false; // Assume disabled
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            try {
                // getMobileDataEnabled is looked up by reflection on the connectivity service's
                // runtime class. Any failure leaves mobileDataEnabled false, which selects the
                // dialog that offers to open the system settings.
                Class cmClass = Class.forName(cm.getClass().getName());
                Method method = cmClass.getDeclaredMethod("getMobileDataEnabled");
                method.setAccessible(true); // Make the method callable
                // get the setting for "mobile data"
                mobileDataEnabled = (Boolean) method.invoke(cm);
            } catch (Exception e2) {
                // Some problem accessible private API
            }
            AlertDialog.Builder a_builder = new AlertDialog.Builder(this);
            a_builder.setTitle("Fehler!");

            // With mobile data reported on, the dialog shows only the error message and an OK
            // button. Otherwise the message gets a hint about disabled data or Wi-Fi, with yes
            // (open settings) and no buttons. Every button clears dialog_isShown.
            if (mobileDataEnabled) {
                msg = e.getMessage();
                a_builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialog_isShown = false;
                    }
                });
            } else {
                msg = e.getMessage() + "\nMobile Daten oder Wlan sind möglicherweise ausgeschaltet! Diese einschalten?";
                a_builder.setPositiveButton("yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Open the system settings
                        startActivity(new Intent(Settings.ACTION_SETTINGS));
                        dialog_isShown = false;
                    }
                });
                a_builder.setNegativeButton("no", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        dialog_isShown = false;
                    }
                });
            }
            a_builder.setMessage(msg);
            AlertDialog alert = a_builder.create();
            alert.show();
        }
    }


    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred
        if (drawerToggle != null) {
            drawerToggle.syncState();
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggles
        drawerToggle.onConfigurationChanged(newConfig);
    }

    private boolean shouldShowReloadIcon() {
        FragmentManager frag_man = getFragmentManager();
        // Returns true only when the fragment in the content container is an AlarmListFragment,
        // including the one added in onCreate.
        Fragment frag = frag_man.findFragmentById(R.id.fragMainContent);
        if (frag instanceof AlarmListFragment) {
            return true;
        }
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.refresh_menu, menu);
        if (!shouldShowReloadIcon()) {
            // The refresh action is assumed to be the first item of refresh_menu.
            menu.getItem(0).setVisible(false);
        } else {
            menu.getItem(0).setVisible(!loading);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar home/up action should open or close the drawer.
        // ActionBarDrawerToggle will take care of this.
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        // Handle action buttons
        switch (item.getItemId()) {
            // The refresh is passed to the current content fragment when it is an
            // AlarmListFragment or a MemberListFragment and is visible; instanceof is false for
            // null, so an empty container does nothing.
            case R.id.refresh_list:
                FragmentManager frag_man = getFragmentManager();
                Fragment frag = frag_man.findFragmentById(R.id.fragMainContent);
                if (frag instanceof AlarmListFragment) {
                    if (frag != null && frag.isVisible()) {
                        ((AlarmListFragment) frag).onRefreshClick();
                    }
                }
                if (frag instanceof MemberListFragment) {
                    if (frag != null && frag.isVisible()) {
                        ((MemberListFragment) frag).onRefreshClick();
                    }
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Logs out in three steps: onPreExecute shows a non-cancelable progress dialog, doInBackground
     * unregisters devices on the server, and onPostExecute wipes local data and leaves the
     * activity.
     */
    private class LogoutAsyncTask extends AsyncTask<Void, Void, String> {
        @Override
        protected void onPreExecute() {
            //Dialog
            pDialog = new ProgressDialog(MainActivity.this);
            pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pDialog.setMessage("Sie werden abgemeldet...");
            pDialog.setTitle("Logout");
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        protected String doInBackground(Void... voids) {
            LogEx.info("Logout async");
            // The push service is stopped here only when an "mqtt" registration exists;
            // onPostExecute stops it again unconditionally.
            if (PushServiceUtil.hasRegistration("mqtt")) IntentUtil.stopWebsockPushService(MainActivity.this);

            // Realm instances are bound to the thread that opened them, so this one is opened and
            // closed inside the worker thread.
            Realm realm = Realm.getDefaultInstance();
            realm.beginTransaction();
            RealmResults<PushServiceRegistration> deviceRegistrations = realm.where(PushServiceRegistration.class).findAll();
            // Each stored registration is unregistered on the server inside one Realm transaction.
            // The first WebException ends the loop, cancels the transaction, closes the instance and
            // returns its message as the error.
            for (PushServiceRegistration pushServiceRegistration : deviceRegistrations) {
                try {
                    LogEx.info("Unregistering Smartphone for platform:" + pushServiceRegistration.getPlatform().toString());
                    AlarmApp.getAuthWebClient().unregisterSmartphone(pushServiceRegistration.getDeviceId());
                } catch (WebException e) {
                    LogEx.info("Unregistering Smartphone failed.");
                    LogEx.exception(e);
                    realm.cancelTransaction();
                    realm.close();
                    return e.getMessage();
                }
            }
            // Reached only when every unregister call succeeded; the transaction holds no writes,
            // and null signals success to onPostExecute.
            realm.commitTransaction();
            realm.close();

            // Return null in case of success
            return null;
        }

        @Override
        protected void onPostExecute(String errMsg) {
            // Runs on the UI thread with a new Realm instance. All local data, the alarm store and
            // the authenticated web client are removed whether or not unregistering failed.
            Realm realm = Realm.getDefaultInstance();
            realm.beginTransaction();
            realm.deleteAll();
            realm.commitTransaction();
            AlarmApp.getAlarmStore().clear();

            AlarmApp.deleteAuthWebClient();

            LogEx.info("Deleted whole user profile.");
            // Logs the registration count after deleteAll as a check that the wipe reached the
            // registration table.
            LogEx.info("Registration Count:"+realm.where(PushServiceRegistration.class).count());
            realm.close();
            IntentUtil.stopWebsockPushService(MainActivity.this);
            if (pDialog != null) {
                pDialog.dismiss();
            }
            // On success the login screen opens. On failure the server error message is shown as a
            // long toast, the app is reset, and the activity finishes.
            if (errMsg == null) {
                finish();
                IntentUtil.displayLoginActivity(MainActivity.this);
            } else {
                ActivityUtil.displayToast(MainActivity.this, errMsg, Toast.LENGTH_LONG);
                AlarmApp.getInstance().resetApp();
                finish();
            }
        }
    }

    /**
     * Starts the logout task on the default executor; the drawer logout entry calls this.
     */
    private void handleLogoutClick() {
        LogoutAsyncTask logoutTask = new LogoutAsyncTask();
        logoutTask.execute();
    }
}
