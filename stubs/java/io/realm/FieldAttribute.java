// Stand-in for Realm (io.realm): in-memory store, only the members this app calls.
package io.realm;

public enum FieldAttribute {
    PRIMARY_KEY, INDEXED, REQUIRED
}
