/*
 * Bundles typed data entries with the app context, device info and their ids into one six-slot
 * array written through DataPacker. messagePack writes the slots in order: mid, appId, appContext,
 * deviceInfo, an array of DataPack entries, then the active-app lists or nil. getPackSize walks
 * the same slots in the same order to predict the encoded length, so the two methods must change
 * together. The active-app lists live in one static field shared by every instance. setActiveApps
 * fills that field, and each later serialisation reads it.
 */
package com.renvanex.base.support;

import android.app.ActivityManager;
import android.content.Context;

import com.renvanex.base.entry.AppContext;
import com.renvanex.ymnsdk.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 收集的多个事件进行打包
 * 
 */
public class DataPackSet implements DataPackable {

	/** 事件基本信息类型 */
	public static final int DATA_TYPE_DEVICE_DETAIL = 1;
	/** 事件Session类型 */
	public static final int DATA_TYPE_SESSION = 2;
	/** 异常捕捉类型 */
	public static final int DATA_TYPE_EXCEPTION = 3;

	private AppContext appContext;
	private DeviceInfo deviceInfo;
	/**
	 * Taken from deviceInfo.mid once, at construction, so a later reassignment of that field is
	 * not reflected here.
	 */
	private String mid;
	private String appId;
	private List<DataPack> packs;

	public DataPackSet(AppContext context, DeviceInfo deviceInfo) {
		this.appContext = context;
		this.deviceInfo = deviceInfo;
		this.mid = deviceInfo.mid;
		this.appId = context.getAppId();
		packs = new ArrayList<DataPackSet.DataPack>();
	}

	/**
	 * Hands this set to DataPacker over an in-memory stream and returns the collected bytes.
	 * IOExceptions propagate to the caller, while a failure on close is only printed.
	 */
	public byte[] toBytes() throws IOException {
		ByteArrayOutputStream baos = null;
		try {
			baos = new ByteArrayOutputStream();
			DataPacker dp = new DataPacker(baos);
			dp.pack(this);
			baos.flush();
			byte[] bytes = baos.toByteArray();
			return bytes;
		} catch (IOException e) {
			throw e;
		} finally {
			if (baos != null)
				try {
					baos.close();
				} catch (Exception e2) {
					e2.printStackTrace();
				}
		}
	}

	/** 添加event数据包 */
	public void addPack(int dataType, DataPackable pack) {
		// Entries keep insertion order. dataType is meant to be one of the DATA_TYPE constants,
		// but nothing checks it.
		packs.add(new DataPack(dataType, pack));
	}

	public List<DataPack> getPacks() {
		// Returns the live list, so a caller's changes alter what is later serialised.
		return packs;
	}

	/** @return 判断内部是否有数据包 */
	public boolean isEmpty() {
		return packs.isEmpty();
	}

	@Override
	public void messagePack(DataPacker dp) throws IOException {
		// The count 6 must match the six slot writes that follow, or readers will misparse the
		// stream.
		dp.packArray(6);
		dp.pack(mid);
		dp.pack(appId);

		dp.pack(appContext);
		dp.pack(deviceInfo);
		dp.packArray(packs.size());
		for (DataPack event : packs) {
			dp.pack(event);
		}
		// A null or zero-length activeApps becomes nil. Otherwise each Long array is packed in
		// turn.
		if (activeApps == null || activeApps.length == 0) {
			dp.packNil();
		} else {
			dp.packArray(activeApps.length);
			for (Long[] ap : activeApps) {
				dp.pack(ap);
			}
		}
	}

	@Override
	public int getPackSize() {
		// Must mirror messagePack slot for slot. For example, with two packs and activeApps null,
		// the total is the header sizes, both entry sizes and the single nil byte.
		int size = DataPacker.getPackSize(6);
		size += DataPacker.getPackSize(mid);
		size += DataPacker.getPackSize(appId);
		size += appContext.getPackSize();
		size += deviceInfo.getPackSize();
		size += DataPacker.getPackSize(packs.size());
		for (DataPack event : packs) {
			size += event.getPackSize();
		}
		// The sixth slot: nil, one byte, or the active-app lists.
		if (activeApps == null || activeApps.length == 0) {
			size += 1;
		} else {
			size += DataPacker.getPackSize(activeApps.length);
			for (Long[] ap : activeApps) {
				size += DataPacker.getPackSize(ap);
			}
		}

		return size;
	}

	/** 静态设置activeApps, 依次为最近使用、运行中、已安装的app集合. */
	public static void setActiveApps(Context context) {
		// Any exception is logged and swallowed, so activeApps keeps whatever value it held
		// before.
		try {
			ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			context.getPackageManager();
			Set<String> ignores = new HashSet<String>();
			ignores.add(context.getPackageName());
			Set<Long> recentlyUsed = new HashSet<Long>();
			Set<Long> running = new HashSet<Long>();
			Set<Long> installed = new HashSet<Long>();
			Set<Long>[] result = new Set[] { recentlyUsed, running, installed };
			Long[][] appLists = new Long[result.length][];
			// Each set becomes a Long array at the same index. Even with three empty sets,
			// appLists has length 3, so messagePack writes three empty arrays rather than nil.
			for (int i = 0; i < appLists.length; i++) {
				Set<Long> lset = result[i];
				Long[] larray = new Long[lset.size()];
				larray = lset.toArray(larray);
				appLists[i] = larray;
			}

			activeApps = appLists;
		} catch (Exception e) {
			e.printStackTrace();
			Logger.i("setActiveApps--" + e.getMessage());
		}

	}

	private static long hash(String s) {
		long p = 1125899906842597L;
		int len = s.length();
		for (int i = 0; i < len; i++) {
			p = 131L * p + s.charAt(i);
		}

		return p;
	}

	/**
	 * Shared by all DataPackSet instances and null until setActiveApps first succeeds.
	 */
	private static Long[][] activeApps;

	@Override
	public String toString() {
		return String.format("DataPackSet [%s, %s, %s]", appContext, deviceInfo, packs);
	}

	public static class DataPack implements DataPackable {
		public int dataType;
		public DataPackable data;

		public DataPack(int dataType, DataPackable data) {
			this.dataType = dataType;
			this.data = data;
		}

		@Override
		public void messagePack(DataPacker dp) throws IOException {
			// Two-element array holding the type code first and then the payload.
			dp.packArray(2);
			dp.pack(dataType);
			dp.pack(data);
		}

		@Override
		public int getPackSize() {
			int size = DataPacker.getPackSize(2);
			size += DataPacker.getPackSize(dataType);
			size += data.getPackSize();
			return size;
		}

		@Override
		public String toString() {
			// Shows only the payload, so the type code is absent from DataPackSet.toString output.
			return data.toString();
		}
	}

}
