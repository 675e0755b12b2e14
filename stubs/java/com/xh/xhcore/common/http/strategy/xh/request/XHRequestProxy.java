// Stand-in for the maker's xhcore library (not available here): the JSON request proxy, sending real HTTP through OkHttp.
package com.xh.xhcore.common.http.strategy.xh.request;

import com.google.gson.Gson;
import com.xh.xhcore.common.http.XHHttpClient;
import com.xh.xhcore.common.http.XHRequestCallBack;

import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Sends method + url (absolute; serverType is kept but not used to resolve it) with bodyData as a
 * JSON body (a String is sent as is, anything else through Gson; GET sends no body).
 * 2xx: success(raw body). Other status: failed(status, "message" of a JSON body, else the body).
 * IO or setup error: failed(-1, message).
 */
public class XHRequestProxy {

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static final Gson GSON = new Gson();

    private String serverType = "";
    private String url;
    private String method = "GET";
    private Object bodyData;
    private long timeout;
    private boolean exchangeToMainThread = true;
    private XHRequestCallBack.HttpCallBack<Object> callback;

    public static XHRequestProxy createOkHttp() {
        return new XHRequestProxy();
    }


    public void setServerType(String serverType) {
        this.serverType = serverType;
    }


    public void setUrl(String url) {
        this.url = url;
    }


    /** GET, POST, PUT, PATCH or DELETE. */
    public void setMethod(String method) {
        this.method = method.toUpperCase(Locale.ROOT);
    }


    public void setBodyData(Object bodyData) {
        this.bodyData = bodyData;
    }


    /** Milliseconds; 0 keeps OkHttp's defaults. */
    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }


    /** true (default): callbacks on the main looper; false: on the OkHttp thread. */
    public void setExchangeToMainThread(boolean exchangeToMainThread) {
        this.exchangeToMainThread = exchangeToMainThread;
    }

    @SuppressWarnings("unchecked")
    public void setCallback(XHRequestCallBack.HttpCallBack<?> callback) {
        this.callback = (XHRequestCallBack.HttpCallBack<Object>) callback;
    }

    public void request() {
        final XHRequestCallBack.HttpCallBack<Object> cb = callback;
        final boolean toMain = exchangeToMainThread;
        Request request;
        try {
            RequestBody body = null;
            if (bodyData != null && !"GET".equals(method)) {
                String json = bodyData instanceof String ? (String) bodyData : GSON.toJson(bodyData);
                body = RequestBody.create(json, JSON);
            } else if ("POST".equals(method) || "PUT".equals(method) || "PATCH".equals(method)) {
                body = RequestBody.create(new byte[0], (MediaType) null);
            }
            request = new Request.Builder().url(url).method(method, body).build();
        } catch (RuntimeException e) {
            XHHttpClient.fail(cb, toMain, e);
            return;
        }

        OkHttpClient client = XHHttpClient.get();
        if (timeout > 0) {
            client = client.newBuilder()
                    .callTimeout(timeout, TimeUnit.MILLISECONDS)
                    .readTimeout(timeout, TimeUnit.MILLISECONDS)
                    .writeTimeout(timeout, TimeUnit.MILLISECONDS)
                    .build();
        }
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                XHHttpClient.fail(cb, toMain, e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                final int code = response.code();
                final boolean ok = response.isSuccessful();
                final String text;
                try (ResponseBody body = response.body()) {
                    text = body == null ? "" : body.string();
                } catch (IOException e) {
                    XHHttpClient.fail(cb, toMain, e);
                    return;
                }
                if (ok) {
                    if (cb != null) {
                        XHHttpClient.deliver(toMain, () -> cb.success(text));
                    }
                } else {
                    XHHttpClient.fail(cb, toMain, code, XHHttpClient.errorMessage(response, text));
                }
            }
        });
    }

}
