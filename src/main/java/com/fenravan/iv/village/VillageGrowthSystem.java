package com.fenravan.iv.village;

import com.fenravan.iv.citizen.blueprint.BuildBlueprint;
import com.fenravan.iv.registry.ModEntities;
import com.fenravan.iv.util.EntityNameGenerator;
import com.fenravan.iv.world.entity.CitizenEntity;
import com.fenravan.iv.world.item.StructurePlacerItem;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lets a village grow on its own, but only when the economy backs it.
 *
 * <p>Population grows when food is covered. Expansion builds a house through
 * {@link StructurePlacerItem#buildBlueprintFastWithCallback}. Materials for
 * the house are taken from village storage; a village without materials
 * simply waits.</p>
 *
 * <p>Tier 3+ villages also convert one plain villager per growth step into a
 * named, housed citizen.</p>
 */
public final class VillageGrowthSystem {

    private static final Logger LOGGER = LoggerFactory.getLogger(VillageGrowthSystem.class);

    /** Blocks placed per tick while a house is being built. */
    private static final int BLOCKS_PER_TICK = 4;

    /** Oak logs a new house needs; taken from the village log store. */
    private static final int HOUSE_LOGS = 64;

    /** Cobblestone a new house needs; taken from the village stone store. */
    private static final int HOUSE_STONE = 48;

    /** Search radius/spacing used to find free ground around the center. */
    private static final int PLOT_MIN_RADIUS = 12;
    private static final int PLOT_MAX_RADIUS = 44;

    /** Footprint of one house. */
    private static final int HOUSE_WIDTH = 5;
    private static final int HOUSE_DEPTH = 5;
    private static final int HOUSE_HEIGHT = 4;

    private VillageGrowthSystem() {
    }

    /**
     * Runs the daily growth step for one village: villager conversion, then
     * population growth or expansion.
     */
    public static void tickGrowth(ServerLevel level, VillageProfile village, long currentDay) {
        // Conversion runs before the build and growth checks, so it also happens while a house is
        // being built or growth is blocked.
        if (village.getTier() >= 3) {
            convertOneVillager(level, village);
        }
        // Only one house at a time. The flag is cleared only by onHouseFinished.
        if (village.isBuildInProgress()) {
            return;
        }
        if (!VillageUpkeep.canGrow(village)) {
            return;
        }
        // Residents are added first; a house is started only at the population cap or when food
        // satisfaction is too low to grow.
        if (village.getPopulation() < VillageDemand.populationCap(village.getTier())
                && tryPopulationGrowth(village)) {
            return;
        }
        tryExpand(level, village);
    }

    private static boolean tryPopulationGrowth(VillageProfile village) {
        // Needs at least 80% food satisfaction, and adds one resident per daily step.
        if (village.getFoodSatisfaction() < 0.8f) {
            return false;
        }
        village.setPopulation(village.getPopulation() + 1);
        return true;
    }

    /** Starts a new house build when materials and a free plot are available. */
    private static void tryExpand(ServerLevel level, VillageProfile village) {
        // Both materials are checked before the plot search. They are taken only once a plot is
        // found, so a village without a plot loses nothing.
        if (village.getStored("minecraft:oak_log") < HOUSE_LOGS) {
            return;
        }
        if (village.getStored("minecraft:cobblestone") < HOUSE_STONE) {
            return;
        }
        BlockPos plot = findBuildPlot(level, village.getCenter());
        if (plot == null) {
            LOGGER.debug("Village {} has materials but no free plot", village.getName());
            return;
        }
        village.takeStored("minecraft:oak_log", HOUSE_LOGS);
        village.takeStored("minecraft:cobblestone", HOUSE_STONE);
        // Set before the build starts, so the next daily step does not start a second house.
        village.setBuildInProgress(true);
        village.setBuildAnchor(plot);

        BuildBlueprint blueprint = createHouse(plot, village.getName());
        // The completion callback runs later, so it keeps the key and looks the profile up again
        // rather than holding this one.
        long centerKey = village.getCenterKey();
        // The callback re-posts onto the server thread through execute, so the profile is changed
        // there.
        StructurePlacerItem.buildBlueprintFastWithCallback(level, blueprint,
                () -> level.getServer().execute(() -> onHouseFinished(level, centerKey)),
                BLOCKS_PER_TICK);
        LOGGER.info("Village {} started a new house at {}", village.getName(), plot);
    }

    private static void onHouseFinished(ServerLevel level, long centerKey) {
        VillageProfile village = VillageEconomyManager.get(level).getProfile(centerKey);
        if (village == null) {
            return;
        }
        village.setBuildInProgress(false);
        village.setBuildAnchor(null);
        // A finished house adds two residents, which can push population past the cap. Tier 2 at
        // 15 residents reaches 17, which is at least 16, so it becomes tier 3. Tier 5 never rises.
        village.setPopulation(village.getPopulation() + 2);
        if (village.getPopulation() >= VillageDemand.populationCap(village.getTier())
                && village.getTier() < 5) {
            village.setTier(village.getTier() + 1);
            LOGGER.info("Village {} grew to tier {} ({})", village.getName(),
                    village.getTier(), VillageDemand.tierName(village.getTier()));
        }
        // The profile lives in the manager's saved data, so the manager must be marked dirty to
        // save this change.
        VillageEconomyManager.get(level).setDirty();
    }

    /**
     * Converts one ambient {@link Villager} near the center into a named,
     * housed {@link CitizenEntity}. One conversion per call keeps this cheap.
     */
    private static void convertOneVillager(ServerLevel level, VillageProfile village) {
        BlockPos center = village.getCenter();
        // Skips villages whose center is not loaded, so the entity query never reaches into
        // unloaded ground.
        if (!level.isLoaded(center)) {
            return;
        }
        // Extends 48 blocks on each side of the center block, a box 97 blocks wide.
        AABB area = new AABB(center).inflate(48);
        List<Villager> villagers = level.getEntitiesOfClass(Villager.class, area);
        if (villagers.isEmpty()) {
            return;
        }
        // Takes the first villager the query returns; only one per call.
        Villager villager = villagers.get(0);

        CitizenEntity citizen = (CitizenEntity) ((EntityType<?>) ModEntities.CITIZEN.get()).create(level);
        if (citizen == null) {
            return;
        }
        citizen.moveTo(villager.getX(), villager.getY(), villager.getZ(),
                villager.getYRot(), villager.getXRot());
        citizen.setWorkerName(EntityNameGenerator.generateName(citizen.getId()));
        citizen.setHome(center);
        citizen.getPersistentData().putLong("iv_village_center", village.getCenterKey());
        citizen.getPersistentData().putLong("iv_home_anchor", center.asLong());
        // The villager is discarded only after the citizen is actually in the world, so a failed
        // spawn keeps the villager.
        if (!level.addFreshEntity(citizen)) {
            return;
        }
        villager.discard();
        LOGGER.info("Village {} turned a villager into citizen {}", village.getName(),
                citizen.getWorkerName());
    }

    /** Finds the first ring position where a HOUSE_WIDTH x HOUSE_DEPTH floor is free. */
    private static BlockPos findBuildPlot(ServerLevel level, BlockPos center) {
        // Rings at radius 12, 16 and so on up to 44 (9 rings), with 12 angles 30 degrees apart,
        // for at most 108 candidates. Nearer rings are tried first.
        for (int radius = PLOT_MIN_RADIUS; radius <= PLOT_MAX_RADIUS; radius += 4) {
            for (int angle = 0; angle < 360; angle += 30) {
                double rad = Math.toRadians(angle);
                int x = center.getX() + (int) Math.round(Math.cos(rad) * radius);
                int z = center.getZ() + (int) Math.round(Math.sin(rad) * radius);
                // Skips columns whose chunk is not loaded, so the heightmap is not read there.
                if (!level.isLoaded(new BlockPos(x, level.getMinBuildHeight() + 1, z))) {
                    continue;
                }
                // y is the first position above the surface, ignoring leaves. The house floor
                // replaces that layer.
                int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
                BlockPos candidate = new BlockPos(x, y, z);
                if (isPlotSuitable(level, candidate)) {
                    return candidate;
                }
            }
        }
        return null;
    }

    /** A plot is suitable when the floor is solid and the footprint is clear. */
    private static boolean isPlotSuitable(ServerLevel level, BlockPos origin) {
        for (int dx = 0; dx < HOUSE_WIDTH; dx++) {
            for (int dz = 0; dz < HOUSE_DEPTH; dz++) {
                // The block under every footprint cell must be loaded and solid. The four layers
                // from y upward must all be replaceable.
                BlockPos ground = origin.offset(dx, -1, dz);
                if (!level.isLoaded(ground)) {
                    return false;
                }
                if (!level.getBlockState(ground).isSolid()) {
                    return false;
                }
                for (int dy = 0; dy < HOUSE_HEIGHT; dy++) {
                    BlockPos air = origin.offset(dx, dy, dz);
                    if (!level.getBlockState(air).canBeReplaced()) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Builds the simple cobblestone-and-planks house: a hollow box with a door
     * gap, glass-pane windows and a plank roof.
     */
    private static BuildBlueprint createHouse(BlockPos anchor, String villageName) {
        BuildBlueprint blueprint = new BuildBlueprint("Wohnhaus " + villageName, anchor,
                "Dorfhaus aus Stein und Holz");
        BlockState wall = Blocks.COBBLESTONE.defaultBlockState();
        BlockState floor = Blocks.OAK_PLANKS.defaultBlockState();
        BlockState roof = Blocks.OAK_PLANKS.defaultBlockState();
        BlockState glass = Blocks.GLASS_PANE.defaultBlockState();
        BlockState air = Blocks.AIR.defaultBlockState();

        // Layers: dy 0 is the floor, dy 1 and 2 are walls with a cleared 3x3 interior, and dy 3 is
        // the roof.
        for (int dx = 0; dx < HOUSE_WIDTH; dx++) {
            for (int dz = 0; dz < HOUSE_DEPTH; dz++) {
                // Floor
                blueprint.addBlock(anchor.offset(dx, 0, dz), floor);
                for (int dy = 1; dy < HOUSE_HEIGHT - 1; dy++) {
                    boolean edge = dx == 0 || dz == 0 || dx == HOUSE_WIDTH - 1
                            || dz == HOUSE_DEPTH - 1;
                    BlockPos pos = anchor.offset(dx, dy, dz);
                    if (!edge) {
                        blueprint.addBlock(pos, air);
                        continue;
                    }
                    // The doorway is the middle column (dx 2) of the dz 0 wall, open through both
                    // wall layers, so it is two blocks high.
                    boolean doorway = dz == 0 && dx == HOUSE_WIDTH / 2
                            && dy <= HOUSE_HEIGHT - 2;
                    // dx 1 and 3 are edges only on the dz 0 and dz 4 walls, so windows appear in
                    // the upper wall layer of the front and back only.
                    if (doorway) {
                        blueprint.addBlock(pos, air);
                    } else if ((dy == HOUSE_HEIGHT - 2)
                            && (dx == 1 || dx == HOUSE_WIDTH - 2)) {
                        blueprint.addBlock(pos, glass);
                    } else {
                        blueprint.addBlock(pos, wall);
                    }
                }
                // Roof
                blueprint.addBlock(anchor.offset(dx, HOUSE_HEIGHT - 1, dz), roof);
            }
        }
        return blueprint;
    }
}
