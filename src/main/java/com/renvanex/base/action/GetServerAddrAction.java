/*
 * Asks for the report address and the SDK switch, and keeps both in static fields shared by every
 * action in the process. ActionSupport.getUrl reads the report address, so reports follow the
 * server's choice after the first good answer. Nothing here resets the address.
 */
package com.renvanex.base.action;

import android.content.Context;
import android.text.TextUtils;

import com.renvanex.base.entry.BaseConfig;

import org.json.JSONObject;

/**
 * Asks the collection server, with app id, group id, os type, SDK version and OS version, for
 * the report address and whether the SDK is enabled. The answer is JSON:
 * {"report_addr": "http://...", "enable": true}. Reports go to the configured address until the
 * server names another.
 */
public class GetServerAddrAction extends ActionSupport
{
    /**
     * The answer only ever sets this to true. A missing or true enable leaves it as it was, so
     * once disabled it stays so until setSdkDisable(false).
     */
    private static boolean sdkDisabled;
    private static String reportAddress;

    public GetServerAddrAction(Context context, String requestKey, String requestSecret)
    {
        super(context, requestKey, requestSecret);
    }

    public static void setSdkDisable(boolean disable)
    {
        sdkDisabled = disable;
    }

    public static boolean isSdkDisabled()
    {
        return sdkDisabled;
    }

    static String getReportAddress()
    {
        // Until an answer names one, the configured address X gives X/report.
        return reportAddress != null ? reportAddress : BaseConfig.getServerAddress() + "/report";
    }

    @Override
    protected String getUrl()
    {
        return BaseConfig.getServerAddress() + "/addr";
    }

    @Override
    protected byte[] getBody() throws Exception
    {
        // data must hold app id, group id, os type, SDK version and OS version, in that order.
        return jsonBody("app_id", "group_id", "os_type", "sdk_ver", "os_ver");
    }

    @Override
    protected Object onResponse(String response) throws Exception
    {
        JSONObject answer = new JSONObject(response);
        if (!answer.optBoolean("enable", true))
        {
            setSdkDisable(true);
        }
        String address = answer.optString("report_addr");
        // An empty or missing report_addr keeps the current address.
        if (!TextUtils.isEmpty(address))
        {
            reportAddress = address;
        }
        return answer;
    }
}
