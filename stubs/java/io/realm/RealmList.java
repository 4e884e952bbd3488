/*
 * Stand-in for Realm Java's io.realm.RealmList (the real library needs Android native code and a
 * bytecode transformer, so it cannot run on a JVM): a list field of a record. Made with `new` it is
 * a plain list; once its record is stored it is managed: objects added to it are copied into the
 * realm (by primary key when their class has one), where() queries its elements and
 * deleteAllFromRealm() deletes them. Changing a managed list needs a write transaction. Only the
 * members this app calls.
 */
package io.realm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

public class RealmList<E> extends ArrayList<E> {

    // Set once the list belongs to a stored record.
    transient RealmStore realmStore;
    private transient Class<?> elementClass;

    public RealmList() {
    }

    @SafeVarargs
    public RealmList(E... objects) {
        if (objects == null) throw new IllegalArgumentException("The objects argument cannot be null");
        Collections.addAll(this, objects);
    }

    public boolean isManaged() {
        return realmStore != null;
    }

    public RealmQuery<E> where() {
        checkManaged();
        return RealmQuery.of(realmStore, elementClass, this);
    }

    /** Deletes every element from the realm and empties the list; false when it was empty. */
    public boolean deleteAllFromRealm() {
        checkManaged();
        realmStore.checkWrite();
        if (isEmpty()) return false;
        for (Object item : new ArrayList<Object>(this)) {
            if (item instanceof RealmObject && ((RealmObject) item).isValid()) ((RealmObject) item).deleteFromRealm();
        }
        rawClear();
        return true;
    }

    @Override
    public boolean add(E object) {
        return super.add(stored(object));
    }

    @Override
    public void add(int index, E object) {
        super.add(index, stored(object));
    }

    @Override
    public E set(int index, E object) {
        return super.set(index, stored(object));
    }

    @Override
    public boolean addAll(Collection<? extends E> objects) {
        if (realmStore == null) return super.addAll(objects);
        for (E object : objects) add(object);
        return !objects.isEmpty();
    }

    @Override
    public boolean addAll(int index, Collection<? extends E> objects) {
        if (realmStore == null) return super.addAll(index, objects);
        for (E object : objects) add(index++, object);
        return !objects.isEmpty();
    }

    private E stored(E object) {
        if (realmStore == null) return object;
        realmStore.checkWrite();
        return realmStore.copyIn(object);
    }

    private void checkManaged() {
        if (realmStore == null) {
            throw new UnsupportedOperationException("This method is only available in managed mode.");
        }
    }

    // ---- used by RealmStore: changes that copy nothing and check nothing ----

    void manage(RealmStore store, Class<?> elementClass) {
        this.realmStore = store;
        this.elementClass = elementClass;
    }

    @SuppressWarnings("unchecked")
    void rawAdd(Object object) {
        super.add((E) object);
    }

    void rawClear() {
        super.clear();
    }

    void rawRemove(Object object) {
        removeIf(item -> item == object);
    }
}
