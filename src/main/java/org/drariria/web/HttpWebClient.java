/*
 * Calls the server's JSON API for the app. Each public method builds a request body with
 * JsonUtil.json, hands it with a call name and an optional token to post, and turns the answer
 * object into model values through JsonUtil's parse methods and its str and arr helpers, so
 * missing keys come back as null, false or empty lists. The base URL is read once, when the client
 * is created, so a changed server_url preference takes effect only in a new client. Connection,
 * status and malformed-answer failures all reach callers as WebException.
 */
package org.drariria.web;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.List;

import org.drariria.R;
import org.drariria.application.AlarmApp;
import org.drariria.model.AlarmedUser;
import org.drariria.model.AuthToken;
import org.drariria.model.classes.AlarmCreateResult;
import org.drariria.model.classes.AlarmGroupData;
import org.drariria.model.classes.AlarmGroupMembershipData;
import org.drariria.model.classes.DeviceData;
import org.drariria.model.classes.MemberData;
import org.drariria.model.classes.MemberFunctionGroupData;
import org.drariria.model.classes.MemberRightsData;
import org.drariria.model.classes.WebsocketEndpointData;
import org.drariria.model.db.Alarm;
import org.drariria.model.db.DepartmentJoinRequest;
import org.drariria.model.db.User;
import org.drariria.util.DateUtil;
import org.drariria.web.json.JsonUtil;
import org.drariria.web.json.WebResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static org.drariria.web.json.JsonUtil.arr;
import static org.drariria.web.json.JsonUtil.json;
import static org.drariria.web.json.JsonUtil.str;

/**
 * Talks to the back-end server: every call is a POST of a JSON object to "<server_url>/api/<call>"
 * that answers a JSON object; calls with a token send "Authorization: Token <token>".
 */
public class HttpWebClient {

	/**
	 * Used separately as connect timeout and read timeout, so a call can wait 15 s to connect and
	 * again up to 15 s for each read.
	 */
	private static final int TIMEOUT_MS = 15000;

	/**
	 * Holds no trailing slash, so post can append "/api/" and the call name directly.
	 */
	private final String baseUrl;

	public HttpWebClient() {
		// Falls back to the server_url_default resource when the preference is unset, then strips
		// every trailing slash: "base//" becomes "base", giving "base/api/login" rather than a
		// double slash.
		baseUrl = AlarmApp.getPreferences().getString("server_url", AlarmApp.getInstance().getString(R.string.server_url_default))
				.replaceAll("/+$", "");
	}

	/** Throws with the server's message on wrong credentials. */
	public AuthToken login(String username, String password) throws WebException {
		// Sent without a token, since this call is what obtains one; a missing or unparseable
		// expire_date gives a null expiry date.
		JSONObject answer = post("login", null, json("username", username, "password", password));
		return new AuthToken(str(answer, "token"), DateUtil.parse(str(answer, "expire_date")));
	}

	public boolean requestPasswordResetEmail(String email) throws WebException {
		// optBoolean makes a missing success key read as false.
		return post("requestPasswordResetEmail", null, json("email", email)).optBoolean("success");
	}

	/** Successful when no user has the address yet. */
	public WebResult checkEmailAdress(String email) throws WebException {
		return JsonUtil.parseWebResult(post("checkEmailAdress", null, json("email", email)));
	}

	/** Returns the smartphone id the server gave the registration. */
	public String createSmartphone(AuthToken token, String name, String deviceId, String deviceToken, String platform,
			String platformVersion) throws WebException {
		// Null when the answer carries no smartphone_id.
		return str(post("createSmartphone", token, json("name", name, "device_id", deviceId, "device_token", deviceToken,
				"platform", platform, "platform_version", platformVersion)), "smartphone_id");
	}

	public User getAccountInfo(AuthToken token) throws WebException {
		// Sends an empty object; the answer is parsed into the account with its organizations,
		// rights flags and alarm groups.
		return JsonUtil.parseUser(post("getAccountInfo", token, json()));
	}

	public void setAlarmStatus(AuthToken token, String operationId, String alarmStatus) throws WebException {
		post("setAlarmStatus", token, json("operation_id", operationId, "state", alarmStatus));
	}

	public Collection<AlarmedUser> getAlarmStatus(AuthToken token, String operationId) throws WebException {
		// Participants are parsed against the given operationId; a missing participants key yields
		// an empty collection.
		return JsonUtil.parseAlarmedUsers(operationId, arr(post("getAlarmStatus", token, json("operation_id", operationId)), "participants"));
	}

	/** Removes every registration of the member with this device id. */
	public void unregisterSmartphone(AuthToken token, String deviceId) throws WebException {
		post("unregisterSmartphone", token, json("device_id", deviceId));
	}

	public List<AlarmGroupData> getAlarmGroups(AuthToken token, String departmentId) throws WebException {
		return JsonUtil.parseAlarmGroups(arr(post("getAlarmGroups", token, json("department_id", departmentId)), "alarm_groups"));
	}

	public List<AlarmGroupMembershipData> getAlarmGroupMembership(AuthToken token, String departmentId, String memberId)
			throws WebException {
		JSONObject answer = post("getAlarmGroupMembership", token, json("department_id", departmentId, "member_id", memberId));
		return JsonUtil.parseAlarmGroupMemberships(arr(answer, "alarm_groups"));
	}

	public List<AlarmGroupMembershipData> setAlarmGroupMembership(AuthToken token, String departmentId, String memberId,
			AlarmGroupMembershipData data) throws WebException {
		// Sends a single group's id and is_member flag and returns the whole list as the server
		// answers it, so callers can replace their list with the result.
		JSONObject answer = post("setAlarmGroupMembership", token, json("department_id", departmentId, "member_id", memberId,
				"id", data.getId(), "is_member", data.getIs_member()));
		return JsonUtil.parseAlarmGroupMemberships(arr(answer, "alarm_groups"));
	}

	public MemberRightsData getRightsList(AuthToken token, String departmentId, String memberId) throws WebException {
		return JsonUtil.parseRights(post("getRightsList", token, json("department_id", departmentId, "member_id", memberId)));
	}

	public MemberRightsData setRightsList(AuthToken token, String departmentId, String memberId, MemberRightsData data)
			throws WebException {
		// All five rights flags are sent each time, whatever was changed.
		return JsonUtil.parseRights(post("setRightsList", token, JsonUtil.rightsToJson(departmentId, memberId, data)));
	}

	public List<MemberFunctionGroupData> getFunctionGroups(AuthToken token, String departmentId, String memberId)
			throws WebException {
		JSONObject answer = post("getFunctionGroups", token, json("department_id", departmentId, "member_id", memberId));
		return JsonUtil.parseMemberFunctionGroups(arr(answer, "function_groups"));
	}

	public List<MemberFunctionGroupData> setFunctionGroup(AuthToken token, String departmentId, String memberId,
			MemberFunctionGroupData data) throws WebException {
		JSONObject answer = post("setFunctionGroup", token, json("department_id", departmentId, "member_id", memberId,
				"id", data.getId(), "is_member", data.getIs_member()));
		return JsonUtil.parseMemberFunctionGroups(arr(answer, "function_groups"));
	}

	public Alarm getOperation(AuthToken token, String departmentId, String operationId) throws WebException {
		return JsonUtil.parseAlarm(post("getOperation", token, json("department_id", departmentId, "operation_id", operationId)));
	}

	public MemberData getProfileSettings(AuthToken token, String departmentId, String memberId) throws WebException {
		return JsonUtil.parseMember(post("getProfileSettings", token, json("department_id", departmentId, "member_id", memberId)));
	}

	public MemberData changeProfileSettings(AuthToken token, String departmentId, MemberData data) throws WebException {
		// Fields of data that are null are left out of the body by json.
		return JsonUtil.parseMember(post("changeProfileSettings", token, JsonUtil.memberToJson(departmentId, data)));
	}

	public WebResult removeProfile(AuthToken token, String departmentId, String memberId) throws WebException {
		return JsonUtil.parseWebResult(post("removeProfile", token, json("department_id", departmentId, "member_id", memberId)));
	}

	public List<Alarm> fetchInbox(AuthToken token) throws WebException {
		// A missing operations key gives an empty list.
		return JsonUtil.parseAlarms(arr(post("fetchInbox", token, json()), "operations"));
	}

	public List<MemberData> fetchMembers(AuthToken token, String departmentId) throws WebException {
		return JsonUtil.parseMembers(arr(post("fetchMembers", token, json("department_id", departmentId)), "members"));
	}

	public void removeOperationsFromInbox(AuthToken token, List<String> operationIds) throws WebException {
		// The ids become a JSON array of strings; an empty list sends an empty array.
		post("removeOperationsFromInbox", token, json("operation_ids", new JSONArray(operationIds)));
	}

	public void removeAllOperationsFromInbox(AuthToken token) throws WebException {
		post("removeAllOperationsFromInbox", token, json());
	}

	public void addOperationsToInbox(AuthToken token, List<String> operationIds) throws WebException {
		post("addOperationsToInbox", token, json("operation_ids", new JSONArray(operationIds)));
	}

	public WebsocketEndpointData fetchWebsocketEndpoints(AuthToken token) throws WebException {
		return JsonUtil.parseWebsocketEndpoints(post("fetchWebsocketEndpoints", token, json()));
	}

	/** Alarms the members of the alarm group (AlarmCreateFragment passes the group's id). */
	public AlarmCreateResult createAlarm(AuthToken token, String alarmGroupId, String title, String text) throws WebException {
		JSONObject answer = post("createAlarm", token, json("alarm_group_id", alarmGroupId, "title", title, "text", text));
		// Combines success and message with the strings listed under operations, or an empty list
		// when that key is missing.
		return new AlarmCreateResult(JsonUtil.parseWebResult(answer), JsonUtil.parseStrings(arr(answer, "operations")));
	}

	public List<DepartmentJoinRequest> fetchPendingJoinRequests(AuthToken token, String departmentId) throws WebException {
		return JsonUtil.parseJoinRequests(arr(post("fetchPendingJoinRequests", token, json("department_id", departmentId)), "join_requests"));
	}

	/** status is "accept" or "reject". */
	public void updateJoinRequest(AuthToken token, String departmentId, String requestId, String status) throws WebException {
		post("updateJoinRequest", token, json("department_id", departmentId, "request_id", requestId, "status", status));
	}

	public List<DeviceData> fetchDeviceList(AuthToken token, String departmentId, String memberId) throws WebException {
		JSONObject answer = post("fetchDeviceList", token, json("department_id", departmentId, "member_id", memberId));
		return JsonUtil.parseDevices(arr(answer, "devices"));
	}

	public String fetchAttachmentDownloadUrl(AuthToken token, String attachmentId) throws WebException {
		// Null when the answer has no url.
		return str(post("fetchAttachmentDownloadUrl", token, json("attachment_id", attachmentId)), "url");
	}

	/**
	 * Sends one call. A non-2xx answer throws with the server's "message"; a failed connection
	 * throws as not answered.
	 */
	private JSONObject post(String call, AuthToken token, JSONObject body) throws WebException {
		// Declared outside the try so finally can disconnect however far the call got.
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(baseUrl + "/api/" + call).openConnection();
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			connection.setRequestMethod("POST");
			// Output must be enabled before getOutputStream can send the body.
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			connection.setRequestProperty("Accept", "application/json");
			// Calls made with a null token, such as login, send no Authorization header.
			if (token != null)
				connection.setRequestProperty("Authorization", "Token " + token.GetToken());
			OutputStream out = connection.getOutputStream();
			// Encoded as UTF-8 to match the charset named in Content-Type.
			out.write(body.toString().getBytes("UTF-8"));
			out.close();

			// getResponseCode sends the request if needed and does not throw for 4xx or 5xx status
			// codes.
			int code = connection.getResponseCode();
			// For status 400 and above getInputStream throws, so the error stream is read instead;
			// it can be null, which read turns into an empty string.
			String text = read(code < 400 ? connection.getInputStream() : connection.getErrorStream());
			// Any status outside 200 to 299 fails, 3xx included: a 404 with body {"message":"x"}
			// throws with "x", a 404 without that key throws "Fehler 404 vom Server".
			if (code / 100 != 2)
				throw new WebException(true, errorMessage(text, code));
			// An empty or non-object 2xx body, for example from a 204 answer, fails here with a
			// JSONException.
			return new JSONObject(text);
		} catch (IOException e) {
			// Connection failures and timeouts (SocketTimeoutException is an IOException) are
			// marked as not answered, so callers can tell an unreachable server from a refusal.
			throw new WebException(false, e);
		} catch (JSONException e) {
			// Unparseable answer text still counts as answered, because a response did arrive.
			throw new WebException(true, "Ungültige Antwort vom Server", e);
		} finally {
			// Runs on success and on every failure path, releasing the connection.
			if (connection != null)
				connection.disconnect();
		}
	}

	private static String errorMessage(String text, int code) {
		try {
			// Uses the server's message only when the text is a JSON object with a string under
			// that key; anything else falls back to the status code.
			return new JSONObject(text).getString("message");
		} catch (JSONException e) {
			return "Fehler " + code + " vom Server";
		}
	}

	private static String read(InputStream in) throws IOException {
		// A null stream arrives when an error status has no body.
		if (in == null)
			return "";
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		// Bytes are collected in full before decoding, so a multibyte UTF-8 character split across
		// two 4096-byte reads still decodes correctly.
		for (int n; (n = in.read(buffer)) != -1; )
			bytes.write(buffer, 0, n);
		in.close();
		return bytes.toString("UTF-8");
	}
}
