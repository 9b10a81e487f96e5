/*
 * Server-bound payload carrying only a miner's entity id. On the server thread it flips the phase
 * of a nearby miner through togglePhase and syncs the new state back to the sender.
 */
package com.fenravan.iv.net.c2s.miner;

import com.fenravan.iv.world.entity.MinerEntity;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record MinerToggleC2S(int id) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<MinerToggleC2S> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "miner_toggle"));

    /**
     * The body is the id as one VarInt, which takes 1 byte for ids from 0 to 127.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, MinerToggleC2S> STREAM_CODEC = StreamCodec.of(
            (buf, v) -> { buf.writeVarInt(v.id()); },
            buf -> new MinerToggleC2S(buf.readVarInt())
    );

    @Override
    public CustomPacketPayload.Type<MinerToggleC2S> type() { return TYPE; }

    public static void handle(MinerToggleC2S msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (ctx.player() instanceof ServerPlayer sp) {
                MinerEntity miner = MinerPacketGuard.getNearbyMiner(sp, msg.id());
                // If getNearbyMiner gives null, the packet is dropped without reply and no phase
                // changes.
                if (miner == null) return;
                // Uses togglePhase, not the toggle() used by the player-position start packet; the
                // sync after it sends the resulting state.
                miner.togglePhase();
                MinerPacketGuard.sendSync(sp, miner);
            }
        });
    }
}
