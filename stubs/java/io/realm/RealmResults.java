/*
 * Stand-in for Realm Java's io.realm.RealmResults (the real library needs Android native code and
 * a bytecode transformer, so it cannot run on a JVM): the objects a RealmQuery.findAll() found, in
 * stored order, as they were when it ran. Only the members this app calls.
 */
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class RealmResults<E> extends AbstractList<E> {

    private final RealmStore realmStore;
    private final Class<?> elementClass;
    private final ArrayList<E> rows;

    RealmResults(RealmStore realmStore, Class<?> elementClass, List<E> rows) {
        this.realmStore = realmStore;
        this.elementClass = elementClass;
        this.rows = new ArrayList<>(rows);
    }

    @Override
    public E get(int location) {
        return rows.get(location);
    }

    @Override
    public int size() {
        return rows.size();
    }

    public RealmQuery<E> where() {
        return RealmQuery.of(realmStore, elementClass, this);
    }

    /** Deletes every object found from the realm; false when nothing was found. */
    public boolean deleteAllFromRealm() {
        realmStore.checkWrite();
        if (rows.isEmpty()) return false;
        for (E row : rows) {
            if (row instanceof RealmObject && ((RealmObject) row).isValid()) ((RealmObject) row).deleteFromRealm();
        }
        rows.clear();
        return true;
    }
}
