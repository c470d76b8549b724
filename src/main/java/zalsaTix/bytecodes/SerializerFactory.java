/*
 * Picks a serializer for a class. Byte arrays get a length-checked ByteArraySerializer. Every
 * other class gets a BeanSerializer wrapped in SizedSerializer with its estimated size, built once
 * and kept in a class-keyed cache. Building a serializer prints either its estimated size or a
 * dynamic-length warning.
 */
package zalsaTix.bytecodes;

public final class SerializerFactory {

    @SuppressWarnings({ "unchecked" })
    public static <T, R extends ObjectSerializer<T>> R serializerOf(
            Class<T> componentClass) {
        // -1 means no length bound.
        return serializerOf(componentClass, -1);
    }

    @SuppressWarnings({ "unchecked" })
    public static <T, R extends ObjectSerializer<T>> R serializerOf(
            Class<T> componentClass, int maxByteLength) {
        R ret = null;
        if (componentClass == byte[].class) {
            ret = (R) new ByteArraySerializer(maxByteLength);
        } else {
            // Only byte arrays accept a length bound; passing 0 or more for any other class fails.
            if (maxByteLength >= 0) {
                Exceptions.fail();
            }
            ret = (R) createSerializer(componentClass);
        }
        return ret;
    }

    @SuppressWarnings({ "unchecked" })
    private static <T> ObjectSerializer<T> createSerializer(
            Class<T> componentClass) {
        SizedSerializer<T> ret = (SizedSerializer<T>) SerializerCache.cache
                .get(componentClass);
        // On a miss the serializer is built and stored with copyAndPut, so later calls for the
        // same class reuse it.
        if (ret == null) {
            ret = SerializerCache.buildSerializer(componentClass);
            SerializerCache.cache.copyAndPut(componentClass, ret);
        }
        return ret;
    }

    static final class SerializerCache {
        public static PageMap<Class<?>, SizedSerializer<?>> cache = new PageMap<>(
                256);

        public static <T> SizedSerializer<T> buildSerializer(
                Class<T> componentClass) {
            BeanSerializer<T> serializer = new BeanSerializer<>(
                    componentClass);
            int size = serializer.estimateSize();
            // A size below 1 means the bean has no fixed length, and SizedSerializer then stores
            // -1.
            if (size < 1) {
                Message.DynamicLengthWarning.print(componentClass.getName());
            } else {
                Message.printMessage(
                        componentClass.getName() + " " + size);
            }
            return new SizedSerializer<T>(serializer, size);
        }
    }

    static final class ByteArraySerializer implements ObjectSerializer<byte[]> {

        final int size;

        public ByteArraySerializer(int size) {
            this.size = size;
        }

        @Override
        public int getSize() {
            return this.size;
        }

        public void writeBytes(ByteWriter dsw, byte[] value) {
            // A negative size means unbounded. With size 16, a 17-byte array fails before anything
            // is written.
            if (size >= 0 && value.length > size) {
                Exceptions.fail();
            }
            dsw.writeBytes(value);
        }

        public byte[] readBytes(ByteReader stream) {
            return Exceptions.fail();
        }

        @Override
        public void DBObjectWriter(ByteWriter dsw, byte[] value) {
            writeBytes(dsw, value);
        }

        @Override
        public byte[] DBObjectReader(ByteReader stream) {
            return readBytes(stream);
        }
    }
}
