// Stand-in for Realm (io.realm): in-memory store, only the members this app calls.
package io.realm;

import android.content.Context;

import io.realm.annotations.PrimaryKey;
import io.realm.exceptions.RealmPrimaryKeyConstraintException;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public class Realm {
    static final Map<Class<?>, List<RealmObject>> STORE = new HashMap<Class<?>, List<RealmObject>>();
    private static Context context;
    private static RealmConfiguration defaultConfiguration;

    private Map<Class<?>, List<RealmObject>> snapshotLists;
    private Map<RealmObject, Object[]> snapshotValues;

    public interface Transaction {
        void execute(Realm realm);
    }

    /** A new application context (e.g. a new test's app) starts with an empty store, like a fresh data dir. */
    public static void init(Context ctx) {
        synchronized (STORE) {
            // A new application context clears all stored objects, unlike Realm.init, which leaves
            // the database file as it is.
            if (context != ctx.getApplicationContext()) STORE.clear();
            context = ctx.getApplicationContext();
        }
    }

    public static void setDefaultConfiguration(RealmConfiguration configuration) {
        defaultConfiguration = configuration;
    }

    public static RealmConfiguration getDefaultConfiguration() {
        return defaultConfiguration;
    }

    public static Realm getDefaultInstance() {
        // The default configuration is ignored here, so no schema version check or migration runs,
        // unlike Realm.
        return new Realm();
    }

    public void beginTransaction() {
        synchronized (STORE) {
            // Calling this again inside a transaction just takes a fresh snapshot; Realm throws
            // IllegalStateException for nested transactions.
            snapshotLists = new HashMap<Class<?>, List<RealmObject>>();
            snapshotValues = new IdentityHashMap<RealmObject, Object[]>();
            for (Map.Entry<Class<?>, List<RealmObject>> e : STORE.entrySet()) {
                snapshotLists.put(e.getKey(), new ArrayList<RealmObject>(e.getValue()));
                for (RealmObject o : e.getValue()) {
                    List<Field> fields = fields(o.getClass());
                    Object[] values = new Object[fields.size() * 2];
                    for (int i = 0; i < fields.size(); i++) {
                        values[2 * i] = get(fields.get(i), o);
                        if (values[2 * i] instanceof List) values[2 * i + 1] = new ArrayList<Object>((List<?>) values[2 * i]);
                    }
                    snapshotValues.put(o, values);
                }
            }
        }
    }

    public void commitTransaction() {
        if (!isInTransaction()) throw new IllegalStateException("Not in a transaction.");
        snapshotLists = null;
        snapshotValues = null;
    }

    @SuppressWarnings("unchecked")
    public void cancelTransaction() {
        if (!isInTransaction()) throw new IllegalStateException("Not in a transaction.");
        synchronized (STORE) {
            STORE.clear();
            STORE.putAll(snapshotLists);
            for (Map.Entry<RealmObject, Object[]> e : snapshotValues.entrySet()) {
                List<Field> fields = fields(e.getKey().getClass());
                Object[] values = e.getValue();
                for (int i = 0; i < fields.size(); i++) {
                    set(fields.get(i), e.getKey(), values[2 * i]);
                    if (values[2 * i + 1] != null) {
                        List<Object> list = (List<Object>) values[2 * i];
                        list.clear();
                        list.addAll((List<Object>) values[2 * i + 1]);
                    }
                }
            }
        }
        snapshotLists = null;
        snapshotValues = null;
    }

    public boolean isInTransaction() {
        return snapshotLists != null;
    }

    public void executeTransaction(Transaction transaction) {
        beginTransaction();
        try {
            transaction.execute(this);
            commitTransaction();
        } catch (Throwable e) {
            if (isInTransaction()) cancelTransaction();
            throw e;
        }
    }

    public void close() {
        if (isInTransaction()) cancelTransaction();
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<E>(clazz);
    }

    public <E extends RealmObject> E createObject(Class<E> clazz) {
        try {
            // No write-transaction check and no primary-key check happen here; Realm throws when
            // called outside a transaction or for a class that has a primary key.
            Constructor<E> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            E object = constructor.newInstance();
            synchronized (STORE) {
                list(clazz).add(object);
            }
            return object;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot create " + clazz.getName(), e);
        }
    }

    public <E extends RealmObject> E createObject(Class<E> clazz, Object primaryKeyValue) {
        Field pk = primaryKey(clazz);
        if (pk == null) throw new IllegalArgumentException(clazz.getSimpleName() + " has no primary key.");
        synchronized (STORE) {
            if (find(clazz, pk, primaryKeyValue) != null) throw duplicate(clazz, primaryKeyValue);
            E object = createObject(clazz);
            set(pk, object, primaryKeyValue);
            return object;
        }
    }

    public <E extends RealmObject> E copyToRealm(E object) {
        synchronized (STORE) {
            return copy(object, false, new IdentityHashMap<Object, Object>());
        }
    }

    public <E extends RealmObject> List<E> copyToRealm(Iterable<E> objects) {
        List<E> result = new ArrayList<E>();
        for (E object : objects) result.add(copyToRealm(object));
        return result;
    }

    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        if (primaryKey(object.getClass()) == null) throw new IllegalArgumentException(object.getClass().getSimpleName() + " has no primary key.");
        synchronized (STORE) {
            return copy(object, true, new IdentityHashMap<Object, Object>());
        }
    }

    public <E extends RealmObject> List<E> copyToRealmOrUpdate(Iterable<E> objects) {
        List<E> result = new ArrayList<E>();
        for (E object : objects) result.add(copyToRealmOrUpdate(object));
        return result;
    }

    public void deleteAll() {
        synchronized (STORE) {
            // Works outside a transaction too; Realm throws IllegalStateException there.
            STORE.clear();
        }
    }

    @SuppressWarnings("unchecked")
    private <E> E copy(E object, boolean update, Map<Object, Object> done) {
        if (done.containsKey(object)) return (E) done.get(object);
        List<RealmObject> list = list(object.getClass());
        if (indexOf(list, object) >= 0) return object;
        E target = object;
        Field pk = primaryKey(object.getClass());
        if (pk != null) {
            Object key = get(pk, object);
            E existing = (E) find(object.getClass(), pk, key);
            if (existing != null && !update) throw duplicate(object.getClass(), key);
            if (existing != null) target = existing;
        }
        done.put(object, target);
        // The caller's own object is stored and returned, while Realm returns a separate managed
        // copy and leaves the argument unmanaged.
        if (target == object) list.add((RealmObject) object);
        for (Field f : fields(object.getClass())) {
            Object value = get(f, object);
            if (value instanceof RealmObject) {
                value = copy(value, update, done);
            } else if (value instanceof RealmList) {
                RealmList<Object> managed = new RealmList<Object>();
                for (Object o : (List<?>) value) managed.add(o instanceof RealmObject ? copy(o, update, done) : o);
                value = managed;
            }
            set(f, target, value);
        }
        return target;
    }

    static void remove(RealmObject object) {
        synchronized (STORE) {
            List<RealmObject> list = list(object.getClass());
            int index = indexOf(list, object);
            if (index >= 0) list.remove(index);
        }
    }

    static List<RealmObject> list(Class<?> clazz) {
        List<RealmObject> list = STORE.get(clazz);
        if (list == null) {
            list = new ArrayList<RealmObject>();
            STORE.put(clazz, list);
        }
        return list;
    }

    private static int indexOf(List<RealmObject> list, Object object) {
        for (int i = 0; i < list.size(); i++) if (list.get(i) == object) return i;
        return -1;
    }

    private static RealmObject find(Class<?> clazz, Field field, Object value) {
        for (RealmObject o : list(clazz)) {
            Object v = get(field, o);
            if (v == null ? value == null : v.equals(value)) return o;
        }
        return null;
    }

    private static RuntimeException duplicate(Class<?> clazz, Object key) {
        return new RealmPrimaryKeyConstraintException("Primary key value already exists: " + key + " (" + clazz.getSimpleName() + ")");
    }

    static List<Field> fields(Class<?> clazz) {
        List<Field> fields = new ArrayList<Field>();
        for (Class<?> c = clazz; c != null && c != RealmObject.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) || Modifier.isTransient(f.getModifiers()) || f.isSynthetic()) continue;
                f.setAccessible(true);
                fields.add(f);
            }
        }
        return fields;
    }

    static Field field(Class<?> clazz, String name) {
        for (Field f : fields(clazz)) if (f.getName().equals(name)) return f;
        throw new IllegalArgumentException("Field '" + name + "' does not exist in " + clazz.getSimpleName());
    }

    private static Field primaryKey(Class<?> clazz) {
        for (Field f : fields(clazz)) if (f.isAnnotationPresent(PrimaryKey.class)) return f;
        return null;
    }

    static Object get(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void set(Field field, Object object, Object value) {
        try {
            field.set(object, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
