/*
 * Fetches the member's group memberships on creation and shows one row with a switch per group. A
 * switch change is sent to the server as a single AlarmGroupMembershipData. The list on screen is
 * held in alarmGroups_remote, which each AlarmGroupAdapter constructor replaces, so building an
 * adapter also changes the list the fragment compares against. Switches act only while
 * MemberInfoActivity reports the buttons as editable. member_id should be set before onCreate
 * starts the fetch, which reads it in the background.
 */
package org.drariria.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.drariria.R;
import org.drariria.activities.MemberInfoActivity;
import org.drariria.application.AlarmApp;
import org.drariria.model.classes.AlarmGroupMembershipData;
import org.drariria.util.ActivityUtil;
import org.drariria.util.LogEx;
import org.drariria.web.WebException;

/**
 * Shows a member's alarm group memberships as switches; a switch change is sent to the server and
 * the returned list redraws the view.
 */
public class AlarmGroupListFragment extends Fragment {

    private RecyclerView recyclerView;
    private AlarmGroupAdapter adapter;
    /**
     * The list the rows are bound to; the constructor of the current adapter sets it.
     */
    private List<AlarmGroupMembershipData> alarmGroups_remote;

    private String member_id;

    /**
     * The pending change; the next AlarmGroupChangeAsyncTask copies it when it is constructed.
     */
    private AlarmGroupMembershipData alarmGroup_local;

    private CompoundButton.OnCheckedChangeListener onCheckedChangeListener;

    public void setMember_id(String member_id) {
        this.member_id = member_id;
    }

    public AlarmGroupAdapter getAdapter() {
        return adapter;
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    /**
     * position is the row index tagged on the switch, and a null tag does nothing. Example: a row
     * shown as member is switched off, so false differs from true and a copy with false is sent,
     * while the displayed list keeps true until the answer.
     */
    public void changeAlarmGroup(Integer position, Boolean isMember) {
        if(position != null) {
            AlarmGroupMembershipData localGroup = alarmGroups_remote.get(position);
            // Nothing is sent when the value already matches the list, e.g. when a row is bound
            // again with its current value.
            if(!localGroup.getIs_member().equals(isMember)) {
                alarmGroup_local = new AlarmGroupMembershipData(localGroup.getName(), localGroup.getId(), isMember);
                new AlarmGroupChangeAsyncTask().execute();
            }
        }
    }

    public AlarmGroupListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // The host must be MemberInfoActivity; the cast fails otherwise.
                if(((MemberInfoActivity)getActivity()).areButtonsEditable()) {
                    Integer tag = (Integer) compoundButton.getTag();
                    changeAlarmGroup(tag, isChecked);
                } else {
                    ActivityUtil.displayToast(getActivity(), "Zum Bearbeiten Bitte entsperren!", Toast.LENGTH_SHORT);
                    // Turns the switch back to the value it had before the tap.
                    compoundButton.setChecked(!isChecked);
                }
            }
        };

        // The fetch starts here, before onCreateView; its onPostExecute sets a new adapter on
        // recyclerView.
        new AlarmGroupFetchAsyncTask().execute();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.functiongroup_list_fragment, container, false);

        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // Starts with an empty list until the fetch returns; this constructor also resets
        // alarmGroups_remote to that empty list.
        adapter = new AlarmGroupAdapter(new ArrayList<AlarmGroupMembershipData>());

        recyclerView.setAdapter(adapter);

        return view;
    }

    private class AlarmGroupHolder extends RecyclerView.ViewHolder {

        private TextView tvAlarmGroupName;
        private SwitchCompat switchButton;
        private ImageView editIcon;

        public AlarmGroupHolder(View itemView) {
            super(itemView);
            tvAlarmGroupName = (TextView) itemView.findViewById(R.id.tvFunctionGroupName);
            switchButton = (SwitchCompat) itemView.findViewById(R.id.switchButton);
            editIcon = (ImageView) itemView.findViewById(R.id.editIcon);
        }

        public void bindHolder(AlarmGroupMembershipData localGroup, Integer position) {
            tvAlarmGroupName.setText(localGroup.getName());
            switchButton.setChecked(localGroup.getIs_member());
            // The tag carries the row index to the listener, which reads it back as an Integer.
            switchButton.setTag(position);

            // The lock icon shows whether editing was unlocked when the row was bound; it changes
            // only when the rows are bound again.
            if(((MemberInfoActivity)getActivity()).areButtonsEditable()) {
                editIcon.setImageResource(R.drawable.ic_lock_open_black_48dp);
            } else {
                editIcon.setImageResource(R.drawable.ic_lock_black_48dp);
            }

            // Attached after setChecked, so binding the value does not reach the listener;
            // onViewRecycled detaches it again.
            switchButton.setOnCheckedChangeListener(onCheckedChangeListener);
        }
    }

    public class AlarmGroupAdapter extends RecyclerView.Adapter<AlarmGroupHolder> {

        public AlarmGroupAdapter(List<AlarmGroupMembershipData> alarmGroups) {
            // Replaces the fragment's list, so changeAlarmGroup compares against the newest
            // adapter's data.
            alarmGroups_remote = alarmGroups;
        }

        @Override
        public AlarmGroupHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());

            View view = layoutInflater.inflate(R.layout.list_layout_functiongroup_list, parent, false);

            return new AlarmGroupHolder(view);
        }

        @Override
        public void onBindViewHolder(AlarmGroupHolder holder, int position) {
            holder.bindHolder(alarmGroups_remote.get(position), position);
        }

        @Override
        public void onViewRecycled(AlarmGroupHolder holder) {
            super.onViewRecycled(holder);
            holder.switchButton.setOnCheckedChangeListener(null);
        }

        @Override
        public int getItemCount() {
            return alarmGroups_remote.size();
        }
    }

    private class AlarmGroupFetchAsyncTask extends AsyncTask<Void, Void, List<AlarmGroupMembershipData>> {

        private WebException exception;

        @Override
        protected List<AlarmGroupMembershipData> doInBackground(Void... params) {
            try {
                // Runs on AsyncTask's background thread, where network calls are allowed.
                return AlarmApp.getAuthWebClient().getAlarmGroupsMembership(AlarmApp.getCurrentOrganization().getId(), member_id);
            } catch (WebException e) {
                LogEx.exception("Fehler beim abrufen der Alarmgruppen");
                LogEx.exception(e);
                exception = e;
            }
            return null;
        }

        @Override
        protected void onPostExecute(List<AlarmGroupMembershipData> alarmGroups) {
            // On failure, the dialog is shown only while the fragment is attached to an activity;
            // otherwise the previous rows stay.
            if (alarmGroups != null) {
                adapter = new AlarmGroupAdapter(alarmGroups);
                recyclerView.setAdapter(adapter);
            } else if (getActivity() != null) {
                ((MemberInfoActivity)getActivity()).showDialog_ConnectionFailure(exception);
            }
        }
    }

    private class AlarmGroupChangeAsyncTask extends AsyncTask<Void, Void, List<AlarmGroupMembershipData>> {

        WebException exception;
        /**
         * Captured at construction, so a later change to alarmGroup_local does not alter what this
         * task sends.
         */
        private final AlarmGroupMembershipData alarmGroup_sent = alarmGroup_local;

        @Override
        protected List<AlarmGroupMembershipData> doInBackground(Void... params) {
            try {
                return AlarmApp.getAuthWebClient().setAlarmGroupMembership(
                        AlarmApp.getCurrentOrganization().getId(), member_id, alarmGroup_sent);
            } catch (WebException e) {
                LogEx.exception("Fehler beim ändern der Alarmgruppenzugehörigkeit");
                LogEx.exception(e);
                exception = e;
            }
            return null;
        }

        @Override
        protected void onPostExecute(List<AlarmGroupMembershipData> alarmGroups) {
            // A refused change binds the last list again, which turns the switch back.
            if (alarmGroups == null) {
                alarmGroups = alarmGroups_remote;
            }
            if (alarmGroups != null) {
                // On success, the server's list becomes alarmGroups_remote, so the next change is
                // compared with the confirmed state.
                adapter = new AlarmGroupAdapter(alarmGroups);
                recyclerView.setAdapter(adapter);
            } else if (getActivity() != null) {
                ((MemberInfoActivity)getActivity()).showDialog_ConnectionFailure(exception);
            }
        }
    }
}
