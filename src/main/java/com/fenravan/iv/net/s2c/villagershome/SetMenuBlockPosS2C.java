/*
 * Carries a single block position as a payload and, when handled, passes it to
 * VillagersHomeMenu.setClientMenuPos. The codec writes the position with writeBlockPos and reads
 * it back with readBlockPos, so the wire form is that one packed value.
 */
package com.fenravan.iv.net.s2c.villagershome;

import com.fenravan.iv.world.inventory.VillagersHomeMenu;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record SetMenuBlockPosS2C(BlockPos pos) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<SetMenuBlockPosS2C> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "set_menu_blockpos"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SetMenuBlockPosS2C> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public SetMenuBlockPosS2C decode(RegistryFriendlyByteBuf buf) {
            return new SetMenuBlockPosS2C(buf.readBlockPos());
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buf, SetMenuBlockPosS2C pkt) {
            buf.writeBlockPos(pkt.pos());
        }
    };

    @Override
    public CustomPacketPayload.Type<SetMenuBlockPosS2C> type() {
        return TYPE;
    }

    public static void handle(SetMenuBlockPosS2C msg, IPayloadContext ctx) {
        // enqueueWork defers the update to the main thread instead of running it on the network
        // thread that delivers the payload.
        ctx.enqueueWork(() -> VillagersHomeMenu.setClientMenuPos(msg.pos()));
    }
}
