/*
 * Stores one member's answer to one operation in Realm, with the member's name, the state name,
 * the time of the answer and the member's functions.
 */
package org.drariria.model.db;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Date;

/**
 * One member alarmed for one operation; id is "memberId:operationId".
 */
public class AlarmedUser extends RealmObject {
    /**
     * Realm keeps one row per key; because the key pairs member and operation, the same member in
     * two operations gives two rows.
     */
    @PrimaryKey
    private String id;
    /**
     * memberId and operationId repeat the two halves of id, so when either changes, id has to be
     * rebuilt to match them.
     */
    private String memberId;
    private String operationId;
    private String firstName;
    private String lastName;
    /**
     * The AlarmState name as text, read back through AlarmState.create, which turns null into
     * ALARMED.
     */
    private String state;
    /**
     * Can be null, for example while state is still ALARMED and no answer has been given.
     */
    private Date acknowledgeDate;
    /**
     * Starts empty so functions can be added to a new unmanaged object without a null check.
     */
    private RealmList<FunctionGroup> functionGroups = new RealmList<>();

    public String getId() { return id; }

    public void setId(String id) { this.id = id; }

    public String getMemberId() { return memberId; }

    public void setMemberId(String memberId) { this.memberId = memberId; }

    public String getOperationId() { return operationId; }

    public void setOperationId(String operationId) { this.operationId = operationId; }

    public String getFirstName() { return firstName; }

    public void setFirstName(String firstName) { this.firstName = firstName; }

    public String getLastName() { return lastName; }

    public void setLastName(String lastName) { this.lastName = lastName; }

    public String getState() { return state; }

    public void setState(String state) { this.state = state; }

    public Date getAcknowledgeDate() { return acknowledgeDate; }

    public void setAcknowledgeDate(Date acknowledgeDate) { this.acknowledgeDate = acknowledgeDate; }

    public RealmList<FunctionGroup> getFunctionGroups() { return functionGroups; }

    public void setFunctionGroups(RealmList<FunctionGroup> functionGroups) { this.functionGroups = functionGroups; }
}
