// Stand-in for Realm's RealmList (io.realm): the real Realm database needs Android native code and a
// Gradle bytecode transform, neither of which can run here. A plain list; the stand-in Realm
// copies its elements when it stores the object holding it.
package io.realm;

import java.util.ArrayList;

public class RealmList<E> extends ArrayList<E> {
    public RealmList() {
    }
}
