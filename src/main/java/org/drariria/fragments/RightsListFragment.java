/*
 * Fetches one member's rights as a single MemberRightsData and shows them as five fixed rows with
 * switches. Rows map to rights by position through getRight and RIGHT_NAMES. rights_remote holds
 * the rights last bound to the rows and is replaced by each RightsAdapter constructor.
 * rights_local holds the rights as the user has set them and is what a change sends. A failed
 * change clears rights_local, so later edits start again from rights_remote.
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

import org.drariria.R;
import org.drariria.activities.MemberInfoActivity;
import org.drariria.application.AlarmApp;
import org.drariria.model.classes.MemberRightsData;
import org.drariria.util.ActivityUtil;
import org.drariria.util.LogEx;
import org.drariria.web.WebException;

/**
 * Shows a member's rights as switches, one row per right; a switch change is sent to the server
 * and the returned rights redraw the view.
 */
public class RightsListFragment extends Fragment {

    /**
     * Labels in row order: index i names the right that getRight returns for position i, so the
     * two must change together. The array length also fixes the row count.
     */
    private static final String[] RIGHT_NAMES = {"Alarmmanager", "Personalverwaltung", "Alarmstatus sehen", "SMS-Empfang", "Alarmdetails sehen"};

    private RecyclerView recyclerView;
    private RightsAdapter adapter;
    private MemberRightsData rights_remote;

    private String member_id;

    private MemberRightsData rights_local;

    private CompoundButton.OnCheckedChangeListener onCheckedChangeListener;

    public void setMember_id(String member_id) {
        this.member_id = member_id;
    }

    public RightsAdapter getAdapter() {
        return adapter;
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    /**
     * Maps a row index to its right; any position of 4 or more reads the detail-viewer right.
     * Example: position 3 reads isAllowedSmsReceiver.
     */
    private static boolean getRight(MemberRightsData rights, int position) {
        switch (position) {
            case 0: return rights.isAlarmManager();
            case 1: return rights.isStaffManager();
            case 2: return rights.isAlarmstatusViewer();
            case 3: return rights.isAllowedSmsReceiver();
            default: return rights.isAlarmdetailViewer();
        }
    }

    public void changeRight(Integer position, boolean isChecked) {
        // Builds on the rights as the user has set them so far, so a change made before the last
        // answer arrives keeps the earlier ones.
        MemberRightsData rights = rights_local != null ? rights_local : rights_remote;
        // Nothing is sent for a null tag, or when the switch already matches the base rights.
        if(position != null && getRight(rights, position) != isChecked) {
            // A copy is sent, so the displayed rights keep their old state until the server answers.
            rights_local = new MemberRightsData();
            // Each field is copied from the base except the one at position. Example: with
            // everything false, turning row 0 on and then row 2 before the answer gives true,
            // false, true, false, false.
            rights_local.setAlarmManager(position == 0 ? isChecked : rights.isAlarmManager());
            rights_local.setStaffManager(position == 1 ? isChecked : rights.isStaffManager());
            rights_local.setAlarmstatusViewer(position == 2 ? isChecked : rights.isAlarmstatusViewer());
            rights_local.setAllowedSmsReceiver(position == 3 ? isChecked : rights.isAllowedSmsReceiver());
            rights_local.setAlarmdetailViewer(position == 4 ? isChecked : rights.isAlarmdetailViewer());
            // Each change starts its own task, which captures rights_local when it is constructed.
            new RightsChangeAsyncTask().execute();
        }
    }

    public RightsListFragment() {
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
                    changeRight(tag, isChecked);
                } else {
                    ActivityUtil.displayToast(getActivity(), "Zum Bearbeiten Bitte entsperren!", Toast.LENGTH_SHORT);
                    // Turns the switch back to the value it had before the tap.
                    compoundButton.setChecked(!isChecked);
                }
            }
        };

        // The fetch starts before onCreateView; its onPostExecute sets a new adapter on
        // recyclerView.
        new RightsFetchAsyncTask().execute();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.functiongroup_list_fragment, container, false);

        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // No rows until the rights are fetched.
        adapter = new RightsAdapter(null);

        recyclerView.setAdapter(adapter);

        return view;
    }

    private class RightHolder extends RecyclerView.ViewHolder {

        private TextView tvRightName;
        private SwitchCompat switchButton;
        private ImageView editIcon;

        public RightHolder(View itemView) {
            super(itemView);
            tvRightName = (TextView) itemView.findViewById(R.id.tvFunctionGroupName);
            switchButton = (SwitchCompat) itemView.findViewById(R.id.switchButton);
            editIcon = (ImageView) itemView.findViewById(R.id.editIcon);
        }

        public void bindHolder(MemberRightsData rights, Integer position) {
            // Positions stay within RIGHT_NAMES because getItemCount returns at most its length.
            tvRightName.setText(RIGHT_NAMES[position]);
            // Reads the adapter's rights_remote, so the switch shows the last server state, not
            // rights_local.
            switchButton.setChecked(getRight(rights, position));
            switchButton.setTag(position);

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

    public class RightsAdapter extends RecyclerView.Adapter<RightHolder> {

        public RightsAdapter(MemberRightsData rights) {
            // Sets the fragment's rights_remote; null means no rows.
            rights_remote = rights;
        }

        @Override
        public RightHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());

            View view = layoutInflater.inflate(R.layout.list_layout_functiongroup_list, parent, false);

            return new RightHolder(view);
        }

        @Override
        public void onBindViewHolder(RightHolder holder, int position) {
            holder.bindHolder(rights_remote, position);
        }

        @Override
        public void onViewRecycled(RightHolder holder) {
            super.onViewRecycled(holder);
            holder.switchButton.setOnCheckedChangeListener(null);
        }

        @Override
        public int getItemCount() {
            // Zero rows while no rights are known, otherwise one row per name.
            return rights_remote == null ? 0 : RIGHT_NAMES.length;
        }
    }

    private class RightsFetchAsyncTask extends AsyncTask<Void, Void, MemberRightsData> {

        private WebException exception;

        @Override
        protected MemberRightsData doInBackground(Void... params) {
            try {
                // Runs on AsyncTask's background thread, where network calls are allowed.
                return AlarmApp.getAuthWebClient().getRightsList(AlarmApp.getCurrentOrganization().getId(), member_id);
            } catch (WebException e) {
                LogEx.exception("Fehler beim abrufen der Rechte");
                LogEx.exception(e);
                exception = e;
            }
            return null;
        }

        @Override
        protected void onPostExecute(MemberRightsData rights) {
            // On success, the constructor stores the answer as rights_remote; rights_local is left
            // as it was.
            if (rights != null) {
                adapter = new RightsAdapter(rights);
                recyclerView.setAdapter(adapter);
            } else if (getActivity() != null) {
                ((MemberInfoActivity)getActivity()).showDialog_ConnectionFailure(exception);
            }
        }
    }

    private class RightsChangeAsyncTask extends AsyncTask<Void, Void, MemberRightsData> {

        WebException exception;
        /**
         * A later edit assigns a new object to rights_local instead of changing this one, so what
         * this task sends stays fixed.
         */
        private final MemberRightsData rights_sent = rights_local;

        @Override
        protected MemberRightsData doInBackground(Void... params) {
            try {
                return AlarmApp.getAuthWebClient().setRightsList(
                        AlarmApp.getCurrentOrganization().getId(), member_id, rights_sent);
            } catch (WebException e) {
                LogEx.exception("Fehler beim ändern der Rechte");
                LogEx.exception(e);
                exception = e;
            }
            return null;
        }

        @Override
        protected void onPostExecute(MemberRightsData rights) {
            // A refused change binds the old rights again, which turns the switch back, and later
            // changes build on them.
            if (rights == null) {
                rights = rights_remote;
                rights_local = null;
            }
            if (rights != null) {
                // On success, the answer becomes rights_remote, while rights_local keeps the
                // user's last settings for the next change.
                adapter = new RightsAdapter(rights);
                recyclerView.setAdapter(adapter);
            } else if (getActivity() != null) {
                ((MemberInfoActivity)getActivity()).showDialog_ConnectionFailure(exception);
            }
        }
    }
}
