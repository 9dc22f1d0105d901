// Stand-in for Realm (io.realm): in-memory store, only the members this app calls.
package io.realm;

public enum Sort {
    ASCENDING, DESCENDING
}
