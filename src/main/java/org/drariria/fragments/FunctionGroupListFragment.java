/*
 * Shows one member's function groups as a list of switches and lets the user change that member's
 * membership in each group through the web client. onCreate builds one checked-change listener for
 * every row and starts a fetch. onCreateView attaches an empty adapter, and the fetch result
 * replaces it. A toggle passes through the listener, which checks the hosting MemberInfoActivity's
 * unlock state, then through changeFunctionGroup to a change task. The list that task returns is
 * bound as a new adapter.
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
import org.drariria.model.classes.MemberFunctionGroupData;
import org.drariria.util.ActivityUtil;
import org.drariria.util.LogEx;
import org.drariria.web.WebException;

public class FunctionGroupListFragment extends Fragment {

    private RecyclerView recyclerView;
    private FunctionGroupAdapter adapter;
    /**
     * Replaced by each FunctionGroupAdapter constructor, so it holds the list of the adapter built
     * last; the positions stored in switch tags index into it.
     */
    private List<MemberFunctionGroupData> functionGroups_remote;

    /**
     * Read on the background thread of both tasks, so it should be set before onCreate starts the
     * fetch that uses it.
     */
    private String member_id;

    /**
     * Carries the requested change to the change task, which keeps it when it is made, so a later
     * toggle does not replace it before the task sends it.
     */
    private MemberFunctionGroupData functionGroup_local;

    private CompoundButton.OnCheckedChangeListener onCheckedChangeListener;

    public void setMember_id(String member_id) {
        this.member_id = member_id;
    }


    public FunctionGroupAdapter getAdapter() {
        return adapter;
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }


    /**
     * Sends a change only when the requested state differs from the stored one, so a callback that
     * repeats the current value sends nothing. Example: the group at position 2 has is_member
     * false and its switch is turned on; isMember is true, the values differ, and a copy with the
     * same name and id but membership true goes to a new change task. A null tag is ignored.
     */
    public void changeFunctionGroup(Integer position, Boolean isMember) {
        if(position != null) {
            MemberFunctionGroupData localGroup =  functionGroups_remote.get(position);
            if(!localGroup.getIs_member().equals(isMember)) {
                // The stored group stays unchanged; the new state exists only in this copy until a
                // returned list is bound.
                functionGroup_local = new MemberFunctionGroupData(localGroup.getName(), localGroup.getId(), isMember);
                new FunctionGroupChangeAsyncTask().execute();
            }
        }
    }

    public FunctionGroupListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // The unlock state is read at toggle time from the hosting activity, which must be
                // a MemberInfoActivity.
                if(((MemberInfoActivity)getActivity()).areButtonsEditable()) {
                    Integer tag = (Integer) compoundButton.getTag();
                    changeFunctionGroup(tag, isChecked);
                } else {
                    ActivityUtil.displayToast(getActivity(), "Zum Bearbeiten Bitte entsperren!", Toast.LENGTH_SHORT);
                    // Turns the switch back. CompoundButton does not call its listener again from
                    // inside it, so nothing is sent and no second hint shows.
                    compoundButton.setChecked(!isChecked);
                }
            }
        };

        // Started when the fragment is created, before its view exists; onPostExecute later sets
        // the fetched list on recyclerView.
        new FunctionGroupFetchAsyncTask().execute();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.functiongroup_list_fragment, container, false);

        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // Placeholder until the fetch ends; its constructor also points functionGroups_remote at
        // this empty list, so getItemCount returns 0 meanwhile.
        adapter = new FunctionGroupAdapter(new ArrayList<MemberFunctionGroupData>());

        recyclerView.setAdapter(adapter);

        return view;
    }

    private class FunctionGroupHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView tvFunctionGroupName;
        private SwitchCompat switchButton;
        private ImageView editIcon;

        public FunctionGroupHolder(View itemView) {
            super(itemView);
            tvFunctionGroupName = (TextView) itemView.findViewById(R.id.tvFunctionGroupName);
            switchButton = (SwitchCompat) itemView.findViewById(R.id.switchButton);
            editIcon = (ImageView) itemView.findViewById(R.id.editIcon);
        }

        public void bindHolder(MemberFunctionGroupData localGroup, Integer position) {
            tvFunctionGroupName.setText(localGroup.getName());
            // The checked state and tag are set before the listener is attached, so a holder whose
            // listener onViewRecycled cleared does not report the bound value as a toggle.
            switchButton.setChecked(localGroup.getIs_member());
            switchButton.setTag(position);

            // The lock icon reflects the unlock state only as of this bind; it changes when the
            // row is bound again.
            if(((MemberInfoActivity)getActivity()).areButtonsEditable()) {
                editIcon.setImageResource(R.drawable.ic_lock_open_black_48dp);
            } else {
                editIcon.setImageResource(R.drawable.ic_lock_black_48dp);
            }

            switchButton.setOnCheckedChangeListener(onCheckedChangeListener);
        }

        @Override
        public void onClick(View v) { }
    }

    public class FunctionGroupAdapter extends RecyclerView.Adapter<FunctionGroupHolder> {

        public FunctionGroupAdapter(List<MemberFunctionGroupData> functionGroups) {
            functionGroups_remote = functionGroups;
        }

        @Override
        public FunctionGroupHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());

            View view = layoutInflater.inflate(R.layout.list_layout_functiongroup_list, parent, false);

            return new FunctionGroupHolder(view);
        }

        @Override
        public void onBindViewHolder(FunctionGroupHolder holder, int position) {
            holder.bindHolder(functionGroups_remote.get(position), position);
        }

        @Override
        public void onViewRecycled(FunctionGroupHolder holder) {
            super.onViewRecycled(holder);

            // Detached so that setChecked during the next bind cannot send a change under the
            // row's old position tag.
            holder.switchButton.setOnCheckedChangeListener(null);
        }

        @Override
        public int getItemCount() {
            return functionGroups_remote.size();
        }
    }

    /**
     * Loads the member's groups for the current organization; a WebException is logged and kept
     * for the failure dialog, and null is returned.
     */
    private class FunctionGroupFetchAsyncTask extends AsyncTask<Void, Void, List<MemberFunctionGroupData>> {

        private WebException exception;

        @Override
        protected List<MemberFunctionGroupData> doInBackground(Void... params) {
            try {
                return AlarmApp.getAuthWebClient().getFunctionGroups(AlarmApp.getCurrentOrganization().getId(), member_id);
            } catch (WebException e) {
                LogEx.exception("Fehler beim abrufen der IFunktionsgruppen");
                LogEx.exception(e);
                exception = e;
            }
            return null;
        }

        @Override
        protected void onPostExecute(List<MemberFunctionGroupData> functionGroups) {
            // Success builds a fresh adapter, which also replaces functionGroups_remote with the
            // fetched list; failure shows the activity's connection dialog only while the fragment
            // is attached.
            if (functionGroups != null) {
                FunctionGroupAdapter adapter = new FunctionGroupAdapter(functionGroups);
                recyclerView.setAdapter(adapter);
            } else if (getActivity() != null) {
                ((MemberInfoActivity)getActivity()).showDialog_ConnectionFailure(exception);
            }
        }
    }

    private class FunctionGroupChangeAsyncTask extends AsyncTask<Void, Void, List<MemberFunctionGroupData>> {

        WebException exception;
        private final MemberFunctionGroupData functionGroup_sent = functionGroup_local;

        @Override
        protected List<MemberFunctionGroupData> doInBackground(Void... params) {
            try {
                return AlarmApp.getAuthWebClient().setFunctionGroup(
                        AlarmApp.getCurrentOrganization().getId(), member_id, functionGroup_sent);
            } catch (WebException e) {
                LogEx.exception("Fehler beim ändern der Funktionsgruppenzugehörigkeit");
                LogEx.exception(e);
                exception = e;
            }
            return null;
        }

        @Override
        protected void onPostExecute(List<MemberFunctionGroupData> functionGroups) {
            // If the change failed, the list held before the toggle is bound again, which sets the
            // switch back to its stored state; the failure dialog then shows only when no such
            // list exists.
            if (functionGroups == null) {
                functionGroups = functionGroups_remote;
            }
            if (functionGroups != null) {
                FunctionGroupAdapter adapter = new FunctionGroupAdapter(functionGroups);
                recyclerView.setAdapter(adapter);
            } else if (getActivity() != null) {
                ((MemberInfoActivity)getActivity()).showDialog_ConnectionFailure(exception);
            }
        }
    }
}
