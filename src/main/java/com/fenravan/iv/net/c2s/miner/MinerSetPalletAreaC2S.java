/*
 * Deprecated server-bound payload that resizes a nearby miner's pallet area to the X and Z sizes
 * sent. It keeps the area's current start corner, then sends the miner's state back to the player
 * through MinerPacketGuard.sendSync.
 */
package com.fenravan.iv.net.c2s.miner;

import com.fenravan.iv.world.entity.MinerEntity;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

@Deprecated
public record MinerSetPalletAreaC2S(int id, int sizeX, int sizeZ) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<MinerSetPalletAreaC2S> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "miner_set_pallet_area"));

    /**
     * Three VarInts in the order id, sizeX, sizeZ; the reader must consume them in that same
     * order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, MinerSetPalletAreaC2S> STREAM_CODEC = StreamCodec.of(
            (buf, v) -> { buf.writeVarInt(v.id()); buf.writeVarInt(v.sizeX()); buf.writeVarInt(v.sizeZ()); },
            buf -> new MinerSetPalletAreaC2S(buf.readVarInt(), buf.readVarInt(), buf.readVarInt())
    );

    @Override
    public CustomPacketPayload.Type<MinerSetPalletAreaC2S> type() { return TYPE; }

    public static void handle(MinerSetPalletAreaC2S msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (ctx.player() instanceof ServerPlayer sp) {
                MinerEntity miner = MinerPacketGuard.getNearbyMiner(sp, msg.id());
                if (miner == null) return;
                // The start is read back from the miner and passed in unchanged, so only the two
                // sizes change.
                miner.setPalletArea(miner.getPalletAreaStart(), msg.sizeX(), msg.sizeZ());
                // Sync follows the change so the sender receives the updated miner state.
                MinerPacketGuard.sendSync(sp, miner);
            }
        });
    }
}
