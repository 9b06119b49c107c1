/*
 * Holds one tracked event and writes it through DataPacker as a five-element array (eId, ext, row
 * id, time, attribute map); getPackSize adds up the same five fields. mapToBytes and bytesToMap
 * turn the attribute map into a compact binary blob and back. The blob holds an int entry count,
 * then, for each entry, a UTF key, an int type tag and the value. After a round trip, Integer and
 * Long values come back as Long, every other Number as Double, and null values as empty strings.
 */
package com.renvanex.base.support;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class EventInfo implements DataPackable {
	/**
	 * 数据库中的ID
	 */
	public long _id = -1;
	/**
     * 事件id
     */
	public String eId;
	/**
     * 事件名称
     */
	public String ext;
	
	public long time;
	
	public Map<String,Object> map;
	
	public String sessionId;
	
	@Override
	public void messagePack(DataPacker pk) throws IOException {
        // The array header must match the five pack calls below, and getPackSize must count the
        // same fields.
        pk.packArray(5);
        pk.pack(eId);
        pk.pack(ext);
		// The row id is narrowed to int here, and getPackSize casts it the same way so the
		// computed size matches.
		pk.pack((int) _id);
		pk.pack(time);
		pk.pack(map);
	}
	@Override
	public int getPackSize() {
		return DataPacker.getPackSize(5) + 
				DataPacker.getPackSize(eId) +
				DataPacker.getPackSize(ext) +
				DataPacker.getPackSize((int) _id) +
				DataPacker.getPackSize(time) +
				DataPacker.getPackSize(map);
	}
	
	public byte[] mapToBytes(){
		return mapToBytes(map);
	}
	
	public static byte[] mapToBytes(Map<String, Object> map){
		// A null or empty map gives null rather than a zero-count blob, matching bytesToMap, which
		// returns null for null or empty input.
		if (map == null || map.size() == 0) 
			return null;
		ByteArrayOutputStream bos = null;
		DataOutputStream dos = null;
		try {
			bos = new ByteArrayOutputStream();
			dos = new DataOutputStream(bos);
			int size = map.size();
			dos.writeInt(size);
			Set<Map.Entry<String, Object>> entrySet = map.entrySet();
			for (Map.Entry<String, Object> entry : entrySet) {
				dos.writeUTF(entry.getKey());
				Object value = entry.getValue();
				if (value instanceof Number) {
					// Only Integer and Long take the 8-byte long form; a Short 3 falls to the else
					// branch and is written as the double 3.0.
					if (value instanceof Integer || value instanceof Long) {
						dos.writeInt(0x37);//7自动为Integer或Long
						dos.writeLong(((Number) value).longValue());
					}else {
						dos.writeInt(0x42);//B自动为Float或Double
						dos.writeDouble(((Number) value).doubleValue());
					}
				}else if(value != null && !(value instanceof String)){
					return null;//value不能为object传空就当成String处理
				}else{
					dos.writeInt(0x58);//X为String
					// A null value is written as an empty string, so bytesToMap reads that key
					// back as "" rather than null.
					if (value == null)
						value = "";
					dos.writeUTF((String) value);
				}
			}
			return bos.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if (bos != null) {
				try {
					bos.close();
				} catch (Exception e2) {
					e2.printStackTrace();
				}
			}
			if (dos != null) {
				try {
					dos.close();
				} catch (Exception e2) {
					e2.printStackTrace();
				}
			}
		}
		return null;
	}
	
	/**
	 * Example: the bytes for int 1, UTF "a", tag 0x37 and long 5 decode to {"a"=5L}.
	 */
	public static Map<String, Object> bytesToMap(byte[] bytes){
		if (bytes == null || bytes.length == 0) 
			return null;
		Map<String, Object> map = null;
		ByteArrayInputStream bis = null;
		DataInputStream dis = null;
		try {
			map = new HashMap<>();
			bis = new ByteArrayInputStream(bytes);
			dis = new DataInputStream(bis);
			int size = dis.readInt();
			// Input cut off before size entries throws EOFException, which is caught, so the
			// method returns null.
			for (int i = 0; i < size; i++) {
				Object value = null;
				String key = dis.readUTF();
				int type = dis.readInt();
				if (type == 0x42/*FD*/) {
					value = dis.readDouble();
				}else if (type == 0x37/*ID*/) {
					value = dis.readLong();
				}else if (type == 0x58/*S*/) {
					value = dis.readUTF();
				}else {
					// An unknown type tag discards everything read so far.
					return null;
				}
				map.put(key, value);
			}
			return map;
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if (bis != null) {
				try {
					bis.close();
				} catch (Exception e2) {
					e2.printStackTrace();
				}
			}
			if (dis != null) {
				try {
					dis.close();
				} catch (Exception e2) {
					e2.printStackTrace();
				}
			}
		}
		return null;
	}
	
	@Override
	public String toString() {
		// ext is shown under the label eName.
		return "EventInfo [eId=" + eId + ", eName=" + ext + ", map=" + map + "]";
	}

}
