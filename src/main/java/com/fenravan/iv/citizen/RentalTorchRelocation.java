/*
 * Implements the move described below against the small World interface, which is generic over
 * position and state types. It refuses with BLOCKED, before writing anything, unless the positions
 * differ, both may change, the source still holds the expected original, and the target is air
 * that accepts the placed state. It then clears the source and checks each write by reading it
 * back. If the placement at the target does not stick, it tries to put the original back, and as a
 * last resort hands the original to recoverItem.
 */
package com.fenravan.iv.citizen;

import java.util.Objects;

/**
 * Moves a block state from one position to another; if placing it fails, the
 * original is restored or, failing that, recovered as an item.
 */
public final class RentalTorchRelocation {

    private RentalTorchRelocation() {}

    public enum Result { MOVED, BLOCKED, RESTORED, RECOVERED_ITEM }

    public interface World<P, S> {
        S read(P position);
        S air();
        boolean isAir(S state);
        boolean mayChange(P position);
        boolean canPlace(P position, S state);
        void write(P position, S state);
        void recoverItem(S previousState);
    }

    public static <P, S> Result move(World<P, S> world, P from, S original,
                                     P to, S placed) {
        Objects.requireNonNull(world, "world");
        Objects.requireNonNull(from, "from");
        Objects.requireNonNull(to, "to");
        Objects.requireNonNull(original, "original");
        Objects.requireNonNull(placed, "placed");
        // Every precondition is tested before the first write, so a BLOCKED result here leaves the
        // world unchanged.
        if (from.equals(to) || !world.mayChange(from) || !world.mayChange(to)
                || !Objects.equals(world.read(from), original)
                || !world.isAir(world.read(to)) || !world.canPlace(to, placed)) {
            return Result.BLOCKED;
        }
        world.write(from, world.air());
        // If the source does not read back as air, no placement is attempted.
        if (!world.isAir(world.read(from))) return Result.BLOCKED;
        // The target is checked again because the world may answer differently once the source has
        // been cleared.
        if (world.mayChange(to) && world.isAir(world.read(to))
                && world.canPlace(to, placed)) {
            world.write(to, placed);
            if (Objects.equals(world.read(to), placed)) return Result.MOVED;
        }
        if (world.mayChange(from) && world.isAir(world.read(from))
                && world.canPlace(from, original)) {
            world.write(from, original);
            if (Objects.equals(world.read(from), original)) return Result.RESTORED;
        }
        // Reached only when neither the placement nor the restore reads back as expected; the
        // source may be left as air.
        world.recoverItem(original);
        return Result.RECOVERED_ITEM;
    }
}
