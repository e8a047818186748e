package com.yy.roomviewer;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import java.lang.reflect.Method;

/**
 * Plays the spectator page: calls a method of the YYNative object that PinnedViewer hands the
 * WebView, as the page's script would.
 */
final class Page {
    private Page() {
    }

    static Object call(WebView view, String method, Object... args) {
        Object bridge = shadowOf(view).getJavascriptInterface("YYNative");
        try {
            for (Method candidate : bridge.getClass().getMethods()) {
                if (candidate.getName().equals(method)) {
                    candidate.setAccessible(true);
                    return candidate.invoke(bridge, args);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        throw new AssertionError("YYNative has no " + method);
    }
}
