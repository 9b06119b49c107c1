/*
 * Holds a longitude/latitude pair and packs it as a two-element array, longitude first.
 */
package com.renvanex.base.support;

import java.io.IOException;

public class LocationInfo implements DataPackable {
	public double lng = 0;
	public double lat = 0;
	@Override
	public void messagePack(DataPacker pk) throws IOException {
		pk.packArray(2);
		pk.pack(lng);
		pk.pack(lat);
	}
	@Override
	public int getPackSize() {
		return DataPacker.getPackSize(2) + 
				DataPacker.getPackSize(lng) +
				DataPacker.getPackSize(lat);
	}
}
