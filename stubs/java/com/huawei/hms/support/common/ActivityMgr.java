// Stand-in for Huawei HMS: keeps the Application that HMS works with.
package com.huawei.hms.support.common;

import android.app.Application;

public enum ActivityMgr {
    INST;

    private Application application;

    public void init(Application app) {
        application = app;
    }

    public Application getApplication() {
        return application;
    }
}
