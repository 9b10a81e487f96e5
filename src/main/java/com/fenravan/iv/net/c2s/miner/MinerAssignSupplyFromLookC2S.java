/*
 * Lets a player point a miner at a supply block by looking at it. Only the miner id crosses the
 * wire. The server finds the target itself by casting an 8-block ray along the player's view. The
 * miner must pass the owner and range check before the ray is cast, and the hit block must pass
 * the interaction-distance check before the miner is given its position.
 */
package com.fenravan.iv.net.c2s.miner;

import com.fenravan.iv.util.Raytraces;
import com.fenravan.iv.world.entity.MinerEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record MinerAssignSupplyFromLookC2S(int id) implements CustomPacketPayload {
	public static final Type<MinerAssignSupplyFromLookC2S> TYPE =
		new Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "miner_assign_supply_from_look"));
	public static final StreamCodec<RegistryFriendlyByteBuf, MinerAssignSupplyFromLookC2S> STREAM_CODEC =
		StreamCodec.of(
			(buf, v) -> buf.writeVarInt(v.id()),
			buf -> new MinerAssignSupplyFromLookC2S(buf.readVarInt()));
	@Override public Type<MinerAssignSupplyFromLookC2S> type() { return TYPE; }

	public static void handle(MinerAssignSupplyFromLookC2S msg, IPayloadContext ctx) {
		ctx.enqueueWork(() -> {
			if (ctx.player() instanceof ServerPlayer sp) {
				// If there is no miner, or it is not the player's, or it is out of range, nothing
				// happens.
				MinerEntity miner = MinerPacketGuard.getNearbyMiner(sp, msg.id());
				if (miner == null) {
					return;
				}
				Vec3 eye = sp.getEyePosition();
				Vec3 dir = sp.getViewVector(1.0f);
				// The ray ends 8 blocks along the look vector; looking straight down from eye
				// height 65.6, it ends at y 57.6.
				Vec3 end = eye.add(dir.scale(8.0));
				BlockHitResult hit = Raytraces.rayBlock(sp, eye, end);
				if (hit == null) {
					return;
				}
				BlockPos chest = hit.getBlockPos();
				// This measures from the player's position to the block centre, not from the eye
				// the ray used, so a hit near the far end of the ray can still fail here.
				if (!MinerPacketGuard.isBlockInteractable(sp, chest)) {
					return;
				}
				miner.assignSupply(chest);
			}
		});
	}
}
