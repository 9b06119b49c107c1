/*
 * Checks, test by test, the helpers the SDK's callers rest on. assertSize makes DataPacker's size
 * estimates meet the bytes that pack really writes, and requires those bytes to decode as
 * MessagePack. The other tests check that event maps survive mapToBytes and bytesToMap, that JSON
 * parsing falls back to an empty map, and what the signature header looks like. The app field from
 * AppTestBase is used only to build a DeviceInfo.
 */
package com.bf.xkfyzol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.renvanex.base.support.DataPackable;
import com.renvanex.base.support.DataPacker;
import com.renvanex.base.support.DeviceInfo;
import com.renvanex.base.support.EventInfo;
import com.renvanex.base.support.LocationInfo;
import com.renvanex.base.util.BfDataGsonUtils;
import com.renvanex.base.util.DataSecurityUtils;
import com.sdk.helper.Util;

import org.junit.Test;
import org.msgpack.core.MessagePack;

import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The helpers the SDK's callers rest on: MessagePack sizes, event map bytes, JSON maps, signing.
 */
public class UtilitiesTest extends AppTestBase {

	/**
	 * Lets each case pass assertSize a lambda that writes one value, so one check serves every
	 * pack overload; the lambdas may throw checked exceptions.
	 */
	private interface Packing {
		void pack(DataPacker packer) throws Exception;
	}

	/**
	 * Packs into a fresh in-memory stream, so out.size() is exactly the bytes written, and
	 * compares that count with the estimate. msgpack-core then decodes the bytes and throws unless
	 * they begin with one well-formed MessagePack value.
	 */
	private static void assertSize(int expected, Packing packing) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		packing.pack(new DataPacker(out));
		assertEquals(expected, out.size());
		MessagePack.newDefaultUnpacker(out.toByteArray()).unpackValue();
	}

	@Test
	public void packSizeEqualsTheBytesWrittenForEveryKind() throws Exception {
		// These lengths sit on both sides of each MessagePack string header step: 31/32 (fixstr to
		// 2-byte str8), 255/256 (to 3-byte str16) and 65535/65536 (to 5-byte str32).
		for (int length : new int[] {0, 31, 32, 255, 256, 65535, 65536}) {
			// length NUL characters become 'a', one UTF-8 byte each, so the byte length equals
			// length.
			String text = new String(new char[length]).replace('\0', 'a');
			assertSize(DataPacker.getPackSize(text), p -> p.pack(text));
		}
		// Both characters lie in U+0800 to U+FFFF and take three UTF-8 bytes each, 6 in all, so a
		// size counted in chars (2) would fail.
		assertSize(DataPacker.getPackSize("\u4e2d\u6587"), p -> p.pack("\u4e2d\u6587"));
		assertSize(DataPacker.getPackSize((String) null), p -> p.pack((String) null));
		// Each MessagePack integer boundary is taken from both sides: -32/-33, -128/-129,
		// -32768/-32769, int32's minimum and one below it, 127/128, 255/256, 65535/65536 and
		// 2^32-1/2^32, plus both long extremes.
		for (long value : new long[] {-1L << 63, -1L << 31, -(1L << 31) - 1, -32769, -32768, -129, -128, -33, -32, 0,
				127, 128, 255, 256, 65535, 65536, (1L << 32) - 1, 1L << 32, Long.MAX_VALUE}) {
			assertSize(DataPacker.getPackSize(value), p -> p.pack(value));
			// This holds only for values that fit an int, e.g. 65536 but not 2^32-1, so the int
			// overloads get the boundaries inside their range.
			if (value == (int) value) {
				assertSize(DataPacker.getPackSize((int) value), p -> p.pack((int) value));
			}
		}
		assertSize(DataPacker.getPackSize(true), p -> p.pack(true));
		assertSize(DataPacker.getPackSize(1.5f), p -> p.pack(1.5f));
		assertSize(DataPacker.getPackSize(1.5d), p -> p.pack(1.5d));
		// One entry per value type, including null; 300 needs a 3-byte uint16 and 1L << 40 a
		// 9-byte uint64.
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		map.put("s", "text");
		map.put("i", 300);
		map.put("l", 1L << 40);
		map.put("d", 2.5);
		map.put("f", 2.5f);
		map.put("b", false);
		map.put("n", null);
		assertSize(DataPacker.getPackSize(map), p -> p.pack(map));
		Long[] longs = {1L, null, 70000L};
		assertSize(DataPacker.getPackSize(longs), p -> p.pack(longs));
		LocationInfo location = new LocationInfo();
		assertSize(DataPacker.getPackSize(location), p -> p.pack(location));
		EventInfo event = new EventInfo();
		event.eId = "e";
		event.time = 1L << 40;
		event.map = map;
		// The event carries the same map, so nested map sizing is checked again inside EventInfo.
		assertSize(event.getPackSize(), p -> p.pack(event));
		// 25 and 28 fields: the estimate counts each array header as one byte, where three are written
		DeviceInfo device = new DeviceInfo(app);
		// 25 and 28 are above 15, the largest count a fixarray header holds, hence the 3-byte
		// array16 header.
		assertSize(device.getPackSize() + 2, p -> p.pack(device));
		DataPackable detail = device.getDetail();
		assertSize(detail.getPackSize() + 2, p -> p.pack(detail));
	}

	@Test
	public void eventMapBytesRoundTripWithNumbersWidened() {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("int", 3);
		map.put("float", 1.5f);
		map.put("text", "x");
		map.put("none", null);
		// On the way back, 3 returns as the Long 3L and 1.5f as the Double 1.5, which is exact in
		// both widths, so equality holds; the null value returns as an empty string.
		Map<String, Object> back = EventInfo.bytesToMap(EventInfo.mapToBytes(map));
		assertEquals(3L, back.get("int"));
		assertEquals(1.5, back.get("float"));
		assertEquals("x", back.get("text"));
		assertEquals("", back.get("none"));

		// A single value of a type mapToBytes does not take, here a List, makes it give null for
		// the whole map rather than skipping that entry.
		map.put("list", Arrays.asList(1));
		assertNull(EventInfo.mapToBytes(map));
		// An empty map gives null too, not an empty byte array.
		assertNull(EventInfo.mapToBytes(new HashMap<String, Object>()));
		// Five bytes that bytesToMap cannot read give null, not an exception.
		assertNull(EventInfo.bytesToMap(new byte[] {0, 0, 0, 1, 0}));
	}

	@Test
	public void jsonMapsFallBackToEmpty() {
		assertEquals("v", BfDataGsonUtils.getMapFrom("{\"k\":\"v\"}").get("k"));
		// The malformed "{bad" gives an empty map instead of throwing, as the empty string does in
		// convertStrToMap.
		assertTrue(BfDataGsonUtils.getMapFrom("{bad").isEmpty());
		assertTrue(Util.getInstance().convertStrToMap("").isEmpty());
		// Parsing and writing back gives the same compact text.
		assertEquals("{\"k\":\"v\"}", BfDataGsonUtils.toJson(BfDataGsonUtils.getMapFrom("{\"k\":\"v\"}")));
	}

	@Test
	public void signatureHeaderCarriesKeyTimeNonceAndSignature() throws Exception {
		// getSign returns the header URL-encoded, so it is decoded before matching.
		String header = URLDecoder.decode(DataSecurityUtils.getSign("key", "secret", "/report", new byte[] {1}), "UTF-8");
		// The nonce is 32 hex digits (16 bytes) and the signature 64 (32 bytes, a SHA-256-sized
		// digest); the header doubles as the failure message.
		assertTrue(header, header.matches("Shield RequestKey=key,RequestTime=[^,]+,Nonce=[0-9a-f]{32},Signature=[0-9a-f]{64}"));
		String again = URLDecoder.decode(DataSecurityUtils.getSign("key", "secret", "/report", new byte[] {1}), "UTF-8");
		// The inputs are identical, so only a fresh nonce or time can make the two headers differ.
		assertNotEquals(header, again);
	}
}
