package com.renvanex.ymnsdk.utilslib.gson;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.Map;

/**
 * Replacement for the YMN SDK's Gson helper; Gson does the work. getMapFrom gives an empty map for
 * empty input and throws on malformed JSON.
 */
public class GsonUtils {
	private static final GsonUtils instance = new GsonUtils();
	private final Gson gson = new Gson();

	public static GsonUtils getInstance() {
		return instance;
	}

	public String toJson(Object object) {
		return gson.toJson(object);
	}

	public Map<String, Object> getMapFrom(String json) {
		Map<String, Object> map = gson.fromJson(json, new TypeToken<Map<String, Object>>() {
		}.getType());
		return map == null ? new HashMap<String, Object>() : map;
	}
}
