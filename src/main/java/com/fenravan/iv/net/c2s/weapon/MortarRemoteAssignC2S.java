/*
 * Links a placed mortar to the Mortar Remote in the player's main hand. On the server thread it
 * checks, in order, the 8-block range, that the block is a MortarBlock, that its block entity is a
 * MortarBlockEntity and that the held item is a MortarRemoteItem. Only when all of these pass does
 * it hand the position to MortarRemoteItem.addMortar. Any failed check ends the handler without
 * changing anything.
 */
package com.fenravan.iv.net.c2s.weapon;

import com.fenravan.iv.world.item.weapon.MortarRemoteItem;
import com.fenravan.iv.world.level.block.entity.military.MortarBlockEntity;
import com.fenravan.iv.world.level.block.military.MortarBlock;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Assigns a mortar to the Mortar Remote held in the main hand.
 * Adds the mortar's position to the remote's stored list.
 */
public record MortarRemoteAssignC2S(BlockPos mortarPos) implements CustomPacketPayload {

    public static final Type<MortarRemoteAssignC2S> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "mortar_remote_assign"));

    /**
     * Only the mortar's block position is sent; the remote is taken from the server's view of the
     * main hand.
     */
    public static final StreamCodec<ByteBuf, MortarRemoteAssignC2S> STREAM_CODEC =
            StreamCodec.composite(
                    BlockPos.STREAM_CODEC, MortarRemoteAssignC2S::mortarPos,
                    MortarRemoteAssignC2S::new
            );

    @Override
    public Type<MortarRemoteAssignC2S> type() { return TYPE; }

    public static void handle(MortarRemoteAssignC2S msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer sp)) return;
            // A squared distance over 64 means more than 8 blocks; for example, 9 blocks along one
            // axis gives 81.
            if (sp.blockPosition().distSqr(msg.mortarPos()) > 64) return;

            BlockState state = sp.level().getBlockState(msg.mortarPos());
            // Both the block and its block entity are checked, so a position where either one does
            // not match is rejected.
            if (!(state.getBlock() instanceof MortarBlock)) return;

            BlockEntity be = sp.level().getBlockEntity(msg.mortarPos());
            if (!(be instanceof MortarBlockEntity)) return;

            ItemStack held = sp.getMainHandItem();
            // The remote must be in the main hand when the server processes the packet, not merely
            // when the packet was sent.
            if (!(held.getItem() instanceof MortarRemoteItem)) return;

            // addMortar receives the held stack itself, so the position is recorded on the remote
            // the player is holding.
            MortarRemoteItem.addMortar(held, msg.mortarPos());
        });
    }
}
