/*
 * Traces where the map's size comes from: a placed size wins over the host size, which wins over
 * the default 0.27. setHostSize returns true only when the size in use changes.
 */
package com.yy.roomviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OverlayLayoutTest {
    private final OverlayLayout layout = new OverlayLayout();

    private double mapSize() {
        return layout.get(OverlayLayout.Region.MAP).size;
    }

    @Test
    public void theMapFallsBackToTheHostSizeThenTheDefault() {
        assertEquals(0.27, mapSize(), 0);
        assertTrue(layout.setHostSize(0.4));
        assertEquals(0.4, mapSize(), 0);
        assertFalse(layout.setHostSize(0.4));

        layout.place(OverlayLayout.Region.MAP, 0.1, 0.1, 0.6, true);
        assertEquals(0.6, mapSize(), 0);
        // With a placed size of 0.6, a host size of 0.5 changes nothing visible, so the call
        // returns false; after restore the host size shows.
        assertFalse(layout.setHostSize(0.5));

        layout.restore(OverlayLayout.Region.MAP);
        assertEquals(0.5, mapSize(), 0);
        // NaN clears the host size, so the size falls back to 0.27 while the stored size stays
        // NaN.
        assertTrue(layout.setHostSize(Double.NaN));
        assertEquals(0.27, mapSize(), 0);
        assertTrue(Double.isNaN(layout.stored(OverlayLayout.Region.MAP).size));
    }
}
