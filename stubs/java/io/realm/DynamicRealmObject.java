// Stand-in for Realm (io.realm): in-memory store, only the members this app calls.
package io.realm;

import java.util.HashMap;
import java.util.Map;

public class DynamicRealmObject {
    private final RealmObjectSchema schema;
    final Map<String, Object> values = new HashMap<String, Object>();

    DynamicRealmObject(RealmObjectSchema schema) {
        this.schema = schema;
    }

    public void setBoolean(String fieldName, boolean value) {
        values.put(checked(fieldName), value);
    }

    public boolean getBoolean(String fieldName) {
        // An unset field unboxes null and throws here; Realm gives a stored default such as false.
        return (Boolean) values.get(checked(fieldName));
    }

    public void setString(String fieldName, String value) {
        values.put(checked(fieldName), value);
    }

    public String getString(String fieldName) {
        return (String) values.get(checked(fieldName));
    }

    private String checked(String fieldName) {
        if (!schema.hasField(fieldName)) throw new IllegalArgumentException("Field not found in '" + schema.getClassName() + "': " + fieldName);
        return fieldName;
    }
}
