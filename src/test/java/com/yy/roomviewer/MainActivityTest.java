/*
 * Drives MainActivity under Robolectric through the page's bridge and checks what the user and the
 * page see: the status line, where the WebView sits, the switch, the scripts evaluated in the
 * WebView and the stored preferences. Each test starts from an activity whose page has committed
 * the entry URL, with overlay permission granted unless the test withdraws it. Each bridge call
 * goes through Page and is followed by idling the main looper, since its effects arrive there.
 * Configuration checks read only the last evaluated script, so they see what the page last
 * received.
 */
package com.yy.roomviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private ViewGroup container;
    private WebView web;

    @Before
    public void start() {
        // Granted by default; the permission test withdraws it before opening.
        ShadowSettings.setCanDrawOverlays(true);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        ViewGroup screen = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        container = (ViewGroup) screen.getChildAt(screen.getChildCount() - 1);
        web = (WebView) container.getChildAt(0);
        // Committing the entry URL makes the page ready, which clears the status.
        shadowOf(web).getWebViewClient().onPageCommitVisible(web, BuildConfig.VIEWER_URL);
    }

    private TextView find(String text) {
        return find(activity.getWindow().getDecorView(), text);
    }

    /**
     * Searches depth-first and returns the first exact match. 缩小, 放大 and 还原 appear in every region
     * row, so this finds the first row's button, which the resize test takes to be the map's.
     */
    private static TextView find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private TextView status() {
        ViewGroup screen = (ViewGroup) container.getParent();
        return (TextView) screen.getChildAt(0);
    }

    private void page(String method, Object... args) {
        Page.call(web, method, args);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void openOverlay() {
        page("roomState", true);
        find("悬浮窗").performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String script() {
        return shadowOf(web).getLastEvaluatedJavascript();
    }

    /** The configuration that the page last received. */
    private JSONObject configuration() throws Exception {
        // Accepts a plain or an optional-chained call and takes everything from the first to the
        // last brace as the JSON argument.
        Matcher json = Pattern.compile("yyConfigureOverlay(\\?\\.)?\\((\\{.*\\})\\)").matcher(script());
        assertTrue(script(), json.find());
        return new JSONObject(json.group(2));
    }

    private boolean touchable() {
        // In overlay mode the WebView's parent is the frame placed in the overlay window, and its
        // window flags say whether it takes touches.
        View frame = (View) web.getParent();
        return (((WindowManager.LayoutParams) frame.getLayoutParams()).flags
                & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) == 0;
    }

    @Test
    public void startsThePageAndReloadsItAfterAFailure() {
        assertEquals(BuildConfig.VIEWER_URL, shadowOf(web).getLastLoadedUrl());
        assertEquals("", status().getText().toString());
        assertFalse(find("悬浮窗").isEnabled());

        // A main-frame start anywhere but the entry page fails the page.
        shadowOf(web).getWebViewClient().onPageStarted(web, "https://elsewhere.example/", null);
        assertEquals("观战页地址无效。", status().getText().toString());

        find("重新加载").performClick();
        assertTrue(shadowOf(web).wasDestroyCalled());
        WebView reloaded = (WebView) container.getChildAt(0);
        assertNotSame(web, reloaded);
        assertEquals(BuildConfig.VIEWER_URL, shadowOf(reloaded).getLastLoadedUrl());
        assertEquals("正在加载观战页…", status().getText().toString());
    }

    @Test
    public void joiningEnablesTheOverlayAndLeavingClosesIt() {
        openOverlay();
        assertTrue(find("悬浮窗").isEnabled());
        assertNotSame(container, web.getParent());

        // Leaving the room puts the page back in the container and leaves the switch unchecked and
        // disabled.
        page("roomState", false);
        assertSame(container, web.getParent());
        assertFalse(((android.widget.Switch) find("悬浮窗")).isChecked());
        assertFalse(find("悬浮窗").isEnabled());
    }

    @Test
    public void theSceneSizeReachesTheConfiguration() throws Exception {
        openOverlay();
        page("sceneLayout", "{\"size\":0.5}");
        assertEquals(0.5, configuration().getJSONObject("map").getDouble("size"), 0);
    }

    @Test
    public void theOverlayOpensAndClosesWhenThePageCannotShowIt() {
        openOverlay();
        View frame = (View) web.getParent();
        assertNotSame(container, frame);
        assertTrue(frame.isAttachedToWindow());
        assertTrue(script(), script().contains("window.yySetOverlayMode(true)"));
        assertTrue(script(), script().contains("window.yyConfigureOverlay({\"editing\":false,"));

        // Answering false to the last evaluated script is treated as the page not supporting the
        // overlay.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertFalse(frame.isAttachedToWindow());
        assertSame(container, web.getParent());
        assertEquals("观战页暂不支持悬浮窗。", status().getText().toString());
    }

    @Test
    public void switchingOffPutsThePageBack() {
        openOverlay();
        View frame = (View) web.getParent();
        find("悬浮窗").performClick();
        assertFalse(frame.isAttachedToWindow());
        assertSame(container, web.getParent());
        assertTrue(script(), script().contains("window.yySetOverlayMode(false)"));
    }

    @Test
    public void turningRefreshesTheOverlayUntilTheActivityIsDestroyed() {
        openOverlay();
        View frame = (View) web.getParent();
        int width = frame.getLayoutParams().width;
        // Changing the qualifiers and notifying the application reaches the callbacks registered
        // in onCreate.
        RuntimeEnvironment.setQualifiers("+land");
        RuntimeEnvironment.getApplication().onConfigurationChanged(
                activity.getResources().getConfiguration());
        assertNotEquals(width, frame.getLayoutParams().width);

        controller.pause().stop().destroy();
        assertFalse(frame.isAttachedToWindow());
        assertTrue(shadowOf(web).wasDestroyCalled());
    }

    @Test
    public void editingMakesTheWindowTouchableAndStoresPlacements() throws Exception {
        openOverlay();
        page("overlayInteraction");
        // Without editing, a page interaction leaves the window not touchable.
        assertFalse(touchable());

        find("调整浮窗").performClick();
        assertTrue(configuration().getBoolean("editing"));
        page("overlayInteraction");
        assertTrue(touchable());

        // The arguments are the region key, x, y, size and whether the change is a resize.
        // Preferences store floats, so x is compared as 0.3f.
        page("overlayPlacement", "map", 0.3, 0.4, 0.5, true);
        JSONObject map = configuration().getJSONObject("map");
        assertEquals(0.4, map.getDouble("y"), 0);
        assertEquals(0.5, map.getDouble("size"), 0);
        assertEquals(0.3f, activity.getSharedPreferences("overlay_layout", Context.MODE_PRIVATE)
                .getFloat("map.x", 0), 0);

        page("finishOverlayEditing");
        assertFalse(touchable());
        assertFalse(configuration().getBoolean("editing"));
    }

    @Test
    public void resizeAndRestoreChangeTheSentSize() throws Exception {
        openOverlay();
        find("放大").performClick();
        double enlarged = configuration().getJSONObject("map").getDouble("size");
        // 0.27 is the map's default size, as OverlayLayoutTest shows.
        assertTrue(enlarged > 0.27);
        find("缩小").performClick();
        assertTrue(configuration().getJSONObject("map").getDouble("size") < enlarged);

        find("还原").performClick();
        assertEquals(0.27, configuration().getJSONObject("map").getDouble("size"), 0);
    }

    @Test
    public void theLayoutSurvivesANewActivity() throws Exception {
        openOverlay();
        page("overlayPlacement", "skills", 0.5, 0.6, 1.0, true);
        // Calling start() again builds a fresh activity that reads the same preferences; the
        // tolerance covers the float storage.
        controller.pause().stop().destroy();

        start();
        openOverlay();
        JSONObject skills = configuration().getJSONObject("skills");
        assertEquals(0.6, skills.getDouble("y"), 1e-6);
        assertEquals(1.0, skills.getDouble("size"), 1e-6);
    }

    @Test
    public void withoutPermissionTheSwitchOpensTheSettingsScreen() {
        ShadowSettings.setCanDrawOverlays(false);
        openOverlay();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, intent.getAction());
        assertEquals("package:com.yy.roomviewer", intent.getDataString());
        // Without permission the switch returns to unchecked and the page stays in the container.
        assertFalse(((android.widget.Switch) find("悬浮窗")).isChecked());
        assertSame(container, web.getParent());
    }
}
