/*
 * Stand-in for Realm Java's io.realm.RealmQuery (the real library needs Android native code and a
 * bytecode transformer, so it cannot run on a JVM): conditions on named fields (a dotted name
 * follows links, e.g. "event.id"), all of which a found object must meet, over a class's stored
 * objects or over a managed list or results. Fields are read by reflection; a name that is not a
 * stored field, or of another type than the condition, throws as Realm does. A null value in
 * equalTo matches null fields. beginGroup/or/endGroup make a group of alternatives, each a run of
 * conditions that must all hold, of which one must. Only the conditions this app calls.
 */
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

public class RealmQuery<E> {

    private interface Condition {
        boolean matches(Object row);
    }

    private static final String STRING = "String";
    private static final String INTEGER = "Integer";
    private static final String BOOLEAN = "Boolean";

    private final RealmStore realmStore;
    private final Class<?> clazz;
    // null: every stored object of clazz
    private final List<E> source;
    private ArrayList<Condition> conditions = new ArrayList<>();
    // per open group: the conditions around it, then its alternatives
    private final ArrayDeque<ArrayList<ArrayList<Condition>>> groups = new ArrayDeque<>();

    private RealmQuery(RealmStore realmStore, Class<?> clazz, List<E> source) {
        this.realmStore = realmStore;
        this.clazz = clazz;
        this.source = source;
    }

    static <E> RealmQuery<E> of(RealmStore realmStore, Class<?> clazz, List<E> source) {
        return new RealmQuery<>(realmStore, clazz, source);
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return equalTo(fieldName, value, Case.SENSITIVE);
    }

    public RealmQuery<E> equalTo(String fieldName, String value, Case casing) {
        Field[] path = path(fieldName, STRING);
        conditions.add(row -> stringEquals(read(path, row), value, casing));
        return this;
    }

    public RealmQuery<E> equalTo(String fieldName, Long value) {
        return is(fieldName, INTEGER, value, true);
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        return is(fieldName, INTEGER, value, true);
    }

    public RealmQuery<E> equalTo(String fieldName, Boolean value) {
        return is(fieldName, BOOLEAN, value, true);
    }

    public RealmQuery<E> notEqualTo(String fieldName, String value) {
        return notEqualTo(fieldName, value, Case.SENSITIVE);
    }

    public RealmQuery<E> notEqualTo(String fieldName, String value, Case casing) {
        Field[] path = path(fieldName, STRING);
        conditions.add(row -> !stringEquals(read(path, row), value, casing));
        return this;
    }

    public RealmQuery<E> notEqualTo(String fieldName, Long value) {
        return is(fieldName, INTEGER, value, false);
    }

    public RealmQuery<E> notEqualTo(String fieldName, Integer value) {
        return is(fieldName, INTEGER, value, false);
    }

    public RealmQuery<E> notEqualTo(String fieldName, Boolean value) {
        return is(fieldName, BOOLEAN, value, false);
    }

    /** A null field never meets a range condition. */
    public RealmQuery<E> greaterThanOrEqualTo(String fieldName, long value) {
        Field[] path = path(fieldName, INTEGER);
        conditions.add(row -> {
            Object field = read(path, row);
            return field != null && ((Number) field).longValue() >= value;
        });
        return this;
    }

    public RealmQuery<E> lessThanOrEqualTo(String fieldName, long value) {
        Field[] path = path(fieldName, INTEGER);
        conditions.add(row -> {
            Object field = read(path, row);
            return field != null && ((Number) field).longValue() <= value;
        });
        return this;
    }

    public RealmQuery<E> beginGroup() {
        ArrayList<ArrayList<Condition>> group = new ArrayList<>();
        group.add(conditions);
        group.add(conditions = new ArrayList<>());
        groups.push(group);
        return this;
    }

    public RealmQuery<E> or() {
        if (groups.isEmpty()) throw new IllegalStateException("or() outside a group.");
        groups.peek().add(conditions = new ArrayList<>());
        return this;
    }

    public RealmQuery<E> endGroup() {
        if (groups.isEmpty()) throw new IllegalStateException("endGroup() without beginGroup().");
        ArrayList<ArrayList<Condition>> group = groups.pop();
        conditions = group.remove(0);
        conditions.add(row -> group.stream().anyMatch(all -> all.stream().allMatch(condition -> condition.matches(row))));
        return this;
    }

    /** The first object, in stored order, that meets every condition, or null. */
    public E findFirst() {
        for (E row : rows()) {
            if (matches(row)) return row;
        }
        return null;
    }

    public RealmResults<E> findAll() {
        ArrayList<E> found = new ArrayList<>();
        for (E row : rows()) {
            if (matches(row)) found.add(row);
        }
        return new RealmResults<>(realmStore, clazz, found);
    }

    private RealmQuery<E> is(String fieldName, String type, Object value, boolean equal) {
        Field[] path = path(fieldName, type);
        conditions.add(row -> RealmStore.sameValue(read(path, row), value) == equal);
        return this;
    }

    private ArrayList<E> rows() {
        ArrayList<E> rows = source == null ? realmStore.<E>rows(clazz) : new ArrayList<>(source);
        rows.removeIf(row -> row instanceof RealmObject && !((RealmObject) row).isValid());
        return rows;
    }

    private boolean matches(E row) {
        for (Condition condition : conditions) {
            if (!condition.matches(row)) return false;
        }
        return true;
    }

    private Field[] path(String fieldName, String type) {
        if (fieldName == null || fieldName.isEmpty()) throw new IllegalArgumentException("Non-empty field name required.");
        String[] names = fieldName.split("\\.");
        Field[] path = new Field[names.length];
        Class<?> current = clazz;
        for (int i = 0; i < names.length; i++) {
            path[i] = RealmStore.field(current, names[i]);
            current = path[i].getType();
            if (i < names.length - 1 && !RealmModel.class.isAssignableFrom(current)) {
                throw new IllegalArgumentException(String.format("Invalid query: '%s' in '%s' is not a link.", names[i], fieldName));
            }
        }
        if (!typeName(current).equals(type)) {
            throw new IllegalArgumentException(String.format("Field '%s': type mismatch. Was %s, expected %s.",
                    fieldName, typeName(current), type));
        }
        return path;
    }

    private static String typeName(Class<?> type) {
        if (type == String.class) return STRING;
        if (type == long.class || type == Long.class || type == int.class || type == Integer.class
                || type == short.class || type == Short.class || type == byte.class || type == Byte.class) {
            return INTEGER;
        }
        if (type == boolean.class || type == Boolean.class) return BOOLEAN;
        return type.getSimpleName();
    }

    private static Object read(Field[] path, Object row) {
        Object value = row;
        for (Field field : path) {
            if (value == null) return null;
            value = RealmStore.get(field, value);
        }
        return value;
    }

    private static boolean stringEquals(Object field, String value, Case casing) {
        if (field == null || value == null) return field == value;
        return casing == Case.INSENSITIVE ? ((String) field).equalsIgnoreCase(value) : field.equals(value);
    }
}
