package com.fenravan.iv.client.map;

import net.minecraft.core.BlockPos;

/**
 * Immutable marker data for rendering on a UnifiedMapRenderer map.
 */
public record MapMarker(
        BlockPos worldPos,
        int color,
        int size,
        MarkerShape shape,
        String label,
        String tooltip,
        boolean selected
) {
    /** Convenience constructor (no label, no tooltip, not selected). */
    public MapMarker(BlockPos worldPos, int color, int size, MarkerShape shape) {
        // Label and tooltip are null, not empty, when omitted, so renderers must check for null
        // before drawing them.
        this(worldPos, color, size, shape, null, null, false);
    }

    /** Convenience constructor (with label, no tooltip, not selected). */
    public MapMarker(BlockPos worldPos, int color, int size, MarkerShape shape, String label) {
        this(worldPos, color, size, shape, label, null, false);
    }

    /**
     * Returns a copy with only the selection flag changed; the record itself is never modified, so
     * callers must keep the returned marker.
     */
    public MapMarker withSelected(boolean selected) {
        return new MapMarker(worldPos, color, size, shape, label, tooltip, selected);
    }

    public MapMarker withColor(int newColor) {
        return new MapMarker(worldPos, newColor, size, shape, label, tooltip, selected);
    }

    public MapMarker withTooltip(String newTooltip) {
        return new MapMarker(worldPos, color, size, shape, label, newTooltip, selected);
    }

    public enum MarkerShape {
        SQUARE,
        DIAMOND,
        CIRCLE
    }
}
