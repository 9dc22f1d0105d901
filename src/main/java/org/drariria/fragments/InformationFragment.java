/*
 * Shows the signed-in user's name, username, email and auth token expiry, and for each
 * organization five role flags as read-only checkboxes. Stored data from AlarmApp.getUserR() is
 * bound as soon as the views exist. Meanwhile a task started in onCreateView fetches account info
 * behind a progress dialog the user cannot dismiss. On success the fetched organizations are
 * written to Realm and set on the stored user, and bind() runs again; on failure the hosting
 * MainActivity shows its connection dialog.
 */
package org.drariria.fragments;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import io.realm.Realm;
import io.realm.RealmList;

import java.util.List;

import org.drariria.R;
import org.drariria.activities.MainActivity;
import org.drariria.application.AlarmApp;
import org.drariria.model.db.Organization;
import org.drariria.model.db.User;
import org.drariria.util.DateUtil;
import org.drariria.util.LogEx;
import org.drariria.web.WebException;

public class InformationFragment extends Fragment {

    /**
     * Created in the task's onPreExecute and dismissed in its onPostExecute; kept on the fragment
     * so both callbacks reach it.
     */
    ProgressDialog pDialog;

    private RecyclerView rvOrganizations;
    private LinearLayoutManager layout_manager;

    private TextView fullName;
    private TextView authTokenValidity;

    private TextView tvUsername;
    private TextView tvEmailAddress;

    public InformationFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogEx.info("OnCreate View Info Fragment");
        // execute() runs onPreExecute at once on the calling UI thread, so the progress dialog
        // opens before the layout is even returned; the activity must already be attached.
        new FetchAccountInfoAsyncTask().execute();
        return inflater.inflate(R.layout.info_list, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        LogEx.info("Creating Info Fragment");

        // Views are looked up in this fragment's own view, not in the old content still shown
        // while fragments are replaced.
        fullName = (TextView) getView().findViewById(R.id.full_name);
        authTokenValidity = (TextView) getView().findViewById(R.id.auth_token_validity);
        rvOrganizations = (RecyclerView) getView().findViewById(R.id.rvOrganizations);
        tvEmailAddress = (TextView) getView().findViewById(R.id.tvEmail);
        tvUsername = (TextView) getView().findViewById(R.id.tvUsername);

        layout_manager = new LinearLayoutManager(getActivity());
        rvOrganizations.setLayoutManager(layout_manager);

        // Shows the stored data right away; the fetch calls bind() again when fresh organizations
        // arrive.
        bind();
    }


    private void bind() {
        // Every value comes from the stored user, not the fetched one; a fetch updates only the
        // organizations.
        fullName.setText(AlarmApp.getUserR().getFirstName() + " " + AlarmApp.getUserR().getLastName());
        authTokenValidity.setText(DateUtil.shortDateFormat(AlarmApp.getUserR().getAuthToken().getExpiryDate()));
        tvEmailAddress.setText(AlarmApp.getUserR().getEmail());
        tvUsername.setText(AlarmApp.getUserR().getUsername());

        // The adapter keeps the user's list itself, so rebinding after a fetch builds a new
        // adapter over the replaced list.
        RecyclerOrganizationAdapter adapter = new RecyclerOrganizationAdapter(AlarmApp.getUserR().getOrganizations());
        rvOrganizations.setAdapter(adapter);
    }

    class FetchAccountInfoAsyncTask extends AsyncTask<Void,Void, User> {
        private WebException exception;

        @Override
        protected void onPreExecute() {
            pDialog = new ProgressDialog(getActivity());
            pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pDialog.setMessage("Profil wird geladen...");
            pDialog.setTitle("Bitte warten...");
            // Not cancelable, so Back cannot close it and the screen stays blocked until the
            // request ends.
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        protected User doInBackground(Void... params) {
            try {
               return AlarmApp.getAuthWebClient().getAccountInfo();
            } catch (WebException e) {
                LogEx.exception(e);
                exception = e;
            }
            return null;
        }

        @Override
        protected void onPostExecute(User user) {
            if (user != null) {

                Realm realm = Realm.getDefaultInstance();

                // copyToRealmOrUpdate may only run inside a write transaction, and the stored
                // user's organization list is changed inside the same one.
                realm.beginTransaction();

                LogEx.info("Updating organizations");

                LogEx.info("Nubmer of orgs:" + realm.where(Organization.class).count());

                LogEx.info("Nubmer of orgs:" + realm.where(Organization.class).count());

                RealmList<Organization> temp = new RealmList<>();

                // Inserts each fetched organization or overwrites the stored one with the same
                // primary key, returning managed copies; only these managed copies go into the new
                // list.
                temp.addAll(realm.copyToRealmOrUpdate(user.getOrganizations()));

                // Replaces the user's organization list as a whole rather than merging, so
                // organizations missing from the fetch drop out of the user's list.
                AlarmApp.getUserR().setOrganizations(temp);

                LogEx.info("Number of orgs in user " + AlarmApp.getUserR().getOrganizations().size());

                realm.commitTransaction();
                realm.close();

                bind();
            } else if (getActivity() != null) {
                ((MainActivity) getActivity()).showDialog_ConnectionFailure(exception);
            }

            // Dismissed after success and failure alike, once bind() or the failure dialog has
            // run.
            if (pDialog != null) {
                pDialog.dismiss();
            }
        }
    }

    public class OrganizationViewHolder extends RecyclerView.ViewHolder {

        TextView tvOrgaName;
        CheckBox cbIsAlarmdetailViewer;
        CheckBox cbIsAlarmstatusViewer;
        CheckBox cbIsAlarmManager;
        CheckBox cbIsAllowedSMSReceiver;
        CheckBox cbIsStaffManager;

        public OrganizationViewHolder(View view) {
            super(view);
            tvOrgaName = (TextView) view.findViewById(R.id.tvOrganisationName);
            cbIsAlarmdetailViewer = (CheckBox) view.findViewById(R.id.cbIsAlarmdetailViewer);
            cbIsAlarmstatusViewer = (CheckBox) view.findViewById(R.id.cbIsAlarmstatusViewer);
            cbIsAlarmManager = (CheckBox) view.findViewById(R.id.cbIsAlarmManager);
            cbIsAllowedSMSReceiver = (CheckBox) view.findViewById(R.id.cbIsAllowedSMSReceiver);
            cbIsStaffManager = (CheckBox) view.findViewById(R.id.cbIsStaffManager);
        }

        public void bind(Organization organization) {
            tvOrgaName.setText(organization.getName());
            // Disabled so the flags are display-only; the checked states below come from the
            // organization's role flags.
            cbIsStaffManager.setEnabled(false);
            cbIsAlarmstatusViewer.setEnabled(false);
            cbIsAllowedSMSReceiver.setEnabled(false);
            cbIsAlarmManager.setEnabled(false);
            cbIsAlarmdetailViewer.setEnabled(false);

            cbIsAlarmdetailViewer.setChecked(organization.isAlarmdetailViewer());
            cbIsAlarmManager.setChecked(organization.isAlarmManager());
            cbIsAllowedSMSReceiver.setChecked(organization.isAllowedSmsReceiver());
            cbIsAlarmstatusViewer.setChecked(organization.isAlarmstatusViewer());
            cbIsStaffManager.setChecked(organization.isStaffManager());
        }
    }

    public class RecyclerOrganizationAdapter extends RecyclerView.Adapter<OrganizationViewHolder> {

        private List<Organization> mDataset;

        public RecyclerOrganizationAdapter(List<Organization> myDataset) {
            mDataset = myDataset;
        }

        @Override
        public OrganizationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());

            View view = layoutInflater.inflate(R.layout.list_layout_info_organization, parent, false);

            return new OrganizationViewHolder(view);
        }

        @Override
        public void onBindViewHolder(OrganizationViewHolder holder, int position) {
            holder.bind(mDataset.get(position));
        }

        @Override
        public int getItemCount() {
            return mDataset.size();
        }
    }

}
