/*
 * Maps between the server's JSON and the app's model types in both directions. Request bodies are
 * built with json, which takes alternating keys and values, and answers are read through str, arr
 * and optBoolean, so absent fields never throw. Alarm answers become the org.drariria.model.db
 * classes, and parseAlarmedUsers copies those further into the org.drariria.model types.
 * alarmToJson writes the inverse form of an alarm, used for comparison. The parsers expect the
 * given value, and each array element they read, to be a JSON object.
 */
package org.drariria.web.json;

import io.realm.RealmList;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.drariria.model.AlarmState;
import org.drariria.model.classes.AlarmGroupData;
import org.drariria.model.classes.AlarmGroupMembershipData;
import org.drariria.model.classes.ChannelData;
import org.drariria.model.classes.DeviceData;
import org.drariria.model.classes.MemberData;
import org.drariria.model.classes.MemberFunctionGroupData;
import org.drariria.model.classes.MemberRightsData;
import org.drariria.model.classes.WebsocketEndpointData;
import org.drariria.model.db.Alarm;
import org.drariria.model.db.AlarmGroup;
import org.drariria.model.db.AlarmGroupMembership;
import org.drariria.model.db.AlarmedUser;
import org.drariria.model.db.DepartmentJoinRequest;
import org.drariria.model.db.FunctionGroup;
import org.drariria.model.db.KeyValuePair;
import org.drariria.model.db.Organization;
import org.drariria.model.db.User;
import org.drariria.util.DateUtil;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Converts between the server's JSON (see the protocol) and the model. Missing keys give null,
 * false or empty lists.
 */
public class JsonUtil {

	/** Builds an object from key, value pairs; null values are left out. */
	public static JSONObject json(Object... keysAndValues) {
		// Arguments alternate key then value, so the count must be even: json("a", 1, "b", null)
		// gives {"a":1}; an odd count reads past the end and throws
		// ArrayIndexOutOfBoundsException, and a non-String key fails the cast.
		JSONObject o = new JSONObject();
		for (int i = 0; i < keysAndValues.length; i += 2) put(o, (String) keysAndValues[i], keysAndValues[i + 1]);
		return o;
	}

	/**
	 * The alarm as on the wire, without the member's own state; DbUtil.areAlarmsEqual compares two
	 * of these as text, so the keys always go in the same order.
	 */
	public static JSONObject alarmToJson(Alarm alarm) {
		// Additional values go into one object keyed by each pair's key, so a repeated key keeps
		// only its last value.
		JSONObject values = new JSONObject();
		for (KeyValuePair pair : alarm.getAdditionalValues())
			put(values, pair.getKey(), pair.getValue());
		JSONArray users = new JSONArray();
		for (AlarmedUser user : alarm.getAlarmedUsers()) {
			JSONArray groups = new JSONArray();
			for (FunctionGroup g : user.getFunctionGroups())
				groups.put(json("name", g.getName(), "code", g.getCode(), "background_color", g.getBackgroundColor(),
						"foreground_color", g.getForegroundColor()));
			// A null acknowledge date turns into a left-out key, since DateUtil.format returns
			// null and json skips null values.
			users.put(json("member_id", user.getMemberId(), "first_name", user.getFirstName(), "last_name", user.getLastName(),
					"state", user.getState(), "acknowledge_date", DateUtil.format(user.getAcknowledgeDate()), "function_groups", groups));
		}
		JSONArray groups = new JSONArray();
		for (AlarmGroup g : alarm.getAlarmGroups())
			groups.put(json("id", g.getId(), "name", g.getName()));
		// Dates are written in the wire format through DateUtil.format, the same form parseAlarm
		// reads back with DateUtil.parse.
		return json("operation_id", alarm.getOperationId(), "department_id", alarm.getDepartmentId(),
				"alarmed", DateUtil.format(alarm.getAlarmed()), "title", alarm.getTitle(), "text", alarm.getText(),
				"is_alarm_status_viewer", alarm.getIsAlarmstatusViewer(), "is_info", alarm.getIsInfo(),
				"additional_values", values, "alarmed_users", users, "alarm_groups", groups);
	}

	/**
	 * Returns o for chaining; a null value removes key from o. The JSONException raised for a null
	 * key or a NaN or infinite number is rethrown unchecked, so builders need no throws clause.
	 */
	public static JSONObject put(JSONObject o, String key, Object value) {
		try {
			return o.put(key, value);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public static Alarm parseAlarm(JSONObject o) {
		Alarm alarm = new Alarm();
		// Set first because the participant loop below copies the operation id into each
		// AlarmedUser.
		alarm.setOperationId(str(o, "operation_id"));
		alarm.setDepartmentId(str(o, "department_id"));
		alarm.setAlarmed(DateUtil.parse(str(o, "alarmed")));
		alarm.setTitle(str(o, "title"));
		alarm.setText(str(o, "text"));
		// Unlike alarmToJson, the member's own state is read here; when it is missing it stays
		// null, which PushServiceUtil.handleAlarmMessage fills from the stored alarm.
		alarm.setState(str(o, "state"));
		alarm.setIsAlarmstatusViewer(o.optBoolean("is_alarm_status_viewer"));
		alarm.setIsInfo(o.optBoolean("is_info"));
		JSONObject values = o.optJSONObject("additional_values");
		if (values != null) {
			// Each key becomes one KeyValuePair; values that are not strings are stored as their
			// text form by optString.
			for (Iterator<String> keys = values.keys(); keys.hasNext(); ) {
				KeyValuePair pair = new KeyValuePair();
				pair.setKey(keys.next());
				pair.setValue(str(values, pair.getKey()));
				alarm.getAdditionalValues().add(pair);
			}
		}
		JSONArray users = arr(o, "alarmed_users");
		for (int i = 0; i < users.length(); i++)
			alarm.getAlarmedUsers().add(parseOperationParticipation(alarm.getOperationId(), users.optJSONObject(i)));
		JSONArray groups = arr(o, "alarm_groups");
		for (int i = 0; i < groups.length(); i++) {
			AlarmGroup group = new AlarmGroup();
			group.setId(str(groups.optJSONObject(i), "id"));
			group.setName(str(groups.optJSONObject(i), "name"));
			alarm.getAlarmGroups().add(group);
		}
		return alarm;
	}

	public static List<Alarm> parseAlarms(JSONArray a) {
		List<Alarm> list = new ArrayList<>();
		for (int i = 0; i < a.length(); i++) list.add(parseAlarm(a.optJSONObject(i)));
		return list;
	}

	/**
	 * Throws JSONException when the message text is not a JSON object, unlike the parsers that
	 * receive objects already parsed.
	 */
	public static Alarm parseAlarmPushMessageToR(String message) throws JSONException {
		return parseAlarm(new JSONObject(message));
	}

	public static boolean parseAlarmPushMessageIsSilent(String message) throws JSONException {
		// A missing is_silent key reads as false.
		return new JSONObject(message).optBoolean("is_silent");
	}

	/** A participant of an operation; its id is "memberId:operationId". */
	public static AlarmedUser parseOperationParticipation(String operationId, JSONObject p) {
		AlarmedUser user = new AlarmedUser();
		user.setMemberId(str(p, "member_id"));
		user.setOperationId(operationId);
		// The combined id tells apart one member's participations in different operations: member
		// 7 in operation 42 gets "7:42".
		user.setId(user.getMemberId() + ":" + operationId);
		user.setFirstName(str(p, "first_name"));
		user.setLastName(str(p, "last_name"));
		user.setState(str(p, "state"));
		// A missing or unparseable date becomes null through DateUtil.parse.
		user.setAcknowledgeDate(DateUtil.parse(str(p, "acknowledge_date")));
		JSONArray groups = arr(p, "function_groups");
		for (int i = 0; i < groups.length(); i++) {
			JSONObject g = groups.optJSONObject(i);
			FunctionGroup group = new FunctionGroup();
			group.setName(str(g, "name"));
			group.setCode(str(g, "code"));
			group.setBackgroundColor(str(g, "background_color"));
			group.setForegroundColor(str(g, "foreground_color"));
			user.getFunctionGroups().add(group);
		}
		return user;
	}

	/** The participants in the earlier model, whose id is the member id. */
	public static List<org.drariria.model.AlarmedUser> parseAlarmedUsers(String operationId, JSONArray a) {
		List<org.drariria.model.AlarmedUser> list = new ArrayList<>();
		for (int i = 0; i < a.length(); i++) {
			// Each element is parsed into the db form first and then copied field by field, so
			// both forms read the JSON the same way.
			AlarmedUser u = parseOperationParticipation(operationId, a.optJSONObject(i));
			List<org.drariria.model.FunctionGroup> groups = new ArrayList<>();
			for (FunctionGroup g : u.getFunctionGroups())
				groups.add(new org.drariria.model.FunctionGroup(g.getName(), g.getCode(), g.getBackgroundColor(), g.getForegroundColor()));
			list.add(new org.drariria.model.AlarmedUser(u.getMemberId(), operationId, u.getFirstName(), u.getLastName(),
					AlarmState.create(u.getState()), u.getAcknowledgeDate(), groups));
		}
		return list;
	}

	/** The account with its organizations (role flags and alarm groups); not stored. */
	public static User parseUser(JSONObject o) {
		User user = new User();
		user.setUserId(str(o, "user_id"));
		user.setMemberId(str(o, "member_id"));
		user.setUsername(str(o, "username"));
		user.setEmail(str(o, "email"));
		user.setFirstName(str(o, "first_name"));
		user.setLastName(str(o, "last_name"));
		RealmList<Organization> organizations = new RealmList<>();
		JSONArray a = arr(o, "organizations");
		for (int i = 0; i < a.length(); i++) {
			JSONObject j = a.optJSONObject(i);
			Organization organization = new Organization();
			organization.setId(str(j, "id"));
			organization.setName(str(j, "name"));
			// The rights flags sit on the organization object itself, so parseRights reads them
			// from j; a missing flag is false.
			MemberRightsData rights = parseRights(j);
			organization.setAlarmManager(rights.isAlarmManager());
			organization.setStaffManager(rights.isStaffManager());
			organization.setAlarmstatusViewer(rights.isAlarmstatusViewer());
			organization.setAllowedSmsReceiver(rights.isAllowedSmsReceiver());
			organization.setAlarmdetailViewer(rights.isAlarmdetailViewer());
			RealmList<AlarmGroupMembership> groups = new RealmList<>();
			// Only the id and name of each alarm group are kept in the membership objects.
			for (AlarmGroupData data : parseAlarmGroups(arr(j, "alarm_groups"))) {
				AlarmGroupMembership group = new AlarmGroupMembership();
				group.setId(data.getId());
				group.setName(data.getName());
				groups.add(group);
			}
			organization.setAlarmgroups(groups);
			organizations.add(organization);
		}
		user.setOrganizations(organizations);
		return user;
	}

	public static MemberRightsData parseRights(JSONObject o) {
		MemberRightsData rights = new MemberRightsData();
		// Each flag that is missing from o reads as false.
		rights.setAlarmManager(o.optBoolean("is_alarm_manager"));
		rights.setStaffManager(o.optBoolean("is_staff_manager"));
		rights.setAlarmstatusViewer(o.optBoolean("is_alarmstatus_viewer"));
		rights.setAllowedSmsReceiver(o.optBoolean("is_allowed_sms_receiver"));
		rights.setAlarmdetailViewer(o.optBoolean("is_alarmdetail_viewer"));
		return rights;
	}

	public static JSONObject rightsToJson(String departmentId, String memberId, MemberRightsData r) {
		return json("department_id", departmentId, "member_id", memberId, "is_alarm_manager", r.isAlarmManager(),
				"is_staff_manager", r.isStaffManager(), "is_alarmstatus_viewer", r.isAlarmstatusViewer(),
				"is_allowed_sms_receiver", r.isAllowedSmsReceiver(), "is_alarmdetail_viewer", r.isAlarmdetailViewer());
	}

	public static MemberData parseMember(JSONObject o) {
		return new MemberData(str(o, "member_id"), str(o, "user_id"), str(o, "first_name"), str(o, "last_name"),
				str(o, "username"), str(o, "email"));
	}

	public static JSONObject memberToJson(String departmentId, MemberData m) {
		// Null fields of m are left out of the object by json.
		return json("department_id", departmentId, "member_id", m.getMemberId(), "user_id", m.getUserId(),
				"first_name", m.getFirstName(), "last_name", m.getLastName(), "username", m.getUserName(), "email", m.getEmail());
	}

	public static List<MemberData> parseMembers(JSONArray a) {
		List<MemberData> list = new ArrayList<>();
		for (int i = 0; i < a.length(); i++) list.add(parseMember(a.optJSONObject(i)));
		return list;
	}

	public static List<AlarmGroupData> parseAlarmGroups(JSONArray a) {
		List<AlarmGroupData> list = new ArrayList<>();
		for (int i = 0; i < a.length(); i++)
			list.add(new AlarmGroupData(str(a.optJSONObject(i), "id"), str(a.optJSONObject(i), "name")));
		return list;
	}

	public static List<AlarmGroupMembershipData> parseAlarmGroupMemberships(JSONArray a) {
		List<AlarmGroupMembershipData> list = new ArrayList<>();
		for (int i = 0; i < a.length(); i++) {
			JSONObject j = a.optJSONObject(i);
			// A missing is_member flag reads as false.
			list.add(new AlarmGroupMembershipData(str(j, "name"), str(j, "id"), j.optBoolean("is_member")));
		}
		return list;
	}

	public static List<MemberFunctionGroupData> parseMemberFunctionGroups(JSONArray a) {
		List<MemberFunctionGroupData> list = new ArrayList<>();
		for (int i = 0; i < a.length(); i++) {
			JSONObject j = a.optJSONObject(i);
			list.add(new MemberFunctionGroupData(str(j, "name"), str(j, "id"), j.optBoolean("is_member")));
		}
		return list;
	}

	public static List<DepartmentJoinRequest> parseJoinRequests(JSONArray a) {
		List<DepartmentJoinRequest> list = new ArrayList<>();
		for (int i = 0; i < a.length(); i++) {
			JSONObject j = a.optJSONObject(i);
			DepartmentJoinRequest request = new DepartmentJoinRequest();
			request.setId(str(j, "id"));
			request.setFirstName(str(j, "first_name"));
			request.setLastName(str(j, "last_name"));
			request.setUsername(str(j, "username"));
			request.setEmail(str(j, "email"));
			list.add(request);
		}
		return list;
	}

	public static List<DeviceData> parseDevices(JSONArray a) {
		List<DeviceData> list = new ArrayList<>();
		for (int i = 0; i < a.length(); i++) {
			JSONObject j = a.optJSONObject(i);
			list.add(new DeviceData(str(j, "platform"), str(j, "registration_id"), str(j, "device_id"), str(j, "name")));
		}
		return list;
	}

	public static WebsocketEndpointData parseWebsocketEndpoints(JSONObject o) {
		List<ChannelData> channels = new ArrayList<>();
		JSONArray a = arr(o, "available_channels");
		for (int i = 0; i < a.length(); i++)
			channels.add(new ChannelData(str(a.optJSONObject(i), "name"), parseStrings(arr(a.optJSONObject(i), "channels"))));
		return new WebsocketEndpointData(str(o, "websocket_base_url"), channels);
	}

	public static WebResult parseWebResult(JSONObject o) {
		return new WebResult(o.optBoolean("success"), str(o, "message"));
	}

	public static List<String> parseStrings(JSONArray a) {
		List<String> list = new ArrayList<>();
		// optString never yields null: a JSON null element becomes the text "null" and a number
		// becomes its digits.
		for (int i = 0; i < a.length(); i++) list.add(a.optString(i));
		return list;
	}

	/** The array under key, or an empty one when it is missing. */
	public static JSONArray arr(JSONObject o, String key) {
		// optJSONArray also gives null when the value is not an array, so a value of another type
		// yields an empty array too.
		JSONArray a = o.optJSONArray(key);
		return a != null ? a : new JSONArray();
	}

	/** The value under key as text, or null when it is missing or JSON null. */
	public static String str(JSONObject o, String key) {
		// isNull covers both an absent key and JSON null, so optString sees only present values
		// and turns them into text, for example 5 into "5".
		return o.isNull(key) ? null : o.optString(key);
	}
}
