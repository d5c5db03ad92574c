package com.ellalio.monicasims.util;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.support.v7.widget.Toolbar;

public class ToolbarUtil {

    /**
     * AppCompat writes the activity's title into its action bar once the activity has started,
     * over the Toolbar's own title, so the activity is given the same title.
     */
    public static void setTitle(Toolbar toolbar, String title) {
        toolbar.setTitle(title);
        Context context = toolbar.getContext();
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        if (context instanceof Activity) {
            ((Activity) context).setTitle(title);
        }
    }
}
