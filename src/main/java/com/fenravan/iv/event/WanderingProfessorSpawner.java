package com.fenravan.iv.event;

import com.fenravan.iv.registry.ModEntities;
import com.fenravan.iv.world.entity.WanderingProfessorEntity;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Spawns Wandering Professors near village centers (1 per 48-block radius).
 *
 * Check interval: every 12000 ticks (10 minutes) to avoid
 * needless computation on every tick.
 */
public final class WanderingProfessorSpawner {

    private static final Logger LOGGER = LoggerFactory.getLogger(WanderingProfessorSpawner.class);

    /** Maximum Wandering Professors allowed per village zone. */
    private static final int MAX_PER_VILLAGE = 1;
    /** Radius around a village center that belongs to that village. */
    private static final int VILLAGE_RADIUS = 48;
    /** How many minutes between spawn attempt cycles. */
    private static final int SPAWN_RETRY_MINUTES = 10;

    /** Game time of the last spawn attempt. */
    private static long lastAttemptGameTime = -12000L; // lets the first check run right away

    private WanderingProfessorSpawner() {}

    public static void dispatchTick(ServerTickEvent.Post event) {
        net.minecraft.server.MinecraftServer server = event.getServer();
        if (server == null) return;

        ServerLevel overworld = server.overworld();
        if (overworld == null) return;

        long gt = overworld.getGameTime();
        // A game time below the last attempt means another world was loaded, so the check runs at
        // once; otherwise this gap throttles the check. With the initial
        // -12000, a world at tick 0 passes at once (0 - (-12000) = 12000), and later attempts come
        // at 12000, 24000 and so on.
        if (gt >= lastAttemptGameTime && gt - lastAttemptGameTime < 12000L) return;
        // The time is recorded before any spawn work, so an empty or failing cycle still waits the
        // full interval.
        lastAttemptGameTime = gt;

        // Get known village centers from the server-side SavedData
        Set<BlockPos> centers = getServerVillageCenters(overworld);
        if (centers.isEmpty()) return;

        for (BlockPos center : centers) {
            // Shifting by 4 turns block coordinates into chunk coordinates; unloaded villages are
            // skipped so the check never forces a chunk load.
            if (!overworld.hasChunk(center.getX() >> 4, center.getZ() >> 4)) continue;
            // The box is 96 blocks on each side around the block center, so professors up to 48
            // blocks away on any axis, corners included, count toward the cap.
            if (countProfessorsNear(overworld, center) >= MAX_PER_VILLAGE) continue;
            BlockPos spawn = findSpawnPos(overworld, center);
            if (spawn == null) continue;

            WanderingProfessorEntity prof =
                ModEntities.WANDERING_PROFESSOR.get().create(overworld);
            if (prof == null) continue;

            // Adding 0.5 centers the mob on the block; the yaw is random in the 0 to 360 range and
            // the pitch is level.
            prof.moveTo(spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5,
                overworld.random.nextFloat() * 360F, 0F);
            prof.finalizeSpawn(overworld, overworld.getCurrentDifficultyAt(spawn),
                MobSpawnType.NATURAL, null);
            overworld.addFreshEntity(prof);
            LOGGER.info("[WanderingProfessor] Spawned near village center {} at {}", center, spawn);
        }
    }

    /**
     * Counts professors inside the village box, the one used against MAX_PER_VILLAGE.
     */
    private static int countProfessorsNear(ServerLevel level, BlockPos center) {
        List<WanderingProfessorEntity> existing = level.getEntitiesOfClass(
            WanderingProfessorEntity.class,
            net.minecraft.world.phys.AABB.ofSize(center.getCenter(),
                VILLAGE_RADIUS * 2.0, VILLAGE_RADIUS * 2.0, VILLAGE_RADIUS * 2.0));
        return existing.size();
    }

    /**
     * Tries up to 12 random columns and returns null if none gives a solid floor with two air
     * blocks above it.
     */
    private static BlockPos findSpawnPos(ServerLevel level, BlockPos center) {
        for (int i = 0; i < 12; i++) {
            // Offsets of up to 16 blocks per axis, at least 8 blocks from center
            int dx = level.random.nextInt(33) - 16;
            int dz = level.random.nextInt(33) - 16;
            // This rejects offsets under 8 blocks on the flat plane. For example, (5,5) gives 50 <
            // 64 and is rejected, while (8,0) gives 64 and is kept.
            if (dx * dx + dz * dz < 8 * 8) continue; // too close
            int x = center.getX() + dx;
            int z = center.getZ() + dz;
            // WORLD_SURFACE returns the first Y above the top non-air block, so pos is the feet
            // block and pos.below() is the ground.
            int y = level.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.WORLD_SURFACE, x, z);
            BlockPos pos = new BlockPos(x, y, z);
            BlockState below = level.getBlockState(pos.below());
            BlockState feet  = level.getBlockState(pos);
            BlockState head  = level.getBlockState(pos.above());
            if (below.isSolidRender(level, pos.below()) && feet.isAir() && head.isAir()) {
                return pos;
            }
        }
        return null;
    }

    /**
     * Any failure reading the saved data is treated as having no villages, so the tick does
     * nothing that cycle.
     */
    private static Set<BlockPos> getServerVillageCenters(ServerLevel overworld) {
        try {
            com.fenravan.iv.event.VillageStructureHandler.VillageSellersData data =
                com.fenravan.iv.event.VillageStructureHandler.VillageSellersData.get(overworld);
            if (data != null) return data.getVillageCenters();
        } catch (Exception e) {
            LOGGER.debug("[WanderingProfessorSpawner] could not read village centers: {}", e.getMessage());
        }
        return Collections.emptySet();
    }
}
