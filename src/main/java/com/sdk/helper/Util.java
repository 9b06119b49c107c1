/*
 * A lazily created single instance that turns a JSON object string into a map by handing it to
 * BfDataGsonUtils.
 */
package com.sdk.helper;

import com.renvanex.base.util.BfDataGsonUtils;

import java.util.Map;

public class Util {
    private static Util _instance = null;

    /**
     * Later calls return the instance made by the first call.
     */
    public static Util getInstance(){
        if(_instance == null)
            _instance = new Util();
        return _instance;
    }

    /**
     * A JSON object string to a map; "" or bad JSON gives an empty map.
     */
    public Map<String, Object> convertStrToMap(String jsonStr){
        return BfDataGsonUtils.getMapFrom(jsonStr);
    }
}
