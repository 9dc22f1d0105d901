// Stand-in for Realm (io.realm): in-memory store, only the members this app calls.
package io.realm;

public abstract class RealmObject {
    /**
     * An object not in the store is ignored here, while Realm throws for an unmanaged object.
     */
    public final void deleteFromRealm() {
        Realm.remove(this);
    }
}
