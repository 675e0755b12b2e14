// Stand-in for the maker's xhcore library (not available here): the callbacks of the request, upload and download proxies.
package com.xh.xhcore.common.http;

import com.xh.xhcore.common.http.strategy.xh.callback.BaseNetworkFailedHandlerCallback;

public class XHRequestCallBack {

    /** XHRequestProxy hands success the raw response body (a String) whatever T is. */
    public abstract static class HttpCallBack<T> extends BaseNetworkFailedHandlerCallback {
        public abstract void success(T t);
    }

    public abstract static class XHUploadCallBack extends BaseNetworkFailedHandlerCallback {
        public abstract void success(int reqId, String filePath);
    }

    public abstract static class XHDownloadCallBack extends BaseNetworkFailedHandlerCallback {
        public abstract void success(String path);
    }
}
