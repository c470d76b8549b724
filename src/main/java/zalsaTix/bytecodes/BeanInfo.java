package zalsaTix.bytecodes;

import zalsaTix.LocalServer.BoxColumnIgnore;
import zalsaTix.LocalServer.FNoneObject;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Reads and writes the named values of an object. A bean exposes its fields, a Map its keys.
 * An absent name reads as FNoneObject.Value.
 */
public final class BeanInfo {

    /**
     * forClass does not lock, so concurrent first calls may each build an instance from the same
     * fields.
     */
    private static final PageMap<Class<?>, BeanInfo> cache = new PageMap<>(64);

    public final MultiGetter multiGetter = new MultiGetter(this);
    private final boolean isMap;
    // Bean fields by name; names keeps their order (superclass fields first, declaration order).
    private final PageMap<String, Field> fields = new PageMap<>();
    private final List<String> names;

    public static final class MultiGetter {
        private final BeanInfo info;

        MultiGetter(BeanInfo info) {
            this.info = info;
        }

        /**
         * Values come back in the order of names. An absent name leaves FNoneObject.Value in its
         * slot.
         */
        public Object[] getAll(Object obj, String[] names) {
            Object[] values = new Object[names.length];
            for (int i = 0; i < names.length; i++) {
                values[i] = info.read(obj, names[i]);
            }
            return values;
        }
    }

    /**
     * One instance per class, built on the first call and kept in cache.
     */
    public static BeanInfo forClass(Class<?> cls) {
        BeanInfo ret = cache.get(cls);
        if (ret == null) {
            ret = new BeanInfo(cls);
            cache.copyAndPut(cls, ret);
        }
        return ret;
    }

    public static boolean isMapType(Class<?> cls) {
        return Map.class.isAssignableFrom(cls);
    }

    private BeanInfo(Class<?> cls) {
        this.isMap = isMapType(cls);
        ArrayList<String> list = new ArrayList<>();
        if (!isMap) {
            ArrayList<Class<?>> chain = new ArrayList<>();
            // Collects the class and its superclasses, root first, stopping before Object.
            for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
                chain.add(0, c);
            }
            for (Class<?> c : chain) {
                for (Field f : c.getDeclaredFields()) {
                    int mod = f.getModifiers();
                    // Static, transient and BoxColumnIgnore fields are never columns.
                    if (Modifier.isStatic(mod) || Modifier.isTransient(mod)
                            || f.isAnnotationPresent(BoxColumnIgnore.class)) {
                        continue;
                    }
                    try {
                        // Needed to read private fields. If it fails, building this BeanInfo
                        // fails.
                        f.setAccessible(true);
                    } catch (Throwable ex) {
                        Exceptions.rethrow(ex);
                    }
                    // A subclass field hiding a superclass field of the same name replaces it in
                    // place.
                    if (!fields.containsKey(f.getName())) {
                        list.add(f.getName());
                    }
                    fields.put(f.getName(), f);
                }
            }
        }
        this.names = Collections.unmodifiableList(list);
    }

    /**
     * A bean ignores obj and gives its field names. A map gives the keys of obj, or none for null.
     */
    public List<String> keys(Object obj) {
        if (!isMap) {
            return names;
        }
        ArrayList<String> ret = new ArrayList<>();
        if (obj != null) {
            for (Object k : ((Map<?, ?>) obj).keySet()) {
                // Keys of any type become strings; for example, the key 7 becomes "7".
                ret.add(String.valueOf(k));
            }
        }
        return ret;
    }

    /**
     * Null for an unknown name. A map value of null gives PlatformGuard.class, which
     * ColumnType.forClass turns into nullMarkerType.
     */
    public Class<?> typeOf(Object obj, String name) {
        if (!isMap) {
            Field f = fields.get(name);
            return f == null ? null : f.getType();
        }
        if (obj == null) {
            return null;
        }
        Map<?, ?> map = (Map<?, ?>) obj;
        Object value = map.get(name);
        if (value == null) {
            return map.containsKey(name) ? PlatformGuard.class : null;
        }
        return value.getClass();
    }

    /**
     * The Field behind a bean name; null for maps and unknown names.
     */
    public AccessibleObject member(Object obj, String name) {
        if (isMap) {
            return null;
        }
        return fields.get(name);
    }

    public Object read(Object obj, String name) {
        if (isMap) {
            Map<?, ?> map = (Map<?, ?>) obj;
            Object value = map.get(name);
            // A key that is present with a null value returns null. Only a missing key gives
            // FNoneObject.Value.
            if (value == null && !map.containsKey(name)) {
                return FNoneObject.Value;
            }
            return value;
        }
        Field f = fields.get(name);
        if (f == null) {
            return FNoneObject.Value;
        }
        try {
            return f.get(obj);
        } catch (Throwable ex) {
            return Exceptions.rethrow(ex);
        }
    }

    /**
     * Stored data may name fields the class no longer has; those are skipped. A null value leaves
     * a primitive field unchanged.
     */
    @SuppressWarnings("unchecked")
    public void write(Object obj, String name, Object value) {
        if (isMap) {
            ((Map<String, Object>) obj).put(name, value);
            return;
        }
        Field f = fields.get(name);
        if (f == null || (value == null && f.getType().isPrimitive())) {
            return;
        }
        try {
            f.set(obj, value);
        } catch (Throwable ex) {
            Exceptions.rethrow(ex);
        }
    }
}
