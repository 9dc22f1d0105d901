package org.drariria.fragments;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.drariria.R;
import org.drariria.application.AlarmApp;
import org.drariria.model.AlarmState;
import org.drariria.model.db.Alarm;
import org.drariria.model.db.AlarmGroup;
import org.drariria.util.ColorUtils;
import org.drariria.util.DateUtil;
import org.drariria.util.IntentUtil;
import org.drariria.util.LogEx;
import org.drariria.web.WebException;

/**
 * Displays Alarms as List.
 */
public class AlarmListFragment extends Fragment {
    public final static String TAG = "AlarmListFragment";

    private RecyclerView listView;
    private AlarmAdapter alarm_adapter;
    private ProgressDialog pDialog;
    private Toolbar toolbar;
    private TextView tvAlarmlistEmpty;
    private SwipeRefreshLayout swipeContainer;

    private boolean shouldUseHighContrastColors = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.alarm_list, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        shouldUseHighContrastColors = ColorUtils.shouldUseHighContrastColors(getActivity());

        // SwipeRefreshLayout
        swipeContainer = (SwipeRefreshLayout) getView().findViewById(R.id.swipeContainer);
        // Setup refresh listener which triggers new data loading
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                new InboxReceiveAsyncTask().execute();
            }
        });

        List<Alarm> alarms = getAlarms();
        alarm_adapter = new AlarmAdapter(alarms);
        listView = (RecyclerView) getView().findViewById(R.id.rv_alarmlist);
        listView.setLayoutManager(new LinearLayoutManager(getActivity()));
        listView.setAdapter(alarm_adapter);
        listView.setItemAnimator(new DefaultItemAnimator());

        tvAlarmlistEmpty = (TextView) getView().findViewById(R.id.alarmlist_empty);
        setUpItemTouchHelper();
        setUpAnimationDecoratorHelper();

        LogEx.verbose("Ringtone is " + AlarmApp.getPreferences().getString("alarm_ringtone", null));
    }


    /**
     * Sets up Animation for Scrolling.
     */
    private void setUpAnimationDecoratorHelper() {
        listView.addItemDecoration(new RecyclerView.ItemDecoration() {

            // we want to cache this and not allocate anything repeatedly in the onDraw method
            Drawable background;
            boolean initiated;

            private void init() {
                background = new ColorDrawable(Color.RED);
                initiated = true;
            }

            @Override
            public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {

                // Drawables are created lazily on the first draw and reused for every later frame.
                if (!initiated) {
                    init();
                }

                // only if animation is in progress
                if (parent.getItemAnimator().isRunning()) {

                    // some items might be animating down and some items might be animating up to close the gap left by the removed item
                    // this is not exclusive, both movement can be happening at the same time
                    // to reproduce this leave just enough items so the first one and the last one would be just a little off screen
                    // then remove one from the middle

                    // find first child with translationY > 0
                    // and last one with translationY < 0
                    // we're after a rect that is not covered in recycler-view views at this point in time
                    View lastViewComingDown = null;
                    View firstViewComingUp = null;

                    // this is fixed
                    int left = 0;
                    int right = parent.getWidth();

                    // this we need to find out
                    int top = 0;
                    int bottom = 0;

                    // find relevant translating views
                    int childCount = parent.getLayoutManager().getChildCount();
                    for (int i = 0; i < childCount; i++) {
                        View child = parent.getLayoutManager().getChildAt(i);
                        // Negative translation marks rows still moving down; the last such row
                        // bounds the gap from above, and the first row with positive translation
                        // bounds it from below.
                        if (child.getTranslationY() < 0) {
                            // view is coming down
                            lastViewComingDown = child;
                        } else if (child.getTranslationY() > 0) {
                            // view is coming up
                            if (firstViewComingUp == null) {
                                firstViewComingUp = child;
                            }
                        }
                    }

                    if (lastViewComingDown != null && firstViewComingUp != null) {
                        // views are coming down AND going up to fill the void
                        top = lastViewComingDown.getBottom() + (int) lastViewComingDown.getTranslationY();
                        bottom = firstViewComingUp.getTop() + (int) firstViewComingUp.getTranslationY();
                    } else if (lastViewComingDown != null) {
                        // views are going down to fill the void
                        top = lastViewComingDown.getBottom() + (int) lastViewComingDown.getTranslationY();
                        bottom = lastViewComingDown.getBottom();
                    } else if (firstViewComingUp != null) {
                        // views are coming up to fill the void
                        top = firstViewComingUp.getTop();
                        bottom = firstViewComingUp.getTop() + (int) firstViewComingUp.getTranslationY();
                    }

                    background.setBounds(left, top, right, bottom);
                    background.draw(c);

                }
                super.onDraw(c, parent, state);
            }

        });
    }


    private void setUpItemTouchHelper() {

        ItemTouchHelper.SimpleCallback simpleItemTouchCallback =
                new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {
                // Swipe left

                // not used, as the first parameter above is 0
                @Override
                public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                    return false;
                }

                @Override
                public int getSwipeDirs(RecyclerView recyclerView,
                                        RecyclerView.ViewHolder viewHolder) {
                    // Returning 0 disables swiping for rows without an adapter position and for
                    // rows already waiting for undo, so a pending row cannot be swiped twice.
                    int position = viewHolder.getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION) {
                        return 0;
                    }

                    AlarmAdapter adapter = (AlarmAdapter) recyclerView.getAdapter();
                    if (adapter.isUndoOn() && adapter.isPendingRemoval(position)) {
                        return 0;
                    }
                    return super.getSwipeDirs(recyclerView, viewHolder);
                }

                @Override
                public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
                    int swipedPosition = viewHolder.getAdapterPosition();
                    AlarmAdapter adapter = (AlarmAdapter) listView.getAdapter();
                    boolean undoOn = adapter.isUndoOn();
                    if (undoOn) {
                        adapter.pendingRemoval(swipedPosition);
                    } else {
                        adapter.remove(swipedPosition);
                    }
                }

                Drawable background;
                Drawable xMark;
                int xMarkMargin;
                boolean initiated;

                private void init() {
                    background = new ColorDrawable(Color.RED);
                    xMark = ContextCompat.getDrawable(getActivity(), R.drawable.ic_action_delete);
                    xMark.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                    xMarkMargin = 16;
                    initiated = true;
                }

                @Override
                public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                    View itemView = viewHolder.itemView;

                    // not sure why, but this method get's called for viewholder that are already swiped away
                    if (viewHolder.getAdapterPosition() == RecyclerView.NO_POSITION) {
                        // not interested in those
                        return;
                    }

                    if (!initiated) {
                        init();
                    }

                    // draw red background
                    background.setBounds(itemView.getRight() + (int) dX, itemView.getTop(), itemView.getRight(), itemView.getBottom());
                    background.draw(c);

                    // draw x mark
                    int itemHeight = itemView.getBottom() - itemView.getTop();
                    int intrinsicWidth = xMark.getIntrinsicWidth();
                    // The icon height is taken from the intrinsic width, which assumes a square
                    // icon.
                    int intrinsicHeight = xMark.getIntrinsicWidth();

                    int xMarkLeft = itemView.getRight() - xMarkMargin - intrinsicWidth;
                    int xMarkRight = itemView.getRight() - xMarkMargin;
                    // The icon is centred vertically: with a row 72 high and an icon 24 high, the
                    // top is the row top plus 24.
                    int xMarkTop = itemView.getTop() + (itemHeight - intrinsicHeight) / 2;
                    int xMarkBottom = xMarkTop + intrinsicHeight;
                    xMark.setBounds(xMarkLeft, xMarkTop, xMarkRight, xMarkBottom);

                    xMark.draw(c);

                    super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
                }
            };

        ItemTouchHelper mItemTouchHelper = new ItemTouchHelper(simpleItemTouchCallback);
        mItemTouchHelper.attachToRecyclerView(listView);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The adapter is rebuilt from the database on every resume so changes made elsewhere, such
        // as in the alarm activity, show up. listView is null before onActivityCreated has run.
        if (listView != null) {
            alarm_adapter = new AlarmAdapter(getAlarms());
            listView.setAdapter(alarm_adapter);
            displayEmptyListInfoIfNoAlarmsPresent();
        }
    }

    private void displayEmptyListInfoIfNoAlarmsPresent() {
        // The check queries the database rather than the adapter list, so it reflects stored
        // alarms.
        if (getAlarms().size() == 0) {
            tvAlarmlistEmpty.setVisibility(View.VISIBLE);
            LogEx.debug("No alarms present. Showing info text.");
        } else {
            tvAlarmlistEmpty.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroy() {
        // The dialog is dismissed so it does not outlive the fragment's window.
        if (pDialog != null) pDialog.dismiss();
        super.onDestroy();
    }

    public void onRefreshClick() {
        new InboxReceiveAsyncTask().execute();
    }

    private class InboxReceiveAsyncTask extends AsyncTask<Void, Void, List<Alarm>> {

        @Override
        protected void onPreExecute() {
            if (swipeContainer != null) {
                swipeContainer.setRefreshing(true);  // Enable loading spinner
                LogEx.info("Disabling loading spinner");
            }
            // loading is true from the start of a refresh until its result is handled, whether or
            // not the fetch worked.
            loading = true;
        }

        @Override
        protected List<Alarm> doInBackground(Void[] params) {
            try {
                List<Alarm> inbox = AlarmApp.getAuthWebClient().fetchInbox();
                LogEx.info("Fetched Inbox");
                return inbox;

            } catch (WebException e) {
                LogEx.exception("Fehler beim abrufen der Inbox");
                LogEx.exception(e);
                return null;
            }

        }

        @Override
        protected void onPostExecute(List<Alarm> inbox) {
            loading = false;

            if (swipeContainer != null) {
                swipeContainer.setRefreshing(false);  // Disable loading spinner
                LogEx.info("Disabling loading spinner");
            }

            // A null inbox means the fetch threw a WebException; the local list and database stay
            // as they are. An empty but non-null inbox deletes every stored alarm.
            if (inbox == null) {
                LogEx.info("Failed to retrieve Inbox. Aborting...");
                // Failed to retrieve inbox. Abort.
                return;
            }

            // Both id lists are built before any deletion, so an alarm deleted in the first loop
            // cannot count as present when inserting.
            Realm realm = Realm.getDefaultInstance();
            List<Alarm> alarmsInDb = realm.where(Alarm.class).findAll();

            // Fetch Operation IDs
            List<String> inboxOperationIds = new ArrayList<>();
            for (Alarm a : inbox) {
                inboxOperationIds.add(a.getOperationId());
            }
            List<String> dbOperationIds = new ArrayList<>();
            for (Alarm a : alarmsInDb) {
                dbOperationIds.add(a.getOperationId());
            }

            // An alarm whose operation id is no longer in the fetched inbox is dropped from both
            // the list and the database, and a removal still pending for it is cancelled. Position
            // is found with indexOf on the adapter list; if the stored object is not in that list,
            // index is -1 and the notify calls get -1.
            for (Alarm a : alarmsInDb) {
                String op_id = a.getOperationId();
                if (!inboxOperationIds.contains(op_id)) {

                    // has been deleted
                    int index = alarm_adapter.alarms.indexOf(a);
                    alarm_adapter.alarms.remove(a);
                    alarm_adapter.notifyItemRemoved(index);
                    alarm_adapter.notifyItemRangeChanged(index, alarm_adapter.alarms.size());
                    alarm_adapter.handler.removeCallbacks(alarm_adapter.pendingRunnables.remove(op_id));
                    alarm_adapter.itemsPendingRemoval.remove(op_id);
                    Log.i(TAG, "Deleted Alarm at Index " + index);

                    realm.beginTransaction();
                    a.deleteFromRealm();
                    realm.commitTransaction();
                }
            }

            Log.i(TAG, "Deleted Alarms. Inserting new alarms:");

            // Now insert new alarms
            for (Alarm a : inbox) {
                String op_id = a.getOperationId();
                // Matching is by operation id, so inbox alarms already stored are left untouched
                // even if their fields changed on the server.
                if (!dbOperationIds.contains(op_id)) {

                    // has been added. Insert alarm in adapter class and database; the list keeps
                    // the stored copy, so a later removal deletes it from the database.
                    realm.beginTransaction();
                    a = realm.copyToRealmOrUpdate(a);
                    realm.commitTransaction();

                    // Check position where it should be inserted in list
                    int size = alarm_adapter.alarms.size();
                    Log.i(TAG, "Added Alarm. Updating Alarm Apdapter. Size is " + size);
                    // New alarms go before the first entry with an older alarmed time, keeping the
                    // list newest first as getAlarms sorts it. If no entry is older, or the list
                    // is empty, it goes at the end.
                    for (int i = 0; i <= size; i++) {
                        if (i == size || a.getAlarmed().after(alarm_adapter.alarms.get(i).getAlarmed())) {
                            // Found right position
                            Log.i(TAG, "Inserting Alarm at pos " + i);
                            alarm_adapter.alarms.add(i, a);
                            alarm_adapter.notifyItemInserted(i);
                            if (i == 0) {
                                Log.i(TAG, "New alarm inserted at position 0. Scrolling up to top.");
                                //  scroll up to new element. Prevents jumping scroll behaviour when adding a new alarm.
                                listView.scrollToPosition(0);
                            }
                            break;
                        }
                    }
                    Log.i(TAG, "New Alarm with Operation Id " + a.getOperationId());
                }
            }

            realm.close();
            Log.i(TAG, "Fetched Inbox and updated datebase.");
            displayEmptyListInfoIfNoAlarmsPresent();
        }
    }

    private class InboxDeleteOperationAsyncTask extends AsyncTask<Void, Void, Void> {

        String operation_id;

        public InboxDeleteOperationAsyncTask(String op_id) {
            operation_id = op_id;
        }

        @Override
        protected Void doInBackground(Void[] params) {
            ArrayList<String> opIDs = new ArrayList<>();
            opIDs.add(operation_id);
            try {
                AlarmApp.getAuthWebClient().removeOperationsFromInbox(opIDs);
            } catch (WebException e) {
                LogEx.exception(e);
            }
            return null;
        }

    }

    private class AlarmAdapter extends RecyclerView.Adapter<AlarmHolder> {

        List<Alarm> alarms;
        List<String> itemsPendingRemoval = new ArrayList<>();
        private boolean undoOn = true; // whether swiped items wait for undo before being removed

        private Handler handler = new Handler(); // handler for running delayed runnables
        HashMap<String, Runnable> pendingRunnables = new HashMap<>(); // map of items to pending runnables, so we can cancel a removal if need be

        private static final int PENDING_REMOVAL_TIMEOUT = 3000; // 3sec

        public AlarmAdapter(List<Alarm> alarmlist) {
            this.alarms = alarmlist;
        }

        @Override
        public AlarmHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.list_layout_alarm_list, parent, false);
            return new AlarmHolder(view);
        }

        @Override
        public void onBindViewHolder(AlarmHolder holder, int position) {
            final Alarm alarm = alarms.get(position);
            // Pending state is keyed by operation id, not position, so it follows the alarm when
            // rows shift.
            holder.bindAlarm(alarm, itemsPendingRemoval.contains(alarm.getOperationId()));

            if (itemsPendingRemoval.contains(alarm.getOperationId())) {
                // we need to show the undo view
                // set click listener to the undo button
                holder.undoButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.i(TAG, "Pressed undo button");

                        // user wants to undo the removal, let's cancel the pending task
                        Runnable pendingRemovalRunnable = pendingRunnables.get(alarm.getOperationId());
                        pendingRunnables.remove(alarm.getOperationId());
                        if (pendingRemovalRunnable != null) {
                            handler.removeCallbacks(pendingRemovalRunnable);
                        }

                        itemsPendingRemoval.remove(alarm.getOperationId());
                        // this will rebind the row in "normal" state
                        notifyItemChanged(alarms.indexOf(alarm));
                    }
                });
            } else {
                // we need to show the "normal" state
                holder.undoButton.setOnClickListener(null);
            }
        }

        @Override
        public int getItemCount() {
            return alarms.size();
        }

        public void setUndoOn(boolean undoOn) {
            this.undoOn = undoOn;
        }

        public boolean isUndoOn() {
            return undoOn;
        }

        /**
         * Swiping only marks the item; the row is redrawn as the undo state and the real removal
         * runs after PENDING_REMOVAL_TIMEOUT unless undo cancels it. A second swipe on an already
         * pending item does nothing, so only one runnable per operation id is posted.
         */
        public void pendingRemoval(int position) {
            final Alarm item = alarms.get(position);
            if (!itemsPendingRemoval.contains(item.getOperationId())) {
                itemsPendingRemoval.add(item.getOperationId());
                // this will redraw row in "undo" state
                notifyItemChanged(position);
                // let's create, store and post a runnable to remove the item
                Runnable pendingRemovalRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // The position is looked up again when the timer fires because inserts or
                        // deletes during the three seconds may have moved the item.
                        LogEx.info("Removing Element at " + alarms.indexOf(item));
                        remove(alarms.indexOf(item));
                    }
                };
                handler.postDelayed(pendingRemovalRunnable, PENDING_REMOVAL_TIMEOUT);
                pendingRunnables.put(item.getOperationId(), pendingRemovalRunnable);
            }
        }

        /**
         * Removing deletes the alarm locally and also asks the server to drop it from the inbox
         * through removeAlarm.
         */
        public void remove(int position) {
            Alarm a = alarms.get(position);
            if (itemsPendingRemoval.contains(a.getOperationId())) {
                itemsPendingRemoval.remove(a.getOperationId());
            }
            if (alarms.contains(a)) {
                alarms.remove(position);
                notifyItemRemoved(position);
                removeAlarm(a);
            }
        }

        public boolean isPendingRemoval(int position) {
            Alarm item = alarms.get(position);
            return itemsPendingRemoval.contains(item.getOperationId());
        }

    }

    /**
     * The local delete is committed before the server call, which runs in the background; a failed
     * server call is only logged and not retried.
     */
    private void removeAlarm(Alarm alarm) {
        String op_id = alarm.getOperationId();

        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        alarm.deleteFromRealm();
        realm.commitTransaction();
        realm.close();

        new InboxDeleteOperationAsyncTask(op_id).execute();
        displayEmptyListInfoIfNoAlarmsPresent();
    }

    protected List<Alarm> getAlarms() {
        Realm realm = Realm.getDefaultInstance();
        RealmQuery<Alarm> query = realm.where(Alarm.class);
        // Newest alarms come first; the insert loop in the refresh relies on this order.
        RealmResults<Alarm> alarms = query.findAll().sort("alarmed", Sort.DESCENDING);
        // Results are copied into a plain list so the adapter can add and remove entries without
        // changing the Realm query result.
        return new ArrayList<Alarm>(alarms);
    }


    // ********* Alarm Holder ********* //

    private class AlarmHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {
        private TextView tvDateTime;
        private TextView tvTitle;
        private TextView tvAlarmgroup;
        private ImageView ivStatus;
        private Button undoButton;

        private Alarm alarm;

        public AlarmHolder(View itemView) {
            super(itemView);

            tvDateTime = (TextView) itemView.findViewById(R.id.tvText); // should be tvDateTime
            tvTitle = (TextView) itemView.findViewById(R.id.tvTitle);
            tvAlarmgroup = (TextView) itemView.findViewById(R.id.tvAlarmgroupName); // should be tvAlarmgroup
            ivStatus = (ImageView) itemView.findViewById(R.id.ivStatus);
            undoButton = (Button) itemView.findViewById(R.id.btUndo);
        }

        public void bindAlarm(Alarm a, boolean pendingRemoval) {
            this.alarm = a;
            // Update Alarm Status image
            AlarmState state = AlarmState.create(a.getState());
            ivStatus.setImageLevel(state.getId());

            // The high-contrast icon replaces the drawable after the level was set, so the status
            // level does not apply to it.
            if (shouldUseHighContrastColors) {
                // Replace icon with one which looks better on high-contrast themes
                ivStatus.setImageResource(R.drawable.bar_high_contrast);
            }

            tvTitle.setText(a.getTitle());
            tvDateTime.setText(DateUtil.shortFormat(a.getAlarmed()));
            String alarmgroups = "";

            for (AlarmGroup g : a.getAlarmGroups()) {
                alarmgroups += g.getName() + ", ";
            }
            // The pattern strips the trailing comma and space left by the loop; with no groups the
            // text stays empty.
            alarmgroups = alarmgroups.replaceAll(",+ $", "");

            tvAlarmgroup.setText(alarmgroups);

            if (pendingRemoval) {
                // Pending Remove State

                itemView.setBackgroundColor(Color.RED);

                tvDateTime.setVisibility(View.GONE);
                ivStatus.setVisibility(View.GONE);
                tvTitle.setVisibility(View.GONE);
                tvAlarmgroup.setVisibility(View.GONE);

                undoButton.setVisibility(View.VISIBLE);
                itemView.setOnClickListener(null);

            } else {
                // Normal View State

                itemView.setBackgroundColor(Color.WHITE);

                tvDateTime.setVisibility(View.VISIBLE);
                ivStatus.setVisibility(View.VISIBLE);
                tvTitle.setVisibility(View.VISIBLE);
                tvAlarmgroup.setVisibility(View.VISIBLE);

                undoButton.setVisibility(View.GONE);
                itemView.setOnClickListener(this);
            }


        }

        @Override
        public void onClick(View v) {
            // A holder clicked before any alarm was bound does nothing.
            if (alarm == null) {
                return;
            }
            LogEx.info("Clicked on " + alarm.getTitle());
            IntentUtil.displayAlarmActivity(getActivity(), alarm.getOperationId(), false, false);
        }
    }

    protected boolean loading = false;
}
