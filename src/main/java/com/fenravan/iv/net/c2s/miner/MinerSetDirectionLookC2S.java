/*
 * Sets a miner's working direction to match where the requesting player faces. Only the miner id
 * is sent; the direction itself is read on the server. After the change, the new state is sent
 * back to that player.
 */
package com.fenravan.iv.net.c2s.miner;

import com.fenravan.iv.world.entity.MinerEntity;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record MinerSetDirectionLookC2S(int id) implements CustomPacketPayload {
	public static final Type<MinerSetDirectionLookC2S> TYPE =
		new Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "miner_set_direction_look"));
	public static final StreamCodec<RegistryFriendlyByteBuf, MinerSetDirectionLookC2S> STREAM_CODEC =
		StreamCodec.of(
			(buf, v) -> buf.writeVarInt(v.id()),
			buf -> new MinerSetDirectionLookC2S(buf.readVarInt()));
	@Override public Type<MinerSetDirectionLookC2S> type() { return TYPE; }

	public static void handle(MinerSetDirectionLookC2S msg, IPayloadContext ctx) {
		ctx.enqueueWork(() -> {
			if (ctx.player() instanceof ServerPlayer sp) {
				MinerEntity miner = MinerPacketGuard.getNearbyMiner(sp, msg.id());
				if (miner == null) {
					return;
				}
				// The player's horizontal facing comes from their yaw on the server; yaw 0 gives
				// SOUTH.
				miner.setDirection(sp.getDirection());
				// The sync lets the client show the new direction without asking for it.
				MinerPacketGuard.sendSync(sp, miner);
			}
		});
	}
}
