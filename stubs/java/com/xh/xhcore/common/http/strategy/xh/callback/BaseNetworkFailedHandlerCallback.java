// Stand-in for the maker's xhcore library (not available here): the common base of all request callbacks (the failure half).
package com.xh.xhcore.common.http.strategy.xh.callback;

public abstract class BaseNetworkFailedHandlerCallback {

    /** code: HTTP status, a server "status" value, or -1 for local/IO errors. msg is never null. */
    public abstract void failed(int code, String msg);
}
