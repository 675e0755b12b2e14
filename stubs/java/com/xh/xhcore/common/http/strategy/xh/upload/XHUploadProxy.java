// Stand-in for the maker's xhcore library (not available here): the file upload proxy, sending real HTTP through OkHttp.
package com.xh.xhcore.common.http.strategy.xh.upload;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.xh.xhcore.common.http.XHHttpClient;
import com.xh.xhcore.common.http.XHRequestCallBack;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * POSTs multipart/form-data to url: one part "file" per local file (filename = the file's name),
 * plus a field "extraPath" = the aliyunExtraPath segments joined by "/" when set.
 * The server answers {"status":200,"url":"<stored file url>"} (one url for a batch):
 * success(reqId, url). HTTP error: failed(status, message); a "status" other than 200:
 * failed(status, message); missing file, no url, IO error: failed(-1, message).
 * requestJsonParams is kept but not sent.
 */
public class XHUploadProxy {

    private static final MediaType OCTET_STREAM = MediaType.parse("application/octet-stream");
    private static final AtomicInteger REQ_IDS = new AtomicInteger();

    private String url;
    private String localPath;
    private String[] localPaths;
    private String requestJsonParams;
    private List<String> aliyunExtraPath;
    private boolean exchangeToMainThread = true;
    private XHRequestCallBack.XHUploadCallBack callback;

    public static XHUploadProxy createOkHttp() {
        return new XHUploadProxy();
    }


    public void setUrl(String url) {
        this.url = url;
    }


    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }


    /** Several files in one request; takes precedence over localPath. */
    public void setLocalPaths(String[] localPaths) {
        this.localPaths = localPaths;
    }


    public void setRequestJsonParams(String requestJsonParams) {
        this.requestJsonParams = requestJsonParams;
    }


    public void setAliyunExtraPath(List<String> aliyunExtraPath) {
        this.aliyunExtraPath = aliyunExtraPath;
    }


    /** true (default): callbacks on the main looper; false: on the OkHttp thread. */
    public void setExchangeToMainThread(boolean exchangeToMainThread) {
        this.exchangeToMainThread = exchangeToMainThread;
    }

    public void setCallback(XHRequestCallBack.XHUploadCallBack callback) {
        this.callback = callback;
    }

    public void request() {
        final XHRequestCallBack.XHUploadCallBack cb = callback;
        final boolean toMain = exchangeToMainThread;
        final int reqId = REQ_IDS.incrementAndGet();
        List<String> paths = localPaths != null ? Arrays.asList(localPaths)
                : localPath != null ? Collections.singletonList(localPath)
                : Collections.<String>emptyList();
        if (paths.isEmpty()) {
            XHHttpClient.fail(cb, toMain, -1, "no local file given");
            return;
        }
        Request request;
        try {
            MultipartBody.Builder form = new MultipartBody.Builder().setType(MultipartBody.FORM);
            for (String path : paths) {
                File file = path == null ? null : new File(path);
                if (file == null || !file.isFile()) {
                    XHHttpClient.fail(cb, toMain, -1, "local file not found: " + path);
                    return;
                }
                form.addFormDataPart("file", file.getName(), RequestBody.create(file, OCTET_STREAM));
            }
            if (aliyunExtraPath != null) {
                form.addFormDataPart("extraPath", String.join("/", new ArrayList<>(aliyunExtraPath)));
            }
            request = new Request.Builder().url(url).post(form.build()).build();
        } catch (RuntimeException e) {
            XHHttpClient.fail(cb, toMain, e);
            return;
        }
        XHHttpClient.get().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                XHHttpClient.fail(cb, toMain, e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                final int code = response.code();
                final String text;
                try (ResponseBody body = response.body()) {
                    text = body == null ? "" : body.string();
                } catch (IOException e) {
                    XHHttpClient.fail(cb, toMain, e);
                    return;
                }
                if (!response.isSuccessful()) {
                    XHHttpClient.fail(cb, toMain, code, XHHttpClient.errorMessage(response, text));
                    return;
                }
                int status;
                String stored;
                try {
                    JsonObject json = JsonParser.parseString(text).getAsJsonObject();
                    status = json.has("status") ? json.get("status").getAsInt() : 200;
                    JsonElement fileUrl = json.get("url");
                    stored = fileUrl == null || fileUrl.isJsonNull() ? null : fileUrl.getAsString();
                } catch (RuntimeException e) {
                    XHHttpClient.fail(cb, toMain, -1, "unexpected upload answer: " + text);
                    return;
                }
                if (status != 200) {
                    XHHttpClient.fail(cb, toMain, status, XHHttpClient.errorMessage(text, "upload failed"));
                    return;
                }
                if (stored == null || stored.isEmpty()) {
                    XHHttpClient.fail(cb, toMain, -1, "no url in upload answer: " + text);
                    return;
                }
                final String storedUrl = stored;
                if (cb != null) {
                    XHHttpClient.deliver(toMain, () -> cb.success(reqId, storedUrl));
                }
            }
        });
    }

}
