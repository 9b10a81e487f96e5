/*
 * Lets the client ask for a fresh copy of a miner's state. The server checks the miner with
 * MinerPacketGuard.getNearbyMiner and then replies to the sender alone with a MinerSyncS2C. The
 * miner itself is never changed.
 */
package com.fenravan.iv.net.c2s.miner;

import com.fenravan.iv.world.entity.MinerEntity;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record MinerRequestSyncC2S(int id) implements CustomPacketPayload {
	public static final Type<MinerRequestSyncC2S> TYPE =
		new Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "miner_request_sync"));
	public static final StreamCodec<RegistryFriendlyByteBuf, MinerRequestSyncC2S> STREAM_CODEC =
		StreamCodec.of(
			(buf, v) -> buf.writeVarInt(v.id()),
			buf -> new MinerRequestSyncC2S(buf.readVarInt()));
	@Override public Type<MinerRequestSyncC2S> type() { return TYPE; }

	public static void handle(MinerRequestSyncC2S msg, IPayloadContext ctx) {
		// The work runs on the main thread so the miner's fields are read between ticks and not
		// during one.
		ctx.enqueueWork(() -> {
			if (ctx.player() instanceof ServerPlayer sp) {
				MinerEntity miner = MinerPacketGuard.getNearbyMiner(sp, msg.id());
				if (miner == null) {
					// A miner that fails the check gets no reply, and the client keeps whatever it
					// showed before.
					return;
				}
				MinerPacketGuard.sendSync(sp, miner);
			}
		});
	}
}
