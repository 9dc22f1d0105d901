/*
 * Holds the string action names used to start, cancel and finish position tracking and to update
 * the alarm status.
 */
package org.drariria;

public class Actions {
    public static String START_TRACKING         = "org.drariria.actions.position_service.start_tracking";
    public static String CANCEL_TRACKING        = "org.drariria.actions.position_service.cancel_tracking";
    public static String FINISHED_TRACKING      = "org.drariria.actions.position_service.reached";
    public static String UPDATE_ALARM_STATUS    = "org.drariria.actions.update_alarm_status";
}
