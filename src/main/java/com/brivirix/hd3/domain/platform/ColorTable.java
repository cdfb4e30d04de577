package com.brivirix.hd3.domain.platform;

/**
 * Palette of folder (calendar) colors.
 */
public final class ColorTable {
    private static final int[] COLORS = {
            0xFF4285F4, 0xFFDB4437, 0xFFF4B400, 0xFF0F9D58, 0xFFAB47BC, 0xFF00ACC1,
            0xFFFF7043, 0xFF9E9D24, 0xFF5C6BC0, 0xFFF06292, 0xFF00796B, 0xFF8D6E63,
    };

    private ColorTable() {
    }

    /** A color of the palette chosen by the seed; the same seed always gives the same color. */
    public static int pickColor(String seed) {
        final int hash = seed == null ? 0 : seed.hashCode();
        return COLORS[Math.floorMod(hash, COLORS.length)];
    }
}
