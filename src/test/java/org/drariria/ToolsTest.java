/*
 * Drives the form checkers through real EditText editor actions, lays out a ListView to see how
 * BinderAdapter builds and reuses rows, and runs three AuthHttpClient calls against the running
 * test server. The check helper sets text, fires one editor action and reads back the field's
 * error. The error helper turns a call into one string, either its result or the WebException's
 * server flag and message, so a single assertEquals covers success and failure alike.
 */
package org.drariria;

import android.app.Activity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.drariria.application.AlarmApp;
import org.drariria.model.AlarmedUser;
import org.drariria.model.FunctionGroup;
import org.drariria.model.classes.DeviceData;
import org.drariria.util.adapter.BinderAdapter;
import org.drariria.util.checker.EditorActionChecker;
import org.drariria.util.checker.EmailUniqueTextViewChecker;
import org.drariria.util.checker.RegexTextviewChecker;
import org.drariria.web.AuthHttpClient;
import org.drariria.web.WebException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Scanner;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

/** Form checks, BinderAdapter, the AuthHttpClient calls no screen makes. */
public class ToolsTest extends AppTestBase {
    /**
     * Returns the error text the field shows after the action, or null when the field has no error
     * set.
     */
    private static String check(TextView field, String text, int action) {
        field.setText(text);
        field.onEditorAction(action);
        return field.getError() == null ? null : field.getError().toString();
    }

    @Test
    public void editorActionCheckerShowsTheLastCheckersErrorOnNextAndDone() {
        EditText field = new EditText(AlarmApp.getInstance());
        field.setOnEditorActionListener(new EditorActionChecker(new RegexTextviewChecker(".{2,}", "Zu kurz"), new RegexTextviewChecker("[0-9]+", "Nur Ziffern")));
        // GO is not an action the checker handles, so 'a' gets no error although both patterns
        // reject it.
        assertNull(check(field, "a", EditorInfo.IME_ACTION_GO));
        // 'a' fails both patterns, yet the digits message is the one left, because the second
        // checker runs last.
        assertEquals("Nur Ziffern", check(field, "a", EditorInfo.IME_ACTION_NEXT));
        assertEquals("Nur Ziffern", check(field, "12a", EditorInfo.IME_ACTION_DONE));
        // '1' is too short for the first pattern, but the digits checker passes and clears the
        // error, so only the last checker's outcome stays visible.
        assertNull(check(field, "1", EditorInfo.IME_ACTION_DONE));
    }

    @Test
    public void emailCheckerTellsFreeTakenAndFailedRequest() throws Exception {
        EditText field = new EditText(AlarmApp.getInstance());
        field.setOnEditorActionListener(new EditorActionChecker(new EmailUniqueTextViewChecker()));
        assertNull(check(field, "neu@ff-drariria.de", EditorInfo.IME_ACTION_DONE));
        // With the server stopped the lookup request fails, and the checker shows its failure text
        // instead of treating the address as free.
        server.stop();
        assertEquals("Das Überprüfen des Benutzernamens ist fehlgeschlagen", check(field, "neu@ff-drariria.de", EditorInfo.IME_ACTION_DONE));
        // Restarted so that the next check reaches a server again.
        startServer();
        assertEquals("Es existiert bereits ein Benutzer mit dieser Email-Adresse.", check(field, "max@ff-drariria.de", EditorInfo.IME_ACTION_NEXT));
    }

    @Test
    public void binderAdapterInflatesEachRowOnceAndBindsItsItem() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BinderAdapter<String> adapter = new BinderAdapter<>(activity, android.R.layout.simple_list_item_1, (item, view, parent) -> {
            ((TextView) view).setText(item.toUpperCase());
            return view;
        }, Arrays.asList("rot", "grün", "blau"));
        ListView list = new ListView(activity);
        list.setAdapter(adapter);
        // Without a measure and layout pass the ListView creates no children, getChildCount stays
        // 0 and rows would be empty.
        list.measure(View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 500, 2000);
        String rows = "";
        for (int i = 0; i < list.getChildCount(); i++) rows += ((TextView) list.getChildAt(i)).getText() + " ";
        assertEquals("ROT GRÜN BLAU ", rows);
        View row = list.getChildAt(0);
        // An existing row passed as convertView for position 2 is returned as is, rebound by the
        // lambda to 'BLAU'.
        assertSame(row, adapter.getView(2, row, list));
        assertEquals("BLAU", ((TextView) row).getText().toString());
        assertNotSame(row, adapter.getView(0, null, list));
    }

    /**
     * A result becomes 'no error: ' plus its value; a WebException becomes isServerAnswered and
     * the message joined by a space, as in 'true Einsatz nicht gefunden'. Other exceptions
     * propagate.
     */
    private static String error(Callable<?> call) throws Exception {
        try {
            return "no error: " + call.call();
        } catch (WebException e) {
            return e.isServerAnswered() + " " + e.getMessage();
        }
    }

    @Test
    public void remainingCallsAnswerFromTheServer() throws Exception {
        AlarmApp.getInstance().getSharedPreferences("_", 0).edit().putString("fb", "fcm-token-chef").commit();
        login("chef", "geheim");
        AuthHttpClient client = AlarmApp.getAuthWebClient();
        // The pattern has no year and formats in the JVM's default time zone.
        SimpleDateFormat time = new SimpleDateFormat("dd.MM. HH:mm:ss");
        String s = "";
        for (AlarmedUser u : client.getAlarmStatus("501")) {
            s += u.getId() + " " + u.getOperationId() + " " + u.getFirstName() + " " + u.getAlarmState().getName() + " "
                    + (u.getAcknowledgeDate() == null ? "-" : time.format(u.getAcknowledgeDate()));
            for (FunctionGroup g : u.getFunctionGroups()) s += " " + g.getCode() + g.getBackgroundColor();
            s += ";";
        }
        // Karl has a group GF and an acknowledge time; Max's acknowledge date is null, so it shows
        // '-'.
        assertEquals("101 501 Karl ACCEPTED 01.05. 12:31:10 GF#c62828;102 501 Max ALARMED - AGT#1565c0;", s);
        assertEquals("true Einsatz nicht gefunden", error(() -> client.getAlarmStatus("599")));

        s = "";
        for (DeviceData d : client.fetchDeviceList("10", "101")) s += d.getPlatform() + d.getRegistrationId() + d.getDeviceId() + d.getName() + ";";
        String expected = "";
        // The expected text comes from the server's own device records in the same field order.
        for (JSONObject d : server.getDevices("101")) expected += d.get("platform") + d.getString("registration_id") + d.get("device_id") + d.get("name") + ";";
        // Guards against both strings being empty and matching trivially.
        assertEquals(2, server.getDevices("101").size());
        assertEquals(expected, s);
        assertEquals("true Mitglied nicht gefunden", error(() -> client.fetchDeviceList("10", "103")));

        String url = client.fetchAttachmentDownloadUrl("601");
        // The \A delimiter makes next() return the whole stream up to end of input as one token.
        assertEquals("Lageplan Hauptstraße 12: Hydrant vor Haus Nr. 10, Zufahrt über Hofeinfahrt.", new Scanner(new URL(url).openStream(), "UTF-8").useDelimiter("\\A").next());
        assertEquals("true Anhang nicht gefunden", error(() -> client.fetchAttachmentDownloadUrl("602")));
    }
}
