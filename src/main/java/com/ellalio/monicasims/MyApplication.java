/*
 * Application subclass whose base-context hook only delegates to the superclass, adding no
 * behavior.
 */
package com.ellalio.monicasims;

import android.app.Application;
import android.content.Context;

public class MyApplication extends Application {

    @Override
    public void attachBaseContext(Context context) {
        super.attachBaseContext(context);
    }
}
