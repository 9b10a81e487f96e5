/*
 * Handles a client request to flip one of two flags on a miner unload block entity. The client
 * sends a block position and an action code. On the server thread, the handler checks that the
 * sender is a server player and passes the position through the miner packet guard. It then looks
 * up the block entity and calls the toggle that matches the code.
 */
package com.fenravan.iv.net.c2s.minerunload;

import com.fenravan.iv.net.c2s.miner.MinerPacketGuard;
import com.fenravan.iv.world.level.block.entity.MinerUnloadBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * C2S: toggle flags on a Miner Unload block (enabled / holdCart).
 */
public record MinerUnloadToggleC2S(BlockPos pos, int action) implements CustomPacketPayload {

    /**
     * Action codes travel as a variable-length int. Any other value reaches the default branch and
     * changes nothing.
     */
    public static final int ACTION_TOGGLE_ENABLED   = 0;
    public static final int ACTION_TOGGLE_HOLD_CART = 1;

    public static final Type<MinerUnloadToggleC2S> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "miner_unload_toggle"));

    /**
     * The encoder writes the position before the action, and the decoder reads them back in that
     * same order, so the two lambdas must be changed together.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, MinerUnloadToggleC2S> STREAM_CODEC =
        StreamCodec.of(
            (buf, p) -> { buf.writeBlockPos(p.pos()); buf.writeVarInt(p.action()); },
            buf -> new MinerUnloadToggleC2S(buf.readBlockPos(), buf.readVarInt())
        );

    @Override
    public Type<MinerUnloadToggleC2S> type() { return TYPE; }

    public static void handle(final MinerUnloadToggleC2S msg, final IPayloadContext ctx) {
        // Queuing the work moves it onto the main server thread, so the block entity is read and
        // changed there rather than on the network thread.
        ctx.enqueueWork(() -> {
            Player sender = ctx.player();
            if (!(sender instanceof ServerPlayer player)) return;
            if (!MinerPacketGuard.isBlockInteractable(player, msg.pos())) return;

            BlockEntity be = player.level().getBlockEntity(msg.pos());
            if (!(be instanceof MinerUnloadBlockEntity unloadBE)) return;

            switch (msg.action()) {
                case ACTION_TOGGLE_ENABLED   -> unloadBE.toggleEnabled();
                case ACTION_TOGGLE_HOLD_CART -> unloadBE.toggleHoldCart();
                default -> { /* unknown action — ignore */ }
            }
        });
    }
}
