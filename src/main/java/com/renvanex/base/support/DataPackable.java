/*
 * Lets a record write itself into a DataPacker and report its encoded length without packing.
 */
package com.renvanex.base.support;

import java.io.IOException;

/**
 * Data that writes itself as MessagePack; getPackSize estimates what messagePack writes.
 */
public interface DataPackable {

	void messagePack(DataPacker packer) throws IOException;

	int getPackSize();
}
