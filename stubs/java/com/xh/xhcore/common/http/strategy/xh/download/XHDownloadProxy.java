// Stand-in for the maker's xhcore library (not available here): the file download proxy, sending real HTTP through OkHttp.
package com.xh.xhcore.common.http.strategy.xh.download;

import com.xh.xhcore.common.http.XHHttpClient;
import com.xh.xhcore.common.http.XHRequestCallBack;
import com.xh.xhcore.common.http.strategy.xh.callback.BaseNetworkFailedHandlerCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * GETs url and writes the body to savePath (parent folders created, written to savePath + ".tmp"
 * and then renamed). 2xx: success(savePath). Other status: failed(status, message), no file
 * written. IO or setup error: failed(-1, message), temp file removed.
 * requestJsonParams is kept but not sent.
 */
public class XHDownloadProxy {

    private String url;
    private String savePath;
    private String requestJsonParams;
    private boolean exchangeToMainThread = true;
    private BaseNetworkFailedHandlerCallback callback;

    public static XHDownloadProxy createOkHttp() {
        return new XHDownloadProxy();
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getSavePath() {
        return savePath;
    }

    public void setSavePath(String savePath) {
        this.savePath = savePath;
    }

    public String getRequestJsonParams() {
        return requestJsonParams;
    }

    public void setRequestJsonParams(String requestJsonParams) {
        this.requestJsonParams = requestJsonParams;
    }


    /** true (default): callbacks on the main looper; false: on the OkHttp thread. */
    public void setExchangeToMainThread(boolean exchangeToMainThread) {
        this.exchangeToMainThread = exchangeToMainThread;
    }

    /** Expects an XHRequestCallBack.XHDownloadCallBack; any other callback only hears failures. */
    public void setCallback(BaseNetworkFailedHandlerCallback callback) {
        this.callback = callback;
    }

    public void request() {
        final BaseNetworkFailedHandlerCallback cb = callback;
        final boolean toMain = exchangeToMainThread;
        final String path = savePath;
        if (path == null || path.isEmpty()) {
            XHHttpClient.fail(cb, toMain, -1, "savePath not set");
            return;
        }
        Request request;
        try {
            request = new Request.Builder().url(url).get().build();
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
                File target = new File(path);
                File temp = new File(path + ".tmp");
                try (ResponseBody body = response.body()) {
                    if (!response.isSuccessful()) {
                        int code = response.code();
                        String text = body == null ? "" : body.string();
                        XHHttpClient.fail(cb, toMain, code, XHHttpClient.errorMessage(response, text));
                        return;
                    }
                    if (body == null) {
                        throw new IOException("no response body");
                    }
                    File parent = target.getParentFile();
                    if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                        throw new IOException("cannot create folder " + parent);
                    }
                    try (InputStream in = body.byteStream();
                         OutputStream out = new FileOutputStream(temp)) {
                        byte[] buffer = new byte[8192];
                        int n;
                        while ((n = in.read(buffer)) != -1) {
                            out.write(buffer, 0, n);
                        }
                    }
                    if (!temp.renameTo(target) && !(target.delete() && temp.renameTo(target))) {
                        throw new IOException("cannot move " + temp + " to " + target);
                    }
                } catch (IOException e) {
                    temp.delete();
                    XHHttpClient.fail(cb, toMain, e);
                    return;
                }
                if (cb instanceof XHRequestCallBack.XHDownloadCallBack) {
                    XHRequestCallBack.XHDownloadCallBack down = (XHRequestCallBack.XHDownloadCallBack) cb;
                    XHHttpClient.deliver(toMain, () -> down.success(path));
                }
            }
        });
    }

}
