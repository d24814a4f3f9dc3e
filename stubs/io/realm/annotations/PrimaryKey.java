// Stand-in for Realm's @PrimaryKey (io.realm.annotations): the real Realm database needs Android
// native code and a Gradle bytecode transform, neither of which can run here. The stand-in Realm
// keys stored objects on the field carrying it. FIELD only, so Kotlin puts it on the backing field.
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PrimaryKey {
}
