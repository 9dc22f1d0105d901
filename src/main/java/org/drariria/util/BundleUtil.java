/*
 * Builds Alarm objects from push payload fields given either as a Map or as a Bundle, reading the
 * same keys from both. containsAll checks a bundle for required keys.
 */
package org.drariria.util;

import android.os.Bundle;

import java.util.Map;

import org.drariria.model.db.Alarm;

public class BundleUtil 
{
	public static boolean containsAll(Bundle bundle, String... keys)
	{
		// A null bundle fails the check; a non-null bundle with no keys requested passes.
		if(bundle == null) return false;
		for(String key : keys) if(!bundle.containsKey(key)) return false;
		return true;
	}

	public static Alarm createAlarmFromMap(Map<String, String> map)
	{
		Alarm alarm = new Alarm();

		alarm.setOperationId(map.get("operation_id"));
		alarm.setDepartmentId(map.get("department_id"));
		alarm.setAlarmed(DateUtil.parse(map.get("alarmed")));
		alarm.setTitle(map.get("title"));
		alarm.setText(map.get("text"));

		// Flags are set only when the key is present; after lowercasing, "TRUE" gives true and any
		// other text gives false, while a present key with a null value throws.
		if(map.containsKey("is_alarm_status_viewer"))
			alarm.setIsAlarmstatusViewer(Boolean.parseBoolean(map.get("is_alarm_status_viewer").toLowerCase()));

		if(map.containsKey("is_info"))
			alarm.setIsInfo(Boolean.parseBoolean(map.get("is_info").toLowerCase()));

		return alarm;
	}

	public static Alarm createAlarm(Bundle bundle)
	{
		Alarm alarm = new Alarm();

		alarm.setOperationId(bundle.getString("operation_id"));
		alarm.setDepartmentId(bundle.getString("department_id"));
		alarm.setAlarmed(DateUtil.parse(bundle.getString("alarmed")));
		alarm.setTitle(bundle.getString("title"));
		alarm.setText(bundle.getString("text"));
		
		if(bundle.containsKey("is_alarm_status_viewer"))
			alarm.setIsAlarmstatusViewer(Boolean.parseBoolean(bundle.getString("is_alarm_status_viewer").toLowerCase()));

        // Same rule as the map version: an absent key leaves the alarm's default flag.
        if(bundle.containsKey("is_info"))
            alarm.setIsInfo(Boolean.parseBoolean(bundle.getString("is_info").toLowerCase()));

		return alarm;
	}
}
