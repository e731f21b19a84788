/*
 * Gates the start of RulerService on the draw-over-other-apps permission. When the permission is
 * held, which is always the case below API 23, startIfPermitted starts the service and finishes
 * the task's activities. Otherwise it shows a dialog that opens the system overlay settings with
 * request code 8119. The activity must forward its result to handleActivityResult, which checks
 * the permission again and repeats the flow. Declining the dialog closes the app.
 */
package com.prireria.app.pixelruler;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

abstract class OverlayPermission {

    static boolean hasOverlayPermission(Context context) {
        // Below Android M the permission is granted at install, and Settings.canDrawOverlays
        // exists only from M on; the short-circuit avoids calling it there.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context);
    }

    private static void requestOverlayPermission(Activity callingContext) {
        if (!hasOverlayPermission(callingContext.getApplicationContext())) {
            AlertDialog.Builder builder = new AlertDialog.Builder(callingContext);
            builder.setIcon(R.drawable.ic_launcher);
            builder.setTitle(R.string.permission_title);
            builder.setMessage(R.string.permission_message);
            // The package: URI opens the settings page for this app. Request code 8119 must match
            // the check in handleActivityResult.
            builder.setPositiveButton(R.string.permission_continue,
                    (d, i) -> callingContext.startActivityForResult(new Intent(
                            Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + callingContext.getPackageName())),
                            8119));
            // finishAffinity closes this activity and those below it in the task that share its
            // affinity.
            builder.setNegativeButton(R.string.exit, (d, i) -> ActivityCompat.finishAffinity(callingContext));
            builder.create().show();
        }
    }

    static void startIfPermitted(Activity callingContext) {
        if (hasOverlayPermission(callingContext.getApplicationContext())) {
            startRulerService(callingContext);
        } else {
            requestOverlayPermission(callingContext);
        }
    }

    /**
     * Returns true only for this class's request code, telling the caller the result was handled.
     * If the permission is still missing, the dialog appears again.
     */
    static boolean handleActivityResult(Activity callingContext, int requestCode) {
        if (requestCode == 8119) {
            startIfPermitted(callingContext);
            return true;
        }
        return false;
    }

    private static void startRulerService(Activity context) {
        final Intent intent = new Intent(context, RulerService.class);
        context.startService(intent);
        // The activity is finished right after starting the service, so only the overlay remains
        // on screen.
        ActivityCompat.finishAffinity(context);
    }
}
