/*
 * Robolectric tests of the alarm list in MainActivity. Each test calls open first: it logs in,
 * stores one local alarm with id 499 parsed from a push message, builds the activity and keeps the
 * list and its swipe container in fields. row and text lay the list out at a fixed size and read a
 * row, and swipeLeft sends a full leftward drag across the first row. The tests cover refreshing
 * against the server's inbox, removal by swipe with undo and timeout, and choosing the list again
 * from the drawer.
 */
package org.drariria;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.drariria.activities.MainActivity;
import org.drariria.util.DbUtil;
import org.drariria.web.json.JsonUtil;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The alarm list. */
public class AlarmListTest extends AppTestBase {
    /**
     * These three fields are only set by open(), so every test must call it before using the
     * helpers.
     */
    private MainActivity main;
    private RecyclerView list;
    private SwipeRefreshLayout swipe;

    private void open() throws Exception {
        login("chef", "geheim");
        // Alarm 499 exists only locally, so the list starts with one row; the refresh test expects
        // it deleted once the server's alarms replace it.
        DbUtil.updateAlarm(JsonUtil.parseAlarmPushMessageToR("{\"operation_id\":\"499\",\"alarmed\":\"2024-05-02T10:00:00\",\"title\":\"Alt\"}"));
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        list = main.findViewById(R.id.rv_alarmlist);
        swipe = main.findViewById(R.id.swipeContainer);
    }

    private View row(int i) {
        // Exact 480 by 800 measure specs plus layout make the RecyclerView bind its visible rows;
        // for a position that is not laid out, findViewHolderForAdapterPosition returns null and
        // the next call throws.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(i).itemView;
    }

    private String text(int i, int id) {
        return ((TextView) row(i).findViewById(id)).getText().toString();
    }

    private void swipeLeft() {
        // Touches are placed at half the first row's height, so the drag lands on row 0.
        float y = row(0).getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // The drag presses at x 400, moves left in steps of 20 from 380 to 0 (20 moves, at t+20
        // through t+400 ms) and lifts at x 0 at t+400, which gives one steady 400 px drag in 400
        // ms.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 400, y, 0));
        for (int x = 380; x >= 0; x -= 20) list.dispatchTouchEvent(MotionEvent.obtain(t, t + 400 - x, MotionEvent.ACTION_MOVE, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_UP, 0, y, 0));
        // Half a second of looper time lets the swipe animation finish before the rows are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    @Test
    public void refreshSyncsWithInboxAndTapOpensAlarm() throws Exception {
        open();
        assertEquals("Alt", text(0, R.id.tvTitle));
        swipeLeft(); // its removal is still pending when the refresh drops it
        main.onOptionsItemSelected(new RoboMenuItem(R.id.refresh_list));
        waitFor(() -> !swipe.isRefreshing());
        // Three more seconds of looper time run the delayed work left by the earlier swipe after
        // the refresh has already replaced the rows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Türöffnung", text(0, R.id.tvTitle));
        assertEquals("Nord Vollalarm", text(0, R.id.tvAlarmgroupName));
        assertEquals("04.05.24 18:05", text(0, R.id.tvText));
        assertEquals("B3 Brand Wohnhaus", text(1, R.id.tvTitle));
        // The two alarms' status drawables are expected at levels 1 and 2.
        assertEquals(1, ((ImageView) row(0).findViewById(R.id.ivStatus)).getDrawable().getLevel());
        assertEquals(2, ((ImageView) row(1).findViewById(R.id.ivStatus)).getDrawable().getLevel());
        assertNull(DbUtil.getAlarm("499"));
        row(1).performClick();
        assertEquals("501", shadowOf(main).getNextStartedActivity().getStringExtra("operation_id"));

        // pulling with the server gone keeps the list
        server.stop();
        // Reads the layout's private mListener field by reflection and calls onRefresh directly,
        // as a pull gesture would, without sending touches. A change to that field name breaks
        // this step.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        waitFor(() -> !swipe.isRefreshing());
        // After the failed refresh both rows remain.
        assertEquals(2, list.getAdapter().getItemCount());
    }

    @Test
    public void swipeShowsUndoElseRemovesAfterThreeSeconds() throws Exception {
        open();
        // Refreshing first replaces alarm 499 with the server's two alarms, 503 on top and 501
        // below, as the asserts that follow expect.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.refresh_list));
        waitFor(() -> !swipe.isRefreshing());
        TextView empty = main.findViewById(R.id.alarmlist_empty);
        swipeLeft();
        View undo = row(0).findViewById(R.id.btUndo);
        assertEquals(View.VISIBLE, undo.getVisibility());
        undo.performClick();
        // Four seconds pass the three-second removal delay, showing that undo cancelled the
        // removal.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals("Türöffnung", text(0, R.id.tvTitle));
        assertEquals(View.GONE, row(0).findViewById(R.id.btUndo).getVisibility());

        swipeLeft();
        // Without undo, three seconds remove the row: alarm 503 is gone from the local store, and
        // the server's inbox for 101 is expected to keep only 501.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("B3 Brand Wohnhaus", text(0, R.id.tvTitle));
        assertNull(DbUtil.getAlarm("503"));
        waitFor(() -> server.getInbox("101").equals(Arrays.asList("501")));
        // The empty view stays hidden while one row remains and appears once the last row is
        // removed.
        assertEquals(View.GONE, empty.getVisibility());
        swipeLeft();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, empty.getVisibility());
        waitFor(() -> server.getInbox("101").isEmpty());
    }

    @Test
    public void alarmListChosenAgainInDrawerShowsItsRows() throws Exception {
        open();
        // A RoboMenuItem with the alarm_list id is passed while that list is already shown. The
        // fragment then found in the content frame must still list the one local alarm.
        main.handleSelectDrawerItem(new RoboMenuItem(R.id.alarm_list));
        shadowOf(Looper.getMainLooper()).idle();
        View shown = main.getFragmentManager().findFragmentById(R.id.fragMainContent).getView();
        assertEquals(1, ((RecyclerView) shown.findViewById(R.id.rv_alarmlist)).getAdapter().getItemCount());
    }
}
