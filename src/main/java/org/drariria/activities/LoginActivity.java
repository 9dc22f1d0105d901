/*
 * Checks the typed credentials, logs in on a background thread, stores the returned token and
 * account in Realm, registers push channels and then opens the alarm list. The login button is
 * disabled before the thread starts and enabled again only when login fails. login() clears the
 * cached authenticated client, so later calls to AlarmApp.getAuthWebClient build a new one from
 * the token stored here. A failed push registration is only logged; the alarm list still opens.
 */
package org.drariria.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import io.realm.Realm;
import io.realm.RealmList;

import java.util.UUID;

import org.drariria.R;
import org.drariria.application.AlarmApp;
import org.drariria.model.AuthToken;
import org.drariria.model.db.Organization;
import org.drariria.model.db.User;
import org.drariria.services.AlarmAppFirebaseMessagingService;
import org.drariria.services.WebSockPushService;
import org.drariria.util.ActivityUtil;
import org.drariria.util.IntentUtil;
import org.drariria.util.LogEx;
import org.drariria.util.PushServiceUtil;
import org.drariria.web.AuthHttpClient;
import org.drariria.web.HttpWebClient;
import org.drariria.web.WebException;

public class LoginActivity extends AppCompatActivity {

    private EditText etUsername;
    private EditText etPassword;
    private Button btLogin;

    private View.OnClickListener onLoginClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only the username is trimmed; the password is used exactly as typed, so leading or
            // trailing spaces stay part of it.
            final String username = etUsername.getText().toString().trim();
            final String password = etPassword.getText().toString();
            if (username.isEmpty()) {
                etUsername.setError("Bitte Benutzernamen eingeben");
                return;
            }
            if (password.isEmpty()) {
                etPassword.setError("Bitte Passwort eingeben");
                return;
            }
            // Disabled so repeated taps cannot start parallel logins while the request runs.
            btLogin.setEnabled(false);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Runs on the new thread because Android forbids network access on the UI
                        // thread.
                        login(username, password);
                    } catch (WebException e) {
                        LogEx.exception("Anmeldung fehlgeschlagen", e);
                        ActivityUtil.showAlertDialog(LoginActivity.this, "Anmeldung fehlgeschlagen", e.getMessage());
                        // View changes must happen on the UI thread, so the button is re-enabled
                        // through runOnUiThread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                btLogin.setEnabled(true);
                            }
                        });
                        return;
                    }
                    // Reached only after a successful login, so push channels are registered only
                    // once the account is stored.
                    registerPushServices();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            WebSockPushService.startWebsockPushService(LoginActivity.this);
                            IntentUtil.displayAlarmListActivity(LoginActivity.this, true);
                            // Finishing removes the login screen, so going back from the alarm
                            // list does not return to it.
                            finish();
                        }
                    });
                }
            }).start();
        }
    };

    /**
     * Gets a token with the plain client, then reads the account with a one-off AuthHttpClient
     * built from that token. AlarmApp.getAuthWebClient cannot be used here because it builds its
     * client from the token stored in Realm, which is not written yet. A WebException from either
     * call leaves Realm unchanged.
     */
    private void login(String username, String password) throws WebException {
        AuthToken token = AlarmApp.getWebClient().login(username, password);
        User user = new AuthHttpClient(new HttpWebClient(), token).getAccountInfo();
        AlarmApp.deleteAuthWebClient();

        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        // The token is created as a managed object inside the transaction and then linked to the
        // user.
        org.drariria.model.db.AuthToken authToken = realm.createObject(org.drariria.model.db.AuthToken.class);
        authToken.setToken(token.GetToken());
        authToken.setExpiryDate(token.GetExpireDate());
        user.setAuthToken(authToken);
        user.setLoginCompleted(true);
        // The organizations are copied into Realm first, with copyToRealmOrUpdate updating rows
        // that have the same primary key, and the user is given the managed copies before the user
        // is saved.
        RealmList<Organization> organizations = new RealmList<>();
        organizations.addAll(realm.copyToRealmOrUpdate(user.getOrganizations()));
        user.setOrganizations(organizations);
        realm.copyToRealmOrUpdate(user);
        realm.commitTransaction();
        // Closing releases this thread's Realm instance after the commit.
        realm.close();
        LogEx.info("Logged in as " + user.getUsername());
    }

    /**
     * A failed registration is only logged; the login itself is already stored.
     */
    private void registerPushServices() {
        try {
            String fcmToken = AlarmAppFirebaseMessagingService.getFcmToken(this);
            // A token equal to the literal "empty" is skipped; any other token is registered with
            // the server.
            if (!fcmToken.equals("empty")) {
                PushServiceUtil.registerFcmPushService(fcmToken);
            }

            // Registers the websocket channel with a new random UUID on every login.
            PushServiceUtil.registerPushService("websock", UUID.randomUUID().toString());
        } catch (WebException e) {
            LogEx.exception("Registrierung des Push-Dienstes fehlgeschlagen", e);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        etUsername = (EditText) findViewById(R.id.etUsername);
        etPassword = (EditText) findViewById(R.id.etPassword);
        btLogin = (Button) findViewById(R.id.btLogin);
        btLogin.setOnClickListener(onLoginClickListener);

        ((TextView) findViewById(R.id.tvPasswordLost)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LoginActivity.this, PasswordLostActivity.class));
            }
        });
    }
}
