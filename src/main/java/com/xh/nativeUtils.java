package com.xh;

import com.tencent.matrix.trace.core.AppMethodBeat;

public class nativeUtils {
    static {
        AppMethodBeat.i(23611);
        // JNIZipFiles works only after this library loads, done once at class initialization.
        System.loadLibrary("xh_common");
        AppMethodBeat.o(23611);
    }

    public static native void JNIZipFiles(String dir, String fileName);
}
