/*
 * Tests PinnedViewer on a Robolectric WebView, with a listener that records only bridge updates
 * and placements as strings. Each expected list therefore shows exactly what reached the activity.
 * The tests cover which requests the WebViewClient lets through before and after the page reports
 * a server origin, which sceneLayout payloads are accepted, and how a pending resize combines with
 * a later move.
 */
package com.yy.roomviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PinnedViewerTest {
    private final List<String> events = new ArrayList<>();
    private PinnedViewer viewer;
    private WebView view;
    private WebViewClient client;

    @Before
    public void load() {
        viewer = new PinnedViewer(RuntimeEnvironment.getApplication(),
                new Handler(Looper.getMainLooper()), new PinnedViewer.Listener() {
                    public void onPageReady() {
                    }

                    public void onPageFailed(String message) {
                    }

                    public void onOverlayUnavailable() {
                    }

                    public void onBridgeUpdate(Boolean joined, Double size) {
                        events.add("update " + joined + " " + size);
                    }

                    public void onOverlayPlacement(OverlayLayout.Region region,
                            OverlayLayout.Placement placement, boolean resize) {
                        events.add(region + " " + placement.x + " " + placement.y + " "
                                + placement.size + " " + resize);
                    }

                    public void onOverlayInteraction() {
                    }

                    public void onOverlayEditingFinished() {
                    }
                });
        viewer.load();
        view = viewer.view();
        client = shadowOf(view).getWebViewClient();
    }

    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(url);
            }

            public boolean isForMainFrame() {
                return mainFrame;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return false;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        };
    }

    /**
     * Events come through the main-looper Handler, so the looper is idled before the list is
     * copied and cleared.
     */
    private List<String> delivered() {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> result = new ArrayList<>(events);
        events.clear();
        return result;
    }

    @Test
    public void pinsTheViewToTheEntryPageAndTheReportedServer() {
        assertEquals(BuildConfig.VIEWER_URL, shadowOf(view).getLastLoadedUrl());
        // While no server origin is known, a request to it gets a 403 response instead of going
        // out.
        assertEquals(403, client.shouldInterceptRequest(view,
                request("https://game.example:8443/state", false)).getStatusCode());
        // A null result means no interception, so the entry origin's resources load normally.
        assertNull(client.shouldInterceptRequest(view,
                request("https://spectator.example/app.js", false)));

        assertEquals(true, Page.call(view, "serverOrigin", "https://game.example:8443"));
        assertNull(client.shouldInterceptRequest(view,
                request("https://game.example:8443/state", false)));
        // Even an allowed server origin cannot become the main frame; that navigation is
        // overridden.
        assertTrue(client.shouldOverrideUrlLoading(view,
                request("https://game.example:8443/", true)));
    }

    @Test
    public void sceneLayoutTakesOnlyAnObjectWithAnAcceptedSize() {
        // Every one of these is refused: a size of 3, an extra key, a string size, trailing text,
        // an array, cut-off JSON, null, and a valid object padded with sixty spaces.
        for (String json : Arrays.asList("{\"size\":3}", "{\"size\":0.5,\"x\":1}",
                "{\"size\":\"0.5\"}", "{\"size\":0.5} {}", "[0.5]", "{\"size\":", null,
                "{\"size\":0.5" + " ".repeat(60) + "}")) {
            Page.call(view, "sceneLayout", json);
        }
        assertEquals(List.of(), delivered());

        Page.call(view, "sceneLayout", "{\"size\":0.5}");
        assertEquals(List.of("update null 0.5"), delivered());
        Page.call(view, "sceneLayout", "{}");
        // An empty object is accepted and sends NaN, which OverlayLayout takes as clearing the
        // host size.
        assertEquals(List.of("update null NaN"), delivered());
    }

    @Test
    public void aMoveKeepsAPendingResizeOfTheSameRegion() {
        // A resize to 0.4 followed by a move of the same region arrives as one placement. It has
        // the move's x and y, the resize's size of 0.4 and resize still true, after one update
        // that carries neither room state nor size.
        Page.call(view, "overlayPlacement", "map", 0.1, 0.1, 0.4, true);
        Page.call(view, "overlayPlacement", "map", 0.2, 0.3, 0.9, false);
        assertEquals(List.of("update null null", "MAP 0.2 0.3 0.4 true"), delivered());

        // When the move is of another region, only the skills move is delivered, as a plain move.
        Page.call(view, "overlayPlacement", "map", 0.1, 0.1, 0.4, true);
        Page.call(view, "overlayPlacement", "skills", 0.2, 0.3, 1.0, false);
        assertEquals(List.of("update null null", "SKILLS 0.2 0.3 1.0 false"), delivered());
    }
}
