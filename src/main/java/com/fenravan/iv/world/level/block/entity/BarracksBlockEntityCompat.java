package com.fenravan.iv.world.level.block.entity;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;

public interface BarracksBlockEntityCompat {

    /** Free bed position for this barracks; empty by default. */
    default Optional<BlockPos> findFreeBedPos() { return Optional.empty(); }

    /** Charges the player for a recruit of the given unit type; succeeds by default. */
    default boolean tryPayForRecruit(ServerPlayer player, int unitType) { return true; }

    /** Refunds the last payment; no-op by default. */
    default void refundLastPayment(ServerPlayer player) {}

    /** Sends feedback to the player; no-op by default. */
    default void notifyPlayer(ServerPlayer player, Msg msg) {}

    enum Msg { NO_FREE_BED, NO_CITIZEN_AVAILABLE, NOT_ENOUGH_CURRENCY, TRANSFER_FAILED }

}
