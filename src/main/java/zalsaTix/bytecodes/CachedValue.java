/*
 * Pairs a span in the session's indexer with a value already decoded from it, and produces other
 * forms on request. getAs chooses by the requested class: the held value, a read-only
 * LocalHashMap, the raw bytes, an OPEntity built from them, or a fresh read through the serializer
 * for any other class. Only a weak reference to the map is kept, so it is read again once
 * collected.
 */
package zalsaTix.bytecodes;

import zalsaTix.LocalServer.ActionType;
import zalsaTix.LocalServer.LocalHashMap;
import zalsaTix.LocalServer.OPEntity;

import java.lang.ref.WeakReference;

public final class CachedValue {
    private final Span context;
    private final Object value;
    private final Object[] values;

    private volatile WeakReference<LocalHashMap> mapRef;

    public static CachedValue of(Span context, Object value) {
        return new CachedValue(context, value);
    }

    public CachedValue(Span context, Object value) {
        this.context = context;
        this.value = value;
        // values shares the same array when the value is an Object[], and is null otherwise.
        if (value instanceof Object[]) {
            values = (Object[]) value;
        } else {
            values = null;
        }
    }

    public Object[] getValues() {
        return values;
    }

    public Span getContext() {
        return context;
    }

    public long getId() {
        return context.start;
    }

    public Object getValue() {
        return value;
    }

    /**
     * Double-checked locking on this object: the volatile reference is read again inside the lock
     * so that concurrent callers do not each read the map.
     */
    public LocalHashMap getMap(Session session) {
        LocalHashMap map = mapRef != null ? mapRef.get() : null;
        if (map == null) {
            synchronized (this) {
                map = mapRef != null ? mapRef.get() : null;
                if (map == null) {
                    map = session.getIndexer().readObject(context, SerializerFactory.serializerOf(LocalHashMap.class));
                    map.Readonly(true);
                    mapRef = new WeakReference<>(map);
                }
            }
        }
        return map;
    }

    public <T> T getAs(Class<T> clazz, Session session) {
        if (clazz == Object.class) {
            return clazz.cast(value);
        }
        if (clazz == LocalHashMap.class) {
            return clazz.cast(getMap(session));
        }
        if (clazz == byte[].class) {
            return clazz.cast(session.getIndexer().readBytes(context));
        }
        // Uses the span start as the key string and a fresh read of the bytes on each call.
        if (clazz == OPEntity.class) {
            return clazz.cast(new OPEntity(
                    Long.toString(context.start),
                    ActionType.SelectByKey,
                    value,
                    session.getIndexer().readBytes(context),
                    context.length));
        }

        return session.getIndexer().readObject(context, SerializerFactory.serializerOf(clazz));
    }
}
