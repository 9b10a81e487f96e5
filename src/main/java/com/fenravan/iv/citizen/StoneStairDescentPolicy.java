package com.fenravan.iv.citizen;

/**
 * Reine Abstiegsentscheidung fuer die Stein-Mission — ohne Minecraft-Typen.
 *
 * <p>Die Treppe steigt segmentweise ab und dreht nach jedem vollen Segment um eine
 * Viertelumdrehung.
 */
final class StoneStairDescentPolicy {

    /** Stufen, die ein Segment lang ist, bevor die Richtung dreht. */
    static final int SEGMENT_STEPS = 10;

    /** Segmente, bevor der Abstieg aufgibt. */
    static final int MAX_SEGMENTS = 6;

    /** Freie Zellen ueber jeder Stufe. */
    static final int HEADROOM_CELLS = 3;

    private StoneStairDescentPolicy() {}

    /** Ist ein Segment voll, wird vor der naechsten Stufe gedreht. */
    static boolean segmentComplete(int stepsInSegment) {
        return stepsInSegment >= SEGMENT_STEPS;
    }

    /** Abstieg ausgeschoepft, sobald die Segmentgrenze erreicht ist. */
    static boolean descentExhausted(int completedSegments) {
        return completedSegments >= MAX_SEGMENTS;
    }

    /** Tiefe unter dem Eingang, von null gezaehlt. */
    static int depthBelowEntrance(int completedSegments, int stepsInSegment) {
        // Negative inputs are clamped to zero; e.g. 2 segments and 3 steps give depth 2 * 10 + 3 =
        // 23.
        return Math.max(0, completedSegments) * SEGMENT_STEPS + Math.max(0, stepsInSegment);
    }

    /** Viertelumdrehungen fuer dieses Segment, modulo einer vollen Drehung. */
    static int quarterTurnsForSegment(int segment) {
        // floorMod keeps the result in 0..3 even for negative segments, e.g. -1 gives 3.
        return Math.floorMod(segment, 4);
    }

    /** Ist die Stufe begehbar: genau eine tiefer, genau eine horizontal? */
    static boolean isWalkableStep(int dx, int dy, int dz) {
        // Exactly one down plus one horizontal on a single axis; diagonal steps and level moves
        // are rejected.
        return dy == -1 && Math.abs(dx) + Math.abs(dz) == 1;
    }

    /**
     * Ist der Uebergang begehbar? Ohne Anstieg immer, mit Anstieg nur entlang einer Achse,
     * nicht diagonal.
     */
    static boolean isWalkableRise(int dx, int dy, int dz) {
        // Level or downward moves always pass; a rise passes only if dx or dz is zero, so (1,1,1)
        // fails and (1,1,0) passes.
        return dy <= 0 || dx == 0 || dz == 0;
    }
}
