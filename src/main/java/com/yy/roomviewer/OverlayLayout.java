/*
 * Keeps the position and size of two overlay regions, a map and a skills bar, as x and y fractions
 * plus a size scale, and checks each change against that region's ranges. The map may hold no size
 * of its own (NaN). get() then fills in the host-reported size or the default, which is why
 * setHostSize() reports whether a host change is visible.
 */
package com.yy.roomviewer;

final class OverlayLayout {
    /**
     * Each constant has an accepted size range, a width-to-height aspect used by resize(), and a
     * default placement whose y is 0.
     */
    enum Region {
        MAP("map", "小地图", 0.05, 1.0, 1.0, 0, 0.27),
        SKILLS("skills", "技能栏", 0.2, 2.5, 2.5, 1, 0.65);

        final String key;
        final String label;
        final double minimum;
        final double maximum;
        final double aspect;
        final Placement defaults;

        Region(String key, String label, double minimum, double maximum, double aspect,
                double defaultX, double defaultSize) {
            this.key = key;
            this.label = label;
            this.minimum = minimum;
            this.maximum = maximum;
            this.aspect = aspect;
            defaults = new Placement(defaultX, 0, defaultSize);
        }

        /**
         * Returns null for any other key, including null, because equals on a constant key is
         * false for null.
         */
        static Region named(String key) {
            return MAP.key.equals(key) ? MAP : SKILLS.key.equals(key) ? SKILLS : null;
        }

        /**
         * NaN fails both comparisons, so an unset size is never accepted. For MAP the range is
         * 0.05 to 1.0.
         */
        boolean acceptsSize(double size) {
            return size >= minimum && size <= maximum;
        }

        boolean accepts(double x, double y, double size) {
            return isFraction(x) && isFraction(y) && acceptsSize(size);
        }
    }

    static final class Placement {
        final double x;
        final double y;
        final double size;

        Placement(double x, double y, double size) {
            this.x = x;
            this.y = y;
            this.size = size;
        }
    }

    private Placement map = new Placement(0, 0, Double.NaN);
    private Placement skills = Region.SKILLS.defaults;
    private double hostSize = Double.NaN;

    Placement stored(Region region) {
        return region == Region.MAP ? map : skills;
    }

    /**
     * With a NaN map size and hostSize 0.4 this returns a copy at size 0.4; with hostSize also NaN
     * it returns a copy at 0.27. The copy is not stored.
     */
    Placement get(Region region) {
        Placement placement = stored(region);
        if (region == Region.MAP && !Region.MAP.acceptsSize(placement.size)) {
            double size = Region.MAP.acceptsSize(hostSize) ? hostSize : Region.MAP.defaults.size;
            return new Placement(placement.x, placement.y, size);
        }
        return placement;
    }

    void load(Region region, double x, double y, double size) {
        // The map keeps no stored size by default, so get() can fall back to the host size.
        double defaultSize = region == Region.MAP ? Double.NaN : region.defaults.size;
        store(region, new Placement(
                isFraction(x) ? x : region.defaults.x,
                isFraction(y) ? y : region.defaults.y,
                region.acceptsSize(size) ? size : defaultSize));
    }

    /**
     * Double.compare treats two NaN values as equal, so clearing an already cleared host size
     * returns false.
     */
    boolean setHostSize(double size) {
        if (Double.compare(hostSize, size) == 0) {
            return false;
        }
        hostSize = size;
        // The change matters only while the map has no size of its own.
        return !Region.MAP.acceptsSize(map.size);
    }

    /**
     * Any out-of-range value drops the whole update. With applySize false the stored size is kept,
     * which for the map may still be NaN.
     */
    void place(Region region, double x, double y, double size, boolean applySize) {
        if (!region.accepts(x, y, size)) {
            return;
        }
        store(region, new Placement(x, y, applySize ? size : stored(region).size));
    }

    /**
     * For MAP on a 1000 by 2000 page, the reference is 1000 and the cap is min(1000, 2000 × 1.0) /
     * 1000 = 1.0. A 100 px drag from 0.27 then gives 0.37, and the result is clamped between 0.05
     * and the cap.
     */
    void resize(Region region, int widthPx, int pageWidth, int pageHeight) {
        double referenceWidth = Math.min(pageWidth, pageHeight);
        if (referenceWidth <= 0) {
            return;
        }
        double viewportMaximum = Math.min(pageWidth, pageHeight * region.aspect) / referenceWidth;
        double maximum = Math.min(region.maximum, viewportMaximum);
        Placement current = get(region);
        double baseline = Math.min(current.size, maximum);
        double next = Math.max(region.minimum, Math.min(maximum, baseline + widthPx / referenceWidth));
        if (next != baseline) {
            store(region, new Placement(current.x, current.y, next));
        }
    }

    /**
     * The map keeps its position and drops only its size; the skills bar returns to its full
     * default.
     */
    void restore(Region region) {
        if (region == Region.MAP) {
            map = new Placement(map.x, map.y, Double.NaN);
        } else {
            skills = region.defaults;
        }
    }

    private void store(Region region, Placement placement) {
        if (region == Region.MAP) {
            map = placement;
        } else {
            skills = placement;
        }
    }

    private static boolean isFraction(double value) {
        return value >= 0 && value <= 1;
    }
}
