package com.fenravan.iv.event;

import com.fenravan.iv.config.ModConfig;
import com.fenravan.iv.globalmarket.OnlineModeManager;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.StructureTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.event.level.LevelEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Optionally starts the player in a village: when a new overworld picks its
 * spawn position, the nearest village is searched with
 * {@code findNearestMapStructure}, the Country Seller House is built there
 * and the world spawn is set beside the seller's door.
 */
@EventBusSubscriber(modid = "intelligentvillagers")
public final class VillageSpawnHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(VillageSpawnHandler.class);

    private VillageSpawnHandler() {}

    /**
     * Resolves the "start in village" choice. Client builds use the Create
     * World toggle; otherwise, or when that toggle is unavailable, the
     * config's {@code spawnInVillage} decides.
     */
    private static boolean startInVillageRequested() {
        // The field is read only on the client dist. On a dedicated server the config alone
        // decides.
        if (FMLEnvironment.dist == Dist.CLIENT) {
            try {
                // Throwable is caught because a missing client class shows up as an Error, not an
                // Exception.
                return CreateWorldScreenHandler.pendingStartInVillage;
            } catch (Throwable clientClassUnavailable) {
                // Fall through to the config rather than throwing inside
                // world creation.
                LOGGER.debug("[VillageSpawnHandler] Create World toggle unavailable: {}", clientClassUnavailable.toString());
            }
        }
        return ModConfig.COUNTRY_SELLER.spawnInVillage.get();
    }

    @SubscribeEvent
    public static void onCreateSpawnPosition(LevelEvent.CreateSpawnPosition event) {
        // Only the overworld on the server side is handled. Other dimensions and client levels are
        // left to vanilla.
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        if (level.dimension() != Level.OVERWORLD) return;
        if (!startInVillageRequested()) return;

        // Online/Crossworld worlds keep vanilla spawn handling entirely.
        if (OnlineModeManager.isOnlineEconomyEnabled(level)) {
            LOGGER.info("[VillageSpawnHandler] Online/Crossworld world - leaving world spawn to vanilla");
            return;
        }

        int radiusChunks = ModConfig.COUNTRY_SELLER.spawnSearchRadiusChunks.get();
        // Search for the nearest village (by the village structure tag)
        // around the world origin within the configured radius.
        BlockPos village;
        try {
            // The search is centred on the world origin and not on vanilla's spawn. radiusChunks
            // is in chunks, and false means only finds already generated structures are not
            // required.
            village = level.findNearestMapStructure(StructureTags.VILLAGE, new BlockPos(0, 0, 0), radiusChunks, false);
        } catch (Throwable searchFailed) {
            LOGGER.warn("[VillageSpawnHandler] Village search failed, keeping vanilla spawn: {}", searchFailed.toString());
            return;
        }

        if (village == null) {
            // No village reachable - plain vanilla spawn.
            LOGGER.info("[VillageSpawnHandler] No village within {} chunks - keeping vanilla spawn", radiusChunks);
            return;
        }

        // Make sure the village chunk is loaded, then read the surface the
        // seller house should stand on.
        level.getChunk(village.getX() >> 4, village.getZ() >> 4);
        int surfaceY = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, village.getX(), village.getZ());
        // A heightmap value at or below the minimum build height means the column has no blocks,
        // so there is nothing to stand on.
        if (surfaceY <= level.getMinBuildHeight()) {
            LOGGER.warn("[VillageSpawnHandler] Village at {},{} reported no surface - keeping vanilla spawn",
                    village.getX(), village.getZ());
            return;
        }

        // Build the seller house immediately and put the player beside its
        // door; without a house the spawn goes onto the village surface.
        BlockPos houseAnchor = VillageStructureHandler.placeSellerForVillageAt(
                level, village.getX() >> 4, village.getZ() >> 4);
        BlockPos spawn;
        if (houseAnchor != null) {
            // With an anchor the spawn is placed beside the door, which is five east and three
            // north of the anchor.
            spawn = VillageStructureHandler.sellerDoorApproach(level, houseAnchor);
        } else {
            spawn = new BlockPos(village.getX(), surfaceY, village.getZ());
        }

        // Cancelling the event skips vanilla's spawn position selection.
        level.setDefaultSpawnPos(spawn, 0.0F);
        // Cancel only after setDefaultSpawnPos. Every earlier return leaves the event uncancelled,
        // so vanilla picks the spawn.
        event.setCanceled(true);

        LOGGER.info("[VillageSpawnHandler] World spawn set to {} (Country Seller house {})",
                spawn, houseAnchor == null ? "not placed" : "at " + houseAnchor);
    }
}
