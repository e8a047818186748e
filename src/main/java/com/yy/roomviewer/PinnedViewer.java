/*
 * Hosts one WebView at a time, pinned to the viewer entry page, and reports its state to a
 * Listener. Navigation and resource loads are checked against urls. Anything else is cancelled or
 * answered with an empty 403, and failures latch pageFailed until the next load(). Page scripts
 * switch between normal and overlay mode, and overlay mode keeps the view invisible until a frame
 * with the new layout is ready. Page calls through the YYNative interface are merged in a
 * NativeBridge and handed to the listener on the handler. Each WebView gets its own bridge, and
 * checks on activeBridge and webView discard callbacks from a replaced view.
 */
package com.yy.roomviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

final class PinnedViewer {
    /**
     * Page lifecycle callbacks come from PinnedClient. Bridge callbacks arrive through a Runnable
     * posted on the handler.
     */
    interface Listener {
        void onPageReady();
        void onPageFailed(String message);
        void onOverlayUnavailable();
        /**
         * A null argument means the page reported nothing new for it. A NaN size means the size
         * was cleared.
         */
        void onBridgeUpdate(Boolean joined, Double size);
        void onOverlayPlacement(OverlayLayout.Region region, OverlayLayout.Placement placement, boolean resize);
        void onOverlayInteraction();
        void onOverlayEditingFinished();
    }

    private final Context context;
    private final Handler handler;
    private final Listener listener;
    private final ViewerUrl urls = new ViewerUrl(BuildConfig.VIEWER_URL);
    private WebView webView;
    /**
     * Volatile because bridge methods read it off the handler thread. Comparing a bridge against
     * it rejects calls from a bridge whose WebView was replaced.
     */
    private volatile NativeBridge activeBridge;
    private boolean overlayMode;
    private String overlayConfiguration;
    /**
     * Incremented on each applyMode() call, so script results and visual-state callbacks from an
     * earlier call see a different number and do nothing.
     */
    private int visualRequest;
    /**
     * Set by the first failure after a load and cleared only by load(). It is volatile for the
     * same cross-thread reads as activeBridge.
     */
    private volatile boolean pageFailed;

    static final int BACKGROUND = 0xFF09111E;

    PinnedViewer(Context context, Handler handler, Listener listener) {
        this.context = context;
        this.handler = handler;
        this.listener = listener;
    }

    WebView view() {
        return webView;
    }

    /**
     * Tears down any previous view and bridge first. A WebView that cannot be created or loaded is
     * reported as a failure instead of throwing.
     */
    void load() {
        destroy();
        pageFailed = false;
        try {
            webView = new WebView(context);
            configureWebView(webView);
            webView.loadUrl(urls.entry());
        } catch (RuntimeException e) {
            destroy();
            showFailure("无法打开观战页，请检查 Android System WebView。");
        }
    }

    void setOverlayMode(boolean enabled) {
        // Repeating the same transition would discard a pending visual-state callback and, in
        // overlay mode, hide the page again.
        if (overlayMode == enabled) {
            return;
        }
        overlayMode = enabled;
        applyMode();
    }

    /**
     * Kept even when not sent, so the next switch into overlay mode can pass it to the page. It is
     * spliced into the script as-is, so it must be JSON text.
     */
    void setOverlayConfiguration(String json) {
        overlayConfiguration = json;
        if (!overlayMode || webView == null || pageFailed) {
            return;
        }
        webView.evaluateJavascript("window.yyConfigureOverlay?.(" + json + ")", null);
    }

    private void applyMode() {
        WebView view = webView;
        if (view == null || pageFailed) {
            return;
        }

        int request = ++visualRequest;
        view.setBackgroundColor(overlayMode ? Color.TRANSPARENT : BACKGROUND);
        // In overlay mode the page stays hidden until the overlay layout has reached a
        // composited frame.
        view.setVisibility(overlayMode ? View.INVISIBLE : View.VISIBLE);
        // The script returns true only if yySetOverlayMode exists. In overlay mode,
        // yyConfigureOverlay must also exist and return true. Otherwise it returns false or
        // undefined.
        String command = "typeof window.yySetOverlayMode==='function' && (window.yySetOverlayMode("
                + overlayMode + "), true)"
                + (overlayMode
                        ? " && typeof window.yyConfigureOverlay==='function'"
                                + " && window.yyConfigureOverlay(" + overlayConfiguration + ")===true"
                        : "");
        view.evaluateJavascript(command, result -> {
            // Drops results from an older call, a replaced view, a failed page or a switch back to
            // normal mode. In normal mode the result is not checked.
            if (view != webView || request != visualRequest || !overlayMode || pageFailed) {
                return;
            }
            if (!"true".equals(result)) {
                listener.onOverlayUnavailable();
                return;
            }
            // Reusing the request number lets onComplete discard a frame callback that a later
            // applyMode() call has superseded.
            view.postVisualStateCallback(request, new WebView.VisualStateCallback() {
                @Override
                public void onComplete(long requestId) {
                    if (view == webView && requestId == visualRequest && overlayMode && !pageFailed) {
                        view.setVisibility(View.VISIBLE);
                    }
                }
            });
        });
    }

    /**
     * Page calls land here on a WebView thread and are merged into pending fields under the
     * bridge's lock. Later values replace earlier ones, flags stay set, and at most one deliver is
     * queued at a time.
     */
    private final class NativeBridge {
        private Boolean pendingJoined;
        private Double pendingSize;
        private OverlayLayout.Region pendingRegion;
        private OverlayLayout.Placement pendingPlacement;
        private boolean pendingResized;
        private boolean pendingInteraction;
        private boolean pendingFinish;
        private boolean posted;

        @JavascriptInterface
        public boolean serverOrigin(String origin) {
            // Not synchronized. It touches no pending fields, and only the active bridge of a page
            // that has not failed may change the origin.
            return activeBridge == this && !pageFailed && urls.setServerOrigin(origin);
        }

        @JavascriptInterface
        public synchronized void roomState(boolean joined) {
            pendingJoined = joined;
            if (!joined) {
                // Leaving a room clears the reported size.
                pendingSize = Double.NaN;
            }
            schedule();
        }

        @JavascriptInterface
        public synchronized void sceneLayout(String json) {
            // Caps the input at 64 characters before any parsing.
            if (json == null || json.length() > 64) {
                return;
            }

            // Accept only a single JSON object that is empty or holds nothing but a numeric size.
            try {
                JSONTokener tokener = new JSONTokener(json);
                Object value = tokener.nextValue();
                // nextClean() returns '\0' only at the end of input, so trailing text after the
                // object rejects the call. Example: {"size":0.5} sets 0.5, {} clears, and
                // {"size":3} or {"size":0.5,"x":1} is ignored.
                if (!(value instanceof JSONObject) || tokener.nextClean() != '\0') {
                    return;
                }

                JSONObject object = (JSONObject) value;
                if (object.length() == 0) {
                    pendingSize = Double.NaN;
                } else {
                    Object size = object.opt("size");
                    if (object.length() != 1 || !(size instanceof Number)) {
                        return;
                    }
                    double candidate = ((Number) size).doubleValue();
                    if (!OverlayLayout.Region.MAP.acceptsSize(candidate)) {
                        return;
                    }
                    pendingSize = candidate;
                }
                schedule();
            } catch (JSONException ignored) {
                // Malformed input is ignored.
            }
        }

        @JavascriptInterface
        public synchronized void overlayPlacement(String key, double x, double y, double size,
                boolean applySize) {
            OverlayLayout.Region region = OverlayLayout.Region.named(key);
            // Unknown keys and out-of-range values are dropped here, before they reach the pending
            // state.
            if (region == null || !region.accepts(x, y, size)) {
                return;
            }
            // Example: a resize of the map to 0.4 followed by a move before delivery is sent as
            // one placement at the new position with size 0.4 and resize true.
            if (pendingRegion == region && pendingResized && !applySize) {
                // A position-only update keeps a pending resize of the same region.
                size = pendingPlacement.size;
                applySize = true;
            }
            pendingRegion = region;
            pendingPlacement = new OverlayLayout.Placement(x, y, size);
            pendingResized = applySize;
            schedule();
        }

        @JavascriptInterface
        public synchronized void overlayInteraction() {
            pendingInteraction = true;
            schedule();
        }

        @JavascriptInterface
        public synchronized void finishOverlayEditing() {
            pendingFinish = true;
            schedule();
        }

        /**
         * Called with the bridge's lock held. posted is cleared by deliver, so calls made while a
         * delivery is queued only add to that batch.
         */
        private void schedule() {
            if (!posted) {
                posted = true;
                handler.post(deliver);
            }
        }

        /**
         * Inside the lambda, this is the enclosing NativeBridge, so the snapshot uses the same
         * lock as the page calls. Resetting the fields lets calls made during dispatch start a new
         * batch.
         */
        private final Runnable deliver = () -> {
            Boolean joined;
            Double size;
            OverlayLayout.Region region;
            OverlayLayout.Placement placement;
            boolean resized;
            boolean interacted;
            boolean finished;
            synchronized (this) {
                joined = pendingJoined;
                size = pendingSize;
                region = pendingRegion;
                placement = pendingPlacement;
                resized = pendingResized;
                interacted = pendingInteraction;
                finished = pendingFinish;
                pendingJoined = null;
                pendingSize = null;
                pendingRegion = null;
                pendingPlacement = null;
                pendingResized = false;
                pendingInteraction = false;
                pendingFinish = false;
                posted = false;
            }
            // Drops the batch if the bridge was replaced, the page failed, or the view has left
            // the entry page.
            if (activeBridge != this || pageFailed || webView == null
                    || !urls.isEntry(webView.getUrl())) {
                return;
            }
            // Called on every delivery, even when both values are null because only a placement or
            // a flag was pending.
            listener.onBridgeUpdate(joined, size);
            if (placement != null) {
                listener.onOverlayPlacement(region, placement, resized);
            }
            if (interacted) {
                listener.onOverlayInteraction();
            }
            if (finished) {
                listener.onOverlayEditingFinished();
            }
        };
    }

    private final class PinnedClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Returning true cancels the navigation. Only a main-frame navigation to the entry
            // page goes ahead, and any subframe navigation is cancelled.
            return !request.isForMainFrame()
                    || !urls.isEntry(request.getUrl().toString());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return !urls.isEntry(url);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString();
            // Returning null lets the WebView load the request normally. Main-frame requests must
            // be the entry page, and other requests must pass the resource check.
            if (request.isForMainFrame()
                    ? urls.isEntry(url)
                    : urls.isResource(url)) {
                return null;
            }
            return new WebResourceResponse("text/plain", "UTF-8", 403,
                    "Forbidden", Collections.emptyMap(),
                    new ByteArrayInputStream(new byte[0]));
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Stop any page load outside the viewer entry page.
            if (!urls.isEntry(url)) {
                view.stopLoading();
                if (view == webView) {
                    showFailure("观战页地址无效。");
                }
            }
        }

        @Override
        public void onPageCommitVisible(WebView view, String url) {
            // Reports readiness only for the current view's entry page, and only while no failure
            // is latched.
            if (view == webView && !pageFailed && urls.isEntry(url)) {
                listener.onPageReady();
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (view == webView && !pageFailed && urls.isEntry(url)) {
                // Runs on every finished load of the entry page so that a fresh page receives the
                // current mode.
                applyMode();
            }
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Cancelling makes the WebView abandon the load instead of proceeding past the
            // certificate error.
            handler.cancel();
            if (view == webView) {
                showFailure("无法验证观战页的 HTTPS 证书。");
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Subresource errors are ignored; only main-frame errors fail the page.
            if (view == webView && request.isForMainFrame()) {
                showFailure("无法打开观战页，请检查网络。");
            }
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
            if (view == webView && request.isForMainFrame()) {
                showFailure("观战页暂不可用，请稍后重试。");
            }
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // The dead view is torn down without stopLoading() or removeJavascriptInterface().
            // Returning true tells the WebView the app has handled the loss.
            if (view == webView) {
                destroyWebView(true);
                showFailure("观战页已关闭，请重新加载。");
            }
            return true;
        }
    }

    void detach() {
        // Leaves the WebView alive so it can be attached to another parent.
        if (webView != null && webView.getParent() instanceof ViewGroup) {
            ((ViewGroup) webView.getParent()).removeView(webView);
        }
    }

    void destroy() {
        destroyWebView(false);
    }

    private void destroyWebView(boolean rendererGone) {
        if (webView == null) {
            return;
        }
        // webView is cleared before destruction, so callbacks that compare their view against it
        // stop matching.
        WebView view = webView;
        detach();
        webView = null;
        if (activeBridge != null) {
            // Removes a queued delivery and clears activeBridge, so bridge calls still in flight
            // are rejected by their identity check.
            handler.removeCallbacks(activeBridge.deliver);
        }
        activeBridge = null;
        urls.setServerOrigin("");
        if (!rendererGone) {
            view.removeJavascriptInterface("YYNative");
            view.stopLoading();
        }
        view.destroy();
    }

    /**
     * Only the first failure after load() reaches the listener.
     */
    private void showFailure(String message) {
        if (pageFailed) {
            return;
        }
        pageFailed = true;
        listener.onPageFailed(message);
    }

    private void configureWebView(WebView view) {
        view.setBackgroundColor(BACKGROUND);
        // This setting is static, so it applies to every WebView in the process.
        WebView.setWebContentsDebuggingEnabled(false);
        WebSettings settings = view.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(false);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setSafeBrowsingEnabled(true);
        settings.setSupportMultipleWindows(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setGeolocationEnabled(false);
        CookieManager cookies = CookieManager.getInstance();
        cookies.setAcceptCookie(false);
        cookies.setAcceptThirdPartyCookies(view, false);
        view.setDownloadListener((url, userAgent, contentDisposition, mimeType, length) -> {
            // Downloads are ignored.
        });
        view.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onPermissionRequest(PermissionRequest request) {
                request.deny();
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                callback.invoke(origin, false, false);
            }

            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
                callback.onReceiveValue(null);
                return true;
            }
        });
        // Each configured view gets a new bridge, so activeBridge always belongs to the current
        // webView.
        activeBridge = new NativeBridge();
        view.addJavascriptInterface(activeBridge, "YYNative");
        view.setWebViewClient(new PinnedClient());
    }

}
