/*
 * Holds one operation as the earlier app version serialized it: the operation id, the time it was
 * alarmed, title and text, the member's own answer, a status-viewer flag, extra key/value data and
 * the members alarmed with it. AlarmStore rebuilds lists of these from its file, so the field
 * layout has to stay readable by ObjectInputStream.
 */
package org.drariria.model;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * All fields are final, but the map and the list are kept exactly as passed and not copied, so
 * whoever built them can still change them.
 */
public class Alarm implements Serializable {
    private final String operationId;
    private final Date alarmed;
    private final String title;
    private final String text;
    /**
     * AlarmState.readResolve turns a deserialized state back into one of the shared constants, so
     * this value can be compared with == against ALARMED, ACCEPTED or REJECTED.
     */
    private final AlarmState state;
    private final boolean isAlarmStatusViewer;
    private final Map<String, String> additionalValues;
    private final List<AlarmedUser> alarmedUsers;

    public Alarm(String operationId, Date alarmed, String title, String text, AlarmState state,
            boolean isAlarmStatusViewer, Map<String, String> additionalValues, List<AlarmedUser> alarmedUsers) {
        this.operationId = operationId;
        this.alarmed = alarmed;
        this.title = title;
        this.text = text;
        this.state = state;
        this.isAlarmStatusViewer = isAlarmStatusViewer;
        this.additionalValues = additionalValues;
        this.alarmedUsers = alarmedUsers;
    }

    public String getOperationId() { return operationId; }

    public Date getAlarmed() { return alarmed; }

    public String getTitle() { return title; }

    public String getText() { return text; }

    public AlarmState getState() { return state; }

    public boolean isAlarmStatusViewer() { return isAlarmStatusViewer; }

    public Map<String, String> getAdditionalValues() { return additionalValues; }

    public List<AlarmedUser> getAlarmedUsers() { return alarmedUsers; }
}
