package com.ellalio.monicasims.util;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.ellalio.monicasims.R;

public class PermissionsUtil {

    /**
     * True when the permission is granted; otherwise it is asked for and the answer arrives in the
     * activity's onRequestPermissionsResult with requestCode.
     */
    public static boolean checkPermission(Activity activity, String permission, int requestCode) {
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
        return false;
    }

    /**
     * Lets each app that handles the intent (a camera) read and write the Uri it is given.
     */
    public static void capturePermission(Activity activity, Intent intent, Uri uri) {
        for (ResolveInfo info : activity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)) {
            activity.grantUriPermission(info.activityInfo.packageName, uri,
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
    }

    /**
     * When the permission was denied, a Snackbar on root shows messageRes with an action that
     * opens the app's settings for result with requestCode, so the screen can check again.
     */
    public static boolean hasPermissionEnabled(final Activity activity, View root, int[] grantResults, String permission, int messageRes, final int requestCode) {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        Snackbar.make(root, messageRes, Snackbar.LENGTH_LONG).setAction(R.string.settings, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", activity.getPackageName(), null));
                activity.startActivityForResult(intent, requestCode);
            }
        }).show();
        return false;
    }
}
