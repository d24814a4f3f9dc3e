// Stand-in for Realm's RealmQuery (io.realm): the real Realm database needs Android native code and
// a Gradle bytecode transform, neither of which can run here. Equality conditions over the stored
// objects of one class.
package io.realm;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;

public class RealmQuery<E extends RealmModel> {
    private final Class<E> clazz;
    private final Map<Field, Object> conditions = new LinkedHashMap<>();

    RealmQuery(Class<E> clazz) {
        this.clazz = clazz;
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        conditions.put(Realm.field(clazz, fieldName), value);
        return this;
    }

    /** The stored instance itself (not a copy), or null when none matches. */
    public E findFirst() {
        return Realm.findFirst(clazz, conditions);
    }
}
