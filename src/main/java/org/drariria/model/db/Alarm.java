/*
 * Stores an operation in the Realm database with its texts, the member's answer, an info flag and
 * its related key/value pairs, alarmed members and alarm groups. Realm persists every field, so
 * adding or renaming one needs a matching step in the schema migration.
 */
package org.drariria.model.db;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Date;

/**
 * An operation as the member received it; state is the member's own answer (an AlarmState name).
 */
public class Alarm extends RealmObject {
    /**
     * Realm keeps at most one row per operationId, so storing an operation again with the same id
     * hits the existing row instead of adding a second one.
     */
    @PrimaryKey
    private String operationId;
    /**
     * There is no link to an organization object, only its id as a string.
     */
    private String departmentId;
    private Date alarmed;
    private String title;
    private String text;
    /**
     * Kept as the plain name so Realm can store it; read it back with AlarmState.create, which
     * maps null or unknown names to ALARMED.
     */
    private String state;
    private boolean isAlarmstatusViewer;
    /**
     * Stored beside state; nothing in this class ties the two together.
     */
    private boolean isInfo;
    /**
     * The three lists start empty rather than null, so a new unmanaged Alarm can be filled with
     * add() straight away.
     */
    private RealmList<KeyValuePair> additionalValues = new RealmList<>();
    private RealmList<AlarmedUser> alarmedUsers = new RealmList<>();
    private RealmList<AlarmGroup> alarmGroups = new RealmList<>();
    // The address and attachments that AlarmAppMigration gives the schema (versions 7 and 10).
    private Boolean hasAddress;
    /**
     * Street, house number, city, zip, country and both coordinates are all stored as strings,
     * with no number or format checks made here.
     */
    private String street;
    private String house_nr;
    private String city;
    private String zip;
    private String country;
    /**
     * Latitude and longitude are kept as text, so a caller must parse them and handle a null or
     * badly formed value.
     */
    private String geo_lat;
    private String geo_lon;
    /**
     * Starts empty, like the other lists.
     */
    private RealmList<Attachment> attachments = new RealmList<>();

    public String getOperationId() { return operationId; }

    public void setOperationId(String operationId) { this.operationId = operationId; }

    public String getDepartmentId() { return departmentId; }

    public void setDepartmentId(String departmentId) { this.departmentId = departmentId; }

    public Date getAlarmed() { return alarmed; }

    public void setAlarmed(Date alarmed) { this.alarmed = alarmed; }

    public String getTitle() { return title; }

    public void setTitle(String title) { this.title = title; }

    public String getText() { return text; }

    public void setText(String text) { this.text = text; }

    public String getState() { return state; }

    public void setState(String state) { this.state = state; }

    public boolean getIsAlarmstatusViewer() { return isAlarmstatusViewer; }

    public void setIsAlarmstatusViewer(boolean isAlarmstatusViewer) { this.isAlarmstatusViewer = isAlarmstatusViewer; }

    public boolean getIsInfo() { return isInfo; }

    public void setIsInfo(boolean isInfo) { this.isInfo = isInfo; }

    public RealmList<KeyValuePair> getAdditionalValues() { return additionalValues; }

    public void setAdditionalValues(RealmList<KeyValuePair> additionalValues) { this.additionalValues = additionalValues; }

    public RealmList<AlarmedUser> getAlarmedUsers() { return alarmedUsers; }

    /**
     * Replacing the list swaps the whole relation; the AlarmedUser rows themselves keep their own
     * primary keys.
     */
    public void setAlarmedUsers(RealmList<AlarmedUser> alarmedUsers) { this.alarmedUsers = alarmedUsers; }

    public RealmList<AlarmGroup> getAlarmGroups() { return alarmGroups; }

    public void setAlarmGroups(RealmList<AlarmGroup> alarmGroups) { this.alarmGroups = alarmGroups; }
}
