/*
 * Decides which URLs the pinned WebView may open. Only the entry page may be a main frame, and
 * resources must come over https from the entry's origin or from the server origin that the page
 * last reported. Origins are compared as scheme, lower-case host and effective port.
 */
package com.yy.roomviewer;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;
import java.util.Objects;

final class ViewerUrl {
    private final String entry;
    private final URI entryUri;
    private final String entryOrigin;
    /**
     * Set on a WebView thread through the bridge and read on another, so it is volatile. Null
     * when no server origin is known.
     */
    private volatile String serverOrigin;

    ViewerUrl(String entry) {
        this.entry = entry;
        entryUri = parse(entry);
        entryOrigin = origin(entryUri);
    }

    String entry() {
        return entry;
    }

    /**
     * The fragment is ignored, since a page may set one after it loads.
     */
    boolean isEntry(String url) {
        URI uri = parse(url);
        return uri != null && entryOrigin != null && entryOrigin.equals(origin(uri))
                && Objects.equals(entryUri.getRawPath(), uri.getRawPath())
                && Objects.equals(entryUri.getRawQuery(), uri.getRawQuery());
    }

    boolean isResource(String url) {
        String origin = origin(parse(url));
        return origin != null && (origin.equals(entryOrigin) || origin.equals(serverOrigin));
    }

    /**
     * Takes a bare https origin, or "" to clear it. Anything else is refused and the previous
     * origin stays.
     */
    boolean setServerOrigin(String origin) {
        if ("".equals(origin)) {
            serverOrigin = null;
            return true;
        }
        URI uri = parse(origin);
        String parsed = origin(uri);
        if (parsed == null || uri.getRawUserInfo() != null || !uri.getRawPath().isEmpty()
                || uri.getRawQuery() != null || uri.getRawFragment() != null) {
            return false;
        }
        serverOrigin = parsed;
        return true;
    }

    private static URI parse(String url) {
        if (url == null) {
            return null;
        }
        try {
            return new URI(url);
        } catch (URISyntaxException e) {
            return null;
        }
    }

    /**
     * Null unless the URI is an https URL with a host.
     */
    private static String origin(URI uri) {
        if (uri == null || !"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null) {
            return null;
        }
        int port = uri.getPort() == -1 ? 443 : uri.getPort();
        return "https://" + uri.getHost().toLowerCase(Locale.ROOT) + ":" + port;
    }
}
