// Stand-in for OkGo (HTTP client): init only keeps the application.
package com.lzy.okgo;

import android.app.Application;

public class OkGo {
    private static final OkGo INSTANCE = new OkGo();
    private Application context;

    public static OkGo getInstance() {
        return INSTANCE;
    }

    public OkGo init(Application app) {
        context = app;
        return this;
    }
}
