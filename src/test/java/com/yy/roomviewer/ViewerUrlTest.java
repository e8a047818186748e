/*
 * Checks ViewerUrl's origin rules against an entry page with a query. The tests cover what counts
 * as the entry page, which resources are allowed before and after a server origin is set, and
 * which origins setServerOrigin refuses while keeping the earlier one.
 */
package com.yy.roomviewer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ViewerUrlTest {
    private final ViewerUrl urls = new ViewerUrl("https://spectator.example/watch?room=1");

    @Test
    public void entryIsTheSamePageWhateverItsFragment() {
        assertTrue(urls.isEntry("https://spectator.example/watch?room=1"));
        assertTrue(urls.isEntry("https://spectator.example/watch?room=1#seat"));
        assertFalse(urls.isEntry("https://spectator.example/other?room=1"));
        assertFalse(urls.isEntry("https://spectator.example/watch?room=2"));
        assertFalse(urls.isEntry("https://other.example/watch?room=1"));
        // An explicit 8443 differs from the entry's implied 443, so the origin differs.
        assertFalse(urls.isEntry("https://spectator.example:8443/watch?room=1"));
        // Plain http never yields an origin.
        assertFalse(urls.isEntry("http://spectator.example/watch?room=1"));
        assertFalse(urls.isEntry(null));
    }

    @Test
    public void resourcesComeFromTheEntryOrTheReportedServerOrigin() {
        assertTrue(urls.isResource("https://spectator.example/app.js"));
        assertFalse(urls.isResource("http://spectator.example/app.js"));
        assertFalse(urls.isResource("https://game.example:8443/state"));
        assertFalse(urls.isResource(null));

        assertTrue(urls.setServerOrigin("https://game.example:8443"));
        assertTrue(urls.isResource("https://game.example:8443/state"));
        // The port counts: no port means 443, not the reported 8443.
        assertFalse(urls.isResource("https://game.example/state"));
    }

    @Test
    public void aRejectedOriginKeepsThePreviousOneAndAnEmptyOneClearsIt() {
        assertTrue(urls.setServerOrigin("https://game.example"));
        // Each is refused: http, a path of "/", a query, a fragment, user info, no scheme, and
        // null.
        for (String origin : new String[] {"http://other.example", "https://other.example/",
                "https://other.example?q", "https://other.example#f", "https://u@other.example",
                "other.example", null}) {
            assertFalse(origin, urls.setServerOrigin(origin));
        }
        assertTrue(urls.isResource("https://game.example/state"));
        assertFalse(urls.isResource("https://other.example/state"));

        // An empty string clears the server origin, so its resources are refused again.
        assertTrue(urls.setServerOrigin(""));
        assertFalse(urls.isResource("https://game.example/state"));
    }
}
