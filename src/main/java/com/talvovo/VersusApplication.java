/*
 * Application class built on MultiDexApplication; its onCreate only calls the superclass.
 */
package com.talvovo;

import android.support.multidex.MultiDexApplication;

public class VersusApplication extends MultiDexApplication {

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
