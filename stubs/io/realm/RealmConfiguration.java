// Stand-in for Realm's RealmConfiguration (io.realm): the real Realm database needs Android native
// code and a Gradle bytecode transform, neither of which can run here. The only setting is whether
// a stored file that no longer fits the model classes is deleted (otherwise opening it fails).
package io.realm;

public class RealmConfiguration {
    final boolean deleteRealmIfMigrationNeeded;

    private RealmConfiguration(boolean deleteRealmIfMigrationNeeded) {
        this.deleteRealmIfMigrationNeeded = deleteRealmIfMigrationNeeded;
    }

    public static class Builder {
        private boolean deleteRealmIfMigrationNeeded;

        public Builder deleteRealmIfMigrationNeeded() {
            deleteRealmIfMigrationNeeded = true;
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(deleteRealmIfMigrationNeeded);
        }
    }
}
