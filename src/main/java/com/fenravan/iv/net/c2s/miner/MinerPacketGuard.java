/*
 * Shared server-side checks and replies for the simpler miner packets. getNearbyMiner turns an id
 * into a living miner that the player owns, or may manage as an operator, within 64 blocks. Two
 * distance helpers judge block positions against the player. sendSync packs the miner's state into
 * a MinerSyncS2C and sends it to that player alone. Only the distance refusal tells the player
 * anything; the other failures return null silently.
 */
package com.fenravan.iv.net.c2s.miner;

import com.fenravan.iv.net.s2c.miner.MinerSyncS2C;
import com.fenravan.iv.world.entity.MinerEntity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public final class MinerPacketGuard {
	/**
	 * The limits are squared to match distanceToSqr; the block-interaction limit is 8 blocks, and
	 * the supplied-position limit is 4.
	 */
	private static final double MINER_COMMAND_DISTANCE_SQR = 64.0 * 64.0;
	private static final double BLOCK_INTERACT_DISTANCE_SQR = 8.0 * 8.0;
	private static final double SUPPLIED_POSITION_DISTANCE_SQR = 4.0 * 4.0;

	private MinerPacketGuard() {
	}

	public static MinerEntity getNearbyMiner(ServerPlayer player, int entityId) {
		if (player == null) {
			return null;
		}

		Entity entity = player.serverLevel().getEntity(entityId);
		// Unlike the drill guard, this does not check whether the miner has been removed or is in
		// another level.
		if (!(entity instanceof MinerEntity miner) || !miner.isAlive()) {
			return null;
		}
		if (!isOwnerOrAdmin(player, miner.getOwnerUUID())) {
			return null;
		}
		if (player.distanceToSqr(miner) > MINER_COMMAND_DISTANCE_SQR) {
			player.displayClientMessage(Component.translatable("message.intelligentvillagers.miner.too_far"), true);
			return null;
		}
		return miner;
	}

	private static boolean isOwnerOrAdmin(ServerPlayer player, UUID ownerId) {
		// Ownership fails when no owner is set; otherwise the owner, or a player with permission
		// level 2, passes.
		return ownerId != null && (ownerId.equals(player.getUUID()) || player.hasPermissions(2));
	}

	public static boolean isSuppliedPlayerPositionNearby(ServerPlayer player, BlockPos pos) {
		if (player == null || pos == null) {
			return false;
		}
		// The distance is measured to the block centre, so a player standing at x 10.5 is 0 from
		// block x 10.
		return player.distanceToSqr(pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D) <= SUPPLIED_POSITION_DISTANCE_SQR;
	}

	public static boolean isBlockInteractable(ServerPlayer player, BlockPos pos) {
		if (player == null || pos == null) {
			return false;
		}
		return player.distanceToSqr(pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D) <= BLOCK_INTERACT_DISTANCE_SQR;
	}

	public static void sendSync(ServerPlayer player, MinerEntity miner) {
		if (player == null || miner == null) {
			return;
		}
		// An unset start is sent as 0L, the same value the origin block encodes to.
		long start = miner.getStart() == null ? 0L : miner.getStart().asLong();
		int direction = miner.getDirection().get2DDataValue();
		int ladderFace = miner.getLadderFace().get3DDataValue();
		// The payload is wrapped in a vanilla custom-payload packet and written straight to this
		// player's connection.
		player.connection.send(new ClientboundCustomPayloadPacket(new MinerSyncS2C(
			miner.getId(), start, miner.getDepth(), miner.getPhase(), direction,
			ladderFace, miner.getPalletAreaSizeX(), miner.getPalletAreaSizeZ())));
	}
}
