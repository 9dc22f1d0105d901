/*
 * Holds a function group row for the member-editing screens.
 */
package org.drariria.model.classes;

/**
 * A function group and whether the member holds it.
 */
public class MemberFunctionGroupData {
    private final String name;
    private final String id;
    /**
     * A boxed Boolean, so null means the server sent no value; test it before unboxing to avoid a
     * NullPointerException.
     */
    private final Boolean is_member;

    public MemberFunctionGroupData(String name, String id, Boolean is_member) {
        this.name = name;
        this.id = id;
        this.is_member = is_member;
    }

    public String getName() { return name; }

    public String getId() { return id; }

    public Boolean getIs_member() { return is_member; }
}
