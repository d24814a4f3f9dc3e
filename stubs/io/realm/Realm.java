// Stand-in for Realm's database (io.realm.Realm): the real library needs Android native code and a
// Gradle bytecode transform, neither of which can run here. Objects are kept in memory as copies
// keyed by class and @PrimaryKey; reads give the stored instances themselves, and after every
// transaction the whole store is written to a JSON file in the app's files directory, which the
// next start reads back. JSON import maps keys to field names, as Realm does (not @SerializedName).
package io.realm;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.realm.annotations.PrimaryKey;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Realm {

    public interface Transaction {
        void execute(Realm realm);
    }

    private static final String FILE_NAME = "default.realm.json";
    private static final Gson GSON = new GsonBuilder().serializeNulls().serializeSpecialFloatingPointValues().create();
    // One lock for every read and write; a transaction holds it from start to commit.
    private static final Object LOCK = new Object();
    private static final Map<Class<?>, List<Field>> FIELDS = new HashMap<>();

    private static Context context;
    private static RealmConfiguration configuration = new RealmConfiguration.Builder().build();
    private static boolean loaded;
    private static boolean inTransaction;
    // class -> primary key -> stored instance
    private static Map<Class<?>, Map<Object, Object>> store = new LinkedHashMap<>();
    // While a rollback rebuilds the store: the old instances, reused so objects callers hold stay valid.
    private static Map<Class<?>, Map<Object, Object>> reuse;

    private boolean closed;

    private Realm() {
    }

    /** Reads the store again on the next access, as a fresh app start does. */
    public static void init(Context ctx) {
        synchronized (LOCK) {
            context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
            loaded = false;
        }
    }

    public static void setDefaultConfiguration(RealmConfiguration config) {
        synchronized (LOCK) {
            configuration = config;
            loaded = false;
        }
    }

    public static Realm getDefaultInstance() {
        synchronized (LOCK) {
            ensureLoaded();
            return new Realm();
        }
    }

    /** Releases this instance; as in the real library, a closed instance can't be used again. */
    public void close() {
        // Unlike Realm, which counts the instances open on a thread and frees shared resources
        // when the last one closes, this only marks this one object closed. The static store and
        // every other instance stay usable.
        closed = true;
    }

    public boolean isClosed() {
        return closed;
    }

    /**
     * Only closing is checked here. Realm also refuses an instance used from a thread other than
     * the one that opened it; this stub lets that pass and serialises calls on LOCK instead.
     */
    private void checkOpen() {
        if (closed) throw new IllegalStateException("This Realm instance has already been closed");
    }

    /** Runs synchronously; on an exception the store is put back as it was and the exception rethrown. */
    public void executeTransaction(Transaction transaction) {
        checkOpen();
        synchronized (LOCK) {
            if (inTransaction) throw new IllegalStateException("The Realm is already in a write transaction");
            ensureLoaded();
            JsonObject before = dump();
            inTransaction = true;
            try {
                transaction.execute(this);
            } catch (Throwable t) {
                rollback(before);
                throw t;
            } finally {
                inTransaction = false;
            }
            // Links set to unmanaged objects inside the transaction are copied in, as Realm does.
            IdentityHashMap<Object, Object> seen = new IdentityHashMap<>();
            for (Map<Object, Object> table : new ArrayList<>(store.values())) {
                for (Object o : new ArrayList<>(table.values())) copyIn(o, seen);
            }
            save(dump());
        }
    }

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        checkOpen();
        return new RealmQuery<>(clazz);
    }

    /** Stores copies (replacing stored objects with the same keys) and returns the stored instances. */
    @SuppressWarnings("unchecked")
    public <E extends RealmModel> List<E> copyToRealmOrUpdate(Iterable<E> objects) {
        checkInTransaction();
        List<E> result = new ArrayList<>();
        IdentityHashMap<Object, Object> seen = new IdentityHashMap<>();
        for (E object : objects) {
            if (object == null) throw new IllegalArgumentException("Null objects cannot be copied into Realm.");
            requirePrimaryKey(object.getClass());
            result.add((E) copyIn(object, seen));
        }
        return result;
    }

    public <E extends RealmModel> E createOrUpdateObjectFromJson(Class<E> clazz, String json) {
        checkInTransaction();
        if (json == null) return null;
        return createOrUpdate(clazz, parse(json).getAsJsonObject());
    }

    public <E extends RealmModel> E createOrUpdateObjectFromJson(Class<E> clazz, JSONObject json) {
        checkInTransaction();
        if (json == null) return null;
        return createOrUpdate(clazz, parse(json.toString()).getAsJsonObject());
    }

    public <E extends RealmModel> void createOrUpdateAllFromJson(Class<E> clazz, JSONArray json) {
        checkInTransaction();
        if (json == null) return;
        for (JsonElement element : parse(json.toString()).getAsJsonArray()) {
            createOrUpdate(clazz, element.getAsJsonObject());
        }
    }

    private static <E extends RealmModel> E createOrUpdate(Class<E> clazz, JsonObject json) {
        requirePrimaryKey(clazz);
        return clazz.cast(fromJson(clazz, json));
    }

    // ---- queries ----

    static Field field(Class<?> clazz, String name) {
        synchronized (LOCK) {
            for (Field f : fields(clazz)) if (f.getName().equals(name)) return f;
        }
        throw new IllegalArgumentException("Field '" + name + "' does not exist in " + clazz.getName());
    }

    static <E extends RealmModel> E findFirst(Class<E> clazz, Map<Field, Object> conditions) {
        synchronized (LOCK) {
            ensureLoaded();
            outer:
            for (Object o : table(clazz).values()) {
                for (Map.Entry<Field, Object> c : conditions.entrySet()) {
                    Object value = get(c.getKey(), o);
                    boolean sameNumber = value instanceof Number && c.getValue() instanceof Number
                            && ((Number) value).doubleValue() == ((Number) c.getValue()).doubleValue();
                    if (!sameNumber && !Objects.equals(value, c.getValue())) continue outer;
                }
                // The stored instance itself is returned, so fields set on it outside a
                // transaction change the store in memory without the IllegalStateException Realm
                // throws. Those changes reach the file only when the next transaction commits.
                return clazz.cast(o);
            }
            return null;
        }
    }

    // ---- the store ----

    private static void checkInTransaction() {
        if (!inTransaction || !Thread.holdsLock(LOCK)) {
            throw new IllegalStateException("Cannot modify managed objects outside of a write transaction.");
        }
    }

    private static void requirePrimaryKey(Class<?> clazz) {
        if (primaryKey(clazz) == null) {
            throw new IllegalArgumentException("A RealmObject with no @PrimaryKey cannot be updated: " + clazz.getName());
        }
    }

    private static Map<Object, Object> table(Class<?> clazz) {
        return store.computeIfAbsent(clazz, k -> new LinkedHashMap<>());
    }

    private static Object stored(Class<?> clazz, Object key) {
        Object o = table(clazz).get(key);
        if (o == null && reuse != null && reuse.containsKey(clazz) && (o = reuse.get(clazz).get(key)) != null) {
            table(clazz).put(key, o);
        }
        return o;
    }

    /** The stored counterpart of src (created or overwritten field by field), links copied in too. */
    private static Object copyIn(Object src, IdentityHashMap<Object, Object> seen) {
        if (seen.containsKey(src)) return seen.get(src);
        Class<?> clazz = src.getClass();
        Field pk = primaryKey(clazz);
        Object target = pk == null ? null : stored(clazz, get(pk, src));
        if (target == null) {
            target = newInstance(clazz);
            if (pk != null) table(clazz).put(get(pk, src), target);
        }
        seen.put(src, target);
        for (Field f : fields(clazz)) {
            Object value = get(f, src);
            if (value instanceof List && target == src) {
                // Already stored: its lists are fixed up in place so references to them stay live.
                @SuppressWarnings("unchecked") List<Object> list = (List<Object>) value;
                for (int i = 0; i < list.size(); i++) list.set(i, copyValue(list.get(i), seen));
            } else {
                set(f, target, copyValue(value, seen));
            }
        }
        return target;
    }

    private static Object copyValue(Object value, IdentityHashMap<Object, Object> seen) {
        if (value instanceof RealmModel) return copyIn(value, seen);
        if (value instanceof List) {
            RealmList<Object> copy = new RealmList<>();
            for (Object item : (List<?>) value) copy.add(copyValue(item, seen));
            return copy;
        }
        return value;
    }

    /** Creates or updates the stored object the JSON names; only the keys present change. */
    private static Object fromJson(Class<?> clazz, JsonObject json) {
        Field pk = primaryKey(clazz);
        Object target;
        if (pk != null) {
            JsonElement keyJson = json.get(pk.getName());
            if (keyJson == null) {
                throw new IllegalArgumentException("JSON for " + clazz.getName() + " has no primary key '" + pk.getName() + "'");
            }
            Object key = keyJson.isJsonNull() ? null : GSON.fromJson(keyJson, pk.getGenericType());
            target = stored(clazz, key);
            if (target == null) {
                target = newInstance(clazz);
                set(pk, target, key);
                table(clazz).put(key, target);
            }
        } else {
            target = newInstance(clazz);
        }
        for (Field f : fields(clazz)) {
            JsonElement value = json.get(f.getName());
            if (f == pk || value == null) continue;
            if (value.isJsonNull()) {
                if (!f.getType().isPrimitive()) set(f, target, null);
            } else {
                set(f, target, fromJsonValue(value, f.getGenericType()));
            }
        }
        return target;
    }

    private static Object fromJsonValue(JsonElement json, Type type) {
        Class<?> raw = rawType(type);
        if (RealmModel.class.isAssignableFrom(raw)) return fromJson(raw, json.getAsJsonObject());
        if (List.class.isAssignableFrom(raw)) {
            Type item = type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments()[0] : Object.class;
            RealmList<Object> list = new RealmList<>();
            for (JsonElement e : json.getAsJsonArray()) list.add(e.isJsonNull() ? null : fromJsonValue(e, item));
            return list;
        }
        return GSON.fromJson(json, type);
    }

    private static Class<?> rawType(Type type) {
        if (type instanceof Class) return (Class<?>) type;
        if (type instanceof ParameterizedType) return rawType(((ParameterizedType) type).getRawType());
        if (type instanceof WildcardType) return rawType(((WildcardType) type).getUpperBounds()[0]);
        return Object.class;
    }

    // ---- the file: {"class name": [objects by field name, linked keyed objects as {"key": value}]} ----

    private static JsonObject dump() {
        JsonObject out = new JsonObject();
        for (Map.Entry<Class<?>, Map<Object, Object>> table : store.entrySet()) {
            JsonArray objects = new JsonArray();
            for (Object o : table.getValue().values()) objects.add(toJson(o));
            out.add(table.getKey().getName(), objects);
        }
        return out;
    }

    private static JsonObject toJson(Object o) {
        JsonObject out = new JsonObject();
        for (Field f : fields(o.getClass())) out.add(f.getName(), toJsonValue(get(f, o)));
        return out;
    }

    private static JsonElement toJsonValue(Object value) {
        if (value == null) return JsonNull.INSTANCE;
        if (value instanceof RealmModel) {
            Field pk = primaryKey(value.getClass());
            if (pk == null) return toJson(value);
            JsonObject link = new JsonObject();
            link.add(pk.getName(), toJsonValue(get(pk, value)));
            return link;
        }
        if (value instanceof List) {
            JsonArray out = new JsonArray();
            for (Object item : (List<?>) value) out.add(toJsonValue(item));
            return out;
        }
        return GSON.toJsonTree(value);
    }

    private static void restore(JsonObject dump) {
        for (Map.Entry<String, JsonElement> table : dump.entrySet()) {
            Class<?> clazz;
            try {
                clazz = Class.forName(table.getKey());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException("No model class " + table.getKey(), e);
            }
            for (JsonElement o : table.getValue().getAsJsonArray()) fromJson(clazz, o.getAsJsonObject());
        }
    }

    private static void rollback(JsonObject before) {
        reuse = store;
        store = new LinkedHashMap<>();
        try {
            restore(before);
        } finally {
            reuse = null;
        }
    }

    private static void ensureLoaded() {
        if (context == null) throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
        if (loaded) return;
        store = new LinkedHashMap<>();
        loaded = true;
        File file = file();
        if (!file.exists()) return;
        try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            restore(JsonParser.parseReader(reader).getAsJsonObject());
        } catch (IOException | RuntimeException e) {
            // The file no longer fits the model classes (or is damaged): a migration is needed.
            store = new LinkedHashMap<>();
            // Only a file that fails to parse or restore counts as needing migration. A model
            // field added since the file was written just keeps its default, because fromJson
            // skips absent keys, whereas Realm demands a migration for any schema change. The
            // failure here is an IllegalStateException, not Realm's RealmMigrationNeededException.
            if (!configuration.deleteRealmIfMigrationNeeded) {
                loaded = false;
                throw new IllegalStateException("Migration is needed for " + file, e);
            }
            file.delete();
        }
    }

    private static void save(JsonObject dump) {
        File file = file();
        File tmp = new File(file.getPath() + ".tmp");
        file.getParentFile().mkdirs();
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(tmp), StandardCharsets.UTF_8)) {
            GSON.toJson(dump, writer);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot write " + tmp, e);
        }
        if (!tmp.renameTo(file)) throw new IllegalStateException("Cannot replace " + file);
    }

    private static File file() {
        return new File(context.getFilesDir(), FILE_NAME);
    }

    private static JsonElement parse(String json) {
        try {
            return JsonParser.parseString(json);
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("Could not create JSON object from string", e);
        }
    }

    // ---- reflection ----

    private static List<Field> fields(Class<?> clazz) {
        List<Field> fields = FIELDS.get(clazz);
        if (fields == null) {
            fields = new ArrayList<>();
            for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    int m = f.getModifiers();
                    if (Modifier.isStatic(m) || Modifier.isTransient(m) || f.isSynthetic()) continue;
                    f.setAccessible(true);
                    fields.add(f);
                }
            }
            FIELDS.put(clazz, fields);
        }
        return fields;
    }

    private static Field primaryKey(Class<?> clazz) {
        for (Field f : fields(clazz)) if (f.isAnnotationPresent(PrimaryKey.class)) return f;
        return null;
    }

    private static Object newInstance(Class<?> clazz) {
        try {
            Constructor<?> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (NoSuchMethodException e) {
            // Realm requires a public no-argument constructor on each model class. This stub also
            // accepts a class without one and leaves creating it to Gson.
            return GSON.fromJson("{}", clazz);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + clazz.getName(), e);
        }
    }

    private static Object get(Field f, Object o) {
        try {
            return f.get(o);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void set(Field f, Object o, Object value) {
        try {
            f.set(o, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
