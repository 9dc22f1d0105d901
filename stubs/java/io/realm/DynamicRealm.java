// Stand-in for Realm (io.realm): in-memory store, only the members this app calls.
package io.realm;

import java.util.ArrayList;
import java.util.List;

public class DynamicRealm {
    private final RealmSchema schema = new RealmSchema();
    private long version;

    private DynamicRealm(long version) {
        this.version = version;
    }

    /** A new, empty database at the configuration's schema version. */
    public static DynamicRealm getInstance(RealmConfiguration configuration) {
        // Each call gives a new, empty store, unlike Realm, which opens the persisted database
        // file for that configuration.
        return new DynamicRealm(configuration.getSchemaVersion());
    }

    public RealmSchema getSchema() {
        return schema;
    }

    public long getVersion() {
        return version;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    public DynamicRealmObject createObject(String className) {
        DynamicRealmObject object = new DynamicRealmObject(existing(className));
        existing(className).objects.add(object);
        return object;
    }

    public List<DynamicRealmObject> findAll(String className) {
        return new ArrayList<DynamicRealmObject>(existing(className).objects);
    }

    private RealmObjectSchema existing(String className) {
        RealmObjectSchema objectSchema = schema.get(className);
        if (objectSchema == null) throw new IllegalArgumentException("Class does not exist: " + className);
        return objectSchema;
    }
}
