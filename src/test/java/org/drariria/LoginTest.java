/*
 * Tests the login and password-lost screens, driving each activity through its views or the
 * inherited typeLogin helper. waitFor blocks until the background request ends, which shows as the
 * activity finishing or a dialog appearing. The test then checks the stored Realm user, the push
 * registrations, the devices and reset mails the server recorded, and the next activity or service
 * started.
 */
package org.drariria;

import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import org.drariria.activities.LoginActivity;
import org.drariria.activities.MainActivity;
import org.drariria.activities.PasswordLostActivity;
import org.drariria.application.AlarmApp;
import org.drariria.model.db.User;
import org.drariria.services.WebSockPushService;
import org.drariria.util.PushServiceUtil;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Log in, password lost. */
public class LoginTest extends AppTestBase {
    @Test
    public void loginStoresUserRegistersPushAndOpensMainScreen() throws Exception {
        LoginActivity activity = typeLogin("chef", "geheim");
        // Finishing marks a successful end of the asynchronous login; the checks after it rely on
        // the user already being stored.
        waitFor(() -> activity.isFinishing());
        User user = AlarmApp.getUserR();
        assertTrue(user.isLoginCompleted());
        assertEquals("101", user.getMemberId());
        assertEquals(2, user.getOrganizations().size());
        assertNotNull(user.getAuthToken().getToken());
        // Login creates a local websock registration and reports it to the server as the first
        // device of member 101.
        assertTrue(PushServiceUtil.hasRegistration("websock"));
        assertEquals("websock", server.getDevices("101").get(0).getString("platform"));
        // Login both starts the websocket push service and opens the main screen.
        assertEquals(WebSockPushService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void storedFcmTokenIsRegisteredAtLogin() throws Exception {
        // A token stored under "fb" in the "_" preferences before login is registered during login
        // under the fcma platform.
        AlarmApp.getInstance().getSharedPreferences("_", 0).edit().putString("fb", "fcm-token-chef").commit();
        login("chef", "geheim");
        assertEquals("fcm-token-chef", PushServiceUtil.getRegistration("fcma").getPushRegistrationId());
    }

    @Test
    public void wrongPasswordShowsMessageAndStoresNothing() throws Exception {
        typeLogin("chef", "falsch");
        // A refused login shows up as a dialog, so the check waits for one instead of for the
        // activity to finish.
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertNull(AlarmApp.getUserR());
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        // Only checks that the message is not empty, not what it says.
        assertTrue(message.getText().length() > 0);
    }

    @Test
    public void emptyFieldShowsMessageWithoutRequest() {
        LoginActivity activity = typeLogin("chef", "");
        // The empty password is caught on the screen itself: the field gets an error, the button
        // stays enabled and no user is stored.
        assertNotNull(((EditText) activity.findViewById(R.id.etPassword)).getError());
        assertTrue(activity.findViewById(R.id.btLogin).isEnabled());
        assertNull(AlarmApp.getUserR());
    }

    @Test
    public void passwordLostLinkOpensResetScreen() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        activity.findViewById(R.id.tvPasswordLost).performClick();
        assertEquals(PasswordLostActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    private PasswordLostActivity requestReset(String email) {
        PasswordLostActivity activity = Robolectric.buildActivity(PasswordLostActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.etEmail)).setText(email);
        // Submits the address typed above; the caller waits for the result.
        activity.findViewById(R.id.btSubmit).performClick();
        return activity;
    }

    @Test
    public void passwordLostRequestsMailForKnownAddress() throws Exception {
        PasswordLostActivity activity = requestReset("max@ff-drariria.de");
        // Finishing marks a successful reset request; the server then holds exactly this address
        // as its first reset mail.
        waitFor(() -> activity.isFinishing());
        assertEquals("max@ff-drariria.de", server.getSentResetMails().get(0));
    }

    @Test
    public void passwordLostShowsFailureForUnknownAddress() throws Exception {
        requestReset("niemand@example.org");
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        // An unknown address shows its failure as an AlertDialog and leaves the server without any
        // reset mail.
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertTrue(server.getSentResetMails().isEmpty());
    }
}
