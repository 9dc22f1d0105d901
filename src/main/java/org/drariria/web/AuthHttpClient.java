/*
 * Binds one HttpWebClient to one AuthToken and forwards each call to that client with the token as
 * the first argument, so callers never pass the token themselves. Every method passes its own
 * arguments through in the same order and returns the client's result unchanged. A WebException
 * from the client propagates to the caller untouched. Because the token is fixed at construction,
 * a different token needs a new instance.
 */
package org.drariria.web;

import java.util.Collection;
import java.util.List;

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
import org.drariria.util.Ensure;
import org.drariria.web.json.WebResult;

public class AuthHttpClient {

	/**
	 * Every request goes through this client for the lifetime of the wrapper.
	 */
	private final HttpWebClient client;
	/**
	 * Sent with every request; being final, replacing it means building a new AuthHttpClient.
	 */
	private final AuthToken token;

	/**
	 * Both arguments go through Ensure.notNull before any field is assigned.
	 */
	public AuthHttpClient(HttpWebClient client, AuthToken token) {
		Ensure.notNull(client);
		Ensure.notNull(token);
		this.client = client;
		this.token = token;
	}

	/**
	 * Exposes the same token that every forwarded call sends.
	 */
	public AuthToken getAuthToken() {
		return token;
	}

	/**
	 * The device strings reach the client in the order name, deviceId, deviceToken, platform,
	 * platformVersion. Swapping two of them would still compile, so keep the order when editing.
	 */
	public String registerSmartphone(String name, String deviceId, String deviceToken, String platform,
			String platformVersion) throws WebException {
		return client.createSmartphone(token, name, deviceId, deviceToken, platform, platformVersion);
	}

	public User getAccountInfo() throws WebException {
		return client.getAccountInfo(token);
	}

	/**
	 * Returns nothing, so a WebException is the only sign of failure.
	 */
	public void setAlarmStatus(String operationId, String alarmStatus) throws WebException {
		client.setAlarmStatus(token, operationId, alarmStatus);
	}

	public Collection<AlarmedUser> getAlarmStatus(String operationId) throws WebException {
		return client.getAlarmStatus(token, operationId);
	}

	/**
	 * Takes the device token, not the auth token, which is added here.
	 */
	public void unregisterSmartphone(String deviceToken) throws WebException {
		client.unregisterSmartphone(token, deviceToken);
	}

	public List<AlarmGroupData> getAlarmGroups(String departmentId) throws WebException {
		return client.getAlarmGroups(token, departmentId);
	}

	public List<AlarmGroupMembershipData> getAlarmGroupsMembership(String departmentId, String memberId) throws WebException {
		return client.getAlarmGroupMembership(token, departmentId, memberId);
	}

	/**
	 * Sends one member's membership data and returns the list the client gives back.
	 */
	public List<AlarmGroupMembershipData> setAlarmGroupMembership(String departmentId, String memberId, 
			AlarmGroupMembershipData data) throws WebException {
		return client.setAlarmGroupMembership(token, departmentId, memberId, data);
	}

	public MemberRightsData getRightsList(String departmentId, String memberId) throws WebException {
		return client.getRightsList(token, departmentId, memberId);
	}

	/**
	 * Mirrors getRightsList: the same department and member pair, plus the data to send.
	 */
	public MemberRightsData setRightsList(String departmentId, String memberId, MemberRightsData data) throws WebException {
		return client.setRightsList(token, departmentId, memberId,data);
	}

	public List<MemberFunctionGroupData> getFunctionGroups(String departmentId, String memberId) throws WebException {
		return client.getFunctionGroups(token, departmentId, memberId);
	}

	public List<MemberFunctionGroupData> setFunctionGroup(String departmentId, String memberId,
			MemberFunctionGroupData data) throws WebException {
		return client.setFunctionGroup(token, departmentId, memberId, data);
	}

	public Alarm getOperation(String departmentId, String operationId) throws WebException {
		return client.getOperation(token, departmentId, operationId);
	}

	public MemberData getProfileSettings(String departmentId, String memberId) throws WebException {
		return client.getProfileSettings(token, departmentId, memberId);
	}

	/**
	 * Unlike getProfileSettings, no member id is passed; only the department and the data reach
	 * the client.
	 */
	public MemberData changeProfileSettings(String departmentId, MemberData data) throws WebException {
		return client.changeProfileSettings(token, departmentId, data);
	}

	/**
	 * Returns the raw WebResult rather than a model object.
	 */
	public WebResult removeProfile(String departmentId, String memberId) throws WebException {
		return client.removeProfile(token, departmentId, memberId);
	}

	public List<Alarm> fetchInbox() throws WebException {
		return client.fetchInbox(token);
	}

	public List<MemberData> fetchMembers(String department) throws WebException {
		return client.fetchMembers(token, department);
	}

	/**
	 * Removes only the listed operation ids; removeAllOperationsFromInbox takes no list and clears
	 * everything.
	 */
	public void removeOperationsFromInbox(List<String> operationIds) throws WebException {
		client.removeOperationsFromInbox(token, operationIds);
	}

	public void removeAllOperationsFromInbox() throws WebException {
		client.removeAllOperationsFromInbox(token);
	}

	public void addOperationsToInbox(List<String> operationIds) throws WebException {
		client.addOperationsToInbox(token, operationIds);
	}

	public WebsocketEndpointData fetchWebsocketEndpoints() throws WebException {
		return client.fetchWebsocketEndpoints(token);
	}

	/**
	 * The department id comes first, then title and description, matching the client's parameter
	 * order.
	 */
	public AlarmCreateResult createAlarm(String fireDepartmentId, String title, String description) throws WebException {
		return client.createAlarm(token, fireDepartmentId, title, description);
	}

	public List<DepartmentJoinRequest> fetchPendingJoinRequests(String departmentId) throws WebException {
		return client.fetchPendingJoinRequests(token, departmentId);
	}

	public void updateJoinRequest(String departmentId, String requestId, String status) throws WebException {
		client.updateJoinRequest(token, departmentId, requestId, status);
	}

	public List<DeviceData> fetchDeviceList(String departmentId, String memberId) throws WebException {
		return client.fetchDeviceList(token, departmentId, memberId);
	}

	public String fetchAttachmentDownloadUrl(String attachmentId) throws WebException {
		return client.fetchAttachmentDownloadUrl(token, attachmentId);
	}

}
