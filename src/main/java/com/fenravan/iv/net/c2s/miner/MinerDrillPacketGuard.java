/*
 * Checks miner and drill commands on the server before they act. Each check resolves an entity id,
 * or judges two work-area corners, against existence, dimension, ownership and distance. Every
 * refusal shows a translated reason on the player's action bar, except null or negative input,
 * which returns silently. getAuthorizedDrill needs a miner from getAuthorizedMiner, because the
 * drill must also be near that miner.
 */
package com.fenravan.iv.net.c2s.miner;

import com.fenravan.iv.world.entity.MinerEntity;
import com.fenravan.iv.world.entity.vehicle.DrillVehicleEntity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/**
 * Shared authorization and bounds checks for miner drill/vehicle server actions.
 */
final class MinerDrillPacketGuard {
	/**
	 * The limits are kept as squares so they can be compared with distanceToSqr without a square
	 * root; 64 blocks gives 4096.
	 */
	private static final double MINER_COMMAND_DISTANCE_SQ = 64.0 * 64.0;
	private static final double DRILL_COMMAND_DISTANCE_SQ = 96.0 * 96.0;
	private static final double MINER_TO_DRILL_DISTANCE_SQ = 128.0 * 128.0;
	private static final double CORNER_DISTANCE_SQ = 128.0 * 128.0;
	/**
	 * Spans count blocks inclusively; corners at x 0 and x 127 give a span of exactly 128, which
	 * is allowed.
	 */
	private static final long MAX_X_SPAN = 128L;
	private static final long MAX_Y_SPAN = 64L;
	private static final long MAX_Z_SPAN = 128L;
	/**
	 * The volume cap is 262144 blocks, which is tighter than the spans alone: 128 by 64 by 128 is
	 * over it, while 128 by 16 by 128 fits exactly.
	 */
	private static final long MAX_VOLUME = 256L * 256L * 4L;

	private MinerDrillPacketGuard() {}

	static MinerEntity getAuthorizedMiner(ServerPlayer player, int minerId) {
		if (player == null || minerId < 0) {
			return null;
		}

		ServerLevel level = player.serverLevel();
		Entity entity = level.getEntity(minerId);
		// Comparing levels keeps a command from reaching an entity that is not in the player's
		// level.
		if (!(entity instanceof MinerEntity miner) || !miner.isAlive() || miner.isRemoved() || miner.level() != level) {
			reject(player, "message.intelligentvillagers.miner.drill.invalid_miner");
			return null;
		}

		if (!isOwnerOrAdmin(player, miner.getOwnerUUID())) {
			reject(player, "message.intelligentvillagers.miner.drill.not_owner");
			return null;
		}

		// The player must be within 64 blocks of the miner.
		if (player.distanceToSqr(miner) > MINER_COMMAND_DISTANCE_SQ) {
			reject(player, "message.intelligentvillagers.miner.drill.miner_too_far");
			return null;
		}

		return miner;
	}

	static DrillVehicleEntity getAuthorizedDrill(ServerPlayer player, MinerEntity miner, int vehicleId) {
		if (player == null || miner == null || vehicleId < 0) {
			return null;
		}

		ServerLevel level = player.serverLevel();
		Entity entity = level.getEntity(vehicleId);
		if (!(entity instanceof DrillVehicleEntity drill) || !drill.isAlive() || drill.isRemoved() || drill.level() != level) {
			reject(player, "message.intelligentvillagers.miner.drill.invalid_vehicle");
			return null;
		}

		if (!isOwnerOrAdmin(player, drill.getOwnerUUID())) {
			reject(player, "message.intelligentvillagers.miner.drill.vehicle_not_owner");
			return null;
		}

		// Both limits must hold: the drill within 96 blocks of the player and within 128 blocks of
		// the miner.
		if (player.distanceToSqr(drill) > DRILL_COMMAND_DISTANCE_SQ
			|| miner.distanceToSqr(drill) > MINER_TO_DRILL_DISTANCE_SQ) {
			reject(player, "message.intelligentvillagers.miner.drill.vehicle_too_far");
			return null;
		}

		return drill;
	}

	static boolean isValidWorkArea(ServerPlayer player, BlockPos cornerA, BlockPos cornerB) {
		if (player == null || cornerA == null || cornerB == null) {
			return false;
		}

		ServerLevel level = player.serverLevel();
		// Each corner must be inside the level's build bounds and inside the world border.
		if (!level.isInWorldBounds(cornerA) || !level.isInWorldBounds(cornerB)
			|| !level.getWorldBorder().isWithinBounds(cornerA) || !level.getWorldBorder().isWithinBounds(cornerB)) {
			reject(player, "message.intelligentvillagers.miner.drill.area_out_of_bounds");
			return false;
		}

		// Each corner's block centre must be within 128 blocks of the player.
		if (distanceToCenterSqr(player, cornerA) > CORNER_DISTANCE_SQ
			|| distanceToCenterSqr(player, cornerB) > CORNER_DISTANCE_SQ) {
			reject(player, "message.intelligentvillagers.miner.drill.area_too_far");
			return false;
		}

		// The values are widened to long before subtracting, so corners at far-apart int
		// coordinates cannot overflow.
		long spanX = Math.abs((long)cornerA.getX() - (long)cornerB.getX()) + 1L;
		long spanY = Math.abs((long)cornerA.getY() - (long)cornerB.getY()) + 1L;
		long spanZ = Math.abs((long)cornerA.getZ() - (long)cornerB.getZ()) + 1L;
		if (spanX > MAX_X_SPAN || spanY > MAX_Y_SPAN || spanZ > MAX_Z_SPAN || spanX * spanY * spanZ > MAX_VOLUME) {
			reject(player, "message.intelligentvillagers.miner.drill.area_too_large");
			return false;
		}

		return true;
	}

	private static boolean isOwnerOrAdmin(ServerPlayer player, UUID ownerId) {
		// A null owner refuses everyone, even operators. Otherwise the owner, or any player with
		// permission level 2, passes.
		return ownerId != null && (ownerId.equals(player.getUUID()) || player.hasPermissions(2));
	}

	private static double distanceToCenterSqr(ServerPlayer player, BlockPos pos) {
		return player.distanceToSqr((double)pos.getX() + 0.5D, (double)pos.getY() + 0.5D, (double)pos.getZ() + 0.5D);
	}

	static void reject(ServerPlayer player, String translationKey) {
		if (player != null) {
			// Passing true sends the message to the action bar instead of chat.
			player.displayClientMessage(Component.translatable(translationKey), true);
		}
	}
}
