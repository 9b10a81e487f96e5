/*
 * Decides whether a player may use a weapon that research unlocks. The client asks its synced
 * ClientResearchData, while the server searches loaded chunks around the player for any research
 * center that has finished the needed id.
 */
package com.fenravan.iv.world.level.block.entity;

import com.fenravan.iv.client.data.ClientResearchData;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;

public class ResearchCheckHelper {

	/**
	 * 128 blocks is 8 chunks each way, which gives a 17 by 17 square of chunks.
	 */
	private static final int SEARCH_RADIUS = 128;

	public static boolean isWeaponUnlocked(Player player, String weaponRegistryName) {
		String researchId = ClientResearchData.getRequiredResearchForWeapon(weaponRegistryName);
		// Weapons with no mapped research are always allowed.
		if (researchId == null) return true;

		Level level = player.level();
		if (level.isClientSide) {
			return ClientResearchData.isResearchCompleted(researchId);
		} else {
			return isResearchCompletedServerSide(level, player.blockPosition(), researchId);
		}
	}

	public static boolean isResearchCompletedServerSide(Level level, BlockPos playerPos, String researchId) {
		// Полицейские дубинка и наручники — доступны всегда
		if ("police_baton".equals(researchId) || "police_handcuffs".equals(researchId)) {
			return true;
		}

		int chunkRadius = SEARCH_RADIUS / 16;
		int playerChunkX = playerPos.getX() >> 4;
		int playerChunkZ = playerPos.getZ() >> 4;

		for (int cx = -chunkRadius; cx <= chunkRadius; cx++) {
			for (int cz = -chunkRadius; cz <= chunkRadius; cz++) {
				// On a level that is not a ServerLevel every chunk is skipped, so the result is
				// false.
				if (!(level instanceof ServerLevel serverLevel)) continue;
				// Unloaded chunks are skipped rather than loaded.
				if (!serverLevel.hasChunk(playerChunkX + cx, playerChunkZ + cz)) continue;

				LevelChunk chunk = serverLevel.getChunk(playerChunkX + cx, playerChunkZ + cz);
				for (BlockEntity be : chunk.getBlockEntities().values()) {
					if (be instanceof ResearchCenterBlockEntity researchCenter) {
						// One center in range that has finished the research is enough.
						if (researchCenter.isResearchCompleted(researchId)) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}
}
