/*
 * Turns JSON array text into a list of strings, for callers that keep lists as text.
 */
package com.renvanex.base.util;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;

public class JsonUtil {

    /**
     * A JSON array string to its items as text, e.g. ["1",3] gives "1" and "3".
     */
    public static ArrayList<String> jsonArrayToStringList(String json) throws JSONException {
        // Text that is not a JSON array throws JSONException to the caller; GetBlackListAction
        // catches it and gives null.
        JSONArray array = new JSONArray(json);
        ArrayList<String> list = new ArrayList<String>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getString(i));
        }
        return list;
    }
}
