/*
 * Follows the chain of activity starts from the launch intent, building each started activity in
 * turn until one starts nothing, then prints the visible text of the last activity and of any
 * dialog still showing. It asserts nothing, so it fails only when a class lookup or an activity's
 * setup throws.
 */
package com.prireria.app.pixelruler;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app as the phone's launcher would, under Robolectric: the manifest's MAIN/LAUNCHER
 * activity, then each activity it hands on to, and prints the texts on the screen. README's start
 * command runs it; the test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity activity = null;
        while (intent != null) {
            Class<? extends Activity> type =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(type, intent).setup().get();
            // Only the first activity each step starts is followed; a null here ends the loop.
            intent = shadowOf(activity).getNextStartedActivity();
        }
        // Idling lets posted work, such as showing a dialog, run before the screen is read.
        shadowOf(Looper.getMainLooper()).idle();
        print(activity.getWindow().getDecorView());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            print(dialog.getWindow().getDecorView());
        }
    }

    private static void print(View view) {
        // isShown is false for a view that is not visible or has a hidden ancestor, so whole
        // hidden subtrees are skipped.
        if (!view.isShown()) {
            return;
        }
        // Children are visited in index order, so texts print depth-first in layout order.
        if (view instanceof TextView && ((TextView) view).length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
