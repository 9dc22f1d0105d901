/*
 * Realm-persisted record of one organization a User belongs to, keyed by a string id, holding a
 * name, a list of AlarmGroupMembership rows and five permission flags. The snake_case fields are
 * the stored columns and are reached only through camelCase accessors.
 */
package org.drariria.model.db;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class Organization extends RealmObject {
    /**
     * String primary key. MigrateUser fills it with the decimal text of the old fire department's
     * integer id, so lookups must use that text form.
     */
    @PrimaryKey
    private String id;
    private String name;
    private RealmList<AlarmGroupMembership> alarmgroups;
    /**
     * All five flags are primitive booleans. A row created without setting them, as MigrateUser
     * creates it, therefore reads false for every permission.
     */
    private boolean is_alarm_manager;
    private boolean is_staff_manager;
    private boolean is_alarmstatus_viewer;
    private boolean is_allowed_sms_receiver;
    private boolean is_alarmdetail_viewer;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public RealmList<AlarmGroupMembership> getAlarmgroups() {
        return alarmgroups;
    }

    public void setAlarmgroups(RealmList<AlarmGroupMembership> alarmgroups) {
        this.alarmgroups = alarmgroups;
    }

    public boolean isAlarmManager() {
        return is_alarm_manager;
    }

    public void setAlarmManager(boolean alarm_manager) {
        is_alarm_manager = alarm_manager;
    }

    public boolean isStaffManager() {
        return is_staff_manager;
    }

    public void setStaffManager(boolean staff_manager) {
        is_staff_manager = staff_manager;
    }

    public boolean isAlarmstatusViewer() {
        return is_alarmstatus_viewer;
    }

    public void setAlarmstatusViewer(boolean alarmstatus_viewer) {
        is_alarmstatus_viewer = alarmstatus_viewer;
    }

    public boolean isAllowedSmsReceiver() {
        return is_allowed_sms_receiver;
    }

    public void setAllowedSmsReceiver(boolean allowed_sms_receiver) {
        is_allowed_sms_receiver = allowed_sms_receiver;
    }

    public boolean isAlarmdetailViewer() {
        return is_alarmdetail_viewer;
    }

    public void setAlarmdetailViewer(boolean alarmdetail_viewer) {
        is_alarmdetail_viewer = alarmdetail_viewer;
    }
}
