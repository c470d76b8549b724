/*
 * Maps Java classes to one-byte type codes and to the serializers that write and read their
 * values, so any value can be stored as a code followed by its payload. Each constant registers
 * itself in typesByCode and classIndex from the private constructor during static initialization.
 * write finds a type from the value's runtime class, emits the code, then hands the value to that
 * type's codec; read reverses the steps. Boxed types and several reference types wrap their codec
 * in ComparableCodec, which puts a null flag ahead of the payload.
 */
package zalsaTix.bytecodes;

import zalsaTix.LocalServer.FNoneObject;
import zalsaTix.LocalServer.IFunction;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;
import java.util.HashMap;
import java.util.UUID;

public final class ColumnType {

	/**
	 * Common base for every codec here; it implements the raw Serializer, so each subclass
	 * supplies DBObjectWriter and DBObjectReader, usually by casting and delegating to typed
	 * writeValue/readValue methods.
	 */
	@SuppressWarnings("rawtypes")
	private static abstract class BaseCodec<T> implements Serializer {
	}

	private abstract static class ValueCodec<T extends Comparable<T>>
			extends BaseCodec<T> {

		/**
		 * Wraps this codec so that null values can be written; the types built with a trailing
		 * toComparable() call use this wrapper.
		 */
		public ComparableCodec<T> toComparable() {
			return new ComparableCodec<T>(this);
		}
	}

	/**
	 * Adds nullability to a codec: one boolean flag comes first, and the wrapped payload follows
	 * only for non-null values.
	 */
	private final static class ComparableCodec<T extends Comparable<T>>
			extends BaseCodec<T> {

		private final Serializer<T> codec;

		/**
		 * The wrapped codec writes only when writeBoolean returns false, so a null value costs
		 * just the flag and the inner codec never sees null.
		 */
		public void writeValue(ByteWriter stream, T value) {
			if (!stream.writeBoolean(value == null)) {
				codec.DBObjectWriter(stream, value);
			}
		}

		@SuppressWarnings("unchecked")
		public T readValue(ByteReader stream) {
			// Mirrors writeValue: a set flag means null and nothing further is read for this
			// value.
			if (stream.readFlag()) {
				return null;
			}
			return codec.DBObjectReader(stream);
		}

		public ComparableCodec(Serializer<T> codec) {
			this.codec = codec;
		}

		public void DBObjectWriter(ByteWriter stream, Object obj) {
			writeValue(stream, (T) obj);
		}

		public Object DBObjectReader(ByteReader stream) {
			return readValue(stream);
		}
	}

	/**
	 * Indexed by type code, so every code must stay below 64. This array and classIndex are
	 * declared before all the type constants because the constructor writes into both while those
	 * constants are being initialized.
	 */
	public static final ColumnType[] typesByCode = new ColumnType[64];
	private static final PageMap<Class<?>, ColumnType> classIndex = new PageMap<Class<?>, ColumnType>(
			256);

	/**
	 * Classes with no registered entry fall back to objectType, which picks a serializer from the
	 * value's runtime class when writing.
	 */
	public static ColumnType forClass(Class<?> type) {
		ColumnType column = classIndex.get(type);
		if (column == null) {
			return objectType;
		}
		return column;
	}

	public final byte typeCode;
	public final Class<?> javaClass;
	/**
	 * Encoded width in bytes; -1 is used for variable-length types and 0 for nullType and
	 * objectType, and createBoxed rejects any raw type whose size is below 1.
	 */
	public final int size;
	public final Serializer<?> codec;

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private ColumnType(byte typeCode, Class<?> javaClass, int size,
			Serializer<?> codec) {
		PlatformGuard.check();
		// A second registration under the same code fails here, so each code is used by exactly
		// one constant.
		if (typesByCode[typeCode] != null) {
			Exceptions.fail();
		}
		this.typeCode = typeCode;
		this.javaClass = javaClass;
		this.size = size;
		this.codec = codec;
		typesByCode[typeCode] = this;
		if (javaClass != null) {
			classIndex.putNew(javaClass, this);
		}
	}

	private static <T extends Comparable<T>> ColumnType create(int typeCode,
			Class<?> javaClass, int size, Serializer<T> codec) {
		return new ColumnType((byte) typeCode, javaClass, size, codec);
	}

	/**
	 * Builds the nullable form of a primitive type from the entry already stored under
	 * rawTypeCode, so the raw constant must be declared earlier in the class. For example,
	 * boxedIntType uses code 5 and gets size 4 + 1 = 5, the extra byte being the flag that
	 * ComparableCodec writes.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static <T extends Comparable<T>> ColumnType createBoxed(
			int typeCode, int rawTypeCode, Class<T> javaClass) {
		ColumnType rawType = typesByCode[rawTypeCode];
		if (rawType.size < 1) {
			Exceptions.fail();
		}
		return create(typeCode, javaClass, rawType.size + 1,
				new ComparableCodec(rawType.codec));
	}

	/**
	 * Placeholder under code 0 with no class and no codec, so forClass never returns it; typeOf
	 * uses nullMarkerType for null values.
	 */
	public static final ColumnType nullType = create(0, null, 0, null);
	public static final ColumnType booleanType = create(1, boolean.class, 1,
			new ValueCodec<Boolean>() {
				public void writeValue(ByteWriter stream, Boolean value) {
					stream.writeFlag(value.booleanValue());
				}

				public Boolean readValue(ByteReader stream) {
					return stream.readBoolean();
				}

				public void DBObjectWriter(ByteWriter stream, Object obj) {
					Boolean v = (Boolean) obj;
					writeValue(stream, v);
				}

				public Object DBObjectReader(ByteReader stream) {
					return readValue(stream);
				}
			});
	public static final ColumnType byteType = create(2, byte.class, 1,
			new ValueCodec<Byte>() {
				public void writeValue(ByteWriter stream, Byte value) {
					stream.writeByte(value.byteValue());
				}

				public Byte readValue(ByteReader stream) {
					return stream.readByte();
				}

				public void DBObjectWriter(ByteWriter stream, Object obj) {
					Byte v = (Byte) obj;
					writeValue(stream, v);
				}

				public Object DBObjectReader(ByteReader stream) {
					return readValue(stream);

				}
			});
	public static final ColumnType charType = create(3, char.class, 2,
			new ValueCodec<Character>() {
				public void writeValue(ByteWriter stream, Character value) {
					stream.writeChar(value.charValue());
				}

				public Character readValue(ByteReader stream) {
					return stream.readChar();
				}

				public void DBObjectWriter(ByteWriter stream, Object obj) {
					Character v = (Character) obj;
					writeValue(stream, v);
				}

				public Object DBObjectReader(ByteReader stream) {
					return readValue(stream);

				}
			});
	public static final ColumnType shortType = create(4, short.class, 2,
			new ValueCodec<Short>() {
				public void writeValue(ByteWriter stream, Short value) {
					stream.writeShort(value.shortValue());
				}

				public Short readValue(ByteReader stream) {
					return stream.readShort();
				}

				public void DBObjectWriter(ByteWriter stream, Object obj) {
					Short v = (Short) obj;
					writeValue(stream, v);
				}

				public Object DBObjectReader(ByteReader stream) {
					return readValue(stream);
				}
			});
	/**
	 * The writer uses writeLength while the reader uses readInt; both sides must stay in step if
	 * either stream method changes.
	 */
	public static final ColumnType intType = create(5, int.class, 4,
			new ValueCodec<Integer>() {
				public void writeValue(ByteWriter stream, Integer value) {
					stream.writeLength(value.intValue());
				}

				public Integer readValue(ByteReader stream) {
					return stream.readInt();
				}

				public void DBObjectWriter(ByteWriter stream, Object obj) {
					Integer v = (Integer) obj;
					writeValue(stream, v);
				}

				public Object DBObjectReader(ByteReader stream) {
					return readValue(stream);
				}
			});
	public static final ColumnType longType = create(6, long.class, 8,
			new ValueCodec<Long>() {
				public void writeValue(ByteWriter stream, Long value) {
					stream.writeLong(value.longValue());
				}

				public Long readValue(ByteReader stream) {
					return stream.readLong();
				}

				public void DBObjectWriter(ByteWriter stream, Object obj) {
					Long v = (Long) obj;
					writeValue(stream, v);
				}

				public Object DBObjectReader(ByteReader stream) {
					return readValue(stream);
				}
			});
	public static final ColumnType floatType = create(7, float.class, 4,
			new ValueCodec<Float>() {
				public void writeValue(ByteWriter stream, Float value) {
					stream.writeFloat(value.floatValue());
				}

				public Float readValue(ByteReader stream) {
					return stream.readFloat();
				}

				public void DBObjectWriter(ByteWriter stream, Object obj) {
					Float v = (Float) obj;
					writeValue(stream, v);
				}

				public Object DBObjectReader(ByteReader stream) {
					return readValue(stream);
				}
			});
	public static final ColumnType doubleType = create(8, double.class, 8,
			new ValueCodec<Double>() {
				public void writeValue(ByteWriter stream, Double value) {
					stream.writeDouble(value.doubleValue());
				}

				public Double readValue(ByteReader stream) {
					return stream.readDouble();
				}

				public void DBObjectWriter(ByteWriter stream, Object obj) {
					Double v = (Double) obj;
					writeValue(stream, v);
				}

				public Object DBObjectReader(ByteReader stream) {
					return readValue(stream);
				}
			});

	// 9-10
	public static final ColumnType boxedBooleanType = createBoxed(11, 1,
			Boolean.class);
	/**
	 * The two codes before boxedBooleanType, and 19 and 20 below, are left unregistered, so their
	 * slots in typesByCode stay null.
	 */
	public static final ColumnType boxedByteType = createBoxed(12, 2,
			Byte.class);
	public static final ColumnType boxedCharType = createBoxed(13, 3,
			Character.class);
	public static final ColumnType boxedShortType = createBoxed(14, 4,
			Short.class);
	public static final ColumnType boxedIntType = createBoxed(15, 5,
			Integer.class);
	public static final ColumnType boxedLongType = createBoxed(16, 6,
			Long.class);
	public static final ColumnType boxedFloatType = createBoxed(17, 7,
			Float.class);
	public static final ColumnType boxedDoubleType = createBoxed(18, 8,
			Double.class);

	// 19-20
	public static final ColumnType bigDecimalType = new ColumnType(
			(byte) 21,
			BigDecimal.class,
			-1,
			new ValueCodec<BigDecimal>() {
				// BigDecimal, BigInteger, UUID and Date use a width of -1 or a fixed one, and each
				// is wrapped by toComparable so that null fields get a leading flag.
				public void writeValue(ByteWriter stream, BigDecimal value) {
					stream.writeDecimal(value);
				}

				public BigDecimal readValue(ByteReader stream) {
					return stream.readDecimal();
				}

				public void DBObjectWriter(ByteWriter stream, Object obj) {
					BigDecimal v = (BigDecimal) obj;
					writeValue(stream, v);
				}

				public Object DBObjectReader(ByteReader stream) {
					return readValue(stream);
				}
			}.toComparable());
	public static final ColumnType bigIntegerType = new ColumnType(
			(byte) 22,
			BigInteger.class,
			-1,
			new ValueCodec<BigInteger>() {
				public void writeValue(ByteWriter stream, BigInteger value) {
					stream.writeBigInteger(value);
				}

				public BigInteger readValue(ByteReader stream) {
					return stream.readBigInteger();
				}

				public void DBObjectWriter(ByteWriter stream, Object obj) {
					BigInteger v = (BigInteger) obj;
					writeValue(stream, v);
				}

				public Object DBObjectReader(ByteReader stream) {
					return readValue(stream);
				}
			}.toComparable());
	/**
	 * Size 1 + 8 + 8 = 17 is the one-byte null flag from ComparableCodec followed by two 8-byte
	 * halves.
	 */
	public static final ColumnType uuidType = new ColumnType(
			(byte) 23,
			UUID.class,
			1 + 8 + 8,
			new ValueCodec<UUID>() {
				public void writeValue(ByteWriter stream, UUID value) {
					stream.writeUUID(value);
				}

				public UUID readValue(ByteReader stream) {
					return stream.readUUID();
				}

				public void DBObjectWriter(ByteWriter stream, Object obj) {
					UUID v = (UUID) obj;
					writeValue(stream, v);
				}

				public Object DBObjectReader(ByteReader stream) {
					return readValue(stream);
				}
			}.toComparable());
	/**
	 * Size 8 + 1 is an 8-byte payload plus the ComparableCodec null flag.
	 */
	public static final ColumnType dateType = new ColumnType(
			(byte) 24,
			Date.class,
			8 + 1,
			new ValueCodec<Date>() {
				public void writeValue(ByteWriter stream, Date value) {
					stream.writeDate(value);
				}

				public Date readValue(ByteReader stream) {
					return stream.readDate();
				}

				public void DBObjectWriter(ByteWriter stream, Object obj) {
					Date v = (Date) obj;
					writeValue(stream, v);
				}

				public Object DBObjectReader(ByteReader stream) {
					return readValue(stream);
				}
			}.toComparable());

	/**
	 * Unlike the types above, String is not wrapped in ComparableCodec, so any handling of null is
	 * left to writeString and readString.
	 */
	public static final ColumnType stringType = new ColumnType((byte) 25,
			String.class, -1, new ValueCodec<String>() {

				public void writeValue(ByteWriter stream, String value) {
					stream.writeString(value);
				}

				public String readValue(ByteReader stream) {
					return stream.readString();
				}

				public void DBObjectWriter(ByteWriter stream, Object obj) {
					String v = (String) obj;
					writeValue(stream, v);
				}

				public Object DBObjectReader(ByteReader stream) {
					return readValue(stream);

				}
			}

	);
	public static final ColumnType byteArrayType = new ColumnType(
			(byte) 26,
			byte[].class,
			-1,
			new BaseCodec<byte[]>() {
				// One shared empty array is handed back for every zero-length read, so all callers
				// that read an empty value get the same instance.
				private final byte[] byte0 = new byte[0];

				public void writeValue(ByteWriter stream, byte[] value) {
					// The length prefix also encodes null: -1 means null, 0 means empty, and bytes
					// follow only when the length is positive.
					int len = value == null ? -1 : value.length;
					stream.writeLength(len);
					if (len > 0) {
						stream.writeBytesRange(value, 0, value.length);
					}
				}

				public byte[] readValue(ByteReader stream) {
					int len = stream.readInt();
					// Any negative length, not just -1, reads back as null.
					if (len > 0) {
						return stream.readBytes(len);
					} else if (len == 0) {
						return byte0;
					}
					return null;
				}

				public void DBObjectWriter(ByteWriter stream, Object obj) {
					byte[] v = (byte[]) obj;
					writeValue(stream, v);
				}

				public Object DBObjectReader(ByteReader stream) {
					return readValue(stream);
				}
			});
	/**
	 * HashMap values go through a reflective BeanSerializer; the double cast is needed only
	 * because of HashMap's generic type.
	 */
	public static final ColumnType hashMapType = new ColumnType(
			(byte) 27,
			HashMap.class,
			-1,
			new BeanSerializer<HashMap<Object, Object>>(
					(Class<HashMap<Object, Object>>) (Class<?>) HashMap.class));
	public static final ColumnType objectType = new ColumnType((byte) 28,
			Object.class, 0, new BaseCodec<Object>() {

				@SuppressWarnings({ "unchecked", "rawtypes" })
				public void DBObjectWriter(ByteWriter stream, Object obj) {
					// The serializer is chosen from the value's runtime class on every write, so
					// obj must be non-null; typeOf sends null to nullMarkerType before this point.
					Serializer<Object> c = SerializerFactory
							.serializerOf((Class) obj.getClass());
					c.DBObjectWriter(stream, obj);
				}

				@SuppressWarnings("unchecked")
				public Object DBObjectReader(ByteReader stream) {
					// Reading does not depend on what was written: it always delegates to the hash
					// map codec, so the result is whatever that codec produces.
					return hashMapType.getCodec().DBObjectReader(stream);
				}
			});
	public static final ColumnType noneObjectType = new ColumnType((byte) 29,
			FNoneObject.class, 1, new BaseCodec<FNoneObject>() {

				// Only a presence flag goes to the stream; any non-null value reads back as the
				// single FNoneObject.Value.
				public void writeValue(ByteWriter stream, FNoneObject value) {
					stream.writeBoolean(value == null);
				}

				public FNoneObject readValue(ByteReader stream) {
					return stream.readFlag() ? null : FNoneObject.Value;
				}

				public void DBObjectWriter(ByteWriter stream, Object obj) {
					FNoneObject v = (FNoneObject) obj;
					writeValue(stream, v);
				}

				public Object DBObjectReader(ByteReader stream) {
					return readValue(stream);
				}
			});
	public static final ColumnType functionType = new ColumnType((byte) 30,
			IFunction.class, -1, new BaseCodec<IFunction>() {

				// Relies on the stream being a ByteBufferStream; any other ByteWriter causes a
				// ClassCastException.
				public void writeValue(ByteWriter stream, IFunction value) {
					((ByteBufferStream) stream).writeObject(value);
				}

				public IFunction readValue(ByteReader stream) {
					return ((ByteBufferStream) stream)
							.readObject();
				}

				public void DBObjectWriter(ByteWriter stream, Object obj) {
					IFunction v = (IFunction) obj;
					writeValue(stream, v);
				}

				public Object DBObjectReader(ByteReader stream) {
					return readValue(stream);
				}
			});
	public static final ColumnType objectArrayType = new ColumnType(
			(byte) 31,
			Object[].class,
			-1,
			new BaseCodec<Object[]>() {

				public void writeValue(ByteWriter stream, Object[] value) {
					// Uses the same length convention as byte arrays: -1 for null, and for 0 no
					// elements are written.
					int len = value == null ? -1 : value.length;
					stream.writeLength(len);
					if (len <= 0) {
						return;
					}
					// Each element goes through ColumnType.write with its own type code, so arrays
					// can mix types and nest further arrays.
					for (int i = 0; i < len; i++) {
						ColumnType.write(stream, value[i]);
					}
				}

				public Object[] readValue(ByteReader stream) {
					int len = stream.readInt();
					// A zero length still produces a fresh empty array; only negative lengths give
					// null.
					if (len < 0) {
						return null;
					}
					Object[] obj = new Object[len];
					for (int i = 0; i < len; i++) {
						obj[i] = ColumnType.read(stream);
					}
					return obj;
				}

				public void DBObjectWriter(ByteWriter stream, Object obj) {
					Object[] v = (Object[]) obj;
					writeValue(stream, v);
				}

				public Object DBObjectReader(ByteReader stream) {
					return readValue(stream);
				}
			});

	public static final ColumnType classType = new ColumnType((byte) 32,
			Class.class, -1, new BaseCodec<Class<?>>() {

				// Classes are stored by name and resolved again with Class.forName, so the class
				// must be loadable where the data is read.
				public void writeValue(ByteWriter stream, Class<?> value) {
					stream.writeString((value == null) ? null : value.getName());
				}

				public Class<?> readValue(ByteReader stream) {
					String name = stream.readString();
					if (name == null) {
						return null;
					}
					try {
						return Class.forName(name);
					} catch (ClassNotFoundException e) {
						// ClassNotFoundException is passed to Exceptions.rethrow rather than
						// returning null, which keeps null for a stored null name only.
						return Exceptions.rethrow(e);
					}
				}

				public void DBObjectWriter(ByteWriter stream, Object obj) {
					Class<?> v = (Class<?>) obj;
					writeValue(stream, v);
				}

				public Object DBObjectReader(ByteReader stream) {
					return readValue(stream);
				}
			});
	public static final ColumnType boxType = new ColumnType((byte) 33,
			Span.class, Span.SIZE, new BaseCodec<Span>() {

				public void writeValue(ByteWriter stream, Span value) {
					stream.writeSegment(value);
				}

				public Span readValue(ByteReader stream) {
					return stream.readSegment();
				}

				public void DBObjectWriter(ByteWriter stream, Object obj) {
					Span v = (Span) obj;
					writeValue(stream, v);
				}

				public Object DBObjectReader(ByteReader stream) {
					return readValue(stream);
				}
			});
	/**
	 * Carries null values for write and read: typeOf maps null here, the codec writes true, and
	 * readFlag turns it back into null.
	 */
	public static final ColumnType nullMarkerType = new ColumnType((byte) 34,
			PlatformGuard.class, 1, new BaseCodec<PlatformGuard>() {

				public void writeValue(ByteWriter stream, PlatformGuard value) {
					stream.writeBoolean(value == null);
				}

				public PlatformGuard readValue(ByteReader stream) {
					return stream.readFlag() ? null : PlatformGuard.INSTANCE;
				}

				public void DBObjectWriter(ByteWriter stream, Object obj) {
					PlatformGuard v = (PlatformGuard) obj;
					writeValue(stream, v);
				}

				public Object DBObjectReader(ByteReader stream) {
					return readValue(stream);
				}
			});

	private static ColumnType typeOf(Object value) {
		if (value == null) {
			return nullMarkerType;
		}
		Class<?> javaClass = value.getClass();
		ColumnType type = forClass(javaClass);
		// An IFunction implementation without its own registered entry would otherwise fall to
		// objectType, so it is redirected to functionType.
		if (type == objectType && IFunction.class.isAssignableFrom(javaClass)) {
			return functionType;
		}
		return type;
	}

	/**
	 * The type code always comes first and the payload second, and read depends on that exact
	 * order.
	 */
	public static void write(ByteWriter stream, Object value) {
		ColumnType type = typeOf(value);
		stream.writeColumnType(type);
		type.getCodec().DBObjectWriter(stream, value);
	}

	public static Object read(ByteReader stream) {
		ColumnType type = stream.readColumnType();
		return type.getCodec().DBObjectReader(stream);
	}

	/**
	 * Compares codes and not classes: every code below byteArrayType's 26 counts, including
	 * nullType, the boxed types, BigDecimal, BigInteger, UUID, Date and String.
	 */
	public boolean isPrimitive() {
		if (this.typeCode < byteArrayType.typeCode) {
			return true;
		}
		return false;
	}

	/**
	 * Unchecked cast that lets callers pass plain Object values to any type's codec.
	 */
	@SuppressWarnings("unchecked")
	public Serializer<Object> getCodec() {
		return (Serializer<Object>) this.codec;
	}

	public int getSize() {
		return this.size;
	}
}
