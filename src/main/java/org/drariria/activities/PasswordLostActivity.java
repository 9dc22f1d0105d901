/*
 * Lets a user request a password-reset email. Submitting hides the keyboard, disables the button
 * and sends the entered address from a new thread through HttpWebClient. Success shows a toast and
 * closes the screen; a WebException or a false result shows the same failure dialog. In both cases
 * the button is enabled again on the UI thread.
 */
package org.drariria.activities;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import org.drariria.R;
import org.drariria.util.ActivityUtil;
import org.drariria.util.LogEx;
import org.drariria.web.HttpWebClient;
import org.drariria.web.WebException;

public class PasswordLostActivity extends AppCompatActivity {

    private EditText etEmail;
    private Button btSubmit;
    Toolbar toolbar;

    private View.OnClickListener onSubmitLoginClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v)                        {
            hideKeyboad();
            // The address is read on the UI thread before the worker starts, and it is sent as
            // typed, with no trimming or format check.
            String email = etEmail.getText().toString();
            // Disabling the button stops a second request from starting while this one is running.
            btSubmit.setEnabled(false);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Stays false if the call throws, so a network error and an unknown address
                    // lead to the same message.
                    boolean requested = false;
                    HttpWebClient client = new HttpWebClient();

                    try{
                        requested = client.requestPasswordResetEmail(email);
                    } catch (WebException webex)
                    {
                        LogEx.exception("Passwort zurücksetzen schlug fehl. ", webex);
                    }

                    if(requested)
                    {
                        ActivityUtil.displayToast(PasswordLostActivity.this, "Sie erhalten in Kürze eine Email zum Ändern ihres Passwortes.", Toast.LENGTH_LONG);
                        finish();
                    }
                    else
                    {
                        ActivityUtil.showAlertDialog(PasswordLostActivity.this, "Fehlgeschlagen", "Bitte überprüfen Sie die eingebene Emailadresse. Zu ihrer Eingabe konnten wir keinen Account ausfindig machen.");
                    }

                    // Runs after both outcomes, even when finish has already been called on
                    // success.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            btSubmit.setEnabled(true);
                        }
                    });
                }
            }).start();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.password_lost);

        this.etEmail = (EditText) findViewById(R.id.etEmail);
        this.btSubmit = (Button) findViewById(R.id.btSubmit);

        toolbar = (Toolbar) findViewById(R.id.tbTitle);
        toolbar.setTitle("Passwort zurücksetzen");

        this.btSubmit.setOnClickListener(this.onSubmitLoginClickListener);
    }

    /**
     * Uses the email field's window token to close the soft keyboard before the request starts.
     */
    protected void hideKeyboad() {
        InputMethodManager inputManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(this.etEmail.getWindowToken(), 0);
    }

    @Override
    public void onBackPressed() {
        this.finish();
    }
}
