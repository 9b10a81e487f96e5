package com.fenravan.iv.net.c2s.weapon;

import com.fenravan.iv.world.item.weapon.GunDataHelper;
import com.fenravan.iv.world.item.weapon.GunItem;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Sent by the client to change the zoom level of the held gun's scope.
 *
 * <p>The level is clamped between 1 and 8.
 *
 * <p>Server validates: player must have a gun with a scope installed and must be aiming.
 */
public record GunZoomC2S(float zoomLevel) implements CustomPacketPayload {

    public static final Type<GunZoomC2S> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "gun_zoom"));

    public static final StreamCodec<ByteBuf, GunZoomC2S> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.FLOAT, GunZoomC2S::zoomLevel,
            GunZoomC2S::new);

    @Override
    public Type<GunZoomC2S> type() {
        return TYPE;
    }

    public static void handle(final GunZoomC2S packet, final IPayloadContext context) {
        // The zoom changes only while the held gun has a scope and is aiming; otherwise the packet
        // is dropped with no reply.
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) return;
            ItemStack mainHand = player.getMainHandItem();
            if (!(mainHand.getItem() instanceof GunItem)) return;
            if (!GunDataHelper.hasScope(mainHand)) return;
            if (!GunDataHelper.isAiming(mainHand)) return;

            // A level outside 1 to 8 is clamped to the nearest bound and not rejected.
            float clamped = Math.max(1.0f, Math.min(8.0f, packet.zoomLevel()));
            GunDataHelper.setZoomLevel(mainHand, clamped);
        });
    }
}
