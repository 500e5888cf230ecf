package com.solvovel.moon.overlay;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.view.Gravity;
import android.view.WindowManager;

/**
 * 命盘格局浮窗服务。
 * <p>
 * Each start carries the patterns as an {@link OverlayState} in {@link #EXTRA_STATE}. The first
 * start adds a FloatingPatternView to the window manager; later starts hand their state to the
 * view. The geometry the view reports is kept in SharedPreferences, so the next start after a close
 * opens the window where and as the user left it.
 */
public class PatternOverlayService extends Service implements FloatingPatternView.Listener {

    public static final String EXTRA_STATE = "com.solvovel.moon.overlay.STATE";

    private static final String PREFS = "pattern_overlay";

    private WindowManager windowManager;
    private FloatingPatternView view;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        OverlayState state = (OverlayState) intent.getSerializableExtra(EXTRA_STATE);
        // With nothing saved, x and y stay negative and the size 0, so the view's defaults apply.
        // While collapsed, updateState keeps this size, which expanding then restores.
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        state.x = prefs.getInt("x", -1);
        state.y = prefs.getInt("y", -1);
        state.width = prefs.getInt("width", 0);
        state.height = prefs.getInt("height", 0);
        state.collapsed = prefs.getBoolean("collapsed", false);
        if (view != null) {
            view.updateState(state);
            return START_NOT_STICKY;
        }
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.START;
        view = new FloatingPatternView(this, windowManager, params, state, this);
        windowManager.addView(view, params);
        return START_NOT_STICKY;
    }

    @Override
    public void onStateChanged(OverlayState state) {
        getSharedPreferences(PREFS, MODE_PRIVATE).edit()
                .putInt("x", state.x)
                .putInt("y", state.y)
                .putInt("width", state.width)
                .putInt("height", state.height)
                .putBoolean("collapsed", state.collapsed)
                .apply();
    }

    @Override
    public void onCloseRequested() {
        stopSelf();
    }

    @Override
    public void onDestroy() {
        if (view != null) windowManager.removeView(view);
        super.onDestroy();
    }
}
