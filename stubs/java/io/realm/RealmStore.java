/*
 * Part of the stand-in for Realm Java (the real library needs Android native code and a bytecode
 * transformer, so it cannot run on a JVM). Not a Realm class: the in-memory store behind one
 * RealmConfiguration name. It keeps one table (a list of stored objects) per RealmObject class,
 * reads and writes their fields by reflection (static, transient and @Ignore fields are not
 * stored), copies objects in (keyed by their @PrimaryKey field), deletes them (clearing links and
 * list entries that point at them) and runs one write transaction at a time, which a cancel rolls
 * back to the state it began with.
 */
package io.realm;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.locks.ReentrantLock;

import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.Required;

/**
 * Keeps one shared store per configuration name in the static STORES map. open() returns the
 * existing store or makes one, and counts each opening; release() undoes one count, and when the
 * count reaches zero for an inMemory store it unregisters the store and marks every row deleted. A
 * write transaction is begin(), which takes writeLock and captures a Snapshot of every table, row
 * field value and list content, followed by either commit(), which drops the snapshot, or
 * rollback(), which restores it; both release the lock. checkWrite() passes only on the thread
 * that holds the lock. Table reads and changes synchronize on the store, and reflected field lists
 * are cached per class in FIELDS.
 */
final class RealmStore {

    private static final HashMap<String, RealmStore> STORES = new HashMap<>();
    private static final HashMap<Class<?>, List<Field>> FIELDS = new HashMap<>();

    private final String name;
    private final boolean inMemory;
    private int openCount;
    private final ReentrantLock writeLock = new ReentrantLock();
    private final LinkedHashMap<Class<?>, ArrayList<RealmModel>> tables = new LinkedHashMap<>();
    // Non-null while a write transaction runs: the state a cancel goes back to.
    private Snapshot snapshot;

    private RealmStore(RealmConfiguration configuration) {
        this.name = configuration.getRealmFileName();
        this.inMemory = configuration.isInMemory();
    }

    static RealmStore open(RealmConfiguration configuration) {
        synchronized (STORES) {
            RealmStore store = STORES.get(configuration.getRealmFileName());
            if (store == null) {
                store = new RealmStore(configuration);
                STORES.put(store.name, store);
            }
            store.openCount++;
            return store;
        }
    }

    void release() {
        synchronized (STORES) {
            // A store that is not inMemory stays registered with its rows only until the process
            // ends, unlike Realm, which keeps such a realm in a file that outlives the process.
            if (--openCount > 0 || !inMemory) return;
            STORES.remove(name);
        }
        synchronized (this) {
            for (ArrayList<RealmModel> rows : tables.values()) {
                for (RealmModel row : rows) ((RealmObject) row).realmDeleted = true;
            }
            tables.clear();
        }
    }

    // ---- transactions ----

    void begin() {
        writeLock.lock();
        synchronized (this) {
            snapshot = new Snapshot();
        }
    }

    void commit() {
        synchronized (this) {
            snapshot = null;
        }
        writeLock.unlock();
    }

    void rollback() {
        synchronized (this) {
            snapshot.restore();
            snapshot = null;
        }
        writeLock.unlock();
    }

    void checkWrite() {
        if (!writeLock.isHeldByCurrentThread() || snapshot == null) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        }
    }

    // ---- rows ----

    synchronized <E> ArrayList<E> rows(Class<?> clazz) {
        ArrayList<E> res = new ArrayList<>();
        ArrayList<RealmModel> rows = tables.get(clazz);
        if (rows != null) {
            for (RealmModel row : rows) res.add(cast(row));
        }
        return res;
    }

    @SuppressWarnings("unchecked")
    private static <E> E cast(Object object) {
        return (E) object;
    }

    private ArrayList<RealmModel> table(Class<?> clazz) {
        ArrayList<RealmModel> rows = tables.get(clazz);
        if (rows == null) {
            rows = new ArrayList<>();
            tables.put(clazz, rows);
        }
        return rows;
    }

    private RealmModel findByKey(Class<?> clazz, Field primaryKey, Object key) {
        ArrayList<RealmModel> rows = tables.get(clazz);
        if (rows == null) return null;
        for (RealmModel row : rows) {
            if (sameValue(get(primaryKey, row), key)) return row;
        }
        return null;
    }

    /**
     * Copies an object, and the objects and lists it links to, into this store and returns the
     * stored copy. An object already stored here is returned as it is. When update is false a
     * primary key that is already stored throws; when true the stored object takes the new values.
     */
    synchronized <E extends RealmModel> E copy(E object, boolean update, IdentityHashMap<Object, Object> done) {
        if (object == null) return null;
        if (!(object instanceof RealmObject)) {
            // Classes that implement RealmModel without extending RealmObject are rejected here,
            // unlike Realm, which also stores such classes when they are annotated with
            // @RealmClass.
            throw new IllegalArgumentException("This Realm stand-in stores RealmObject subclasses only: " + object.getClass().getName());
        }
        RealmObject source = (RealmObject) object;
        if (source.realmStore == this) {
            if (source.realmDeleted) {
                throw new IllegalStateException("Object is no longer valid to operate on. Was it deleted by another thread?");
            }
            return object;
        }
        Object seen = done.get(object);
        if (seen != null) return cast(seen);

        Class<?> clazz = object.getClass();
        Field primaryKey = primaryKey(clazz);
        RealmObject target = null;
        if (primaryKey != null) {
            Object key = get(primaryKey, object);
            target = (RealmObject) findByKey(clazz, primaryKey, key);
            if (target != null && !update) {
                throw new IllegalArgumentException("Primary key value already exists: " + key + " in " + clazz.getSimpleName());
            }
        }
        if (target == null) {
            target = newInstance(clazz);
            target.realmStore = this;
            table(clazz).add(target);
        }
        done.put(object, target);

        for (Field field : fields(clazz)) {
            Object value = get(field, object);
            if (value == null && field.isAnnotationPresent(Required.class)) {
                throw new IllegalArgumentException("Field '" + field.getName() + "' of " + clazz.getSimpleName() + " does not support null values.");
            }
            if (value instanceof RealmModel) {
                value = copy((RealmModel) value, update, done);
            } else if (value instanceof RealmList) {
                value = copyList((RealmList<?>) value, get(field, target), elementClass(field), update, done);
            }
            set(field, target, value);
        }
        return cast(target);
    }

    private RealmList<Object> copyList(RealmList<?> source, Object current, Class<?> elementClass,
                                       boolean update, IdentityHashMap<Object, Object> done) {
        ArrayList<Object> items = new ArrayList<>(source);
        RealmList<Object> list = (current instanceof RealmList && ((RealmList<?>) current).realmStore == this)
                ? cast(current) : new RealmList<>();
        list.rawClear();
        list.manage(this, elementClass);
        for (Object item : items) {
            list.rawAdd(item instanceof RealmModel ? copy((RealmModel) item, update, done) : item);
        }
        return list;
    }

    /** Copies an object that is added to a stored list: by primary key when the class has one. */
    <E> E copyIn(E object) {
        if (!(object instanceof RealmModel)) return object;
        boolean update = primaryKey(object.getClass()) != null;
        return cast(copy((RealmModel) object, update, new IdentityHashMap<>()));
    }

    /** Removes a stored object and every link and list entry that points at it. */
    synchronized void delete(RealmObject object) {
        ArrayList<RealmModel> rows = tables.get(object.getClass());
        if (rows != null) rows.removeIf(row -> row == object);
        object.realmDeleted = true;
        for (ArrayList<RealmModel> table : tables.values()) {
            for (RealmModel row : table) {
                for (Field field : fields(row.getClass())) {
                    Object value = get(field, row);
                    if (value == object) {
                        set(field, row, null);
                    } else if (value instanceof RealmList) {
                        ((RealmList<?>) value).rawRemove(object);
                    }
                }
            }
        }
    }

    synchronized void deleteAll(Class<?> clazz) {
        ArrayList<RealmModel> rows = tables.get(clazz);
        if (rows == null) return;
        for (RealmModel row : new ArrayList<>(rows)) delete((RealmObject) row);
    }

    // ---- reflection ----

    /** The stored fields of a class: its own and inherited ones below RealmObject. */
    static List<Field> fields(Class<?> clazz) {
        synchronized (FIELDS) {
            List<Field> res = FIELDS.get(clazz);
            if (res == null) {
                res = new ArrayList<>();
                for (Class<?> c = clazz; c != null && c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
                    for (Field field : c.getDeclaredFields()) {
                        int modifiers = field.getModifiers();
                        if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || field.isSynthetic()
                                || field.isAnnotationPresent(Ignore.class)) {
                            continue;
                        }
                        field.setAccessible(true);
                        res.add(field);
                    }
                }
                FIELDS.put(clazz, res);
            }
            return res;
        }
    }

    static Field field(Class<?> clazz, String name) {
        for (Field field : fields(clazz)) {
            if (field.getName().equals(name)) return field;
        }
        throw new IllegalArgumentException(String.format("Invalid query: field '%s' not found in class '%s'.",
                name, clazz.getSimpleName()));
    }

    static Field primaryKey(Class<?> clazz) {
        for (Field field : fields(clazz)) {
            if (field.isAnnotationPresent(PrimaryKey.class)) return field;
        }
        return null;
    }

    private static Class<?> elementClass(Field field) {
        Type type = field.getGenericType();
        if (type instanceof ParameterizedType) {
            Type argument = ((ParameterizedType) type).getActualTypeArguments()[0];
            if (argument instanceof Class) return (Class<?>) argument;
        }
        return Object.class;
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

    private static RealmObject newInstance(Class<?> clazz) {
        try {
            // Any declared no-argument constructor is used, even a private one, because it is made
            // accessible first, unlike Realm, which requires a public no-argument constructor.
            Constructor<?> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            return (RealmObject) constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Class " + clazz.getName() + " must have a public no-argument constructor", e);
        }
    }

    /** Whole numbers compare by value whatever their boxed type; everything else by equals. */
    static boolean sameValue(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            if (isWhole(a) && isWhole(b)) return ((Number) a).longValue() == ((Number) b).longValue();
            return ((Number) a).doubleValue() == ((Number) b).doubleValue();
        }
        return Objects.equals(a, b);
    }

    private static boolean isWhole(Object number) {
        return number instanceof Long || number instanceof Integer || number instanceof Short || number instanceof Byte;
    }

    /** The stored state when a write transaction began. */
    private final class Snapshot {
        private final LinkedHashMap<Class<?>, ArrayList<RealmModel>> rows = new LinkedHashMap<>();
        private final IdentityHashMap<RealmModel, Object[]> values = new IdentityHashMap<>();
        private final IdentityHashMap<RealmList<?>, ArrayList<Object>> lists = new IdentityHashMap<>();

        Snapshot() {
            for (Map.Entry<Class<?>, ArrayList<RealmModel>> entry : tables.entrySet()) {
                rows.put(entry.getKey(), new ArrayList<>(entry.getValue()));
                for (RealmModel row : entry.getValue()) {
                    List<Field> fields = fields(row.getClass());
                    Object[] state = new Object[fields.size()];
                    for (int i = 0; i < state.length; i++) {
                        state[i] = get(fields.get(i), row);
                        if (state[i] instanceof RealmList) {
                            lists.put((RealmList<?>) state[i], new ArrayList<Object>((RealmList<?>) state[i]));
                        }
                    }
                    values.put(row, state);
                }
            }
        }

        void restore() {
            for (ArrayList<RealmModel> table : tables.values()) {
                for (RealmModel row : table) {
                    if (!values.containsKey(row)) ((RealmObject) row).realmDeleted = true;
                }
            }
            tables.clear();
            for (Map.Entry<Class<?>, ArrayList<RealmModel>> entry : rows.entrySet()) {
                tables.put(entry.getKey(), entry.getValue());
            }
            for (Map.Entry<RealmModel, Object[]> entry : values.entrySet()) {
                List<Field> fields = fields(entry.getKey().getClass());
                for (int i = 0; i < fields.size(); i++) set(fields.get(i), entry.getKey(), entry.getValue()[i]);
                ((RealmObject) entry.getKey()).realmDeleted = false;
            }
            for (Map.Entry<RealmList<?>, ArrayList<Object>> entry : lists.entrySet()) {
                entry.getKey().rawClear();
                for (Object item : entry.getValue()) entry.getKey().rawAdd(item);
            }
        }
    }
}
