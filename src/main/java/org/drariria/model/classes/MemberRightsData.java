/*
 * Holds a member's five role flags as a mutable bean, unlike the final data classes beside it.
 */
package org.drariria.model.classes;

/**
 * The role flags of one member in one organization.
 */
public class MemberRightsData {
    /**
     * There is no constructor, so each flag starts false until its setter runs; a member with no
     * rights set therefore has none.
     */
    private boolean isAlarmManager;
    private boolean isStaffManager;
    private boolean isAlarmstatusViewer;
    private boolean isAllowedSmsReceiver;
    private boolean isAlarmdetailViewer;

    public boolean isAlarmManager() { return isAlarmManager; }

    public void setAlarmManager(boolean alarmManager) { isAlarmManager = alarmManager; }

    public boolean isStaffManager() { return isStaffManager; }

    public void setStaffManager(boolean staffManager) { isStaffManager = staffManager; }

    /**
     * The capitalisation of "Alarmstatus" here differs from isAlarmStatusViewer in the serialized
     * model, so both names have to be kept in mind when copying between them.
     */
    public boolean isAlarmstatusViewer() { return isAlarmstatusViewer; }

    public void setAlarmstatusViewer(boolean alarmstatusViewer) { isAlarmstatusViewer = alarmstatusViewer; }

    public boolean isAllowedSmsReceiver() { return isAllowedSmsReceiver; }

    public void setAllowedSmsReceiver(boolean allowedSmsReceiver) { isAllowedSmsReceiver = allowedSmsReceiver; }

    public boolean isAlarmdetailViewer() { return isAlarmdetailViewer; }

    public void setAlarmdetailViewer(boolean alarmdetailViewer) { isAlarmdetailViewer = alarmdetailViewer; }
}
