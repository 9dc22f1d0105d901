/*
 * Runs the staff screens under Robolectric as a logged-in user against the test server from
 * AppTestBase. It covers the members list with search and refresh, the member info tabs with their
 * lock and edit toggle, profile saving, password reset and deletion, join requests, and failures
 * while the server is down. Screens are read as plain text: rows lays out a RecyclerView and
 * flattens each child through text, so a whole list compares as one string. Loads run in the
 * background, so checks wait with waitFor. Where several changes must queue before any is sent,
 * holdBackgroundTasks' latch is counted down before finishBackgroundTasks.
 */
package org.drariria;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.dd.processbutton.iml.ActionProcessButton;

import org.drariria.activities.MainActivity;
import org.drariria.activities.MemberInfoActivity;
import org.drariria.application.AlarmApp;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Members, member info, profile edit, join requests (staff manager chef, org 10). */
public class StaffTest extends AppTestBase {
    /** The rows of a list as "text text +|-" (switch state), laid out first; "|" between rows. */
    private static String rows(Activity a, int id) {
        // The view found by id must be a RecyclerView, or the cast throws ClassCastException.
        return rows((RecyclerView) a.findViewById(id));
    }

    private static String rows(RecyclerView rv) {
        // With no item animator, rows being added or removed are not kept as animating children,
        // so the children read below match the adapter's current items.
        rv.setItemAnimator(null);
        // Forces a measure and layout pass at 500×2000 px so the adapter's items are bound to
        // child views. Only rows that fit in those 2000 px are read.
        rv.measure(View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 500, 2000);
        String s = "";
        // Each row's text is trimmed to drop the leading space that text adds, and rows are joined
        // by "|". Two rows give "A a@x|B b@x"; an empty list gives "".
        for (int i = 0; i < rv.getChildCount(); i++)
            s += (i > 0 ? "|" : "") + text(rv.getChildAt(i)).trim();
        return s;
    }

    private static String text(View v) {
        // CompoundButton is tested before TextView because a switch is itself a TextView. This way
        // a switch adds its state, " +" or " -", instead of its label.
        if (v instanceof CompoundButton) return " " + (((CompoundButton) v).isChecked() ? "+" : "-");
        if (v instanceof TextView) return " " + ((TextView) v).getText();
        // Walks the group depth-first in child order and concatenates what each descendant gives.
        // A view that is neither text nor group adds nothing.
        String s = "";
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                s += text(((ViewGroup) v).getChildAt(i));
        return s;
    }

    /** Taps the switch in the given row of a tab's list. */
    private static void flip(RecyclerView rv, int row) {
        // Lays the list out first so that getChildAt(row) exists and shows the current data before
        // its switch is clicked.
        rows(rv);
        rv.getChildAt(row).findViewById(R.id.switchButton).performClick();
    }

    private MainActivity drawer(int id) throws Exception {
        // Logging in first makes MainActivity show the main screen instead of sending the user to
        // login.
        login("chef", "geheim");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Picks the drawer entry by calling the activity's selection handler with the menu item,
        // without opening the drawer.
        main.handleSelectDrawerItem(((NavigationView) main.findViewById(R.id.nvView)).getMenu().findItem(id));
        return main;
    }

    private static ActivityController<MemberInfoActivity> open(String memberId) {
        // Only member_id decides which member is loaded. The tests never check member_name.
        Intent intent = new Intent(AlarmApp.getInstance(), MemberInfoActivity.class).putExtra("member_id", memberId).putExtra("member_name", "X");
        return Robolectric.buildActivity(MemberInfoActivity.class, intent).setup();
    }

    private static MemberInfoActivity info(String memberId) throws Exception {
        MemberInfoActivity a = open(memberId).get();
        // Waits until both loads have landed: the profile has filled the email field, and the
        // function group tab (index 2) has rows.
        waitFor(() -> ((EditText) a.findViewById(R.id.email_edit)).length() > 0 && !rows(pages(a)[2]).isEmpty());
        return a;
    }

    /** The RecyclerViews of the alarm group, rights and function group tabs. */
    private static RecyclerView[] pages(MemberInfoActivity a) {
        ViewGroup pager = a.findViewById(R.id.viewpager);
        RecyclerView[] r = new RecyclerView[3];
        // Relies on the pager holding all three pages as children in tab order: alarm groups,
        // rights, then function groups.
        for (int i = 0; i < 3; i++)
            r[i] = (RecyclerView) pager.getChildAt(i).findViewById(R.id.recyclerView);
        return r;
    }

    @Test
    public void membersLoadFilterRefreshAndOpenInfo() throws Exception {
        MainActivity main = drawer(R.id.members);
        // Waits for at least two rows, since "|" appears only between rows.
        waitFor(() -> rows(main, R.id.recyclerView).contains("|"));
        AccountScreensTest.select(main, R.id.members); // chosen again while shown: binds its own views
        waitFor(() -> rows(main, R.id.recyclerView).contains("|") && main.findViewById(R.id.pbLoadingMembers).getVisibility() == View.GONE);
        assertEquals("Karl Brandt chef@ff-drariria.de|Max Mustermann max@ff-drariria.de", rows(main, R.id.recyclerView));
        MenuItem search = ((Toolbar) main.findViewById(R.id.tool_bar)).getMenu().findItem(R.id.action_search);
        search.expandActionView();
        SearchView view = (SearchView) search.getActionView();
        String found = "";
        // The queries check matching that ignores case ("KARL"), a part of the last name
        // ("muster"), part of an email ("max@"), and no match ("xyz"). replaceAll keeps each
        // list's first word, so the results join as "Karl;Max;Max;;".
        for (String q : new String[]{"KARL", "muster", "max@", "xyz"}) {
            view.setQuery(q, false);
            found += rows(main, R.id.recyclerView).replaceAll(" .*", "") + ";";
        }
        assertEquals("Karl;Max;Max;;", found);
        search.collapseActionView();
        // Collapsing the search view clears the filter, so both rows are back.
        assertEquals(2, rows(main, R.id.recyclerView).split("\\|").length);

        // Accepts join request 71 on the server directly. The new member shows up only after the
        // swipe-refresh listener, read from its private field, is fired by hand.
        AlarmApp.getAuthWebClient().updateJoinRequest("10", "71", "accept");
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(main.findViewById(R.id.swipeContainer), "mListener")).onRefresh();
        waitFor(() -> rows(main, R.id.recyclerView).contains("Anna Becker anna@ff-drariria.de"));

        ((RecyclerView) main.findViewById(R.id.recyclerView)).getChildAt(1).performClick();
        // Clicking the second row must start MemberInfoActivity with that row's id and full name
        // as extras.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(MemberInfoActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("102 Max Mustermann", intent.getStringExtra("member_id") + " " + intent.getStringExtra("member_name"));
    }

    @Test
    public void memberInfoTabsLockedSwitchSpringsBackUnlockedChangeIsSent() throws Exception {
        login("chef", "geheim");
        MemberInfoActivity a = info("102");
        RecyclerView[] p = pages(a);
        // Expected contents of the three tabs after loading, with the switch state of each row.
        assertEquals("Vollalarm +|Atemschutz +", rows(p[0]));
        assertEquals("Alarmmanager -|Personalverwaltung -|Alarmstatus sehen -|SMS-Empfang +|Alarmdetails sehen -", rows(p[1]));
        assertEquals("Gruppenführer -|Atemschutzgeräteträger +|Maschinist -", rows(p[2]));

        // Flipping while locked must show the unlock toast and spring the switch back to "+".
        flip(p[0], 1);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Zum Bearbeiten Bitte entsperren!", ShadowToast.getTextOfLatestToast());
        assertEquals("Vollalarm +|Atemschutz +", rows(p[0]));

        // The toolbar's edit button unlocks the switches.
        a.onOptionsItemSelected(((Toolbar) a.findViewById(R.id.tool_bar)).getMenu().findItem(R.id.edit_button));
        CountDownLatch gate = holdBackgroundTasks(); // every change is made before the first is sent
        for (int i = 0; i < 3; i++)
            flip(p[i], new int[]{1, 0, 2}[i]);
        flip(p[1], 3);
        flip(p[2], 0);
        gate.countDown();
        finishBackgroundTasks(); // the switches show the flips at once: wait until every change was sent
        waitFor(() -> rows(p[0]).equals("Vollalarm +|Atemschutz -") && rows(p[1]).startsWith("Alarmmanager +")
                && rows(p[1]).contains("SMS-Empfang -") && rows(p[2]).equals("Gruppenführer +|Atemschutzgeräteträger +|Maschinist +"));
        // Checks on the server that every flip was sent: group index 1 left, alarm manager and
        // function groups 0 and 2 set, SMS receipt cleared.
        assertFalse(AlarmApp.getAuthWebClient().getAlarmGroupsMembership("10", "102").get(1).getIs_member());
        assertTrue(AlarmApp.getAuthWebClient().getRightsList("10", "102").isAlarmManager());
        assertFalse(AlarmApp.getAuthWebClient().getRightsList("10", "102").isAllowedSmsReceiver());
        assertTrue(AlarmApp.getAuthWebClient().getFunctionGroups("10", "102").get(0).getIs_member());
        assertTrue(AlarmApp.getAuthWebClient().getFunctionGroups("10", "102").get(2).getIs_member());

        // With the server stopped, the flip of row 0 must fail and spring back to "+". The toast
        // count stays at 1, the earlier locked-flip toast, so a failed send adds none.
        server.stop();
        flip(p[0], 0);
        waitFor(() -> rows(p[0]).equals("Vollalarm +|Atemschutz -"));
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void recreatedMemberInfoKeepsItsMemberAndEditToggle() throws Exception {
        login("chef", "geheim");
        // recreate rebuilds the activity. The member's tabs must load again, and the edit toggle
        // must still unlock the switches afterwards.
        MemberInfoActivity a = open("102").recreate().get();
        waitFor(() -> rows(pages(a)[0]).equals("Vollalarm +|Atemschutz +"));
        a.onOptionsItemSelected(((Toolbar) a.findViewById(R.id.tool_bar)).getMenu().findItem(R.id.edit_button));
        flip(pages(a)[0], 1);
        waitFor(() -> rows(pages(a)[0]).equals("Vollalarm +|Atemschutz -"));
    }

    @Test
    public void profileActionsDoNothingWhileNoProfileIsLoaded() throws Exception {
        login("chef", "geheim");
        // With the server down the profile never loads. Clicking reset and delete then opens no
        // new dialog, so the latest is still the load error.
        server.stop();
        MemberInfoActivity a = open("102").get();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        a.findViewById(R.id.link_to_password_reset).performClick();
        a.findViewById(R.id.delete_user).performClick();
        assertTrue(dialog().startsWith("Fehler!: "));
    }

    private static String dialog() {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // Joins the alert's title and message with ": ". The title comes from the appcompat title
        // view.
        return ((TextView) d.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText() + ": "
                + ((TextView) d.findViewById(android.R.id.message)).getText();
    }

    /**
     * Presses the positive button of the latest dialog.
     */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void profileLoadsSavesChangesOnlyResetsPasswordAndDeletes() throws Exception {
        login("chef", "geheim");
        MemberInfoActivity a = info("102");
        EditText last = a.findViewById(R.id.last_name_edit), email = a.findViewById(R.id.email_edit);
        ActionProcessButton save = a.findViewById(R.id.btSaveProfile);
        assertEquals("Max Mustermann max@ff-drariria.de", ((EditText) a.findViewById(R.id.first_name_edit)).getText()
                + " " + last.getText() + " " + email.getText());
        // Saving with nothing changed sends nothing, so progress stays 0. After a real change,
        // progress reaches 100 once the server holds the new last name.
        save.performClick();
        assertEquals(0, save.getProgress());
        last.setText("Meier");
        save.performClick();
        waitFor(() -> save.getProgress() == 100);
        assertEquals("Meier", AlarmApp.getAuthWebClient().getProfileSettings("10", "102").getLastName());
        // Saving again without changes leaves progress at 100.
        save.performClick();
        assertEquals(100, save.getProgress());
        email.setText("chef@ff-drariria.de");
        // An email already used by another member makes the save fail: progress becomes -1, an
        // error dialog opens and the server keeps the old email.
        save.performClick();
        waitFor(() -> save.getProgress() == -1);
        assertTrue(dialog().startsWith("Fehler!: Es existiert bereits ein Benutzer mit dieser Email-Adresse."));
        assertEquals("max@ff-drariria.de", AlarmApp.getAuthWebClient().getProfileSettings("10", "102").getEmail());

        a.findViewById(R.id.link_to_password_reset).performClick();
        // The reset dialog names the stored email, not the rejected edit. Confirming sends exactly
        // one reset mail to it.
        assertTrue(dialog().endsWith("an die Adresse max@ff-drariria.de zu senden."));
        confirm();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(Arrays.asList("max@ff-drariria.de"), server.getSentResetMails());

        a.findViewById(R.id.delete_user).performClick();
        // The delete prompt shows the saved last name. After confirming, only member 101 remains.
        assertEquals("Deleting user Max Meier: Are you sure?", dialog());
        confirm();
        waitFor(() -> dialog().startsWith("Successful"));
        assertEquals(Arrays.asList("101"), server.getMembers("10"));
        MemberInfoActivity self = info("101");
        // Deleting member 101, the logged-in user's own account, fails with an error dialog and
        // leaves the member list as it was.
        self.findViewById(R.id.delete_user).performClick();
        confirm();
        waitFor(() -> dialog().equals("Error: User Karl Brandt could not be deleted!"));
        assertEquals(Arrays.asList("101"), server.getMembers("10"));
    }

    @Test
    public void joinRequestsAcceptAndRejectUntilEmpty() throws Exception {
        MainActivity main = drawer(R.id.join_requests);
        waitFor(() -> rows(main, R.id.joinRequestsRecyclerView).contains("|"));
        AccountScreensTest.select(main, R.id.join_requests);
        waitFor(() -> rows(main, R.id.joinRequestsRecyclerView).contains("|"));
        String list = rows(main, R.id.joinRequestsRecyclerView);
        // Both pending requests are listed, each as name, user name and email.
        assertTrue(list, list.startsWith("Anna Becker anna anna@ff-drariria.de") && list.contains("|Lena Schulz lena lena@ff-drariria.de"));
        RecyclerView rv = main.findViewById(R.id.joinRequestsRecyclerView);
        // Accepting removes the row at once, before the server answers. The empty text stays
        // hidden while a row remains.
        rv.getChildAt(0).findViewById(R.id.btAcceptJoinRequest).performClick();
        assertTrue(rows(rv).startsWith("Lena"));
        assertEquals(View.GONE, main.findViewById(R.id.join_requests_empty).getVisibility());
        // The server must end with only request 72 pending and member 104 added.
        waitFor(() -> server.getPendingJoinRequests("10").equals(Arrays.asList("72")));
        assertTrue(server.getMembers("10").contains("104"));
        // Rejecting the last row empties the list and shows the empty text. The rejected user is
        // not added to the members.
        rv.getChildAt(0).findViewById(R.id.btRejectJoinRequest).performClick();
        assertEquals("", rows(rv));
        assertEquals(View.VISIBLE, main.findViewById(R.id.join_requests_empty).getVisibility());
        waitFor(() -> server.getPendingJoinRequests("10").isEmpty());
        assertEquals(Arrays.asList("101", "102", "104"), server.getMembers("10"));
    }

    @Test
    public void serverDownMembersShowFailureDialogJoinRequestsNoEmptyText() throws Exception {
        MainActivity main = drawer(R.id.members);
        // Stopping the server after the members screen opens makes its fetch fail with an error
        // dialog.
        server.stop();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertTrue(dialog().startsWith("Fehler!: "));
        main.handleSelectDrawerItem(((NavigationView) main.findViewById(R.id.nvView)).getMenu().findItem(R.id.join_requests));
        // With the server down, join requests hide their progress bar but keep the empty text
        // hidden, so a failure does not read as an empty list.
        waitFor(() -> main.findViewById(R.id.pbProgress) != null && main.findViewById(R.id.pbProgress).getVisibility() == View.GONE);
        assertEquals(View.GONE, main.findViewById(R.id.join_requests_empty).getVisibility());

        // screens closed while their fetch is still to fail
        ActivityController<MainActivity> closed = Robolectric.buildActivity(MainActivity.class).setup();
        // Holds the fetches of the members and alarm creation screens until the activity is
        // destroyed, then lets them finish. The test asserts nothing: it passes only if finishing
        // them after destroy throws nothing.
        CountDownLatch gate = holdBackgroundTasks();
        AccountScreensTest.select(closed.get(), R.id.members);
        AccountScreensTest.select(closed.get(), R.id.alarm_create);
        closed.pause().stop().destroy();
        gate.countDown();
        finishBackgroundTasks();
    }
}
