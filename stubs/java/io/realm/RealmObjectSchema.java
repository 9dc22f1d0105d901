// Stand-in for Realm (io.realm): in-memory store, only the members this app calls.
package io.realm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RealmObjectSchema {
    private final String className;
    private final Map<String, Object> fieldTypes = new LinkedHashMap<String, Object>();
    private String primaryKey;
    final List<DynamicRealmObject> objects = new ArrayList<DynamicRealmObject>();

    public interface Function {
        void apply(DynamicRealmObject obj);
    }

    RealmObjectSchema(String className) {
        this.className = className;
    }

    public String getClassName() {
        return className;
    }

    public RealmObjectSchema addField(String fieldName, Class<?> fieldType, FieldAttribute... attributes) {
        add(fieldName, fieldType);
        // Other attributes are dropped; only the primary key name is kept, with no uniqueness
        // check over existing objects.
        if (Arrays.asList(attributes).contains(FieldAttribute.PRIMARY_KEY)) primaryKey = fieldName;
        return this;
    }

    public RealmObjectSchema addRealmListField(String fieldName, RealmObjectSchema objectSchema) {
        add(fieldName, objectSchema);
        return this;
    }

    private void add(String fieldName, Object type) {
        if (hasField(fieldName)) throw new IllegalStateException("Field already exists in '" + className + "': " + fieldName);
        // Existing objects get no value for the new field here; Realm fills in a default for each
        // of them.
        fieldTypes.put(fieldName, type);
    }

    public RealmObjectSchema removeField(String fieldName) {
        if (!hasField(fieldName)) throw new IllegalStateException(fieldName + " does not exist.");
        fieldTypes.remove(fieldName);
        if (fieldName.equals(primaryKey)) primaryKey = null;
        for (DynamicRealmObject o : objects) o.values.remove(fieldName);
        return this;
    }

    public boolean hasField(String fieldName) {
        return fieldTypes.containsKey(fieldName);
    }

    public Set<String> getFieldNames() {
        return fieldTypes.keySet();
    }

    public boolean hasPrimaryKey() {
        return primaryKey != null;
    }

    public String getPrimaryKey() {
        if (primaryKey == null) throw new IllegalStateException(className + " does not have a primary key.");
        return primaryKey;
    }

    public RealmObjectSchema transform(Function function) {
        for (DynamicRealmObject o : new ArrayList<DynamicRealmObject>(objects)) function.apply(o);
        return this;
    }
}
