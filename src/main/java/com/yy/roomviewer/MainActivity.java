/*
 * The start. Builds the screen in code, creates the PinnedViewer, OverlayWindow and OverlayLayout,
 * and joins them: page and room state from the viewer drive the status line and the 悬浮窗
 * switch, the switch moves the page between the container and the overlay window, and every
 * change of layout or editing is saved and sent to the page as its overlay configuration.
 */
package com.yy.roomviewer;

import android.app.Activity;
import android.content.ComponentCallbacks;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Owns one OverlayLayout for its whole life, while the viewer and the overlay are created in
 * onCreate and released in onDestroy. The page's WebView sits either in the container or in the
 * overlay window, since a view has one parent. attach() is the only place that puts it into the
 * container.
 */
public final class MainActivity extends Activity implements PinnedViewer.Listener {
    private final OverlayLayout layout = new OverlayLayout();
    private PinnedViewer viewer;
    private OverlayWindow overlay;
    private SharedPreferences preferences;
    private TextView status;
    private Switch overlaySwitch;
    private FrameLayout container;
    /**
     * True from a 调整浮窗 press on an open overlay until the page finishes editing or the overlay
     * closes. It is sent to the page as the configuration's "editing" field, and it decides
     * whether a page interaction makes the window touchable.
     */
    private boolean editing;
    /**
     * Set while the code itself turns the switch, so that its listener leaves the change alone.
     */
    private boolean switching;
    /**
     * The overlay outlives the activity in the background, so turns are taken from the
     * application context.
     */
    private final ComponentCallbacks turning = new ComponentCallbacks() {
        @Override
        public void onConfigurationChanged(Configuration configuration) {
            // Runs on every configuration change of the application, including a turn to
            // landscape, where MainActivityTest sees the overlay frame change width.
            overlay.refresh();
        }

        @Override
        public void onLowMemory() {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout screen = new LinearLayout(this);
        screen.setOrientation(LinearLayout.VERTICAL);
        status = new TextView(this);
        screen.addView(status);

        LinearLayout controls = new LinearLayout(this);
        addButton(controls, "重新加载", this::load);
        overlaySwitch = new Switch(this);
        overlaySwitch.setText("悬浮窗");
        // setSwitch changes the checked state under the switching flag. A change made by code,
        // such as closeOverlay unchecking the switch, therefore returns here without calling
        // closeOverlay or openOverlay again.
        overlaySwitch.setOnCheckedChangeListener((button, checked) -> {
            if (switching) {
                return;
            }
            if (checked) {
                openOverlay();
            } else {
                closeOverlay();
            }
        });
        controls.addView(overlaySwitch);
        addButton(controls, "调整浮窗", this::startEditing);
        screen.addView(controls);

        // One row per region, in enum order. 缩小 and 放大 pass a step of 100 pixels either way, and
        // 还原 drops the region's placement, then saves and sends like any other change.
        for (OverlayLayout.Region region : OverlayLayout.Region.values()) {
            LinearLayout row = new LinearLayout(this);
            TextView label = new TextView(this);
            label.setText(region.label);
            row.addView(label);
            addButton(row, "缩小", () -> resize(region, -100));
            addButton(row, "放大", () -> resize(region, 100));
            addButton(row, "还原", () -> {
                layout.restore(region);
                changed();
            });
            screen.addView(row);
        }

        container = new FrameLayout(this);
        // Height 0 with weight 1 gives the container all the height the rows leave. It stays the
        // screen's last child, which the tests rely on to find the page.
        screen.addView(container, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(screen);

        preferences = getSharedPreferences("overlay_layout", MODE_PRIVATE);
        // A key that was never saved reads as NaN. changed() can also write NaN back, because
        // stored() may hold it for a region without a chosen value.
        for (OverlayLayout.Region region : OverlayLayout.Region.values()) {
            layout.load(region,
                    preferences.getFloat(region.key + ".x", Float.NaN),
                    preferences.getFloat(region.key + ".y", Float.NaN),
                    preferences.getFloat(region.key + ".size", Float.NaN));
        }
        // The viewer gets a Handler on the main looper, and the tests idle that looper before its
        // callbacks arrive.
        viewer = new PinnedViewer(this, new Handler(Looper.getMainLooper()), this);
        // Built on the application context, like the turning callbacks, and handed closeOverlay so
        // that it can end overlay mode by the same path as the switch.
        overlay = new OverlayWindow(getApplicationContext(), this::closeOverlay);
        // The application holds this callback, and through it the activity, until onDestroy
        // unregisters it before anything else.
        getApplicationContext().registerComponentCallbacks(turning);
        load();
    }

    @Override
    protected void onDestroy() {
        getApplicationContext().unregisterComponentCallbacks(turning);
        // The overlay window is closed before the viewer is destroyed; MainActivityTest checks
        // both after destroy.
        overlay.close();
        viewer.destroy();
        super.onDestroy();
    }

    @Override
    public void onPageReady() {
        status.setText("");
    }

    @Override
    public void onPageFailed(String message) {
        status.setText(message);
        // closeOverlay keeps the switch enabled if it was, so here the switch is disabled
        // explicitly until a later load and join.
        closeOverlay();
        setSwitch(false, false);
    }

    @Override
    public void onOverlayUnavailable() {
        closeOverlay();
        // The switch keeps its enabled state, so the user can try again.
        status.setText("观战页暂不支持悬浮窗。");
    }

    @Override
    public void onBridgeUpdate(Boolean joined, Double size) {
        // A null joined means the update carries no room news, as when only the scene size
        // changed. True only enables the switch and opens nothing; false closes the overlay and
        // disables the switch.
        if (joined != null) {
            if (joined) {
                overlaySwitch.setEnabled(true);
            } else {
                closeOverlay();
                setSwitch(false, false);
            }
        }
        // setHostSize reports whether the size in use changed. OverlayLayoutTest shows it returns
        // false for a repeated size or when a placed size overrides the host size. This change is
        // sent but not saved.
        if (size != null && layout.setHostSize(size)) {
            sendConfiguration();
        }
    }

    @Override
    public void onOverlayPlacement(OverlayLayout.Region region, OverlayLayout.Placement placement,
            boolean resize) {
        layout.place(region, placement.x, placement.y, placement.size, resize);
        changed();
    }

    @Override
    public void onOverlayInteraction() {
        // Outside editing, a touch leaves the window not touchable; the editing test checks this
        // both before and after 调整浮窗.
        if (editing) {
            overlay.setTouchable(true);
        }
    }

    @Override
    public void onOverlayEditingFinished() {
        editing = false;
        // Reverses onOverlayInteraction and tells the page that editing is over.
        overlay.setTouchable(false);
        sendConfiguration();
    }

    /**
     * Also the reload: PinnedViewer.load() replaces the old view, and the new page reports its
     * room state again.
     */
    private void load() {
        // Closing first brings the old view back to the container and unchecks and disables the
        // switch. The switch stays disabled until the new page reports a joined room.
        closeOverlay();
        setSwitch(false, false);
        status.setText("正在加载观战页…");
        viewer.load();
        attach();
    }

    private void openOverlay() {
        if (!Settings.canDrawOverlays(this)) {
            // Without permission the switch is unchecked but left enabled, and the system screen
            // opens for this package. After granting, the user flips the switch again.
            setSwitch(false, true);
            startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName())));
            return;
        }
        // The view must leave its current parent before the window can take it.
        viewer.detach();
        try {
            overlay.open(viewer.view());
        } catch (RuntimeException e) {
            // On failure the view goes back to the container and the error replaces the status.
            attach();
            setSwitch(false, true);
            status.setText("无法打开悬浮窗：" + e.getMessage());
            return;
        }
        // The page receives its layout first and only then overlay mode on. A failed open sends
        // neither.
        viewer.setOverlayConfiguration(configuration());
        viewer.setOverlayMode(true);
    }

    private void closeOverlay() {
        // Called on many paths, also when no overlay is open. It ends editing, puts the page back
        // and unchecks the switch without changing whether the switch is enabled.
        editing = false;
        overlay.close();
        viewer.setOverlayMode(false);
        attach();
        setSwitch(false, overlaySwitch.isEnabled());
    }

    private void startEditing() {
        // Editing needs an open overlay; otherwise the press does nothing.
        if (!overlay.isOpen()) {
            return;
        }
        editing = true;
        sendConfiguration();
    }

    private void resize(OverlayLayout.Region region, int widthPx) {
        if (!overlay.isOpen()) {
            return;
        }
        // The layout receives the pixel step together with the overlay's current width and height.
        // In the tests, one 放大 on the map lifts its sent size above the default 0.27, and one 缩小
        // brings it back below that value.
        layout.resize(region, widthPx, overlay.width(), overlay.height());
        changed();
    }

    private void changed() {
        // Saves stored() rather than get(), so a size that only falls back to the host size or the
        // default is not written as if the user chose it.
        SharedPreferences.Editor editor = preferences.edit();
        for (OverlayLayout.Region region : OverlayLayout.Region.values()) {
            OverlayLayout.Placement placement = layout.stored(region);
            editor.putFloat(region.key + ".x", (float) placement.x)
                    .putFloat(region.key + ".y", (float) placement.y)
                    .putFloat(region.key + ".size", (float) placement.size);
        }
        editor.apply();
        sendConfiguration();
    }

    private void sendConfiguration() {
        viewer.setOverlayConfiguration(configuration());
    }

    private String configuration() {
        try {
            // Produces an object such as {"editing":false,"map":{"x":…,"y":…,"size":0.27},…}, with
            // one entry per region under its key. It is built from get(), so fallback values are
            // included.
            JSONObject json = new JSONObject().put("editing", editing);
            for (OverlayLayout.Region region : OverlayLayout.Region.values()) {
                OverlayLayout.Placement placement = layout.get(region);
                json.put(region.key, new JSONObject()
                        .put("x", placement.x)
                        .put("y", placement.y)
                        .put("size", placement.size));
            }
            return json.toString();
        } catch (JSONException e) {
            // get() fills in the map's size, so no value is NaN.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Puts the page back in the container, unless it is elsewhere or gone.
     */
    private void attach() {
        WebView view = viewer.view();
        if (view != null && view.getParent() == null) {
            container.addView(view, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    private void setSwitch(boolean checked, boolean enabled) {
        // Only setChecked fires the listener, so the flag covers just that call; setEnabled runs
        // after the flag is cleared.
        switching = true;
        overlaySwitch.setChecked(checked);
        switching = false;
        overlaySwitch.setEnabled(enabled);
    }

    private void addButton(LinearLayout row, String text, Runnable action) {
        Button button = new Button(this);
        button.setText(text);
        button.setOnClickListener((View view) -> action.run());
        row.addView(button);
    }
}
