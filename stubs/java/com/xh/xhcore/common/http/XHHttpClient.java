// Stand-in for the maker's xhcore library (not available here): the one OkHttpClient behind all its proxies,
// plus the bits they share (thread hand-off, error-message extraction).
package com.xh.xhcore.common.http;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.xh.xhcore.common.http.strategy.xh.callback.BaseNetworkFailedHandlerCallback;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public final class XHHttpClient {

    /**
     * When this system property holds an origin such as http://127.0.0.1:18080, every request's
     * scheme, host and port are replaced by it (path and query kept). Unset: URLs are used as given.
     */
    public static final String SERVER_OVERRIDE_PROPERTY = "xh.server.override";

    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .addInterceptor(XHHttpClient::overrideServer)
            .build();

    private XHHttpClient() {
    }

    public static OkHttpClient get() {
        return CLIENT;
    }

    private static Response overrideServer(Interceptor.Chain chain) throws IOException {
        Request request = chain.request();
        String override = System.getProperty(SERVER_OVERRIDE_PROPERTY);
        if (override != null && !override.isEmpty()) {
            HttpUrl origin = HttpUrl.parse(override);
            if (origin == null) {
                throw new IOException("bad " + SERVER_OVERRIDE_PROPERTY + ": " + override);
            }
            HttpUrl url = request.url().newBuilder()
                    .scheme(origin.scheme())
                    .host(origin.host())
                    .port(origin.port())
                    .build();
            request = request.newBuilder().url(url).build();
        }
        return chain.proceed(request);
    }

    /** Runs r on the main looper when toMainThread, else right here (the OkHttp thread). */
    public static void deliver(boolean toMainThread, Runnable r) {
        if (toMainThread) {
            new Handler(Looper.getMainLooper()).post(r);
        } else {
            r.run();
        }
    }

    /** Reports a failure to cb (if any) on the thread deliver picks. */
    public static void fail(BaseNetworkFailedHandlerCallback cb, boolean toMainThread, int code, String msg) {
        if (cb != null) {
            deliver(toMainThread, () -> cb.failed(code, msg));
        }
    }

    /** A local or IO failure: code -1 with the exception's message. */
    public static void fail(BaseNetworkFailedHandlerCallback cb, boolean toMainThread, Exception e) {
        fail(cb, toMainThread, -1, nonNull(e.getMessage(), e.toString()));
    }

    /** The message of a non-2xx response: its JSON "message", else its body, else its reason. */
    public static String errorMessage(Response response, String body) {
        return errorMessage(body, nonNull(response.message(), "HTTP " + response.code()));
    }

    /** Never null, so Kotlin callbacks declaring msg: String are safe. */
    public static String nonNull(String msg, String fallback) {
        return msg != null && !msg.isEmpty() ? msg : fallback;
    }

    /** The "message" field of a JSON object body, else the body itself, else the fallback. */
    public static String errorMessage(String body, String fallback) {
        try {
            JsonElement json = JsonParser.parseString(body);
            if (json.isJsonObject() && json.getAsJsonObject().has("message")
                    && json.getAsJsonObject().get("message").isJsonPrimitive()) {
                return json.getAsJsonObject().get("message").getAsString();
            }
        } catch (RuntimeException ignored) {
            // not JSON
        }
        return nonNull(body, fallback);
    }
}
