package com.sylarix.engine;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.webkit.WebView;

public class WebViewDataDir {

    /**
     * From Android 9 (API 28) each process's WebView data goes to a folder named by the process.
     */
    public static void initialize(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            WebView.setDataDirectorySuffix(Application.getProcessName());
    }
}
