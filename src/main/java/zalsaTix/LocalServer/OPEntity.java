/*
 * Carries one database action (its type, its table name or query text, a key, a value and a
 * length) and converts it to and from a byte stream. The shared Serializer casts the reader or
 * writer to ByteBufferStream, so it works only with that stream type. The fields written depend on
 * the action: reads and deletes send table name and key, commit sends a byte array, NewId sends a
 * short and a long, and other actions send all four fields. Convert and To move objects in and out
 * of the byte-array Value through SerializerFactory.
 */
package zalsaTix.LocalServer;

import zalsaTix.bytecodes.ArrayCopy;
import zalsaTix.bytecodes.BufferPool;
import zalsaTix.bytecodes.ByteBufferStream;
import zalsaTix.bytecodes.ByteReader;
import zalsaTix.bytecodes.ByteWriter;
import zalsaTix.bytecodes.ColumnType;
import zalsaTix.bytecodes.ObjectSerializer;
import zalsaTix.bytecodes.Serializer;
import zalsaTix.bytecodes.SerializerFactory;

import java.util.HashMap;

import static zalsaTix.LocalServer.ActionType.Ord_Commit;
import static zalsaTix.LocalServer.ActionType.Ord_Delete;
import static zalsaTix.LocalServer.ActionType.Ord_NewId;
import static zalsaTix.LocalServer.ActionType.Ord_Select;
import static zalsaTix.LocalServer.ActionType.Ord_SelectByKey;
import static zalsaTix.LocalServer.ActionType.Ord_SelectCount;

public final class OPEntity {

	public static final Serializer<OPEntity> Serializer = new Serializer<OPEntity>() {
		public void DBObjectWriter(ByteWriter writer, OPEntity obj) {
			ActionToStream(obj, (ByteBufferStream) writer);
		}

		public OPEntity DBObjectReader(ByteReader reader) {
			return StreamToAction((ByteBufferStream) reader);
		}
	};

	private static OPEntity StreamToAction(ByteBufferStream fs) {
		OPEntity Op = new OPEntity();
		Op.ActionType = fs.readActionType();
		switch (Op.ActionType.Ord) {
		default:
			Op.TableName = fs.readString();
			Op.Key = ColumnType.read(fs);
			Op.Value = ColumnType.read(fs);
			Op.Length = fs.readInt();
			break;
		case Ord_SelectByKey:
		case Ord_Select:
			// The result class is not transmitted, so by-key and query reads default to raw byte
			// arrays.
			Op.Value = byte[].class;
			// falls through
		case Ord_SelectCount:
		case Ord_Delete:
			Op.TableName = fs.readString();
			Op.Key = ColumnType.read(fs);
			break;
		case Ord_Commit:
			// Commit's Key is a byte array, which LocalBox later parses as a snapshot.
			Op.Key = ColumnType.byteArrayType.getCodec().DBObjectReader(fs);
			break;
		case Ord_NewId:
			Op.Key = Short.valueOf(fs.readShort());
			Op.Value = Long.valueOf(fs.readLong());
			break;
		}
		return Op;
	}

	private static ByteBufferStream ActionToStream(OPEntity Op,
			ByteBufferStream fs) {
		fs.writeActionType(Op.ActionType);
		// Must mirror StreamToAction; SelectByKey, Select, SelectCount and Delete send only
		// TableName and Key.
		switch (Op.ActionType.Ord) {
		default:
			fs.writeString(Op.TableName);
			ColumnType.write(fs, Op.Key);
			ColumnType.write(fs, Op.Value);
			fs.writeInt(Op.Length);
			break;
		case Ord_SelectByKey:
		case Ord_Select:
		case Ord_SelectCount:
		case Ord_Delete:
			fs.writeString(Op.TableName);
			ColumnType.write(fs, Op.Key);
			break;
		case Ord_Commit:
			ColumnType.byteArrayType.getCodec().DBObjectWriter(fs, (byte[]) Op.Key);
			break;
		case Ord_NewId:
			fs.writeShort((Short) Op.Key);
			fs.writeLong((Long) Op.Value);
			break;
		}
		return fs;
	}

	public String TableName;
	public ActionType ActionType;
	public Object Key;
	public Object Value;
	public int Length;

	/**
	 * Decodes Value as a HashMap.
	 */
	public HashMap<String, Object> select() {
		return select(HashMap.class);
	}

	@SuppressWarnings("unchecked")
	public <T> T select(Class<T> clazz) {
		if (Value == null) {
			return null;
		}
		if (clazz == Object.class) {
			return (T) Key;
		}
		return Convert(clazz, (byte[]) Value);
	}

	public OPEntity() {
	}

	public OPEntity(String tableName, ActionType actType, Object key,
			Object value, int length) {
		TableName = tableName;
		ActionType = actType;
		Key = key;
		Value = value;
		Length = length;
	}

	@SuppressWarnings("unchecked")
	public static <T> T Convert(Class<T> clazz, byte[] buf) {
		ByteBufferStream bbs = new ByteBufferStream(buf);
		ObjectSerializer<T> ostream = (ObjectSerializer<T>) SerializerFactory
				.serializerOf(clazz);
		return ostream.DBObjectReader(bbs);
	}

	/**
	 * Serializes t into a pooled buffer and copies exactly getLength bytes into Value, with Length
	 * taken from the serializer's getSize; TableName, ActionType and Key stay unset.
	 */
	public static <T> OPEntity To(T t) {
		OPEntity e = new OPEntity();
		ByteBufferStream bbs = BufferPool.createSmall();
		ObjectSerializer<T> ostream = (ObjectSerializer<T>) SerializerFactory
				.serializerOf(t.getClass());
		ostream.DBObjectWriter(bbs, t);
		byte[] buf = new byte[bbs.getLength()];
		ArrayCopy.copy(bbs.getBytes(), 0, buf, 0, buf.length);
		e.Value = buf;
		e.Length = ostream.getSize();
		return e;
	}
}
