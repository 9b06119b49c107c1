/*
 * Carries one stored crash record and packs it as a four-item array: time, trace text, repeat
 * count and short hash. getPackSize sums the same four parts plus the array header, so both
 * methods must change together.
 */
package com.renvanex.base.support;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * An uncaught exception kept in the exceptions table; the message is the stack trace in UTF-8.
 */
public class ExceptionInfo implements DataPackable {

	public long _id = -1;
	public long errorTime;
	public byte[] message;
	public int repeat;
	public String shortHashCode;

	private String messageText() {
		// A null message packs as nil and sizes as 1.
		return message == null ? null : new String(message, StandardCharsets.UTF_8);
	}

	@Override
	public void messagePack(DataPacker pk) throws IOException {
		pk.packArray(4);
		pk.pack(errorTime);
		pk.pack(messageText());
		pk.pack(repeat);
		pk.pack(shortHashCode);
	}

	@Override
	public int getPackSize() {
		// getPackSize(4) stands for the array header: 4 is a one-byte integer, which matches the
		// one-byte header of a four-item array.
		return DataPacker.getPackSize(4) + DataPacker.getPackSize(errorTime)
				+ DataPacker.getPackSize(messageText()) + DataPacker.getPackSize(repeat)
				+ DataPacker.getPackSize(shortHashCode);
	}
}
