/*
 * At process start, creates the shared BleBusiness, kept in a static field, and initialises Bugly
 * with the application context.
 */
package com.welrator.yixing.base;

import android.app.Application;

import com.welrator.yixing.business.BleBusiness;
import com.tencent.bugly.Bugly;

public class BaseApplication extends Application {

    public static BleBusiness bleBusiness;

    @Override
    public void onCreate() {
        super.onCreate();
        bleBusiness = BleBusiness.getInstance(this);
        Bugly.init(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);
    }

}
