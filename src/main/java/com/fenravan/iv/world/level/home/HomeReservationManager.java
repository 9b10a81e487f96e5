/*
 * Keeps at most one reservation per occupant and at most one per spot key, using two maps that
 * hold the same Reservation objects and must change together. reserve claims a spot, touch
 * refreshes the claim's timestamp, release frees it, and cleanup frees claims older than a timeout
 * in game ticks.
 */
package com.fenravan.iv.world.level.home;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;

public final class HomeReservationManager {
    public static final class Reservation {
        public final UUID occupant;
        public final HomeSpotType type;
        public final BlockPos pos;
        /**
         * This is the game time of the last reserve or touch for the claim, and cleanup compares
         * it with now.
         */
        public long lastTouchedGameTime;

        public Reservation(UUID occupant, HomeSpotType type, BlockPos pos, long now) {
            this.occupant = occupant;
            this.type = type;
            this.pos = pos.immutable();
            this.lastTouchedGameTime = now;
        }
    }

    /**
     * byOccupant and bySpot are only ever updated together (in reserve, release and clearAll), so
     * every entry in one has a matching entry in the other.
     */
    private final Map<UUID, Reservation> byOccupant = new HashMap<>();
    private final Map<Long, Reservation> bySpot = new HashMap<>();

    /**
     * The type's ordinal is masked to 16 bits, shifted into the top 16 bits and XORed with the
     * packed position. For example, SINK (ordinal 2) at a given position gives (2 << 48) ^
     * pos.asLong().
     */
    private static long key(HomeSpotType type, BlockPos pos) {
        long t = (long) type.ordinal();
        t = t & 0xFFFFL;
        long p = pos.asLong();
        return (t << 48) ^ p;
    }

    public boolean isReserved(HomeSpotType type, BlockPos pos) {
        return bySpot.containsKey(key(type, pos));
    }

    public boolean reserve(UUID occupant, HomeSpotType type, BlockPos pos, long now) {
        if (occupant == null || pos == null || type == null) {
            return false;
        }

        Reservation existing = byOccupant.get(occupant);
        // Reserving the spot the occupant already holds only refreshes its timestamp and succeeds.
        if (existing != null && existing.type == type && existing.pos.equals(pos)) {
            existing.lastTouchedGameTime = now;
            return true;
        }
        // The old claim is freed before the new spot is checked, so if the new spot turns out to
        // be taken, the method returns false and the occupant holds nothing.
        if (existing != null) {
            release(occupant);
        }

        long k = key(type, pos);
        if (bySpot.containsKey(k)) {
            return false;
        }

        Reservation r = new Reservation(occupant, type, pos, now);
        bySpot.put(k, r);
        byOccupant.put(occupant, r);
        return true;
    }

    public void touch(UUID occupant, long now) {
        Reservation r = byOccupant.get(occupant);
        if (r != null) {
            r.lastTouchedGameTime = now;
        }
    }

    public void release(UUID occupant) {
        Reservation r = byOccupant.remove(occupant);
        if (r != null) {
            bySpot.remove(key(r.type, r.pos));
        }
    }

    public Reservation getReservation(UUID occupant) {
        return byOccupant.get(occupant);
    }

    public void clearAll() {
        byOccupant.clear();
        bySpot.clear();
    }

    /**
     * A non-positive timeout disables cleanup. Only claims strictly older than the timeout are
     * freed: with a timeout of 300 and a claim touched at 100, it is freed at now 401 but not at
     * 400.
     */
    public void cleanup(long now, long timeoutTicks) {
        if (timeoutTicks <= 0) {
            return;
        }
        // Expired ids are collected first and released afterwards, because release removes entries
        // from byOccupant and would break the iteration over that same map.
        List<UUID> toRelease = new ArrayList<>();
        for (Map.Entry<UUID, Reservation> e : byOccupant.entrySet()) {
            Reservation r = e.getValue();
            if (now - r.lastTouchedGameTime > timeoutTicks) {
                toRelease.add(e.getKey());
            }
        }
        for (UUID id : toRelease) {
            release(id);
        }
    }
}
