/*
 * Realm helpers that look up push registrations by platform and alarms by operation id. The
 * counting and deleting helpers open a default Realm instance and close it themselves.
 * getPushServiceRegistration, getAlarm and updateAlarm return live Realm objects and leave their
 * instance open, so those objects stay readable on the calling thread.
 */
package org.drariria.util;

import io.realm.Realm;
import io.realm.RealmResults;

import org.drariria.model.db.Alarm;
import org.drariria.model.db.PushServiceRegistration;
import org.drariria.web.json.JsonUtil;
import org.json.JSONObject;

public class DbUtil {


    // ========================================================
    // PushServiceRegistration ================================
    // ========================================================

    public static PushServiceRegistration getPushServiceRegistration(String platform)
    {
        RealmResults<PushServiceRegistration> registrations = Realm.getDefaultInstance().where(PushServiceRegistration.class).equalTo("platform", platform).findAll();
        // With several records for one platform, the first result is returned.
        if(registrations.size() == 0) return null;
        else return registrations.get(0);
    }

    public static void deletePushServiceRegistration(String platform)
    {
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        RealmResults<PushServiceRegistration> result = realm.where(PushServiceRegistration.class).equalTo("platform", platform).findAll();
        // Removes every record for the platform, not only the first.
        result.deleteAllFromRealm();
        realm.commitTransaction();
        realm.close();
    }

    // ========================================================
    // Alarm  =================================================
    // ========================================================

    public static boolean isNewAlarm(String operationId)
    {
        // IS NEW if alarm does not exist
        Realm realm = Realm.getDefaultInstance();
        // Always the opposite of doesAlarmExist for the same id.
        boolean isNew = realm.where(Alarm.class).equalTo("operationId", operationId).count() == 0;
        realm.close();
        return isNew;
    }

    public static boolean doesAlarmExist(String operationId)
    {
        Realm realm = Realm.getDefaultInstance();
        boolean exists = realm.where(Alarm.class).equalTo("operationId", operationId).count() > 0;
        realm.close();
        return exists;
    }

    public static Alarm getAlarm(String operationId)
    {
        return Realm.getDefaultInstance().where(Alarm.class).equalTo("operationId", operationId).findFirst();
    }

    public static boolean areAlarmsEqual(Alarm alarmA, Alarm alarmB)
    {
        if(alarmA == null && alarmB != null) return false;
        if(alarmB == null && alarmA != null) return false;
        // Two nulls count as equal, and one null never equals a non-null alarm.
        if(alarmA == null && alarmB == null) return true;
        JSONObject json1 = JsonUtil.alarmToJson(alarmA);
        JSONObject json2 = JsonUtil.alarmToJson(alarmB);
        LogEx.info("Current alarm: " + json1.toString());
        LogEx.info("New alarm: " + json2.toString());
        // Alarms are equal when their JSON strings match, so fields that alarmToJson leaves out
        // never affect the result.
        return json1.toString().equals(json2.toString());
    }

    public static Alarm updateAlarm(Alarm alarm)
    {
        alarm.getOperationId();
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        // The passed object is not attached; callers must use the returned managed copy to see
        // later changes.
        Alarm updatedAlarm = realm.copyToRealmOrUpdate(alarm);
        realm.commitTransaction();
        return updatedAlarm;
    }
}
