/*
 * Static wrappers around the shared GsonUtils instance that convert objects to JSON and JSON to
 * maps.
 */
package com.renvanex.base.util;

import com.renvanex.ymnsdk.utilslib.gson.GsonUtils;

import java.util.HashMap;
import java.util.Map;

public class BfDataGsonUtils {

    public static String toJson(Object object) {
        return GsonUtils.getInstance().toJson(object);
    }

    public static Map<String, Object> getMapFrom(String json) {
        try {
            return GsonUtils.getInstance().getMapFrom(json);
        } catch (Exception e) {
            // Any parse failure gives an empty mutable map instead of throwing.
            return new HashMap<>();
        }
    }

}
