/*
 * Serializes an object's named fields as a record: a null flag, then a schema of field names and
 * column types, then each value through its column type's codec. For ordinary classes the schema
 * is built once from BeanInfo without an instance and kept as template bytes plus a matching
 * FieldEntry array. Map types rebuild the schema from the instance on every write. Reading parses
 * the schema from the stream and writes each decoded value back by name, so the stream's field
 * order drives reconstruction.
 */
package zalsaTix.bytecodes;

import zalsaTix.LocalServer.BoxLength;
import zalsaTix.LocalServer.FNoneObject;

import java.util.Collection;
import java.util.HashMap;

public class BeanSerializer<D> implements Serializer<D> {

    final BeanInfo typeInfo;
    final Class<D> type;
    final boolean isHashMap;
    private final byte[] template;
    /**
     * Matches template: entry i names the field whose value is written in position i after the
     * schema. Both stay null for map types.
     */
    private final FieldEntry[] fields;

    /**
     * Binds a field name to the codec used for its value. Built by both writeSchema and
     * readSchema.
     */
    static final class FieldEntry {
        public String name;
        public Serializer<Object> serializer;

        public FieldEntry(String name, Serializer<Object> serializer) {
            this.name = name;
            this.serializer = serializer;
        }
    }

    @SuppressWarnings({ "rawtypes" })
    public BeanSerializer(Class<D> type) {
        this.type = type;
        this.typeInfo = BeanInfo.forClass(type);
        this.isHashMap = type == HashMap.class;
        if (BeanInfo.isMapType(this.type)) {
            this.template = null;
            this.fields = null;
        } else {
            ByteBufferStream bs = BufferPool.createSmall();
            this.fields = writeSchema(bs, null);
            this.template = new byte[bs.getLength()];
            ArrayCopy.copy(bs.getBytes(), 0, this.template, 0,
                    this.template.length);
        }
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    private FieldEntry[] writeSchema(ByteWriter bw, D initObject) {
        Collection<String> keys = typeInfo.keys(initObject);
        FieldEntry[] entries = new FieldEntry[keys.size()];
        int p = 0;
        bw.writeLength(keys.size());
        for (String key : keys) {
            Class tp = typeInfo.typeOf(initObject, key);
            ColumnType columnType = ColumnType.forClass(tp);
            // Fields whose type maps to ColumnType.objectType cannot be serialized.
            if (columnType == ColumnType.objectType) {
                entries = null;
                Message.UnsupportedType.raise(tp.getName());
            }
            bw.writeString(key);
            bw.writeColumnType(columnType);
            entries[p++] = new FieldEntry(key, columnType.getCodec());
        }
        return entries;
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    private static FieldEntry[] readSchema(ByteReader reader) {
        int s = reader.readInt();
        FieldEntry[] entries = new FieldEntry[s];
        for (int p = 0; p < s; ++p) {
            String key = reader.readString();
            ColumnType tp = reader.readColumnType();
            entries[p] = new FieldEntry(key, tp.getCodec());
        }
        return entries;
    }

    /**
     * Adds per-field sizes to a base of 5. For example, one key "id" with a column size of 8 gives
     * 5 + 1 + FieldSizes.stringLength(2) + 8. A field with no fixed column size uses its member's
     * box length. If that is also not positive, the running sum is dropped and the class-level
     * BoxLength value is returned, or -1 when there is none. Map types go straight to that
     * class-level fallback.
     */
    public int estimateSize() {
        if (BeanInfo.isMapType(type)) {
            BoxLength bl = type.getAnnotation(BoxLength.class);
            if (bl != null) {
                return bl.value();
            }
            return -1;
        }
        int sum = 5;
        Collection<String> keys = typeInfo.keys(null);
        for (String k : keys) {
            sum++;
            sum += FieldSizes.stringLength(k.length());
            Class c = typeInfo.typeOf(null, k);
            int vs = ColumnType.forClass(c).getSize();
            if (vs > 0) {
                sum += vs;
            } else {
                int bsl = FieldSizes.boxLengthOf(typeInfo.member(null, k));
                if (bsl > 0) {
                    sum += bsl;
                } else {
                    BoxLength bl = type.getAnnotation(BoxLength.class);
                    if (bl != null) {
                        return bl.value();
                    }
                    return -1;
                }
            }
        }
        return sum;
    }

    @Override
    public void DBObjectWriter(ByteWriter bw, D value) {
        if (!bw.writeBoolean(value == null)) {

            // With a fixed set of fields, the precomputed schema header is written as is.
            FieldEntry[] fields = null;
            if (this.template != null) {
                bw.writeBytes(this.template);
                fields = this.fields;
            } else {
                fields = writeSchema(bw, value);
            }

            for (int i = 0; i < fields.length; ++i) {
                FieldEntry fd = fields[i];
                // FNoneObject.Value from BeanInfo means the field could not be read; the write
                // fails instead of leaving out a value the schema promises.
                Object fvalue = typeInfo.read(value, fd.name);
                if (fvalue != FNoneObject.Value) {
                    fd.serializer.DBObjectWriter(bw, fvalue);
                } else {
                    Exceptions.fail();
                }
            }
        }
    }

    @Override
    public D DBObjectReader(ByteReader stream) {
        if (stream.readBoolean()) {// null object flag
            return null;
        }

        D value = newInstance();

        FieldEntry[] fieldDefs = readSchema(stream);
        for (int i = 0; i < fieldDefs.length; ++i) {
            FieldEntry fd = fieldDefs[i];
            Object fvalue = fd.serializer.DBObjectReader(stream);
            typeInfo.write(value, fd.name, fvalue);
        }
        return value;
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private D newInstance() {

        if (isHashMap) {
            return (D) new HashMap(32);
        }
        try {
            return type.newInstance();
        } catch (Throwable ex) {
            return Exceptions.rethrow(ex);
        }
    }

}
