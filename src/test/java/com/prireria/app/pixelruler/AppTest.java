/*
 * Robolectric tests of the launch flow on a 1080 x 1920 px screen at density 3. They cover
 * RulerApplication turning collection on, RulerActivity sending a first launch to NuxActivity or
 * else starting RulerService when overlays are allowed, the overlay-permission dialog with its
 * request code 8119, and the intro's sample ruler. Both activities share one preferences file
 * whose boolean "nux" says whether the intro is still shown, so tests seed or read it through
 * prefs(). The helpers idle the main looper so that posted work runs before anything is asserted.
 */
package com.prireria.app.pixelruler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class AppTest {

    /**
     * The file name is Package.toString() of the app's package plus ".nux", not getName(); it has
     * to match the name the app builds for these reads and writes to meet the app's.
     */
    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(
                RulerActivity.class.getPackage() + ".nux", Context.MODE_PRIVATE);
    }

    /**
     * getNextStartedService removes the intent it returns, so each call checks one start: it must
     * be RulerService, and the activity must already be finishing.
     */
    private static void assertRulerStarted(Activity activity) {
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(RulerService.class.getName(), service.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    /**
     * The cast throws ClassCastException if the showing dialog is not an androidx AlertDialog.
     */
    private static AlertDialog latestDialog() {
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return (AlertDialog) dialog;
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads a private boolean by reflection, since the Firebase classes offer only setters for the
     * collection switch.
     */
    private static boolean field(Object stub, String name) throws Exception {
        java.lang.reflect.Field field = stub.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.getBoolean(stub);
    }

    @Test
    public void appStartSwitchesCollectionOn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof RulerApplication);
        // The field starts false, so true here means the application's start-up set it.
        assertTrue(field(FirebaseAnalytics.getInstance(app), "collectionEnabled"));
        assertTrue(field(FirebaseCrashlytics.getInstance(), "collectionEnabled"));
    }

    @Test
    public void firstLaunchOpensIntroAndCloses() {
        RulerActivity activity = Robolectric.buildActivity(RulerActivity.class).setup().get();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(NuxActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void launchWithIntroOffStartsRulerWhenPermitted() {
        // commit() writes synchronously, so the activity created next already reads false and
        // skips the intro.
        prefs().edit().putBoolean("nux", false).commit();
        ShadowSettings.setCanDrawOverlays(true);
        RulerActivity activity = Robolectric.buildActivity(RulerActivity.class).setup().get();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertRulerStarted(activity);
    }

    @Test
    public void permissionDialogContinueRechecksOnReturn() {
        prefs().edit().putBoolean("nux", false).commit();
        // Overlay permission is not granted in this test and reads as refused, so the activity
        // keeps running and shows the dialog.
        RulerActivity activity = Robolectric.buildActivity(RulerActivity.class).setup().get();
        AlertDialog dialog = latestDialog();
        assertFalse(activity.isFinishing());
        assertEquals("Draw over other apps",
                ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText());
        assertEquals(activity.getString(R.string.permission_message),
                ((TextView) dialog.findViewById(android.R.id.message)).getText());
        assertTrue(((ImageView) dialog.findViewById(android.R.id.icon)).getDrawable() != null);

        press(dialog, DialogInterface.BUTTON_POSITIVE);
        IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(8119, request.requestCode);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.intent.getAction());
        // The settings screen is opened for this app's own package through a package: URI.
        assertEquals("package:com.prireria.app.pixelruler", request.intent.getDataString());

        // Still refused on return: the dialog shows again.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        AlertDialog again = latestDialog();
        // A fresh dialog object is shown after the refused return, not the first one shown again.
        assertNotSame(dialog, again);
        assertFalse(activity.isFinishing());

        press(again, DialogInterface.BUTTON_POSITIVE);
        request = shadowOf(activity).getNextStartedActivityForResult();
        // Permission is granted while the settings screen is open, yet the result is still
        // RESULT_CANCELED; the ruler starting shows that the activity rechecks the permission
        // instead of trusting the result code.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertRulerStarted(activity);
    }

    @Test
    public void permissionDialogExitClosesApp() {
        prefs().edit().putBoolean("nux", false).commit();
        RulerActivity activity = Robolectric.buildActivity(RulerActivity.class).setup().get();
        press(latestDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void introPlacesSampleRuler() {
        NuxActivity activity = Robolectric.buildActivity(NuxActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // 1080 px wide, default_size 300 px, thumb_safe_margin -36 px.
        assertEquals(354, margins(activity, R.id.thumb_left).leftMargin);
        assertEquals(654, margins(activity, R.id.thumb_right).leftMargin);
        int statusBar = RulerService.getStatusBarHeight(activity.getResources());
        // Vertical centring uses the height below the status bar, with integer division: a 75 px
        // bar would give (1920 - 75 - 300) / 2 = 772, then 736 after the margin.
        int top = (1920 - statusBar - 300) / 2 - 36;
        assertEquals(top, margins(activity, R.id.thumb_top).topMargin);
        assertEquals(top + 300, margins(activity, R.id.thumb_bottom).topMargin);
        assertEquals(0.5f, activity.findViewById(R.id.thumb_top).getScaleX(), 0f);
        // 300 px at density 3 reads as 100 dp.
        assertEquals("100 × 100 dp",
                ((TextView) activity.findViewById(R.id.info_button)).getText().toString());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.bounding_box).getVisibility());
    }

    private static RelativeLayout.LayoutParams margins(Activity activity, int id) {
        return (RelativeLayout.LayoutParams) activity.findViewById(id).getLayoutParams();
    }

    @Test
    public void introStartSavesCheckboxAndStartsRuler() {
        // Checked means don't show again; permission granted starts the ruler.
        ShadowSettings.setCanDrawOverlays(true);
        NuxActivity activity = Robolectric.buildActivity(NuxActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ((CheckBox) activity.findViewById(R.id.nux_again)).setChecked(true);
        activity.findViewById(R.id.nux_start).performClick();
        // A checked box stores "nux" as false, so later launches skip the intro.
        assertFalse(prefs().getBoolean("nux", true));
        assertRulerStarted(activity);

        // Unchecked keeps the intro; refused permission asks for it.
        ShadowSettings.setCanDrawOverlays(false);
        activity = Robolectric.buildActivity(NuxActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.nux_start).performClick();
        // The unchecked box writes true over the false left by the first half, rather than leaving
        // it as it was.
        assertTrue(prefs().getBoolean("nux", false));
        // Only checks that a dialog is showing, which here is the permission request because
        // overlays are refused.
        latestDialog();
        assertFalse(activity.isFinishing());
    }

    @Test
    public void introResultOtherThanPermissionMarksIntroSeen() {
        NuxActivity activity = Robolectric.buildActivity(NuxActivity.class).setup().get();
        // Request code 8119 with the permission still refused shows the dialog again and stores
        // nothing; any other request code stores "nux" as false.
        activity.onActivityResult(8119, Activity.RESULT_CANCELED, null);
        latestDialog();
        assertFalse(prefs().contains("nux"));
        activity.onActivityResult(1, Activity.RESULT_OK, null);
        assertFalse(prefs().getBoolean("nux", true));
    }
}
