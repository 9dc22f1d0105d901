/*
 * Holds the serializable record of one member's answer to one operation, nested in the earlier
 * version's Alarm and read back by AlarmStore with it.
 */
package org.drariria.model;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * One member alarmed for one operation; id is the member id.
 */
public class AlarmedUser implements Serializable {
    private final String id;
    /**
     * This repeats the operation id of the enclosing Alarm, so the record can still be matched to
     * its operation when taken out of that list.
     */
    private final String operationId;
    private final String firstName;
    private final String lastName;
    /**
     * A final state here (ACCEPTED or REJECTED) means the member has answered; ALARMED means the
     * alarm is still open for them.
     */
    private final AlarmState alarmState;
    private final Date acknowledgeDate;
    /**
     * The list is kept as passed, not copied; each FunctionGroup in it must itself be serializable
     * for the whole Alarm to be read back.
     */
    private final List<FunctionGroup> functionGroups;

    public AlarmedUser(String id, String operationId, String firstName, String lastName, AlarmState alarmState,
            Date acknowledgeDate, List<FunctionGroup> functionGroups) {
        this.id = id;
        this.operationId = operationId;
        this.firstName = firstName;
        this.lastName = lastName;
        this.alarmState = alarmState;
        this.acknowledgeDate = acknowledgeDate;
        this.functionGroups = functionGroups;
    }

    public String getId() { return id; }

    public String getOperationId() { return operationId; }

    public String getFirstName() { return firstName; }

    public String getLastName() { return lastName; }

    public AlarmState getAlarmState() { return alarmState; }

    public Date getAcknowledgeDate() { return acknowledgeDate; }

    public List<FunctionGroup> getFunctionGroups() { return functionGroups; }
}
