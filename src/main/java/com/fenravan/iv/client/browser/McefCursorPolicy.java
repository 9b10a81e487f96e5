package com.fenravan.iv.client.browser;

/**
 * Cursor policy for the MCEF window that backs the Website browser: only the
 * known standard shape range passes through, anything else falls back to the
 * first standard shape.
 */
public final class McefCursorPolicy {
    private McefCursorPolicy() {}

    /** Return an already-valid standard shape unchanged; never substitute a custom handle. */
    public static int standardShape(int requestedShape) {
        return switch (requestedShape) {
            case 221185,
                    221186,
                    221187,
                    221188,
                    221189,
                    221190,
                    221191,
                    221192,
                    221193,
                    221194 -> requestedShape;
            default -> 221185;
        };
    }
}
