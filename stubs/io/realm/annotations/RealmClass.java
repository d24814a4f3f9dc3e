// Stand-in for Realm's @RealmClass (io.realm.annotations): the real Realm database needs Android
// native code and a Gradle bytecode transform, neither of which can run here. Only marks a model.
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface RealmClass {
}
