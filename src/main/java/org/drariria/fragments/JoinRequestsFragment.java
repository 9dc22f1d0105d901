/*
 * Lists pending join requests for the current organization and lets the user accept or reject each
 * one. onActivityCreated looks up the views and starts a fetch that shows a progress bar, then
 * binds the result to a new adapter. A click on Accept or Reject removes the row at once and sends
 * the decision in a separate task, without waiting for the server. joinRequestList and the adapter
 * share one list object, which lets the empty-list text follow the removals.
 */
package org.drariria.fragments;

import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;

import org.drariria.R;
import org.drariria.application.AlarmApp;
import org.drariria.model.db.DepartmentJoinRequest;
import org.drariria.util.LogEx;
import org.drariria.web.WebException;

public class JoinRequestsFragment extends Fragment {

    RecyclerView joinRequestsRecyclerView;
    ProgressBar pbLoading;

    /**
     * Null until a fetch succeeds; after that it is the same list object the adapter removes rows
     * from.
     */
    List<DepartmentJoinRequest> joinRequestList;
    private TextView tvJoinRequestlistEmpty;

    public JoinRequestsFragment() {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Views are looked up here rather than in onCreateView, since getView() returns the layout
        // only after onCreateView has returned it.
        pbLoading = (ProgressBar) getView().findViewById(R.id.pbProgress);
        joinRequestsRecyclerView = (RecyclerView) getView().findViewById(R.id.joinRequestsRecyclerView);
        joinRequestsRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        tvJoinRequestlistEmpty = (TextView) getView().findViewById(R.id.join_requests_empty);
        // Fetching starts only once the fragment's views are looked up, because the task's
        // callbacks use pbLoading and the recycler view.
        new FetchJoinRequestsAsyncTask(AlarmApp.getCurrentOrganization().getId()).execute();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_join_requests, container, false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Hides the menu's first item on this screen; the menu must hold at least one item for
        // getItem(0) to succeed.
        MenuItem searchItem = menu.getItem(0);
        searchItem.setVisible(false);
    }


    /**
     * Shows the info text only for a loaded list with no entries; a null list (still loading, or
     * the fetch failed) hides it. Example: after the last of three requests is accepted, the size
     * is 0 and the text appears.
     */
    private void displayEmptyListInfoIfNoJoinRequestsPresent() {
        if (joinRequestList != null && joinRequestList.size() == 0) {
            tvJoinRequestlistEmpty.setVisibility(View.VISIBLE);
            LogEx.debug("No join requests present. Showing info text.");
        } else {
            tvJoinRequestlistEmpty.setVisibility(View.GONE);
        }
    }


    public class JoinRequestViewHolder extends RecyclerView.ViewHolder {
        TextView tvName;
        TextView tvUsername;
        TextView tvEmail;
        Button btAccept;
        Button btReject;

        public JoinRequestViewHolder(View view) {
            super(view);
            tvName = (TextView) view.findViewById(R.id.tvName);
            tvUsername = (TextView) view.findViewById(R.id.tvUsername);
            tvEmail = (TextView) view.findViewById(R.id.tvEmailAddr);
            btAccept = (Button) view.findViewById(R.id.btAcceptJoinRequest);
            btReject = (Button) view.findViewById(R.id.btRejectJoinRequest);
        }

        /**
         * Listeners are set anew on each bind and capture this row's request and adapter, so a
         * reused holder acts on the request it now shows.
         */
        public void bind(final DepartmentJoinRequest join_request, final JoinReqeustRecyclerAdapter adapter) {
            tvName.setText(join_request.getFirstName() + " " + join_request.getLastName());
            tvEmail.setText(join_request.getEmail());
            tvUsername.setText(join_request.getUsername());

            btAccept.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LogEx.info("Clicked on Join Request Accept");

                    // The index is taken before removal because notifyItemRemoved needs the row's
                    // old position; indexOf and remove both match by equals.
                    int i = adapter.join_requests.indexOf(join_request);
                    adapter.join_requests.remove(join_request);
                    adapter.notifyItemRemoved(i);

                    // The row is already gone before the server answers, and the task's outcome is
                    // only logged, so the screen does not change with the result.
                    new UpdateJoinRequestAsyncTask(
                            AlarmApp.getCurrentOrganization().getId(),
                            join_request.getId(),
                            "accept").execute();

                    // Checks the shared list, which the remove above already shortened, because
                    // the adapter's list is joinRequestList itself.
                    displayEmptyListInfoIfNoJoinRequestsPresent();
                }
            });

            btReject.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LogEx.info("Clicked on Join Request Reject");

                    int i = adapter.join_requests.indexOf(join_request);
                    adapter.join_requests.remove(join_request);
                    adapter.notifyItemRemoved(i);

                    new UpdateJoinRequestAsyncTask(
                            AlarmApp.getCurrentOrganization().getId(),
                            join_request.getId(),
                            "reject").execute();

                    displayEmptyListInfoIfNoJoinRequestsPresent();
                }
            });
        }
    }

    public class JoinReqeustRecyclerAdapter extends RecyclerView.Adapter<JoinRequestViewHolder>{

        private List<DepartmentJoinRequest> join_requests;

        public JoinReqeustRecyclerAdapter(List<DepartmentJoinRequest> join_requests) {
            this.join_requests = join_requests;
        }

        @Override
        public JoinRequestViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
            View view = layoutInflater.inflate(R.layout.list_layout_join_requests, parent, false);
            return new JoinRequestViewHolder(view);
        }

        @Override
        public void onBindViewHolder(JoinRequestViewHolder holder, int position) {
            // The adapter passes itself so the click handlers can edit its list and notify it.
            holder.bind(join_requests.get(position), this);
        }

        @Override
        public int getItemCount() {
            return join_requests.size();
        }
    }

    /**
     * departmentId is the current organization's id; the task shows the progress bar before the
     * request and hides it afterwards whatever the outcome.
     */
    public class FetchJoinRequestsAsyncTask extends AsyncTask<Void, Void, List<DepartmentJoinRequest>> {

        String departmentId;

        FetchJoinRequestsAsyncTask(String departmentId) {
            this.departmentId = departmentId;
        }

        @Override
        protected void onPreExecute() {
            pbLoading.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(List<DepartmentJoinRequest> joinRequests) {
            super.onPostExecute(joinRequests);
            LogEx.info("Post Execute");
            // Only a successful fetch replaces joinRequestList and the adapter; on failure the
            // previous value stays (null on the first load), so the recycler view stays empty and
            // the info text stays hidden.
            if (joinRequests != null) {
                joinRequestList = joinRequests;
                JoinReqeustRecyclerAdapter adapter = new JoinReqeustRecyclerAdapter(joinRequestList);
                joinRequestsRecyclerView.setAdapter(adapter);
                LogEx.info("Attaching Adapter to recycler view. Number of Join Requests " + joinRequestList.size());
            }
            pbLoading.setVisibility(View.GONE);
            displayEmptyListInfoIfNoJoinRequestsPresent();
        }

        @Override
        protected List<DepartmentJoinRequest> doInBackground(Void... params) {
            try {
                LogEx.info("Fetching join requests");
                return AlarmApp.getAuthWebClient().fetchPendingJoinRequests(departmentId);
            } catch (WebException e) {
                // The exception is only logged; returning null makes onPostExecute skip binding.
                LogEx.info("Retrieving Join Requests failed. ");
            }
            return null;
        }
    }

    /**
     * Sends one decision, "accept" or "reject" as passed by the click handlers, for one join
     * request; it has no onPostExecute, so its result never reaches the screen.
     */
    public class UpdateJoinRequestAsyncTask extends AsyncTask<Void, Void, Void> {

        private String joinRequestId;
        private String departmentId;
        private String status;

        public UpdateJoinRequestAsyncTask(String departmentId, String joinRequestId, String status) {
            this.status = status;
            this.joinRequestId = joinRequestId;
            this.departmentId = departmentId;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                LogEx.info("Updateing Join Reqeust " + joinRequestId);
                AlarmApp.getAuthWebClient().updateJoinRequest(departmentId, joinRequestId, status);
            } catch (Exception e) {
                LogEx.exception(e.getMessage());
            }
            return null;
        }
    }

}
