package com.fenravan.iv.combat;

/**
 * Was ein "Soldat" gerade tut.
 */
public enum SoldierMode {
    IDLE(0),          // steht rum
    FOLLOW(1),        // folgt einem Spieler
    HOLD(2),          // haelt eine Position
    GUARD(3),         // beschuetzt ein NPC/Spieler
    PATROL(4);        // laeuft eine Route ab

    public final int id;

    SoldierMode(int id) { this.id = id; }

    /**
     * Unknown IDs map to IDLE instead of failing.
     */
    public static SoldierMode byId(int id) {
        for (SoldierMode m : values()) {
            if (m.id == id) return m;
        }
        // Fallback for stored IDs that match no mode.
        return IDLE;
    }
}
