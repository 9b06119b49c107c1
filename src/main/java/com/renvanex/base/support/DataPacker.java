/*
 * Wraps a msgpack-core MessagePacker and adds sizing helpers. Every pack call goes through
 * packObject, which picks the MessagePack type from the runtime class. It recurses into maps, Long
 * arrays and DataPackable values. sizeOf mirrors those same choices to predict the encoded length
 * without writing, so a record's getPackSize can add up its parts. Any change to one branch needs
 * the matching change in the other.
 */
package com.renvanex.base.support;

import org.msgpack.core.MessagePack;
import org.msgpack.core.MessagePacker;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * MessagePack writer over an OutputStream. Every call is flushed through, so the stream holds all
 * bytes written so far. The static getPackSize methods give the size in bytes that pack writes
 * for the same value.
 */
public class DataPacker {

	private final MessagePacker packer;

	public DataPacker(OutputStream out) {
		packer = MessagePack.newDefaultPacker(out);
	}

	/**
	 * Writes only the header; the caller must follow with exactly size values, or the output is
	 * not valid MessagePack.
	 */
	public void packArray(int size) throws IOException {
		packer.packArrayHeader(size);
		packer.flush();
	}

	public void packNil() throws IOException {
		packer.packNil();
		packer.flush();
	}

	public void pack(String value) throws IOException {
		packObject(value);
	}

	public void pack(int value) throws IOException {
		packObject(value);
	}

	public void pack(long value) throws IOException {
		packObject(value);
	}

	public void pack(boolean value) throws IOException {
		packObject(value);
	}

	public void pack(float value) throws IOException {
		packObject(value);
	}

	public void pack(double value) throws IOException {
		packObject(value);
	}

	public void pack(Map<String, Object> value) throws IOException {
		packObject(value);
	}

	public void pack(Long[] value) throws IOException {
		packObject(value);
	}

	public void pack(DataPackable value) throws IOException {
		packObject(value);
	}

	/**
	 * Null packs nil; a value of a kind not listed here packs as its text.
	 */
	@SuppressWarnings("unchecked")
	private void packObject(Object value) throws IOException {
		if (value == null) {
			packer.packNil();
		} else if (value instanceof String) {
			packer.packString((String) value);
		} else if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
			// Short and Byte are widened to int; packInt then writes the smallest integer form,
			// which sizeOf follows.
			packer.packInt(((Number) value).intValue());
		} else if (value instanceof Long) {
			packer.packLong((Long) value);
		} else if (value instanceof Boolean) {
			packer.packBoolean((Boolean) value);
		} else if (value instanceof Float) {
			packer.packFloat((Float) value);
		} else if (value instanceof Double) {
			packer.packDouble((Double) value);
		} else if (value instanceof Map) {
			// Keys also go through packObject, so a key that is not a String still packs, by its
			// own type, despite the cast.
			Map<String, Object> map = (Map<String, Object>) value;
			packer.packMapHeader(map.size());
			for (Map.Entry<String, Object> entry : map.entrySet()) {
				packObject(entry.getKey());
				packObject(entry.getValue());
			}
		} else if (value instanceof Long[]) {
			Long[] array = (Long[]) value;
			packer.packArrayHeader(array.length);
			for (Long item : array) {
				packObject(item);
			}
		} else if (value instanceof DataPackable) {
			((DataPackable) value).messagePack(this);
		} else {
			// Any other object is written as its String.valueOf text.
			packer.packString(String.valueOf(value));
		}
		// Nested calls have already flushed their parts; this flush covers the header or scalar
		// written here.
		packer.flush();
	}

	public static int getPackSize(String value) {
		return sizeOf(value);
	}

	public static int getPackSize(int value) {
		return sizeOf(value);
	}

	public static int getPackSize(long value) {
		return sizeOf(value);
	}

	public static int getPackSize(boolean value) {
		// A boolean is one byte, the same as sizeOf gives for Boolean.
		return 1;
	}

	public static int getPackSize(float value) {
		// One type byte plus four bytes of float32.
		return 5;
	}

	public static int getPackSize(double value) {
		// One type byte plus eight bytes of float64.
		return 9;
	}

	public static int getPackSize(Map<String, Object> value) {
		return sizeOf(value);
	}

	public static int getPackSize(Long[] value) {
		return sizeOf(value);
	}

	public static int getPackSize(DataPackable value) {
		return sizeOf(value);
	}

	@SuppressWarnings("unchecked")
	private static int sizeOf(Object value) {
		if (value == null || value instanceof Boolean) {
			return 1;
		} else if (value instanceof String) {
			// The UTF-8 length plus a header of 1, 2, 3 or 5 bytes by length band, e.g. "hello"
			// gives 6 and a 40-byte string gives 42.
			int length = ((String) value).getBytes(StandardCharsets.UTF_8).length;
			return length + (length < (1 << 5) ? 1 : length < (1 << 8) ? 2 : length < (1 << 16) ? 3 : 5);
		} else if (value instanceof Integer || value instanceof Short || value instanceof Byte
				|| value instanceof Long) {
			long v = ((Number) value).longValue();
			// Below -32 a type byte is needed: -100 gives 2, -200 gives 3, -40000 gives 5.
			if (v < -(1L << 5)) {
				return v >= -(1L << 7) ? 2 : v >= -(1L << 15) ? 3 : v >= -(1L << 31) ? 5 : 9;
			}
			// From -32 to 127 the value fits in one byte; 200 gives 2, 300 gives 3, 70000 gives 5,
			// and 2^32 gives 9.
			return v < (1L << 7) ? 1 : v < (1L << 8) ? 2 : v < (1L << 16) ? 3 : v < (1L << 32) ? 5 : 9;
		} else if (value instanceof Float) {
			return 5;
		} else if (value instanceof Double) {
			return 9;
		} else if (value instanceof Map) {
			Map<String, Object> map = (Map<String, Object>) value;
			// E.g. {"a":1} gives header 1, key 2 and value 1, which is 4.
			int size = headerSize(map.size());
			for (Map.Entry<String, Object> entry : map.entrySet()) {
				size += sizeOf(entry.getKey()) + sizeOf(entry.getValue());
			}
			return size;
		} else if (value instanceof Long[]) {
			Long[] array = (Long[]) value;
			int size = headerSize(array.length);
			for (Long item : array) {
				size += sizeOf(item);
			}
			return size;
		} else if (value instanceof DataPackable) {
			return ((DataPackable) value).getPackSize();
		}
		// Other types are sized as their text, as the packing fallback writes them.
		return sizeOf(String.valueOf(value));
	}

	/**
	 * Array and map headers: 1 byte below 16 entries, 3 below 65536, else 5.
	 */
	private static int headerSize(int count) {
		return count < 16 ? 1 : count < (1 << 16) ? 3 : 5;
	}
}
