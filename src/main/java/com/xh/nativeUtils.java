/*
 * Declares a native zip routine backed by the xh_common library, loaded on first use.
 */
package com.xh;

public class nativeUtils {
    static {
        System.loadLibrary("xh_common");
    }

    public static native void JNIZipFiles(String dir, String fileName);
}
