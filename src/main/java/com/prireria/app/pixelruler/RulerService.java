/*
 * Draws a resizable measuring rectangle over other apps as separate system overlay windows: four
 * thin lines, a draggable thumb for each line, an exit bubble and an info bubble. Dragging a thumb
 * calls onPositionChanged, which clamps the new edge into selection and refreshes the size text;
 * onDragEnd then rebuilds the ongoing notification. The notification's tap and actions send
 * broadcasts to the receiver registered in onCreate, which copies the size, toggles the unit or
 * stops the service. Each window is recorded in overlays so onDestroy can remove it.
 */
package com.prireria.app.pixelruler;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringSystem;

import java.util.ArrayList;

public class RulerService extends Service implements
        View.OnClickListener, View.OnLongClickListener, LinkedDragListener.DragCallback {

    /**
     * Posted on the info view in onCreate, so the first size text and notification appear once
     * that view's queue runs the task.
     */
    private final Runnable updateTask = () -> {
        refreshInfo();
        refreshNotification();
    };

    private BroadcastReceiver receiver;
    private NotificationManager notificationManager;
    /**
     * Full display size in pixels, status bar included; every selection edge is clamped into it.
     */
    private Rect screenBounds;
    private WindowManager windowManager;
    private LayoutInflater inflater;

    private SpringSystem animator;
    private Bitmap icon;

    /**
     * Every view added through addOverlay; onDestroy removes each one from the window manager.
     */
    private final ArrayList<View> overlays = new ArrayList<>();
    /**
     * Edges of the measured rectangle in screen pixels. Left may pass right, and top may pass
     * bottom, so getInfoText takes absolute differences.
     */
    private final Rect selection = new Rect();

    private TextView infoView;
    private float density;
    /**
     * thumbMargin shifts each thumb window away from its line's position; dpSize is the thickness
     * in pixels of each line window.
     */
    private int thumbMargin, dpSize;
    /**
     * False shows sizes in dp, true in pixels; only toggleUnit flips it.
     */
    private boolean showPx;

    private View addOverlay(int layout, int width, int height, int gravity, int x, int y) {
        // TYPE_APPLICATION_OVERLAY is used from Android O, because later versions no longer accept
        // the older system alert type for apps.
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ?
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY :
                WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        // Not focusable and not touch modal, so key input and touches outside each small window go
        // on to the apps underneath.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(width, height,
                type, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                        | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                PixelFormat.TRANSLUCENT);
        params.gravity = gravity;
        params.x = x;
        params.y = y;
        View view = inflater.inflate(layout, null);
        windowManager.addView(view, params);
        overlays.add(view);
        return view;
    }

    /**
     * A horizontal line spans the full width, is dpSize tall and sits at y = pos; a vertical one
     * spans the height at x = pos. The id lets onPositionChanged tell which edge moved.
     */
    private View createLine(int id, boolean horizontal, int pos) {
        View v;
        if (horizontal) {
            v = addOverlay(R.layout.red_line, ViewGroup.LayoutParams.MATCH_PARENT,
                    dpSize, Gravity.TOP | Gravity.START, 0, pos);
        } else {
            v = addOverlay(R.layout.red_line, dpSize, ViewGroup.LayoutParams.MATCH_PARENT,
                    Gravity.TOP | Gravity.START, pos, 0);
        }

        v.setId(id);
        return v;
    }

    /**
     * A horizontal line gets the thumb_vert layout at x = 0 and y = pos + thumbMargin; a vertical
     * one gets thumb_horz at x = pos + thumbMargin. The thumb's LinkedDragListener gets the linked
     * line and a spring, and it reports moves back through this service's DragCallback methods.
     */
    private View createThumb(View linkedTo, boolean horizontal, int pos) {
        View thumb;
        if (horizontal) {
            thumb = addOverlay(R.layout.thumb_vert, ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.START,
                    0, pos + thumbMargin);
        } else {
            thumb = addOverlay(R.layout.thumb_horz, ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.START,
                    pos + thumbMargin, 0);
        }

        Spring animation = animator.createSpring();
        animation.addListener(new ScaleAnimationListener(thumb.findViewById(R.id.thumb), 0.5f));
        animation.setEndValue(1.0);

        LinkedDragListener listener = new LinkedDragListener(windowManager, horizontal, linkedTo, animation);
        listener.setListener(this);
        thumb.setOnTouchListener(listener);

        return thumb;
    }

    private void copyToClipboard() {
        ClipboardManager clip = ContextCompat.getSystemService(this, ClipboardManager.class);
        clip.setPrimaryClip(ClipData.newPlainText(getString(R.string.app_name), getInfoText()));
        Toast.makeText(this, R.string.copied_to_clipboard, Toast.LENGTH_SHORT).show();
    }

    public static int getStatusBarHeight(Resources resources) {
        // Looks up the platform's status_bar_height dimension by name. When the identifier is not
        // found, getIdentifier returns 0 and the height falls back to 0.
        int status_res = resources.getIdentifier("status_bar_height", "dimen", "android");
        return (status_res > 0) ? resources.getDimensionPixelSize(status_res) : 0;
    }

    private void refreshInfo() {
        infoView.setText(getInfoText());
    }

    /**
     * Rebuilds the whole notification each time and posts it under id 100, so it replaces the
     * previous one. The channel id is the app name, matching the channel created in onCreate on
     * Android O and later.
     */
    private void refreshNotification() {
        String name = getString(R.string.app_name);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), name);
        builder.setSmallIcon(R.drawable.ic_notify);
        builder.setLargeIcon(icon);
        builder.setContentText(getInfoText());
        builder.setContentTitle(name);
        builder.setOngoing(true);
        // Request codes 1, 2 and 3 keep the three broadcast PendingIntents distinct. The unit
        // action is labelled with the unit it would switch to.
        builder.setContentIntent(PendingIntent.getBroadcast(this, 1,
                new Intent("copy_size"), 0));
        builder.addAction(android.R.drawable.ic_menu_zoom,
                getString(showPx ? R.string.change_to_dp : R.string.change_to_px),
                PendingIntent.getBroadcast(this, 2, new Intent("toggle_unit"), 0)
        );
        builder.addAction(android.R.drawable.ic_menu_close_clear_cancel,
                getString(R.string.exit),
                PendingIntent.getBroadcast(this, 3, new Intent("exit_service"), 0));
        Notification notification = builder.build();
        notificationManager.notify(100, notification);
    }

    @Override
    public void onPositionChanged(View view, int pos) {
        // Clamps pos to the display along the edge's axis. On a 1080-wide screen, pos -15 gives
        // left 0 and pos 1100 gives 1080. Only the text refreshes here, on every move.
        switch (view.getId()) {
            case R.id.left:
                selection.left = Math.max(screenBounds.left, Math.min(screenBounds.right, pos));
                break;
            case R.id.top:
                selection.top = Math.max(screenBounds.top, Math.min(screenBounds.bottom, pos));
                break;
            case R.id.right:
                selection.right = Math.max(screenBounds.left, Math.min(screenBounds.right, pos));
                break;
            case R.id.bottom:
                selection.bottom = Math.max(screenBounds.top, Math.min(screenBounds.bottom, pos));
                break;
        }
        refreshInfo();
    }

    @Override
    public void onDragEnd() {
        // The notification is rebuilt once when a drag ends, not on each move.
        refreshNotification();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is only started.
        return null;
    }

    final CharSequence getInfoText() {
        // In dp mode each side is divided by density and rounded up. For example, edges 340 and
        // 740 give w = 400, and at density 2.75 that is 145.45, shown as 146.
        int w = Math.abs(selection.right - selection.left);
        int h = Math.abs(selection.bottom - selection.top);
        return showPx ? getString(R.string.info_px, w, h) : getString(R.string.info_dp,
                Math.ceil(w / density), Math.ceil(h / density));
    }

    public void toggleUnit() {
        // Both the text and the notification refresh, so the notification's action label follows
        // the new unit.
        showPx = !showPx;
        refreshInfo();
        refreshNotification();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.exit:
                // Cancels the notification with the same id 100 used by refreshNotification before
                // stopping, so no stale entry remains.
                notificationManager.cancel(100);
                stopSelf();
                break;
            case R.id.info:
                toggleUnit();
                break;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Resources res = getResources();
        notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // On Android O and later, notifications need a channel. The id and the name are both the
        // app name, with low importance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channel = getString(R.string.app_name);
            notificationManager.createNotificationChannel(new NotificationChannel(channel, channel,
                    NotificationManager.IMPORTANCE_LOW));
        }
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        animator = SpringSystem.create();

        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);
        density = metrics.density;
        // Full pixel size of the default display. The status bar is subtracted only for screenSize
        // below.
        screenBounds = new Rect(0, 0, metrics.widthPixels, metrics.heightPixels);

        thumbMargin = res.getDimensionPixelSize(R.dimen.thumb_safe_margin);
        dpSize = res.getDimensionPixelSize(R.dimen.dp_size);

        int defaultSize = res.getDimensionPixelSize(R.dimen.default_size);
        icon = BitmapFactory.decodeResource(res, R.drawable.ic_launcher);
        // Holds the full width and the height minus the status bar.
        Point screenSize = new Point(
                metrics.widthPixels,
                metrics.heightPixels - getStatusBarHeight(res)
        );

        inflater = LayoutInflater.from(this);

        // Centers a defaultSize square in the area below the status bar. For example, with a
        // 1080×2280 area and defaultSize 400, the edges are 340, 940, 740 and 1340.
        selection.set(
                (screenSize.x - defaultSize) / 2,
                (screenSize.y - defaultSize) / 2,
                (screenSize.x + defaultSize) / 2,
                (screenSize.y + defaultSize) / 2
        );

        // Create lines
        View left = createLine(R.id.left, false, selection.left);
        View right = createLine(R.id.right, false, selection.right);
        View top = createLine(R.id.top, true, selection.top);
        View bottom = createLine(R.id.bottom, true, selection.bottom);

        // Create thumbs
        createThumb(left, false, selection.left);
        // Each thumb is handed the line view for the same edge, so all four lines are created
        // first.
        createThumb(right, false, selection.right);
        createThumb(top, true, selection.top);
        createThumb(bottom, true, selection.bottom);

        // Create exit button
        int bubbleSize = res.getDimensionPixelSize(R.dimen.bubble_size);
        // Places the exit bubble at the left edge, one bubble height above the bottom of the area
        // below the status bar.
        View exit = addOverlay(R.layout.exit_bubble, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.START,
                0, screenSize.y - bubbleSize);

        Spring animation = animator.createSpring();
        animation.addListener(new ScaleAnimationListener(exit.findViewById(R.id.exit_button), 0.35f));
        animation.setEndValue(1.0);

        // The snap listener gets the same gravity the window was placed with, and margin 0.
        exit.setOnTouchListener(new EdgeSnapTouchListener(windowManager, screenSize,
                Gravity.TOP | Gravity.START, 0, animation));
        exit.setOnClickListener(this);

        // Create info button
        int marginInfo = res.getDimensionPixelSize(R.dimen.info_margin);
        // The info bubble is centered horizontally and placed marginInfo pixels from the top;
        // infoView inside it is the text that refreshInfo sets.
        View info = addOverlay(R.layout.info_bubble, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL,
                0, marginInfo);
        infoView = info.findViewById(R.id.info_button);

        animation = animator.createSpring();
        animation.addListener(new ScaleAnimationListener(infoView, 0.25f));
        animation.setEndValue(1.0);

        info.setOnTouchListener(new EdgeSnapTouchListener(windowManager, screenSize,
                Gravity.TOP | Gravity.CENTER_HORIZONTAL, marginInfo, animation));
        info.setOnClickListener(this);
        info.setOnLongClickListener(this);

        // Update info text and notification
        info.post(updateTask);

        // prepare notification actions
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The three action strings match the filter below and the broadcasts built in
                // refreshNotification; the exit case does the same as the exit bubble's click.
                String action = intent.getAction();
                if ("copy_size".equals(action)) {
                    copyToClipboard();
                } else if ("toggle_unit".equals(action)) {
                    toggleUnit();
                } else if ("exit_service".equals(action)) {
                    notificationManager.cancel(100);
                    stopSelf();
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("copy_size");
        filter.addAction("toggle_unit");
        filter.addAction("exit_service");
        registerReceiver(receiver, filter);
    }

    @Override
    public void onDestroy() {
        // Tears down what onCreate set up: spring listeners, then the receiver, then each overlay
        // window.
        animator.removeAllListeners();
        unregisterReceiver(receiver);
        for (View v : overlays) {
            windowManager.removeView(v);
        }
        super.onDestroy();
    }

    @Override
    public boolean onLongClick(View v) {
        // Returning true consumes the long press, so the info bubble's click does not also toggle
        // the unit.
        if (v.getId() == R.id.info) {
            copyToClipboard();
            return true;
        }
        return false;
    }
}
