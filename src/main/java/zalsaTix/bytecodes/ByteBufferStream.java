/*
 * Reads and writes primitives, strings, UUIDs, dates, big numbers, enum codes, spans and
 * serialized objects over one ByteBuffer, whose position is the single cursor for both reading and
 * writing. Every write checks room first through ensureCapacity. Only streams built with a
 * capacity grow, to twice the needed end, with old bytes copied and the position kept; a wrapped
 * array never grows. Variable-length values carry an int length prefix. Because getLength returns
 * the cursor, a caller reads the written size after writing and must move the cursor with
 * setPosition before reading back.
 */
package zalsaTix.bytecodes;

import zalsaTix.LocalServer.ActionType;
import zalsaTix.LocalServer.IO.Stream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.UUID;

public class ByteBufferStream implements ByteReader, ByteWriter {

    /**
     * Replaced by a larger buffer when ensureCapacity grows, so an array taken earlier from
     * getBytes may be stale.
     */
    ByteBuffer buffer;
    /**
     * True only for the capacity constructor; ensureCapacity does nothing when false.
     */
    final boolean allocated;

    public ByteBufferStream(byte[] data) {
        buffer = ByteBuffer.wrap(data);
        allocated = false;
    }

    public ByteBufferStream(int initialCapacity) {
        buffer = ByteBuffer.allocate(initialCapacity);
        allocated = true;
    }

    @Override
    public int getPosition() {
        // A pending position beyond capacity overrides the buffer's own position until a resize
        // applies it.
        return pendingPosition == -1 ? buffer.position() : pendingPosition;
    }

    /**
     * -1 means no pending position.
     */
    private int pendingPosition = -1;

    // a position beyond the capacity is kept pending until the buffer grows
    @Override
    public void setPosition(int address) {
        // An address equal to capacity is also kept pending rather than set on the buffer.
        if (address >= buffer.capacity()) {
            pendingPosition = address;
        } else {
            pendingPosition = -1;
            buffer.position(address);
        }
    }

    @Override
    public int getLength() {
        // Length is the cursor, not the highest byte ever written, so seeking backwards shrinks
        // it.
        return getPosition();
    }

    @Override
    public byte[] getBytes() {
        // Returns the whole backing array, including unused capacity beyond getLength.
        return buffer.array();

    }

    /**
     * Grows when position + need reaches capacity, even an exact fit. For example, capacity 16,
     * position 10 and need 8 give an end of 18, so a 36-byte buffer is allocated and the position
     * stays 10.
     */
    public void ensureCapacity(int need) {
        if (allocated) {
            int position = getPosition();
            int nposition = position + need;
            if (nposition >= buffer.capacity()) {
                // A resize detaches the stream from its pool slot: the slot's name is traced and
                // cleared, and cacheSlot goes back to -1.
                if (cacheSlot != -1) {
                    String slotName = BufferPool.slotNames[cacheSlot];
                    if (slotName != null) {
                        Log.tracer.bufferResized(slotName, buffer.capacity(), nposition * 2);
                        BufferPool.slotNames[cacheSlot] = null;
                    }
                    cacheSlot = -1;
                }
                ByteBuffer buf = ByteBuffer.allocate(nposition * 2);
                // Copies the full old capacity, then sets the saved position, which may be a
                // pending one, on the new buffer.
                ArrayCopy.copy(buffer.array(), 0, buf.array(), 0, buffer.capacity());
                buf.position(position);
                buffer = buf;
                pendingPosition = -1;
            }
        }
    }
    /**
     * Index into BufferPool.slotNames, or -1 when no slot is linked.
     */
    private int cacheSlot = -1;

    //not thread safe
    public void setCacheSlot(int slot) {
        // Links a pool slot so a later resize can clear that slot's name.
        cacheSlot = slot;
    }

    @Override
    public void writeDouble(double value) {
        ensureCapacity(8);
        buffer.putDouble(value);
    }

    @Override
    public double readDouble() {
        return buffer.getDouble();
    }

    @Override
    public void writeFloat(float value) {
        ensureCapacity(4);
        buffer.putFloat(value);
    }

    @Override
    public float readFloat() {
        return buffer.getFloat();
    }

    @Override
    public void writeFlag(boolean value) {
        ensureCapacity(1);
        buffer.put(value ? (byte) 1 : (byte) 0);
    }

    @Override
    public boolean readBoolean() {
        // Only byte 1 reads as true; any other byte is false.
        byte b = buffer.get();
        if (b == 1) {
            return true;
        }
        return false;
    }

    @Override
    public void writeByte(byte b) {
        ensureCapacity(1);
        buffer.put(b);
    }

    @Override
    public byte readByte() {
        return buffer.get();
    }

    @Override
    public void writeBytes(byte[] data) {
        writeBytesRange(data, 0, data.length);
    }

    @Override
    public void writeBytesRange(byte[] data, int position, int length) {
        ensureCapacity(length);
        buffer.put(data, position, length);
    }

    @Override
    public void readBytesInto(byte[] bytes, int position, int length) {
        buffer.get(bytes, position, length);
    }

    @Override
    public void writeShorts(short[] array, int position, int length) {
        // Bytes go straight into the backing array, high byte first. The array is fetched after
        // ensureCapacity, since growth replaces it, and setPosition then moves the cursor past
        // them.
        if (length == 0) {
            return;
        }
        ensureCapacity(length * 2);
        int p = getPosition();
        byte[] ba = buffer.array();
        for (int i = position, m = position + length; i < m; i++) {
            short v = array[i];
            ba[p++] = (byte) ((v >>> 8) & 0xFF);
            ba[p++] = (byte) (v & 0xFF);
        }
        setPosition(p);
    }

    @Override
    public int readShortArray(short[] output, int toPosition) {
        int p = getPosition();
        byte[] ba = buffer.array();
        int rec = 0;
        // reads until a zero short
        short value = 0;
        // The terminating zero short is consumed but not stored; for example, bytes 00 05 00 00
        // store 5 and return 1.
        while ((value = (short) (((ba[p++] & 0xff) << 8) | (ba[p++] & 0xff))) != 0) {
            output[toPosition + rec] = value;
            rec++;
        }
        setPosition(p);
        return rec;
    }

    @Override
    public byte[] readBytes(int length) {
        byte[] b = new byte[length];
        readBytesInto(b, 0, length);
        return b;
    }

    @Override
    public void writeChar(char value) {
        ensureCapacity(2);
        buffer.putChar(value);
    }

    @Override
    public char readChar() {
        return buffer.getChar();
    }

    @Override
    public void writeShort(short value) {
        ensureCapacity(2);
        buffer.putShort(value);
    }

    @Override
    public short readShort() {
        return buffer.getShort();
    }

    @Override
    public void writeInt(int value) {
        ensureCapacity(4);
        buffer.putInt(value);
    }

    @Override
    public void writeLength(int len) {
        writeInt(len);
    }

    @Override
    public int readInt() {
        return buffer.getInt();
    }

    @Override
    public void writeLong(long value) {
        ensureCapacity(8);
        buffer.putLong(value);
    }

    @Override
    public long readLong() {
        return buffer.getLong();
    }
    /**
     * Two bytes per UTF-16 code unit, big-endian, with no byte-order mark.
     */
    private static String charsetName = "UTF-16BE";

    @Override
    public void writeString(String value) throws RuntimeException {
        // Prefix -1 marks null and 0 marks empty so readString can tell them apart. Otherwise the
        // prefix counts encoded bytes: "ab" writes 4, then four bytes.
        if (value == null) {
            writeInt(-1);
            return;
        }
        if (value.length() == 0) {
            writeInt(0);
            return;
        }
        try {
            byte[] sb = value.getBytes(charsetName);
            writeInt(sb.length);
            writeBytesRange(sb, 0, sb.length);

        } catch (Exception ex) {
            Exceptions.rethrow(ex);
        }
    }

    @Override
    public String readString() throws RuntimeException {
        int l = readInt();
        // Decodes directly from the backing array at the cursor and then advances past the bytes;
        // any negative length yields null.
        if (l > 0) {
            try {
                String rs = new String(buffer.array(), buffer.position(), l, charsetName);
                buffer.position(buffer.position() + l);
                return rs;
            } catch (Exception ex) {
                return Exceptions.rethrow(ex);
            }
        }
        if (l == 0) {
            return "";
        }
        return null;
    }

    @Override
    public void writeUUID(UUID value) {
        ensureCapacity(16);
        // Most significant half first; readUUID depends on Java evaluating constructor arguments
        // left to right.
        buffer.putLong(value.getMostSignificantBits());
        buffer.putLong(value.getLeastSignificantBits());
    }

    @Override
    public UUID readUUID() {
        return new UUID(buffer.getLong(), buffer.getLong());
    }

    @Override
    public void writeDate(Date value) {
        writeLong(value.getTime());
    }

    @Override
    public Date readDate() {
        return new Date(readLong());
    }

    @Override
    public void writeBigInteger(BigInteger value) {
        // Stored as an int length followed by toByteArray's two's-complement bytes.
        byte[] a = value.toByteArray();
        ensureCapacity(4 + a.length);
        buffer.putInt(a.length);
        buffer.put(a);
    }

    @Override
    public BigInteger readBigInteger() {
        int len = buffer.getInt();
        return new BigInteger(readBytes(len));
    }

    @Override
    public void writeDecimal(BigDecimal value) {
        // Unscaled value, then scale; 12.34 writes BigInteger 1234 and then scale 2.
        writeBigInteger(value.unscaledValue());
        writeInt(value.scale());
    }

    @Override
    public BigDecimal readDecimal() {
        return new BigDecimal(readBigInteger(), readInt());
    }

    @Override
    public boolean writeBoolean(boolean value) {
        writeFlag(value);
        return value;
    }

    @Override
    public boolean readFlag() {
        return readBoolean();
    }

    public void writeActionType(ActionType value) {
        writeByte(value.Ord);
    }

    public ActionType readActionType() {
        byte b = readByte();
        // The byte read is used directly as an index into ActionType.Values, matching the Ord
        // written by writeActionType.
        return ActionType.Values[b];
    }

    @Override
    public void writeColumnType(ColumnType value) {
        writeByte(value.typeCode);
    }

    @Override
    public ColumnType readColumnType() {
        byte b = readByte();
        // The byte read indexes ColumnType.typesByCode, matching the typeCode written by
        // writeColumnType.
        return ColumnType.typesByCode[b];
    }

    @Override
    public void writeSegment(Span value) {
        // An 8-byte start, then a 4-byte length; readSegment reads them in the same order.
        ensureCapacity(Span.SIZE);
        buffer.putLong(value.start);
        buffer.putInt(value.length);
    }

    @Override
    public Span readSegment() {
        return Span.of(readLong(), readInt());
    }

    public Integer readFrom(Stream m) {
        ensureCapacity(4);
        // Reads four bytes into the backing array at the cursor without moving it, then readInt
        // consumes them; a short read returns null with the cursor unchanged.
        int readc = m.Read(buffer.array(), this.getPosition(), 4);
        if (readc != 4) {
            return null;
        }
        return this.readInt();
    }

    public void writeObject(Object value) {

        // Java-serializes the value into a temporary stream, then writes its byte count and bytes,
        // which readObject reads back.
        ByteArrayOutputStream baos = new ByteArrayOutputStream(256);
        try {
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            oos.writeObject(value);
            oos.flush();
        } catch (Exception ex) {
            Exceptions.rethrow(ex);
        }
        byte[] array = baos.toByteArray();
        ensureCapacity(4 + array.length);
        buffer.putInt(array.length);
        buffer.put(array);
    }

    public <R> R readObject() {
        int len = buffer.getInt();
        ByteArrayInputStream bais = new ByteArrayInputStream(buffer.array(), buffer.position(), len);
        // The cursor moves past the object before decoding, so it has advanced even if
        // deserialization fails.
        buffer.position(buffer.position() + len);
        try {
            ObjectInputStream ois = new ObjectInputStream(bais);
            return (R) ois.readObject();
        } catch (Exception ex) {
            return Exceptions.rethrow(ex);
        }
    }

}
