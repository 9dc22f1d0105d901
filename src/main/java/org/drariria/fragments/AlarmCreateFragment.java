/*
 * Form for creating an alarm. It loads the current organization's alarm groups in the background,
 * lets the user pick one in a single-choice dialog, then sends the title and text to the web
 * client for that group. The create button's progress value also serves as state: 1 while a create
 * runs, 100 after success (the next tap opens the created operation) and -1 after failure. The
 * fields groups, selected_alarmgroup and operation_id are shared between the task callbacks and
 * the click listeners.
 */
package org.drariria.fragments;

import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.afollestad.materialdialogs.MaterialDialog;
import com.dd.processbutton.iml.ActionProcessButton;

import java.util.List;

import org.drariria.R;
import org.drariria.activities.MainActivity;
import org.drariria.application.AlarmApp;
import org.drariria.model.classes.AlarmCreateResult;
import org.drariria.model.classes.AlarmGroupData;
import org.drariria.util.IntentUtil;
import org.drariria.util.LogEx;
import org.drariria.web.WebException;

public class AlarmCreateFragment extends Fragment {

    Button alarmCreateButton;
    Button selectAlarmGroupsButton;

    EditText etTitle;
    EditText etText;

    ProgressBar pbLoadingAlarmGroups;
    ActionProcessButton btAlarmCreate;

    /**
     * An index into groups, or -1 until the user picks one. Creation is blocked while it is -1.
     */
    int selected_alarmgroup = -1;
    /**
     * Null until the fetch succeeds, and the group button does nothing until then.
     */
    List<AlarmGroupData> groups;

    /**
     * The first operation id from a successful create, opened by the next tap on the create
     * button.
     */
    String operation_id = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_alarm_create, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Hidden until the fetch task shows it in onPreExecute.
        pbLoadingAlarmGroups = (ProgressBar) getView().findViewById(R.id.pbLoadingAlarmgroupsProgress);
        pbLoadingAlarmGroups.setVisibility(View.GONE);

        selectAlarmGroupsButton = (Button) getView().findViewById(R.id.selectAlarmGroup);
        selectAlarmGroupsButton.setOnClickListener(select_group_click_listener);

        btAlarmCreate = (ActionProcessButton) getView().findViewById(R.id.btAlarmCreate);
        btAlarmCreate.setOnClickListener(onAlarmCreateClick);

        etTitle = (EditText) getView().findViewById(R.id.etTitle);
        etText = (EditText) getView().findViewById(R.id.etText);

        // The views must be bound before this line, because the task's callbacks use
        // pbLoadingAlarmGroups.
        new FetchAlarmgroupsAsyncTask(AlarmApp.getCurrentOrganization().getId()).execute();
    }


    View.OnClickListener select_group_click_listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(groups != null) {
                // Names are kept in the same order as groups, so the dialog's index maps straight
                // back to a group.
                String[] group_names = new String[groups.size()];
                for(int i=0; i < groups.size(); i++) {
                    group_names[i] = groups.get(i).getName();
                }

                new MaterialDialog.Builder(getActivity())
                        .title("Alarmgruppe wählen")
                        .items(group_names)
                        .itemsCallbackSingleChoice(selected_alarmgroup, new MaterialDialog.ListCallbackSingleChoice() {
                            @Override
                            public boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                                // A which of -1 means no row is chosen, so the stored choice stays
                                // unchanged.
                                if(which == -1)
                                    return false;

                                LogEx.info("User selected "+which);
                                selected_alarmgroup = which;

                                selectAlarmGroupsButton.setText(groups.get(selected_alarmgroup).getName());

                                return true;
                            }
                        })
                        .positiveText("Ok")
                        .show();
            }
        }
    };

    View.OnClickListener onAlarmCreateClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Progress 100 is set only after a successful create. The tap then opens the alarm
            // view instead of creating again, and operation_id stays null if the result listed no
            // operations.
            if(btAlarmCreate.getProgress() == 100) {
                IntentUtil.displayAlarmActivity(getActivity(), operation_id, false, false);
            } else {
                // Without a chosen group, or while a create is running (progress 1), the tap is
                // ignored.
                if(selected_alarmgroup != -1 && btAlarmCreate.getProgress() != 1)
                    new AlarmCreateAsyncTask(groups.get(selected_alarmgroup), etTitle.getText().toString(),
                            etText.getText().toString()).execute();
            }
        }
    };

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Hides the first item of the menu the host has already filled.
        MenuItem foldersItem = menu.getItem(0);
        foldersItem.setVisible(false);
    }

    public class FetchAlarmgroupsAsyncTask extends AsyncTask<Void, Void, List<AlarmGroupData>> {

        String departmentId;
        WebException exception;

        /**
         * Stores the id to send to getAlarmGroups. The caller passes the current organization's
         * id.
         */
        public FetchAlarmgroupsAsyncTask(String departmentId) {
            this.departmentId = departmentId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pbLoadingAlarmGroups.setVisibility(View.VISIBLE);
        }

        @Override
        protected List<AlarmGroupData> doInBackground(Void... voids) {
            try {
                return AlarmApp.getAuthWebClient().getAlarmGroups(departmentId);
            } catch (WebException e) {
                e.printStackTrace();
                Log.e("AlarmCreate","Failed to fetch Alarmgroups", e);
                // Keeps the error for onPostExecute, which shows it on the UI thread.
                exception = e;
                return null;
            }
        }

        @Override
        protected void onPostExecute(List<AlarmGroupData> list) {
            pbLoadingAlarmGroups.setVisibility(View.GONE);
            // A null list means the fetch failed. The dialog is shown only while the fragment is
            // still attached, and the cast needs the host to be a MainActivity.
            if(list != null) {
                groups = list;
            } else if (getActivity() != null) {
                ((MainActivity)getActivity()).showDialog_ConnectionFailure(exception);
            }
        }
    }

    public class AlarmCreateAsyncTask extends AsyncTask<Void, Void, AlarmCreateResult> {
        private AlarmGroupData group;
        private String title;
        private String text;

        public AlarmCreateAsyncTask(AlarmGroupData group, String title, String text) {
            this.group = group;
            this.title = title;
            this.text = text;
        }

        @Override
        protected void onPreExecute() {
            // Endless mode with progress 1 shows the spinner and marks a create as running, which
            // the click listener checks.
            btAlarmCreate.setMode(ActionProcessButton.Mode.ENDLESS);
            btAlarmCreate.setProgress(1);
        }
        @Override
        protected AlarmCreateResult doInBackground(Void... voids) {
            try {
                return AlarmApp.getAuthWebClient().createAlarm(group.getId(), title, text);
            } catch (WebException e) {
                // Any WebException becomes a null result, which onPostExecute treats as failure.
                return null;
            }
        }

        @Override
        protected void onPostExecute(AlarmCreateResult result) {
            // Both a non-null result and a successful inner result are needed. Only the first
            // operation id is kept, so operations [a, b] store a.
            if(result != null && result.getResult().wasSuccessful()) {
                btAlarmCreate.setProgress(100);
                if(result.getOperations().size() > 0)
                    operation_id = result.getOperations().get(0);
            } else {
                // -1 shows the error state. Because the progress is then neither 100 nor 1, the
                // next tap tries the create again.
                btAlarmCreate.setProgress(-1);
            }
        }
    }
}
