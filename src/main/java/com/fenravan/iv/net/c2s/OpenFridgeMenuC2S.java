/*
 * Opens a fridge's menu on the server when a client asks for a block position. The handler runs on
 * the server thread and drops requests from too far away. It opens the menu only if the block
 * entity at that position is a FridgeBlockEntity.
 */
package com.fenravan.iv.net.c2s;

import com.fenravan.iv.world.level.block.entity.FridgeBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * C2S packet: player clicked on a fridge block; open the GUI on the server.
 */
public record OpenFridgeMenuC2S(BlockPos pos) implements CustomPacketPayload {

    public static final Type<OpenFridgeMenuC2S> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "open_fridge_menu"));

    public static final StreamCodec<FriendlyByteBuf, OpenFridgeMenuC2S> STREAM_CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, OpenFridgeMenuC2S::pos,
            OpenFridgeMenuC2S::new
    );

    @Override
    public Type<OpenFridgeMenuC2S> type() {
        return TYPE;
    }

    public static void handle(OpenFridgeMenuC2S pkt, IPayloadContext context) {
        context.enqueueWork(() -> {
            // The reach limit compares the squared distance to the block centre against 64, which
            // is 8 blocks. A player 9 blocks away gives 81 and is refused.
            if (context.player() instanceof ServerPlayer sp) {
                // Distance check to prevent reach-hack exploits
                if (sp.distanceToSqr(Vec3.atCenterOf(pkt.pos())) > 64.0) return;
                BlockEntity be = sp.level().getBlockEntity(pkt.pos());
                if (be instanceof FridgeBlockEntity fridge) {
                    // Passing the position to openMenu sends it with the open-screen data, so the
                    // client menu can find the same block.
                    sp.openMenu(fridge, pkt.pos());
                }
            }
        });
    }
}
