/*
 * Holds device and app values as text in a map; putData fills it and each getter reads one fixed
 * key.
 */
package com.renvanex.base;

import java.util.HashMap;
import java.util.Map;

/**
 * Device and app values that BaseSdkEntry.getInformation puts, read back by their keys.
 */
public class Information
{
    /**
     * Keys must match the getters' keys exactly. A key never put gives null from its getter, and
     * putting the same key again replaces the value.
     */
    private final Map<String, String> data = new HashMap<String, String>();

    public void putData(String key, String value)
    {
        data.put(key, value);
    }

    /**
     * Each getter only reads the map; none of them computes or checks a value.
     */
    public String getDeviceId()
    {
        return data.get("deviceId");
    }

    public String getDeviceType()
    {
        return data.get("deviceType");
    }

    public String getDeviceVersionCode()
    {
        return data.get("deviceVersionCode");
    }

    public String getDeviceOS()
    {
        return data.get("deviceOS");
    }

    public String getDeviceMobile()
    {
        return data.get("deviceMobile");
    }

    public String getDeviceOsVer()
    {
        return data.get("deviceOsVer");
    }

    public String getDevicePixel()
    {
        return data.get("devicePixel");
    }

    public String getDeviceNetwork()
    {
        return data.get("deviceNetwork");
    }

    public String getDeviceCarrier()
    {
        return data.get("deviceCarrier");
    }

    public String getAppVersionName()
    {
        return data.get("appVersionName");
    }

    public String getAppVersionCode()
    {
        return data.get("appVersionCode");
    }
}
