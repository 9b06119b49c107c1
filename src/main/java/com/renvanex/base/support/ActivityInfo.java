/*
 * Holds one activity record and packs four of its fields (name, startTime, duration, refer) in
 * that fixed order through DataPacker. getPackSize must sum exactly the fields that messagePack
 * writes.
 */
package com.renvanex.base.support;

import java.io.IOException;

public class ActivityInfo implements DataPackable {

    public long _id = -1;
    public String name;
    public long startTime;
    public int duration;
    public String refer; // 上一个Activity
    public String sessionId;
    public long realtime;

    @Override
    public void messagePack(DataPacker pk) throws IOException {
        // The array header count must equal the number of pack calls that follow.
        pk.packArray(4);
        pk.pack(name);
        pk.pack(startTime);
        pk.pack(duration);
        pk.pack(refer);
    }

    @Override
    public int getPackSize() {
        return DataPacker.getPackSize(4) + DataPacker.getPackSize(name) + DataPacker.getPackSize(startTime)
                + DataPacker.getPackSize(duration) + DataPacker.getPackSize(refer);
    }
}
