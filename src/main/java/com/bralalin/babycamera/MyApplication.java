package com.bralalin.babycamera;

import android.app.Application;

import java.io.File;

public class MyApplication extends Application {

    public static final String packageName = MyApplication.class.getPackage().getName();
    /**
     * The recorded clips, video<N>.mp4 and audio<N>.mp4, wait here until the share screen joins them.
     */
    public static File TMP_DIR;
    public static MyApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        TMP_DIR = new File(getCacheDir(), "tmp");
        TMP_DIR.mkdirs();
    }
}
