/*
 * Carries one miner entity id from client to server and passes each received payload to
 * MinerCycleLadderFaceC2SHandler, which does all of the server-side work; nothing in this record
 * checks ownership or distance.
 */
package com.fenravan.iv.net.c2s.miner;

import com.fenravan.iv.net.handler.MinerCycleLadderFaceC2SHandler;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record MinerCycleLadderFaceC2S(int id) implements CustomPacketPayload {
	public static final Type<MinerCycleLadderFaceC2S> TYPE =
		new Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "miner_cycle_ladder_face"));
	/**
	 * The id is sent as a var-int, so small entity ids take one or two bytes.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, MinerCycleLadderFaceC2S> STREAM_CODEC =
		StreamCodec.of(
			(buf, v) -> buf.writeVarInt(v.id()),
			buf -> new MinerCycleLadderFaceC2S(buf.readVarInt()));
	@Override public Type<MinerCycleLadderFaceC2S> type() { return TYPE; }

	public static void handle(MinerCycleLadderFaceC2S msg, IPayloadContext ctx) {
		// A new handler is built for every packet, so no handler instance is shared between calls.
		new MinerCycleLadderFaceC2SHandler().handle(msg, ctx);
	}
}
