// Stand-in for Realm (io.realm): in-memory store, only the members this app calls.
package io.realm;

import java.util.ArrayList;

public class RealmList<E> extends ArrayList<E> {
}
