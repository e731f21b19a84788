/*
 * Robolectric tests of RulerService's overlay on a 1080 x 1920 px screen at density 3. setUp
 * creates the service, derives the usable height below the status bar and idles two seconds. Each
 * test then finds the overlay windows by their add order in the shadow window manager and feeds
 * synthetic touches straight to their root views. Size text is checked both on the info bubble,
 * window 9, and on notification 100.
 */
package com.prireria.app.pixelruler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class RulerServiceTest {

    // 1080 x 1920 px at density 3; default_size 300 px; thumb_safe_margin -36 px.
    private ServiceController<RulerService> controller;
    private RulerService service;
    private NotificationManager notifications;
    private int screenHeight;

    @Before
    public void setUp() {
        controller = Robolectric.buildService(RulerService.class).create();
        service = controller.get();
        notifications = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        screenHeight = 1920 - RulerService.getStatusBarHeight(service.getResources());
        // Idling first lets timed work started during creation finish before a test touches
        // anything.
        idle(Duration.ofSeconds(2));
    }

    private static void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    private List<View> windows() {
        WindowManager wm = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
        // getViews lists only views still added, so removed windows drop out and the indices hold
        // only while all ten are present.
        return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
    }

    // Windows in the order onCreate adds them: lines left, right, top, bottom; their thumbs; exit; info.
    private View window(int index) {
        return windows().get(index);
    }

    private static WindowManager.LayoutParams params(View view) {
        return (WindowManager.LayoutParams) view.getLayoutParams();
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time equals event time and meta state is 0; only the change between successive
        // positions matters to the service, as dragMovesLineAndUpdatesSize shows.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    private static void drag(View view, float dx, float dy) {
        touch(view, MotionEvent.ACTION_DOWN, 500, 500);
        touch(view, MotionEvent.ACTION_MOVE, 500 + dx, 500 + dy);
        touch(view, MotionEvent.ACTION_UP, 500 + dx, 500 + dy);
    }

    private String info() {
        return ((TextView) window(9).findViewById(R.id.info_button)).getText().toString();
    }

    private Notification notification() {
        return shadowOf(notifications).getNotification(100);
    }

    private static String text(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void overlayShowsRulerAndNotification() {
        assertEquals(10, windows().size());
        // The 300 px square is centred: (1080 - 300) / 2 = 390 and 390 + 300 = 690.
        assertEquals(390, params(window(0)).x);
        assertEquals(690, params(window(1)).x);
        assertEquals((screenHeight - 300) / 2, params(window(2)).y);
        assertEquals((screenHeight + 300) / 2, params(window(3)).y);
        assertEquals(390 - 36, params(window(4)).x);
        assertEquals((screenHeight + 300) / 2 - 36, params(window(7)).y);
        // The exit bubble is 144 px, so this puts it flush with the bottom-left corner of the
        // usable area.
        assertEquals(screenHeight - 144, params(window(8)).y);
        assertEquals(0, params(window(8)).x);
        assertEquals(48, params(window(9)).y);
        assertEquals("100 × 100 dp", info());

        assertTrue(notifications.getNotificationChannel("Ruler") != null);
        Notification notification = notification();
        assertEquals("100 × 100 dp", text(notification));
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // Tapping the notification copies the size; its first action toggles the unit and the
        // second exits.
        assertEquals("copy_size", shadowOf(notification.contentIntent).getSavedIntent().getAction());
        assertEquals("Show px", notification.actions[0].title.toString());
        assertEquals("toggle_unit", shadowOf(notification.actions[0].actionIntent).getSavedIntent().getAction());
        assertEquals("exit_service", shadowOf(notification.actions[1].actionIntent).getSavedIntent().getAction());
    }

    @Test
    public void dragMovesLineAndUpdatesSize() {
        View thumb = window(4);
        touch(thumb, MotionEvent.ACTION_DOWN, 500, 500);
        touch(thumb, MotionEvent.ACTION_MOVE, 470, 510);
        // Moving by -30 px shifts the left line from 390 to 360 and its thumb from 354 to 324; the
        // width grows to 330 px, which is 110 dp.
        assertEquals(360, params(window(0)).x);
        assertEquals(354 - 30, params(thumb).x);
        assertEquals("110 × 100 dp", info());
        // The notification keeps the old size until the finger lifts.
        assertEquals("100 × 100 dp", text(notification()));
        touch(thumb, MotionEvent.ACTION_UP, 470, 510);
        // The 10 px vertical part of the move is not kept on the left thumb.
        assertEquals(0, params(thumb).y);
        assertEquals("110 × 100 dp", text(notification()));
    }

    @Test
    public void sizeRulesClampRoundUpAndTakeCrossedEdges() {
        drag(window(4), -1, 0);
        // 301 px / 3 = 100.33, rounded up to 101 dp.
        assertEquals("101 × 100 dp", info());
        drag(window(4), -5000, 0);
        // The left line stops at 0, so the width is 690 px, or 230 dp.
        assertEquals("230 × 100 dp", info());
        drag(window(4), 9000, 0);
        // Dragged past the right line at 690, it stops at 1080, and the size is the 390 px between
        // the two, or 130 dp.
        assertEquals("130 × 100 dp", info());
        drag(window(6), 0, -5000);
        // The top line stops at 0, leaving the bottom line's y as the height.
        assertEquals(String.format("130 × %.0f dp", Math.ceil((screenHeight + 300) / 2 / 3.0)), info());
        drag(window(6), 0, 9000);
        // Past the bottom line the top one stops at 1920, the full display height, not
        // screenHeight.
        assertEquals(String.format("130 × %.0f dp", Math.ceil((1920 - (screenHeight + 300) / 2) / 3.0)), info());
    }

    @Test
    public void tapOrActionSwitchesUnit() {
        window(9).performClick();
        // A tap switches to px at once on both the bubble and the notification, and the action
        // title then offers the other unit.
        assertEquals("300 × 300 px", info());
        assertEquals("300 × 300 px", text(notification()));
        assertEquals("Show dp", notification().actions[0].title.toString());
        service.sendBroadcast(new Intent("toggle_unit"));
        // The broadcast reaches the service's receiver only when the main looper runs.
        idle(Duration.ZERO);
        assertEquals("100 × 100 dp", info());
        assertEquals("Show px", notification().actions[0].title.toString());
    }

    @Test
    public void longPressOrTapOnNotificationCopiesSize() {
        ClipboardManager clipboard = (ClipboardManager) service.getSystemService(Context.CLIPBOARD_SERVICE);
        View info = window(9);
        touch(info, MotionEvent.ACTION_DOWN, 10, 10);
        // Holding past the long-press timeout copies instead of tapping; the unchanged text below
        // shows that no unit switch happened.
        idle(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        touch(info, MotionEvent.ACTION_UP, 10, 10);
        idle(Duration.ofSeconds(1));
        assertEquals("100 × 100 dp", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Size copied to the clipboard", ShadowToast.getTextOfLatestToast());
        assertEquals("100 × 100 dp", info());

        window(9).performClick();
        // After the tap switched to px, the notification's copy action copies the px text.
        service.sendBroadcast(new Intent("copy_size"));
        idle(Duration.ZERO);
        assertEquals("300 × 300 px", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void exitStopsServiceAndRemovesOverlays() {
        window(8).performClick();
        assertNull(notification());
        assertTrue(shadowOf(service).isStoppedBySelf());
        // Destroying the service removes every overlay window and unregisters its receivers.
        controller.destroy();
        assertEquals(0, windows().size());
        assertEquals(0, shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size());

        controller = Robolectric.buildService(RulerService.class).create();
        idle(Duration.ZERO);
        controller.get().sendBroadcast(new Intent("exit_service"));
        idle(Duration.ZERO);
        assertNull(notification());
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }

    @Test
    public void bubbleSnapsToNearerEdges() {
        View exit = window(8);
        // Starting from (0, screenHeight - 144), the bubble lands at x 700, right of centre, so it
        // snaps to 1080 - 144 = 936; y goes past the top and ends at 0.
        drag(exit, 700, -screenHeight);
        assertEquals(1080 - 144, params(exit).x);
        assertEquals(0, params(exit).y);
        // x 336 is left of centre and y 1000 is nearer the bottom, so the bubble snaps to both of
        // those edges.
        drag(exit, -600, 1000);
        assertEquals(0, params(exit).x);
        assertEquals(screenHeight - 144, params(exit).y);

        View info = window(9);
        drag(info, 700, 0);
        // The info bubble keeps a 48 px margin from the edge it snaps to, unlike the exit bubble.
        assertEquals(1080 - info.getWidth() - 48, params(info).x);
        assertEquals(48, params(info).y);
    }

    @Test
    public void pressScalesThumbAndBubble() {
        View thumb = window(5).findViewById(R.id.thumb);
        View exit = window(8).findViewById(R.id.exit_button);
        // At rest a thumb is at half scale and the exit bubble at 0.65; a press grows both to full
        // size while the looper idles.
        assertEquals(0.5f, thumb.getScaleX(), 0.01f);
        assertEquals(0.65f, exit.getScaleY(), 0.01f);
        touch(window(5), MotionEvent.ACTION_DOWN, 500, 500);
        touch(window(8), MotionEvent.ACTION_DOWN, 10, 10);
        idle(Duration.ofSeconds(2));
        assertEquals(1f, thumb.getScaleX(), 0.01f);
        assertEquals(1f, exit.getScaleY(), 0.01f);
        touch(window(5), MotionEvent.ACTION_UP, 500, 500);
        idle(Duration.ofSeconds(2));
        assertEquals(0.5f, thumb.getScaleY(), 0.01f);
    }
}
