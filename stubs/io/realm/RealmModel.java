// Stand-in for Realm's RealmModel (io.realm): the real Realm database needs Android native code and a
// Gradle bytecode transform, neither of which can run here. Marks a class whose objects the
// stand-in Realm stores.
package io.realm;

public interface RealmModel {
}
