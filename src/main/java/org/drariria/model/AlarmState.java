package org.drariria.model;

import java.io.Serializable;

/**
 * The member's answer to an alarm. The name is what the server and the database store; a final
 * state ends the ringing.
 */
public class AlarmState implements Serializable {
    /**
     * Only ACCEPTED and REJECTED are final.
     */
    public static final AlarmState ALARMED = new AlarmState(1, "ALARMED", false);
    public static final AlarmState ACCEPTED = new AlarmState(2, "ACCEPTED", true);
    public static final AlarmState REJECTED = new AlarmState(3, "REJECTED", true);

    private final int id;
    private final String name;
    private final boolean isFinal;

    /**
     * The constructor is private, so these three constants are the only instances; readResolve
     * maps deserialized copies back onto them.
     */
    private AlarmState(int id, String name, boolean isFinal) {
        this.id = id;
        this.name = name;
        this.isFinal = isFinal;
    }

    /**
     * A null or unknown name gives ALARMED.
     */
    public static AlarmState create(String name) {
        // The comparison starts from the constant, so a null name falls through to ALARMED without
        // an exception.
        if (ACCEPTED.name.equals(name)) return ACCEPTED;
        if (REJECTED.name.equals(name)) return REJECTED;
        return ALARMED;
    }

    // Deserialized states become the shared constants again.
    private Object readResolve() { return create(name); }

    public int getId() { return id; }

    public String getName() { return name; }

    public boolean isFinal() { return isFinal; }
}
