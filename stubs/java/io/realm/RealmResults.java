// Stand-in for Realm (io.realm): in-memory store, only the members this app calls.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class RealmResults<E extends RealmObject> extends ArrayList<E> {
    RealmResults() {
    }

    public RealmResults<E> sort(String fieldName, final Sort sortOrder) {
        if (isEmpty()) return new RealmResults<E>();
        final Field field = Realm.field(get(0).getClass(), fieldName);
        RealmResults<E> sorted = new RealmResults<E>();
        sorted.addAll(this);
        Collections.sort(sorted, new Comparator<E>() {
            @Override
            @SuppressWarnings("unchecked")
            public int compare(E a, E b) {
                Comparable<Object> x = (Comparable<Object>) Realm.get(field, a);
                Object y = Realm.get(field, b);
                int result = x == null ? (y == null ? 0 : -1) : (y == null ? 1 : x.compareTo(y));
                return sortOrder == Sort.ASCENDING ? result : -result;
            }
        });
        return sorted;
    }

    public boolean deleteAllFromRealm() {
        // No transaction check; Realm throws IllegalStateException outside a write transaction.
        for (E object : this) object.deleteFromRealm();
        boolean deleted = !isEmpty();
        clear();
        return deleted;
    }
}
