/*
 * Carries a client's request to upgrade the home at a given position. It holds only the position,
 * and all checking and applying of the upgrade is done by VillagersHomeUpgradeC2SHandler.
 */
package com.fenravan.iv.net.c2s.villagershome;

import com.fenravan.iv.net.handler.VillagersHomeUpgradeC2SHandler;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record VillagersHomeUpgradeC2S(BlockPos homePos) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<VillagersHomeUpgradeC2S> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "villagershome_upgrade"));

    /**
     * Built by StreamCodec.composite from the vanilla BlockPos codec, so the payload holds exactly
     * one position.
     */
    public static final StreamCodec<ByteBuf, VillagersHomeUpgradeC2S> STREAM_CODEC =
            StreamCodec.composite(
                    BlockPos.STREAM_CODEC, VillagersHomeUpgradeC2S::homePos,
                    VillagersHomeUpgradeC2S::new
            );

    @Override
    public CustomPacketPayload.Type<VillagersHomeUpgradeC2S> type() {
        return TYPE;
    }

    /**
     * Unlike the other packets here this handler does not call enqueueWork itself, so threading
     * and validation depend entirely on the handler class.
     */
    public static void handle(VillagersHomeUpgradeC2S msg, IPayloadContext ctx) {
        VillagersHomeUpgradeC2SHandler.handlePacket(msg, ctx);
    }
}
