/*
 * Holds app-wide state through static methods: the Application instance, the Realm setup and a
 * lazily built authenticated web client. onCreate has to run before the static helpers, because
 * they read instance or the default Realm configuration. The logged-in user is the first User row
 * in Realm, and a user left in AlarmStore by the earlier version also counts as logged in.
 * resetApp clears both stores and the cached client, then restarts at login.
 */
package org.drariria.application;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import org.drariria.AlarmAppMigration;
import org.drariria.activities.LoginActivity;
import org.drariria.model.AlarmStore;
import org.drariria.model.AuthToken;
import org.drariria.model.db.Organization;
import org.drariria.model.db.User;
import org.drariria.util.IntentUtil;
import org.drariria.web.AuthHttpClient;
import org.drariria.web.HttpWebClient;

public class AlarmApp extends Application {
    private static AlarmApp instance;
    private static AuthHttpClient authWebClient;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        Realm.init(this);
        // The schema version and AlarmAppMigration let Realm upgrade files written with a lower
        // schema version when it opens them.
        Realm.setDefaultConfiguration(new RealmConfiguration.Builder()
                .schemaVersion(11)
                .migration(new AlarmAppMigration())
                .build());
        registerActivityLifecycleCallbacks(new AppExitHandler(this));
    }

    public static AlarmApp getInstance() {
        return instance;
    }

    public static SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(instance);
    }

    /**
     * The Realm user, or null when nobody has logged in (or migrated) yet.
     */
    public static User getUserR() {
        return Realm.getDefaultInstance().where(User.class).findFirst();
    }

    public static boolean isUserLoggedIn() {
        User user = getUserR();
        // Example: no Realm user but an old AlarmStore user gives true, while isMigrationRequired
        // also reports true.
        return (user != null && user.isLoginCompleted()) || getOldUser() != null;
    }

    /**
     * True while the earlier app version's user has not been copied into Realm.
     */
    public static boolean isMigrationRequired() {
        return getOldUser() != null && getUserR() == null;
    }

    public static Organization getCurrentOrganization() {
        User user = getUserR();
        // getCurrentOrganizationIdx is an index into the user's organization list, set by
        // setCurrentOrganization.
        return user.getOrganizations().get(user.getCurrentOrganizationIdx());
    }

    public static void setCurrentOrganization(int idx) {
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        getUserR().setCurrentOrganizationIdx(idx);
        realm.commitTransaction();
    }

    public static HttpWebClient getWebClient() {
        // A new unauthenticated client on each call.
        return new HttpWebClient();
    }

    /**
     * Synchronized so two threads cannot build two clients. The first call reads the stored token,
     * and later calls reuse that client until deleteAuthWebClient clears it.
     */
    public static synchronized AuthHttpClient getAuthWebClient() {
        if (authWebClient == null) {
            org.drariria.model.db.AuthToken token = getUserR().getAuthToken();
            authWebClient = new AuthHttpClient(getWebClient(), new AuthToken(token.getToken(), token.getExpiryDate()));
        }
        return authWebClient;
    }

    public static synchronized void deleteAuthWebClient() {
        authWebClient = null;
    }

    public static AlarmStore getAlarmStore() {
        return new AlarmStore(instance);
    }

    /**
     * The user of the earlier app version, or null when it left none.
     */
    public static org.drariria.model.User getOldUser() {
        return getAlarmStore().getUser();
    }

    /**
     * Wipes all local data and returns to the login screen.
     */
    public void resetApp() {
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        // deleteAll removes every object of every class in the default Realm.
        realm.deleteAll();
        realm.commitTransaction();
        realm.close();
        getAlarmStore().clear();
        deleteAuthWebClient();
        IntentUtil.stopWebsockPushService(this);

        Intent intent = new Intent(this, LoginActivity.class);
        // NEW_TASK is needed to start an activity from the Application context; CLEAR_TASK removes
        // the existing activities so going back cannot reach them.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }
}
