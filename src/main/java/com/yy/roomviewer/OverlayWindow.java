/*
 * Shows a caller's view in a full-screen application overlay window on the default display, and
 * keeps the window's bounds, flags and opacity in step with the current window metrics. The window
 * manager and layout params are set by open(), so open() must succeed before width() or height()
 * is read. The window starts non-touchable and hidden from accessibility. setTouchable() switches
 * both, and refresh() recomputes and reapplies the params. If the window manager rejects an
 * update, the onWindowLost callback runs instead of an exception escaping.
 */
package com.yy.roomviewer;

import android.content.Context;
import android.graphics.Insets;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.hardware.input.InputManager;
import android.os.Build;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.widget.FrameLayout;

final class OverlayWindow {
    private final Context application;
    private final Runnable onWindowLost;
    private FrameLayout frame;
    private WindowManager manager;
    private WindowManager.LayoutParams params;
    /**
     * Cleared by close(), so a reopened window starts non-touchable.
     */
    private boolean touchable;

    OverlayWindow(Context application, Runnable onWindowLost) {
        this.application = application;
        this.onWindowLost = onWindowLost;
    }

    boolean isOpen() {
        return frame != null;
    }

    int width() {
        return params.width;
    }

    int height() {
        return params.height;
    }

    void open(View view) {
        Display display = application.getSystemService(DisplayManager.class).getDisplay(Display.DEFAULT_DISPLAY);
        Context displayContext = application.createDisplayContext(display);
        // The overlay is hosted by a window context on the default display.
        Context windowContext = displayContext.createWindowContext(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, null);
        WindowManager windowManager = windowContext.getSystemService(WindowManager.class);
        FrameLayout overlay = new FrameLayout(windowContext);
        // Hidden from accessibility to match the non-touchable starting state.
        overlay.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        overlay.addView(view, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        layoutParams.format = PixelFormat.TRANSLUCENT;
        layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        // The system fits no insets; updateParams() subtracts the system bar and cutout insets
        // itself.
        layoutParams.setFitInsetsTypes(0);
        layoutParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
        layoutParams.setTitle("YY 观战浮窗");
        manager = windowManager;
        params = layoutParams;
        try {
            updateParams();
            windowManager.addView(overlay, layoutParams);
        } catch (RuntimeException e) {
            overlay.removeAllViews();
            throw e;
        }
        frame = overlay;
    }

    void close() {
        touchable = false;
        if (!isOpen()) {
            return;
        }
        FrameLayout overlay = frame;
        // Clearing frame first makes isOpen() false before the removal runs.
        frame = null;
        // Detaches the caller's view so it can be reused after the window is gone.
        overlay.removeAllViews();
        try {
            manager.removeViewImmediate(overlay);
        } catch (IllegalArgumentException ignored) {
            // The window may already have been removed.
        }
        manager = null;
        params = null;
    }

    void setTouchable(boolean touchable) {
        if (!isOpen() || this.touchable == touchable) {
            return;
        }
        this.touchable = touchable;
        frame.setImportantForAccessibility(touchable
                ? View.IMPORTANT_FOR_ACCESSIBILITY_AUTO
                : View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        refresh();
    }

    void refresh() {
        if (!isOpen()) {
            return;
        }
        try {
            updateParams();
            manager.updateViewLayout(frame, params);
        } catch (IllegalArgumentException | SecurityException | WindowManager.BadTokenException ignored) {
            onWindowLost.run();
        }
    }

    private void updateParams() {
        // Take bounds of 1080 by 2400 with an 80 px top bar and a 48 px bottom bar: this gives x
        // 0, y 80, width 1080 and height 2272. Math.max keeps each side at least 1 px.
        WindowMetrics metrics = manager.getCurrentWindowMetrics();
        Insets ignoredSystemAreas = metrics.getWindowInsets().getInsetsIgnoringVisibility(
                WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
        Rect bounds = metrics.getBounds();
        params.x = bounds.left + ignoredSystemAreas.left;
        params.y = bounds.top + ignoredSystemAreas.top;
        params.width = Math.max(1, bounds.width() - ignoredSystemAreas.left - ignoredSystemAreas.right);
        params.height = Math.max(1, bounds.height() - ignoredSystemAreas.top - ignoredSystemAreas.bottom);
        // Flags are rebuilt on every call, so the touchable state is applied by recomputing rather
        // than by toggling one bit.
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        if (!touchable) {
            params.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        }
        params.alpha = 0.8f;
        // From Android 12 the system blocks touches passing through an overlay more opaque than
        // this limit, so the alpha is capped to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            InputManager inputManager = application.getSystemService(InputManager.class);
            params.alpha = Math.min(params.alpha, inputManager.getMaximumObscuringOpacityForTouch());
        }
    }
}
