/*
 * Loads one member's profile into editable name and email fields, saves changes, and offers a
 * password reset and deletion of the user, each through its own AsyncTask. onActivityCreated wires
 * the views and starts the fetch with member_id, so setMember_id must be called before that. The
 * loaded MemberData is kept in member, and the save, reset and delete handlers do nothing until it
 * is set. The save button's progress state is set by the change task and reset by user edits, with
 * updateMember counting programmatic text changes to ignore.
 */
package org.drariria.fragments;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dd.processbutton.iml.ActionProcessButton;

import org.drariria.R;
import org.drariria.activities.MemberInfoActivity;
import org.drariria.application.AlarmApp;
import org.drariria.model.classes.MemberData;
import org.drariria.util.ActivityUtil;
import org.drariria.util.LogEx;
import org.drariria.web.WebException;
import org.drariria.web.json.WebResult;

public class ProfileEditFragment extends Fragment
{
    ActionProcessButton btSaveProfileSettings;
    EditText etFirstName;
    EditText etLastName;
    EditText etEmail;
    TextView tvPasswordLost;
    TextView tvDeleteUser;
    /**
     * Number of upcoming afterTextChanged callbacks to ignore; set to 3 after a successful save
     * because setProfileSettings rewrites three fields.
     */
    Integer updateMember;
    /**
     * Last profile received from the server; null until the fetch succeeds.
     */
    MemberData member;
    private String member_id;

    public void setMember_id(String member_id)
    {
        this.member_id = member_id;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Looked up through the activity's view hierarchy, which by now includes this fragment's
        // inflated layout.
        btSaveProfileSettings = (ActionProcessButton) getActivity().findViewById(R.id.btSaveProfile);
        btSaveProfileSettings.setOnClickListener(onSaveProfileClick);
        etFirstName = (EditText) getActivity().findViewById(R.id.first_name_edit);
        etFirstName.addTextChangedListener(onEditText);
        etLastName = (EditText) getActivity().findViewById(R.id.last_name_edit);
        etLastName.addTextChangedListener(onEditText);
        etEmail = (EditText) getActivity().findViewById(R.id.email_edit);
        etEmail.addTextChangedListener(onEditText);
        tvPasswordLost = (TextView) getActivity().findViewById(R.id.link_to_password_reset);
        tvPasswordLost.setOnClickListener(onPasswordLostClick);

        tvDeleteUser = (TextView) getActivity().findViewById(R.id.delete_user);
        tvDeleteUser.setOnClickListener(onDeleteUserClick);

        updateMember = 0;

        // Uses member_id as set through setMember_id beforehand.
        new ProfileFetchAsyncTask(AlarmApp.getCurrentOrganization().getId(), member_id).execute();
        LogEx.info("User profile is fetched...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_profile_edit, container, false);
    }

    View.OnClickListener onSaveProfileClick = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            String firstName = etFirstName.getText().toString();
            String lastName = etLastName.getText().toString();
            String email = etEmail.getText().toString();

            // nothing to save before the profile has been loaded
            if (member == null)
                return;

            // handle change content only
            if (!member.getFirstName().contentEquals(firstName)
                    || !member.getLastName().contentEquals(lastName)
                    || !member.getEmail().contentEquals(email))
            {
                // Keeps ids and user name from the loaded profile and replaces only the editable
                // fields; if only the email was edited, the original names are sent with the new
                // email.
                MemberData mbr = new MemberData(member.getMemberId(),
                        member.getUserId(),
                        firstName,
                        lastName,
                        member.getUserName(),
                        email);

                new ProfileChangeAsyncTask(AlarmApp.getCurrentOrganization().getId(),
                        mbr).execute();
            }
        }
    };

    /**
     * Each setText call fires the TextWatcher, once per field, three times in all.
     */
    public void setProfileSettings(MemberData member)
    {
        this.member = member;

        etFirstName.setText(member.getFirstName());
        etLastName.setText(member.getLastName());
        etEmail.setText(member.getEmail());
    }

    private class ProfileFetchAsyncTask extends AsyncTask<Void, Void, MemberData>
    {
        String departmentId;
        String memberId;
        private WebException exception;

        public ProfileFetchAsyncTask(String depId, String mbrId)
        {
            super();

            departmentId = depId;
            memberId = mbrId;
        }

        @Override
        protected MemberData doInBackground(Void... params)
        {
            try
            {
                return AlarmApp.getAuthWebClient().getProfileSettings(departmentId, memberId);
            }
            catch (WebException e)
            {
                LogEx.exception("Fehler beim Abrufen des Nutzer Profils");
                LogEx.exception(e);

                exception = e;
            }

            return null;
        }

        @Override
        protected void onPostExecute(MemberData data)
        {
            if (data != null)
            {
                // On the first load updateMember is 0, so the three TextWatcher calls just reset
                // the button to progress 0.
                setProfileSettings(data);
            }
            else if (getActivity() != null)
            {
                ((MemberInfoActivity) getActivity()).showDialog_ConnectionFailure(
                        exception);
            }
        }
    }

    private class ProfileChangeAsyncTask extends AsyncTask<Void, Void, MemberData>
    {
        String departmentId;
        MemberData member;
        WebException exception;

        public ProfileChangeAsyncTask(String depId, MemberData data)
        {
            super();

            departmentId = depId;
            member = data;
        }

        @Override
        protected void onPreExecute()
        {
            // Endless mode with progress 1 shows running progress while the request runs;
            // onPostExecute sets 100 on success or -1 on failure.
            btSaveProfileSettings.setMode(ActionProcessButton.Mode.ENDLESS);
            btSaveProfileSettings.setProgress(1);

        }

        @Override
        protected MemberData doInBackground(Void... params)
        {
            try
            {
                return AlarmApp.getAuthWebClient().changeProfileSettings(departmentId, member);
            }
            catch (WebException e)
            {
                LogEx.exception("Fehler beim Abrufen des Nutzerprofils");
                LogEx.exception(e);

                exception = e;
            }

            return null;
        }

        @Override
        protected void onPostExecute(MemberData data)
        {
            if (data != null)
            {
                btSaveProfileSettings.setProgress(100);
                // Set before setProfileSettings so its three setText callbacks count down 3, 2, 1
                // to 0 and leave the button at 100; the next real edit then resets it to 0.
                updateMember = 3;
                setProfileSettings(data);

            }
            else
            {
                btSaveProfileSettings.setProgress(-1);
                if (getActivity() != null)
                    ((MemberInfoActivity) getActivity()).showDialog_ConnectionFailure(
                            exception);
            }
        }

    }

    TextWatcher onEditText = new TextWatcher()
    {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {

        }

        @Override
        public void afterTextChanged(Editable s)
        {
            // skip the changes made by setProfileSettings after a save,
            // reset the button state on real user edits
            if (updateMember > 0)
                updateMember--;
            else
                btSaveProfileSettings.setProgress(0);
        }

    };

    View.OnClickListener onPasswordLostClick = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // nothing to reset before the profile has been loaded
            if (member == null)
                return;

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Passwort zurücksetzen");
            // Shows the address of the loaded profile, which is where the reset email is
            // requested.
            builder.setMessage("Bitte bestätigen Sie, um dem Nutzer eine Email zum Zurücksetzen seines Passworts an die Adresse " + member.getEmail() + " zu senden.");
            builder.setPositiveButton("OK",
                    new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Uses getWebClient rather than the authenticated client used by the
                            // other tasks here.
                            new PasswordResetAsyncTask(member.getEmail()).execute();
                        }
                    });
            builder.setNegativeButton("cancel", null);

            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
    };

    private class PasswordResetAsyncTask extends AsyncTask<Void, Void, Boolean>
    {
        String email;

        public PasswordResetAsyncTask(String email)
        {
            this.email = email;
        }

        @Override
        protected Boolean doInBackground(Void... params)
        {
            try
            {
                // Returns null after a WebException; onPostExecute treats null the same as false.
                return AlarmApp.getWebClient().requestPasswordResetEmail(email);
            }
            catch (WebException e)
            {
                LogEx.exception("Fehler beim Zurücksetzen des Passworts");
                LogEx.exception(e);

            }
            return null;
        }

        @Override
        protected void onPostExecute(Boolean success)
        {
            // Both a false result and a null from a failed request lead to the failure alert.
            if (success != null && success)
            {
                ActivityUtil.displayToast(getActivity(), "Sie erhalten in Kürze eine Email zum Ändern ihres Passwortes.", Toast.LENGTH_LONG);
            }
            else
            {
                ActivityUtil.showAlertDialog(getActivity(), "Fehlgeschlagen", "Bitte überprüfen Sie die eingebene Emailadresse. Zu ihrer Eingabe konnten wir keinen Account ausfindig machen.");
            }
        }
    }

    View.OnClickListener onDeleteUserClick = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // nothing to delete before the profile has been loaded
            if (member == null)
                return;

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Deleting user " + member.getFirstName() + " " + member.getLastName());
            builder.setMessage("Are you sure?");
            builder.setPositiveButton("yes",
                    new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Deletes by the member_id given through setMember_id, not by the id
                            // inside member.
                            new ProfileDeleteAsyncTask(AlarmApp.getCurrentOrganization().getId(), member_id).execute();
                        }
                    });
            builder.setNegativeButton("no",
                    new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                        }
                    });

            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
    };

    private class ProfileDeleteAsyncTask extends AsyncTask<Void, Void, WebResult>
    {
        String departmentId;
        String memberId;

        public ProfileDeleteAsyncTask(String depId, String member_id)
        {
            this.departmentId = depId;
            this.memberId = member_id;
        }

        @Override
        protected WebResult doInBackground( Void... params )
        {
            try
            {
                // Returns null after a WebException, which onPostExecute shows as the error
                // dialog.
                return AlarmApp.getAuthWebClient().removeProfile(departmentId, memberId);
            }
            catch (WebException e)
            {
                LogEx.exception("Fehler beim Löschen des Nutzerprofils");
                LogEx.exception(e);
            }
            return null;
        }

        @Override
        protected void onPostExecute( WebResult result )
        {


            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            // member is non-null here because this task is only started from the delete dialog,
            // which requires a loaded profile.
            if (result != null && result.wasSuccessful())
            {
                builder.setTitle("Successful");
                builder.setMessage("User " + member.getFirstName() + " " + member.getLastName() + " was deleted!");
            }
            else
            {
                builder.setTitle("Error");
                builder.setMessage("User "+ member.getFirstName() + " " + member.getLastName() + " could not be deleted!");
            }

            // The button only closes the dialog.
            builder.setPositiveButton("ok",
                    new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                        }
                    });
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
    }
}
