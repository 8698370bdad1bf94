/*
 * Stores the Application instance in a static field once onCreate runs; before that the field is
 * null.
 */
package com.talvifen.ahl.lbeit.ziyarat;

import android.app.Application;

/**
 * Keeps the application context for helpers that have none, such as ConnectivityUtils.
 */
public class AudioApplication extends Application {

    static AudioApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any other code can ask for it, since onCreate runs first.
        instance = this;
    }
}
