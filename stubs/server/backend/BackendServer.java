// Stand-in for the app's back-end server (HTTP/JSON + websocket push), in-memory state seeded from seed.json.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers every call of org.drariria.web.HttpWebClient at http://127.0.0.1:PORT/api/CALL and pushes alarms
 * and status changes over a websocket server on a second free port. Users, devices, participants and join
 * requests are kept as JSON objects with the protocol's keys. Start: main(port [seed path]).
 */
public class BackendServer {

    private static final String HOST = "127.0.0.1";
    private static final String[] RIGHTS = {"is_alarm_manager", "is_staff_manager", "is_alarmstatus_viewer",
            "is_allowed_sms_receiver", "is_alarmdetail_viewer"};
    private static final List<String> STATES = Arrays.asList("ALARMED", "ACCEPTED", "REJECTED");
    private static final long TOKEN_LIFETIME_MS = 30L * 24 * 3600 * 1000;
    private static final String PHONE_CHANNEL = "Phone/RegistrationId/";
    private static final String NOT_LOGGED_IN = "Nicht angemeldet";
    private static final String BAD_REQUEST = "Ungültige Anfrage";
    private static final String FORBIDDEN = "Keine Berechtigung";

    static class Group {
        String id, name, code, backgroundColor, foregroundColor;
        final Set<String> members = new LinkedHashSet<>();
    }

    static class Org {
        String id, name;
        final Map<String, JSONObject> rights = new LinkedHashMap<>();
        final List<Group> alarmGroups = new ArrayList<>(), functionGroups = new ArrayList<>();
    }

    static class Operation {
        String id, departmentId;
        JSONObject data;
        final List<Group> groups = new ArrayList<>();
        final Map<String, JSONObject> participants = new LinkedHashMap<>();
        final List<JSONObject> attachments = new ArrayList<>();
    }

    static class Session { String memberId; Date expiry; }

    static class Fail extends RuntimeException {
        final int code;

        Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private final int port;
    private final Map<String, JSONObject> users = new LinkedHashMap<>();
    private final Map<String, Org> orgs = new LinkedHashMap<>();
    private final Map<String, Operation> operations = new LinkedHashMap<>();
    private final Map<String, Set<String>> inboxes = new HashMap<>();
    private final List<JSONObject> devices = new ArrayList<>();
    private final Map<String, JSONObject> joinRequests = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final List<String> sentResetMails = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private int nextId;
    private HttpServer http;
    private WebSocketServer ws;

    public BackendServer(int port) {
        this(port, "stubs/server/backend/seed.json");
    }

    public BackendServer(int port, String seedPath) {
        this.port = port;
        try {
            load(new JSONObject(new String(Files.readAllBytes(new File(seedPath).toPath()), StandardCharsets.UTF_8)));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (JSONException e) {
            throw new IllegalArgumentException("Seed file " + seedPath + ": " + e.getMessage(), e);
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        BackendServer server = args.length > 1 ? new BackendServer(port, args[1]) : new BackendServer(port);
        server.start();
        System.out.println("Backend stand-in listening on " + server.getBaseUrl());
    }

    public void start() throws IOException {
        final CountDownLatch started = new CountDownLatch(1);
        final Exception[] failure = new Exception[1];
        ws = new WebSocketServer(new InetSocketAddress(HOST, 0)) {
            @Override
            public void onOpen(WebSocket conn, ClientHandshake handshake) { }

            @Override
            public void onClose(WebSocket conn, int code, String reason, boolean remote) { }

            @Override
            public void onMessage(WebSocket conn, String message) { onSocketMessage(conn, message); }

            @Override
            public void onError(WebSocket conn, Exception e) {
                if (conn == null) {
                    failure[0] = e;
                    started.countDown();
                }
            }

            @Override
            public void onStart() { started.countDown(); }
        };
        ws.start();
        try {
            if (!started.await(10, TimeUnit.SECONDS) || failure[0] != null)
                throw new IOException("Websocket server did not start", failure[0]);
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        http = HttpServer.create(new InetSocketAddress(HOST, port), 0);
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                if (exchange.getRequestURI().getPath().startsWith("/files/"))
                    serveFile(exchange);
                else
                    serveApi(exchange);
            }
        });
        http.start();
    }

    public void stop() {
        if (http != null)
            http.stop(0);
        try {
            if (ws != null)
                ws.stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public String getBaseUrl() { return "http://" + HOST + ":" + http.getAddress().getPort(); }

    public String getWebsocketUrl() { return "ws://" + HOST + ":" + ws.getPort() + "/"; }

    // ---- state for tests

    public synchronized List<String> getSentResetMails() { return new ArrayList<>(sentResetMails); }

    public synchronized List<String> getInbox(String memberId) { return new ArrayList<>(inbox(memberId)); }

    /** The member's push registrations as Device JSON (platform, registration_id, device_id, name). */
    public synchronized List<JSONObject> getDevices(String memberId) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject d : devices)
            if (d.optString("member_id").equals(memberId))
                list.add(pick(d, "platform", "registration_id", "device_id", "name"));
        return list;
    }

    public synchronized List<String> getPendingJoinRequests(String departmentId) {
        List<String> list = new ArrayList<>();
        for (JSONObject r : joinRequests.values())
            if (r.optString("department_id").equals(departmentId))
                list.add(r.optString("id"));
        return list;
    }

    public synchronized List<String> getMembers(String departmentId) {
        return new ArrayList<>(orgs.get(departmentId).rights.keySet());
    }

    /** The participant's state in the operation, null when the member is no participant. */
    public synchronized String getParticipantState(String operationId, String memberId) {
        JSONObject p = operations.get(operationId).participants.get(memberId);
        return p == null ? null : p.optString("state", "ALARMED");
    }

    /** The channels of all registered websocket connections. */
    public synchronized Set<String> getSubscribedChannels() {
        Set<String> all = new TreeSet<>();
        for (WebSocket c : ws.getConnections()) {
            Set<String> channels = c.getAttachment();
            if (channels != null && c.isOpen())
                all.addAll(channels);
        }
        return all;
    }

    // ---- HTTP

    private void serveApi(HttpExchange exchange) throws IOException {
        int code = 200;
        JSONObject answer;
        try {
            String path = exchange.getRequestURI().getPath();
            if (!path.startsWith("/api/"))
                throw new Fail(404, "Nicht gefunden");
            if (!"POST".equals(exchange.getRequestMethod()))
                throw new Fail(405, "Nur POST erlaubt");
            JSONObject in;
            try {
                Scanner body = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A");
                in = new JSONObject(body.hasNext() ? body.next() : "");
            } catch (JSONException e) {
                throw new Fail(400, BAD_REQUEST);
            }
            synchronized (this) {
                answer = call(path.substring(5), exchange.getRequestHeaders().getFirst("Authorization"), in);
            }
        } catch (Fail f) {
            code = f.code;
            answer = json("message", f.getMessage());
        } catch (Exception e) {
            code = 500;
            answer = json("message", "Interner Fehler: " + e);
        }
        send(exchange, code, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** GET /files/<attachment id> (the download URL): the attachment's content. */
    private void serveFile(HttpExchange exchange) throws IOException {
        String[] parts = exchange.getRequestURI().getPath().split("/");
        String content = null;
        synchronized (this) {
            for (Operation op : operations.values())
                for (JSONObject a : op.attachments)
                    if (parts.length > 2 && a.optString("id").equals(parts[2]))
                        content = a.optString("content");
        }
        if (content == null)
            send(exchange, 404, "text/plain; charset=utf-8", "Anhang nicht gefunden".getBytes(StandardCharsets.UTF_8));
        else
            send(exchange, 200, "application/octet-stream", content.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
        exchange.close();
    }

    private JSONObject call(String call, String authorization, JSONObject in) {
        switch (call) {
            case "login":
                return login(in);
            case "requestPasswordResetEmail": {
                String email = req(in, "email");
                if (userByEmail(email) == null)
                    return result(false, "Kein Konto mit dieser E-Mail-Adresse");
                // No mail is sent here. The address is only recorded for getSentResetMails,
                // although the answer says a mail was sent.
                sentResetMails.add(email);
                return result(true, "Eine E-Mail zum Zurücksetzen des Passworts wurde gesendet");
            }
            case "checkEmailAdress":
                return userByEmail(req(in, "email")) == null ? result(true, "E-Mail-Adresse ist frei")
                        : result(false, "E-Mail-Adresse bereits vergeben");
        }
        String me = caller(authorization);
        switch (call) {
            case "createSmartphone": {
                JSONObject d = json("smartphone_id", nextId(), "member_id", me, "platform", req(in, "platform"),
                        "registration_id", req(in, "device_token"), "device_id", req(in, "device_id"),
                        "name", in.optString("name"), "platform_version", in.optString("platform_version"));
                removeDevices(me, d.optString("device_id"), d.optString("platform"));
                devices.add(d);
                return json("smartphone_id", d.optString("smartphone_id"));
            }
            case "unregisterSmartphone":
                return json("removed", removeDevices(me, req(in, "device_id"), null));
            case "getAccountInfo":
                return accountJson(me);
            case "setAlarmStatus":
                return setAlarmStatus(me, in);
            case "getAlarmStatus": {
                Operation op = operation(req(in, "operation_id"));
                requireMember(orgs.get(op.departmentId), me);
                return json("participants", participantsJson(op));
            }
            case "getOperation": {
                Operation op = operations.get(req(in, "operation_id"));
                if (op == null || !op.departmentId.equals(req(in, "department_id")))
                    throw new Fail(404, "Einsatz nicht gefunden");
                requireMember(orgs.get(op.departmentId), me);
                return alarmJson(op, me, false);
            }
            case "fetchInbox": {
                JSONArray list = new JSONArray();
                for (String id : inbox(me))
                    list.put(alarmJson(operations.get(id), me, false));
                return json("operations", list);
            }
            case "removeOperationsFromInbox":
                inbox(me).removeAll(strings(in, "operation_ids"));
                return new JSONObject();
            case "removeAllOperationsFromInbox":
                inbox(me).clear();
                return new JSONObject();
            case "addOperationsToInbox":
                for (String id : strings(in, "operation_ids"))
                    if (operations.containsKey(id) && isMember(orgs.get(operations.get(id).departmentId), me))
                        inbox(me).add(id);
                return new JSONObject();
            case "fetchWebsocketEndpoints": {
                JSONArray channels = new JSONArray();
                for (Org o : orgs.values())
                    if (isMember(o, me))
                        channels.put(json("name", o.name, "channels", new JSONArray().put("Department/" + o.id
                                + "/statuschanges").put("Department/" + o.id + "/operations")));
                return json("websocket_base_url", getWebsocketUrl(), "available_channels", channels);
            }
            case "getAlarmGroups":
                return json("alarm_groups", groupsJson(org(in, me, "is_alarm_manager", null).alarmGroups, null));
            case "createAlarm":
                return createAlarm(me, in);
            case "fetchMembers": {
                Org o = org(in, me, "is_staff_manager", null);
                JSONArray list = new JSONArray();
                for (String m : o.rights.keySet())
                    list.put(memberJson(users.get(m)));
                return json("members", list);
            }
            case "getProfileSettings":
                return memberJson(member(org(in, me, "is_staff_manager", in.optString("member_id")), in));
            case "changeProfileSettings":
                return changeProfileSettings(me, in);
            case "removeProfile": {
                Org o = org(in, me, "is_staff_manager", null);
                JSONObject u = member(o, in);
                String m = u.optString("member_id");
                if (m.equals(me))
                    return result(false, "Sie können sich nicht selbst entfernen");
                o.rights.remove(m);
                for (Group g : o.alarmGroups)
                    g.members.remove(m);
                for (Group g : o.functionGroups)
                    g.members.remove(m);
                return result(true, u.optString("first_name") + " " + u.optString("last_name") + " wurde entfernt");
            }
            case "getAlarmGroupMembership":
            case "setAlarmGroupMembership":
            case "getFunctionGroups":
            case "setFunctionGroup":
                return membership(call, me, in);
            case "getRightsList":
            case "setRightsList": {
                Org o = org(in, me, "is_staff_manager", null);
                String m = member(o, in).optString("member_id");
                if (call.equals("setRightsList"))
                    o.rights.put(m, rights(in));
                return rights(o.rights.get(m));
            }
            case "fetchPendingJoinRequests": {
                Org o = org(in, me, "is_staff_manager", null);
                JSONArray list = new JSONArray();
                for (JSONObject r : joinRequests.values())
                    if (r.optString("department_id").equals(o.id))
                        list.put(put(pick(users.get(r.optString("member_id")), "first_name", "last_name", "username",
                                "email"), "id", r.optString("id")));
                return json("join_requests", list);
            }
            case "updateJoinRequest": {
                Org o = org(in, me, "is_staff_manager", null);
                JSONObject r = joinRequests.get(req(in, "request_id"));
                if (r == null || !r.optString("department_id").equals(o.id))
                    throw new Fail(404, "Beitrittsanfrage nicht gefunden");
                String status = req(in, "status");
                if (status.equals("accept"))
                    o.rights.put(r.optString("member_id"), rights(new JSONObject()));
                else if (!status.equals("reject"))
                    throw new Fail(400, BAD_REQUEST);
                joinRequests.remove(r.optString("id"));
                return new JSONObject();
            }
            case "fetchDeviceList": {
                Org o = org(in, me, "is_staff_manager", in.optString("member_id"));
                return json("devices", new JSONArray(getDevices(member(o, in).optString("member_id"))));
            }
            case "fetchAttachmentDownloadUrl": {
                String id = req(in, "attachment_id");
                for (Operation op : operations.values())
                    for (JSONObject a : op.attachments)
                        if (a.optString("id").equals(id)) {
                            requireMember(orgs.get(op.departmentId), me);
                            return json("url", getBaseUrl() + "/files/" + id);
                        }
                throw new Fail(404, "Anhang nicht gefunden");
            }
            default:
                throw new Fail(404, "Unbekannter Aufruf: " + call);
        }
    }

    private JSONObject login(JSONObject in) {
        String username = req(in, "username"), password = req(in, "password");
        for (JSONObject u : users.values()) {
            if (u.optString("username").equals(username) && u.optString("password").equals(password)) {
                String token = new BigInteger(160, random).toString(16);
                Session s = new Session();
                s.memberId = u.optString("member_id");
                s.expiry = new Date(now().getTime() + TOKEN_LIFETIME_MS);
                sessions.put(token, s);
                return json("token", token, "expire_date", format(s.expiry));
            }
        }
        throw new Fail(401, "Benutzername oder Passwort falsch");
    }

    /** Removes the member's registrations with this device id (and platform, when given); returns how many. */
    private int removeDevices(String me, String deviceId, String platform) {
        int removed = 0;
        for (Iterator<JSONObject> i = devices.iterator(); i.hasNext(); ) {
            JSONObject d = i.next();
            if (d.optString("member_id").equals(me) && d.optString("device_id").equals(deviceId)
                    && (platform == null || d.optString("platform").equals(platform))) {
                i.remove();
                removed++;
            }
        }
        return removed;
    }

    private JSONObject setAlarmStatus(String me, JSONObject in) {
        Operation op = operation(req(in, "operation_id"));
        JSONObject p = op.participants.get(me);
        if (p == null)
            throw new Fail(403, FORBIDDEN);
        String state = req(in, "state");
        if (!STATES.contains(state))
            throw new Fail(400, BAD_REQUEST);
        put(put(p, "state", state), "acknowledge_date", format(now()));
        publish("Department/" + op.departmentId + "/statuschanges",
                json("operation_id", op.id, "Participant", participantJson(op, me)));
        return new JSONObject();
    }

    private JSONObject createAlarm(String me, JSONObject in) {
        String groupId = req(in, "alarm_group_id");
        Group group = null;
        Org o = null;
        for (Org x : orgs.values())
            for (Group g : x.alarmGroups)
                if (g.id.equals(groupId)) {
                    group = g;
                    o = x;
                }
        if (group == null)
            throw new Fail(404, "Alarmgruppe nicht gefunden");
        if (!hasRight(o, me, "is_alarm_manager"))
            throw new Fail(403, FORBIDDEN);
        String title = in.optString("title").trim();
        if (title.isEmpty())
            return json("success", false, "message", "Titel fehlt", "operations", new JSONArray());
        Operation op = new Operation();
        op.id = nextId();
        op.departmentId = o.id;
        op.data = json("operation_id", op.id, "department_id", o.id, "alarmed", format(now()), "title", title,
                "text", in.optString("text"));
        op.groups.add(group);
        for (String m : group.members)
            if (isMember(o, m))
                op.participants.put(m, new JSONObject());
        operations.put(op.id, op);
        for (String m : op.participants.keySet()) {
            inbox(m).add(op.id);
            for (JSONObject d : devices)
                if (d.optString("member_id").equals(m) && d.optString("platform").equals("websock"))
                    publish(PHONE_CHANNEL + d.optString("registration_id"), alarmJson(op, m, true));
        }
        return json("success", true, "message", "Alarm an " + op.participants.size() + " Mitglieder gesendet",
                "operations", new JSONArray().put(op.id));
    }

    private JSONObject changeProfileSettings(String me, JSONObject in) {
        Org o = org(in, me, "is_staff_manager", in.optString("member_id"));
        JSONObject u = member(o, in);
        JSONObject owner = in.isNull("email") ? null : userByEmail(in.optString("email"));
        if (owner != null && owner != u)
            throw new Fail(409, "Es existiert bereits ein Benutzer mit dieser Email-Adresse.");
        for (String key : new String[] {"first_name", "last_name", "email"})
            if (!in.isNull(key))
                put(u, key, in.optString(key));
        return memberJson(u);
    }

    /** get/setAlarmGroupMembership, get/setFunctionGroup(s): every group of the department with is_member. */
    private JSONObject membership(String call, String me, JSONObject in) {
        Org o = org(in, me, "is_staff_manager", null);
        String m = member(o, in).optString("member_id");
        boolean alarmGroups = call.endsWith("AlarmGroupMembership");
        List<Group> groups = alarmGroups ? o.alarmGroups : o.functionGroups;
        if (call.startsWith("set")) {
            Group group = null;
            for (Group g : groups)
                if (g.id.equals(req(in, "id")))
                    group = g;
            if (group == null)
                throw new Fail(404, (alarmGroups ? "Alarmgruppe" : "Funktionsgruppe") + " nicht gefunden");
            if (in.optBoolean("is_member"))
                group.members.add(m);
            else
                group.members.remove(m);
        }
        JSONArray list = new JSONArray();
        for (Group g : groups)
            list.put(json("id", g.id, "name", g.name, "is_member", g.members.contains(m)));
        return json(alarmGroups ? "alarm_groups" : "function_groups", list);
    }

    // ---- checks and lookups

    private String caller(String authorization) {
        Session s = authorization != null && authorization.startsWith("Token ")
                ? sessions.get(authorization.substring(6).trim()) : null;
        if (s == null || s.expiry.before(now()))
            throw new Fail(401, NOT_LOGGED_IN);
        return s.memberId;
    }

    /** The request's organization (else 404); the caller needs the right there unless the request is about self. */
    private Org org(JSONObject in, String me, String right, String self) {
        Org o = orgs.get(req(in, "department_id"));
        if (o == null)
            throw new Fail(404, "Organisation nicht gefunden");
        if (!hasRight(o, me, right) && !me.equals(self))
            throw new Fail(403, FORBIDDEN);
        return o;
    }

    private JSONObject member(Org o, JSONObject in) {
        String memberId = req(in, "member_id");
        if (!isMember(o, memberId))
            throw new Fail(404, "Mitglied nicht gefunden");
        return users.get(memberId);
    }

    private Operation operation(String id) {
        Operation op = operations.get(id);
        if (op == null)
            throw new Fail(404, "Einsatz nicht gefunden");
        return op;
    }

    private static boolean isMember(Org o, String memberId) { return o.rights.containsKey(memberId); }

    private static void requireMember(Org o, String me) {
        if (!isMember(o, me))
            throw new Fail(403, FORBIDDEN);
    }

    private static boolean hasRight(Org o, String memberId, String right) {
        JSONObject r = o.rights.get(memberId);
        return r != null && r.optBoolean(right);
    }

    private JSONObject userByEmail(String email) {
        for (JSONObject u : users.values())
            if (u.optString("email").equalsIgnoreCase(email))
                return u;
        return null;
    }

    private Set<String> inbox(String memberId) {
        Set<String> inbox = inboxes.get(memberId);
        if (inbox == null)
            inboxes.put(memberId, inbox = new LinkedHashSet<>());
        return inbox;
    }

    private String nextId() { return String.valueOf(nextId++); }

    private static String req(JSONObject in, String key) {
        if (in.isNull(key))
            throw new Fail(400, BAD_REQUEST);
        return in.optString(key);
    }

    private static List<String> strings(JSONObject in, String key) {
        JSONArray a = in.optJSONArray(key);
        if (a == null)
            throw new Fail(400, BAD_REQUEST);
        List<String> list = new ArrayList<>();
        for (int i = 0; i < a.length(); i++)
            list.add(a.optString(i));
        return list;
    }

    // ---- JSON of the protocol's objects

    private JSONObject accountJson(String me) {
        JSONArray list = new JSONArray();
        for (Org o : orgs.values())
            if (isMember(o, me))
                list.put(put(put(put(rights(o.rights.get(me)), "id", o.id), "name", o.name), "alarm_groups",
                        groupsJson(o.alarmGroups, me)));
        return put(pick(users.get(me), "user_id", "member_id", "username", "email", "first_name", "last_name"),
                "organizations", list);
    }

    private static JSONObject memberJson(JSONObject u) {
        return pick(u, "member_id", "user_id", "first_name", "last_name", "username", "email");
    }

    /** AlarmGroupRefs of the groups (only those with the member, when given). */
    private static JSONArray groupsJson(List<Group> groups, String memberId) {
        JSONArray list = new JSONArray();
        for (Group g : groups)
            if (memberId == null || g.members.contains(memberId))
                list.put(json("id", g.id, "name", g.name));
        return list;
    }

    /** The five right flags of a rights object (seed, request or stored), missing ones false. */
    private static JSONObject rights(JSONObject source) {
        JSONObject r = new JSONObject();
        for (String key : RIGHTS)
            put(r, key, source.optBoolean(key));
        return r;
    }

    /** The operation as the member sees it: own state, own status-viewer right; is_silent for pushes. */
    private JSONObject alarmJson(Operation op, String memberId, boolean push) {
        JSONObject a = pick(op.data, "operation_id", "department_id", "alarmed", "title", "text");
        if (op.participants.containsKey(memberId))
            put(a, "state", op.participants.get(memberId).optString("state", "ALARMED"));
        if (push)
            put(a, "is_silent", false);
        JSONArray attachments = new JSONArray();
        for (JSONObject x : op.attachments)
            attachments.put(put(pick(x, "id", "file_name"), "size",
                    x.optString("content").getBytes(StandardCharsets.UTF_8).length));
        put(a, "is_alarm_status_viewer", hasRight(orgs.get(op.departmentId), memberId, "is_alarmstatus_viewer"));
        put(a, "is_info", op.data.optBoolean("is_info"));
        put(a, "additional_values", op.data.has("additional_values") ? op.data.opt("additional_values") : json());
        put(a, "alarmed_users", participantsJson(op));
        put(a, "alarm_groups", groupsJson(op.groups, null));
        return put(a, "attachments", attachments);
    }

    private JSONArray participantsJson(Operation op) {
        JSONArray list = new JSONArray();
        for (String m : op.participants.keySet())
            list.put(participantJson(op, m));
        return list;
    }

    private JSONObject participantJson(Operation op, String memberId) {
        JSONObject p = op.participants.get(memberId);
        JSONArray groups = new JSONArray();
        for (Group g : orgs.get(op.departmentId).functionGroups)
            if (g.members.contains(memberId))
                groups.put(json("name", g.name, "code", g.code, "background_color", g.backgroundColor,
                        "foreground_color", g.foregroundColor));
        JSONObject j = pick(users.get(memberId), "member_id", "first_name", "last_name");
        put(j, "state", p.optString("state", "ALARMED"));
        put(j, "acknowledge_date", p.isNull("acknowledge_date") ? JSONObject.NULL : p.optString("acknowledge_date"));
        return put(j, "function_groups", groups);
    }

    private static JSONObject result(boolean success, String message) {
        return json("success", success, "message", message);
    }

    /** Builds an object from key, value pairs; null values are left out. */
    private static JSONObject json(Object... keysAndValues) {
        JSONObject o = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2)
            put(o, (String) keysAndValues[i], keysAndValues[i + 1]);
        return o;
    }

    /** A new object with these keys of the source. */
    private static JSONObject pick(JSONObject source, String... keys) {
        JSONObject o = new JSONObject();
        for (String key : keys)
            put(o, key, source.opt(key));
        return o;
    }

    private static JSONObject put(JSONObject o, String key, Object value) {
        try {
            return o.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static Date now() { return new Date(System.currentTimeMillis() / 1000 * 1000); }

    private static String format(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(date);
    }

    // ---- websocket

    /** Registration ({"auth-token","cli-name","channels"}) or keep-alive ({"ping"}) of a connection. */
    private synchronized void onSocketMessage(WebSocket conn, String text) {
        try {
            JSONObject message = new JSONObject(text);
            if (message.has("ping")) {
                conn.send(json("pong", message.get("ping")).toString());
                return;
            }
            Session s = sessions.get(message.optString("auth-token"));
            if (s == null || s.expiry.before(now())) {
                conn.send(json("result", "error", "message", NOT_LOGGED_IN).toString());
                conn.close();
                return;
            }
            Set<String> channels = new LinkedHashSet<>();
            for (String channel : strings(message, "channels"))
                if (mayListen(s.memberId, channel))
                    channels.add(channel);
            conn.setAttachment(channels);
            conn.send(json("result", "ok").toString());
        } catch (JSONException | Fail e) {
            conn.send(json("result", "error", "message", BAD_REQUEST).toString());
        }
    }

    /** Department channels of the member's organizations, phone channels of the member's registrations. */
    private boolean mayListen(String memberId, String channel) {
        String[] parts = channel.split("/");
        if (parts.length == 3 && parts[0].equals("Department"))
            return orgs.containsKey(parts[1]) && isMember(orgs.get(parts[1]), memberId);
        for (JSONObject d : getDevices(memberId))
            if (channel.equals(PHONE_CHANNEL + d.optString("registration_id")))
                return true;
        return false;
    }

    /** Sends {"channel","data"} (data = the JSON as text) to every connection subscribed to the channel. */
    private void publish(String channel, JSONObject data) {
        String message = json("channel", channel, "data", data.toString()).toString();
        for (WebSocket c : ws.getConnections()) {
            Set<String> channels = c.getAttachment();
            if (channels != null && channels.contains(channel) && c.isOpen())
                c.send(message);
        }
    }

    // ---- seed

    private void load(JSONObject seed) throws JSONException {
        nextId = seed.getInt("next_id");
        for (JSONObject u : objects(seed, "users"))
            users.put(u.getString("member_id"), u);
        Map<String, Group> alarmGroups = new HashMap<>();
        for (JSONObject j : objects(seed, "organizations")) {
            Org o = new Org();
            o.id = j.getString("id");
            o.name = j.getString("name");
            JSONObject members = j.getJSONObject("members");
            for (String m : keys(members))
                o.rights.put(m, rights(members.getJSONObject(m)));
            loadGroups(objects(j, "alarm_groups"), o.alarmGroups);
            loadGroups(objects(j, "function_groups"), o.functionGroups);
            for (Group g : o.alarmGroups)
                alarmGroups.put(g.id, g);
            orgs.put(o.id, o);
        }
        for (JSONObject r : objects(seed, "join_requests"))
            joinRequests.put(r.getString("id"), r);
        for (JSONObject j : objects(seed, "operations")) {
            Operation op = new Operation();
            op.id = j.getString("operation_id");
            op.departmentId = j.getString("department_id");
            op.data = j;
            for (String id : strings(j, "alarm_groups"))
                op.groups.add(alarmGroups.get(id));
            JSONObject participants = j.getJSONObject("participants");
            for (String m : keys(participants))
                op.participants.put(m, participants.getJSONObject(m));
            if (j.has("attachments"))
                op.attachments.addAll(objects(j, "attachments"));
            operations.put(op.id, op);
        }
        JSONObject boxes = seed.getJSONObject("inboxes");
        for (String m : keys(boxes))
            inbox(m).addAll(strings(boxes, m));
        devices.addAll(objects(seed, "devices"));
    }

    private static List<String> keys(JSONObject o) {
        List<String> list = new ArrayList<>();
        for (Iterator<String> i = o.keys(); i.hasNext(); )
            list.add(i.next());
        return list;
    }

    private static List<JSONObject> objects(JSONObject o, String key) throws JSONException {
        JSONArray a = o.getJSONArray(key);
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < a.length(); i++)
            list.add(a.getJSONObject(i));
        return list;
    }

    private static void loadGroups(List<JSONObject> seed, List<Group> into) throws JSONException {
        for (JSONObject j : seed) {
            Group g = new Group();
            g.id = j.getString("id");
            g.name = j.getString("name");
            g.code = j.optString("code", null);
            g.backgroundColor = j.optString("background_color", null);
            g.foregroundColor = j.optString("foreground_color", null);
            g.members.addAll(strings(j, "members"));
            into.add(g);
        }
    }
}
