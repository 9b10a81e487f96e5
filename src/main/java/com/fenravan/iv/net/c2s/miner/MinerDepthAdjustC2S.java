/*
 * Applies a signed depth change to a miner. The client sends the miner id and the change, and the
 * server checks the miner through MinerPacketGuard. The server then passes the change on and sends
 * the resulting state back to the requesting player.
 */
package com.fenravan.iv.net.c2s.miner;

import com.fenravan.iv.world.entity.MinerEntity;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record MinerDepthAdjustC2S(int id, int depthAdjust) implements CustomPacketPayload {
	public static final Type<MinerDepthAdjustC2S> TYPE =
		new Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "miner_depth_adjust"));
	public static final StreamCodec<RegistryFriendlyByteBuf, MinerDepthAdjustC2S> STREAM_CODEC =
		StreamCodec.of(
			(buf, v) -> {
				buf.writeVarInt(v.id());
				// A var-int carries negative changes too; -1 takes the full five bytes.
				buf.writeVarInt(v.depthAdjust());
			},
			buf -> new MinerDepthAdjustC2S(buf.readVarInt(), buf.readVarInt()));
	@Override public Type<MinerDepthAdjustC2S> type() { return TYPE; }

	public static void handle(MinerDepthAdjustC2S msg, IPayloadContext ctx) {
		ctx.enqueueWork(() -> {
			if (ctx.player() instanceof ServerPlayer sp) {
				MinerEntity miner = MinerPacketGuard.getNearbyMiner(sp, msg.id());
				if (miner == null) {
					return;
				}
				// The change is passed on unchanged; any limit on depth is left to MinerEntity.
				miner.adjustDepth(msg.depthAdjust());
				// The sync comes after the change so the player's client sees the new depth at
				// once.
				MinerPacketGuard.sendSync(sp, miner);
			}
		});
	}
}
