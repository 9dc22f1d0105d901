// Stand-in for Realm (io.realm): in-memory store, only the members this app calls.
package io.realm;

public interface RealmMigration {
    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
