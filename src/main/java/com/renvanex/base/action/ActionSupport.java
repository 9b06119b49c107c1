/*
 * Each action holds its inputs in data, builds its URL and body through overridable methods, and
 * sends one POST on a new thread. request signs the body over the URL path, reads the answer on
 * HTTP 200 and passes it through onResponse. It then tells every observer, in the order they were
 * added, on that same background thread. Subclasses change getUrl, getBody and onResponse; the
 * base class sends to the report address.
 */
package com.renvanex.base.action;

import android.content.Context;

import com.renvanex.base.support.DataPackSet;
import com.renvanex.base.util.DataSecurityUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * One signed POST to the collection server, run off the calling thread. As it stands it is the
 * report action: the body is the MessagePack bytes of the DataPackSet put as its data. Observers
 * hear onSuccess, or onFailure with the HTTP code (-1 when no answer came).
 */
public class ActionSupport
{
    protected final Context context;
    private final String requestKey;
    private final String requestSecret;
    /**
     * Set by putData before actionStart. getBody and jsonBody read it by position, so its order
     * must match the names a subclass passes.
     */
    protected Object[] data;
    /**
     * Read on the request thread, so every observer should be added before actionStart.
     */
    private final List<ActionObserver> observers = new ArrayList<ActionObserver>();

    public ActionSupport(Context context, String requestKey, String requestSecret)
    {
        this.context = context;
        this.requestKey = requestKey;
        this.requestSecret = requestSecret;
    }

    public void putData(Object... data)
    {
        this.data = data;
    }

    public void addObserver(ActionObserver observer)
    {
        observers.add(observer);
    }

    /**
     * Each call starts a new thread and a new request; nothing stops two runs of the same action
     * at once.
     */
    public void actionStart()
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                request();
            }
        }, "bfdata-action").start();
    }

    protected String getUrl()
    {
        return GetServerAddrAction.getReportAddress();
    }

    protected byte[] getBody() throws Exception
    {
        // data[0] must be a DataPackSet; any other value throws here, and request turns that into
        // failure -1.
        return ((DataPackSet) data[0]).toBytes();
    }

    /**
     * The data as a JSON object, the i-th item under the i-th name.
     */
    protected byte[] jsonBody(String... names) throws Exception
    {
        JSONObject body = new JSONObject();
        for (int i = 0; i < names.length; i++)
        {
            // data needs at least as many items as names, or the index throws and the action fails
            // with -1. A null item removes its key, e.g. names app_id, group_id with data {"a",
            // null} give {"app_id":"a"}.
            body.put(names[i], data[i]);
        }
        return body.toString().getBytes("UTF-8");
    }

    /**
     * Makes the message for onSuccess from the answer's text.
     */
    protected Object onResponse(String response) throws Exception
    {
        return response;
    }

    private void request()
    {
        // Starts at -1, so any exception, even one before a connection exists, reaches observers
        // as failure -1.
        int code = -1;
        String msg;
        Object message = null;
        HttpURLConnection connection = null;
        try
        {
            // The body is built before connecting, so the signature covers exactly the bytes
            // written.
            byte[] body = getBody();
            URL url = new URL(getUrl());
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Authorization",
                    DataSecurityUtils.getSign(requestKey, requestSecret, url.getPath(), body));
            OutputStream out = connection.getOutputStream();
            out.write(body);
            out.close();
            // Waits for the answer. A connect or read stall past 10 s throws into the catch.
            code = connection.getResponseCode();
            msg = connection.getResponseMessage();
            // Any code other than 200, even another 2xx, goes to onFailure with the server's code
            // and reason.
            if (code == HttpURLConnection.HTTP_OK)
            {
                // If onResponse throws, e.g. on bad JSON, code becomes -1 and observers hear
                // failure, although the server answered 200.
                message = onResponse(read(connection.getInputStream()));
            }
        }
        catch (Exception e)
        {
            code = -1;
            msg = String.valueOf(e);
        }
        finally
        {
            if (connection != null)
            {
                connection.disconnect();
            }
        }
        // Runs after disconnect, on the request thread; observers must switch threads themselves
        // for UI work.
        for (ActionObserver observer : observers)
        {
            if (code == HttpURLConnection.HTTP_OK)
            {
                observer.onSuccess(message);
            }
            else
            {
                observer.onFailure(code, msg);
            }
        }
    }

    /**
     * Reads until end of stream, closes it and decodes the whole answer as UTF-8.
     */
    private static String read(InputStream in) throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1)
        {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }
}
