/*
 * Tells an open marketplace screen on the client which transport tier applies to a marketplace
 * block. The composite codec writes the block position followed by the tier as a VarInt. handle
 * then passes both values to the screen on the client's main thread.
 */
package com.fenravan.iv.net.s2c.economy;

import com.fenravan.iv.client.screen.MarketplaceScreen;

import io.netty.buffer.ByteBuf;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record MarketplaceTierSyncS2C(
    BlockPos marketplacePos,
    int transportTier
) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<MarketplaceTierSyncS2C> TYPE = new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "marketplace_tier_sync"));
    
    public static final StreamCodec<ByteBuf, MarketplaceTierSyncS2C> CODEC = StreamCodec.composite(
        BlockPos.STREAM_CODEC, MarketplaceTierSyncS2C::marketplacePos,
        ByteBufCodecs.VAR_INT, MarketplaceTierSyncS2C::transportTier,
        MarketplaceTierSyncS2C::new
    );
    
    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
    
    /**
     * Runs through enqueueWork on the game thread. If the player has closed the screen or opened a
     * different one, the packet has no effect. The position is passed along with the tier.
     */
    public static void handle(MarketplaceTierSyncS2C packet, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            Minecraft mc = Minecraft.getInstance();
            Screen currentScreen = mc.screen;
            if (currentScreen instanceof MarketplaceScreen screen) {
                screen.applyTransportTier(packet.marketplacePos(), packet.transportTier());
            }
        });
    }
}
