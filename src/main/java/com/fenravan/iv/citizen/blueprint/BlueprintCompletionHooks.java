/*
 * Finishes a building after its blueprint has been placed: run gathers the structure's block
 * entities once and passes that list through a fixed series of steps. Those steps set upgrade
 * levels and homes, configure prisons, register buildings and door entry points, give collection
 * boxes, cameras and displays to the owner, and then do the setup for the town hall, country
 * seller or military airport. All steps share only the collected list, the blueprint and the
 * resolved level. Any exception aborts the remaining steps without undoing the ones already done,
 * and run reports this by returning false.
 */
package com.fenravan.iv.citizen.blueprint;

import com.fenravan.iv.diplomacy.DiplomacyManager;
import com.fenravan.iv.economy.ChunkOwnership;
import com.fenravan.iv.economy.MarketplaceInfrastructure;
import com.fenravan.iv.economy.TownHallManager;
import com.fenravan.iv.economy.TownHallRegistry;
import com.fenravan.iv.pathfinding.EntryPointRegistry;
import com.fenravan.iv.performance.BuildingRegistry;
import com.fenravan.iv.performance.KnownBuildingRegistryData;
import com.fenravan.iv.prison.PrisonFacilityService;
import com.fenravan.iv.registry.ModEntities;
import com.fenravan.iv.world.entity.CountrySellerEntity;
import com.fenravan.iv.world.entity.StarDomeEntity;
import com.fenravan.iv.world.level.block.entity.AbstractHousingBlockEntity;
import com.fenravan.iv.world.level.block.entity.AbstractSimpleWorkstationBlockEntity;
import com.fenravan.iv.world.level.block.entity.CameraBlockEntity;
import com.fenravan.iv.world.level.block.entity.DisplayBlockEntity;
import com.fenravan.iv.world.level.block.entity.MarketplaceCollectionBoxBlockEntity;
import com.fenravan.iv.world.level.block.entity.PrisonBlockEntity;
import com.fenravan.iv.world.level.block.entity.TownHallBlockEntity;
import com.fenravan.iv.world.level.block.entity.UpgradableBlockEntity;
import com.fenravan.iv.world.level.block.entity.VillagersHomeBlockEntity;
import com.fenravan.iv.world.level.block.entity.military.MilitaryCommandTerminalBlockEntity;
import com.fenravan.iv.world.structure.CountrySellerSpawnProcessor;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class BlueprintCompletionHooks {

    private static final Logger LOGGER = LoggerFactory.getLogger(BlueprintCompletionHooks.class);

    private BlueprintCompletionHooks() {
    }

    /**
     * Returns true only when every step finished; false means either a required argument was
     * missing or a step threw.
     */
    public static boolean run(ServerLevel level, String rawBlueprintId, int requestedLevel,
                              BuildBlueprint blueprint, UUID ownerUUID, String ownerName) {
        // These guards return before anything in the world is touched; the anchor is needed later
        // for logging, markers and offsets.
        if (level == null || blueprint == null || blueprint.getAnchor() == null) {
            return false;
        }

        String blueprintId = BlueprintRegistry.normalizeId(rawBlueprintId);
        BlueprintRegistry.BlueprintDefinition def = BlueprintRegistry.get(blueprintId);
        // A known definition clamps the level to its own range; otherwise the level is only
        // floored, so a request of 0 for an unknown id becomes 1.
        int buildingLevel = def != null ? def.clampLevel(requestedLevel) : Math.max(1, requestedLevel);
        // Cameras and displays receive this name, so a null or blank owner name falls back to the
        // literal "Blueprint".
        String resolvedOwnerName = ownerName != null && !ownerName.isBlank() ? ownerName : "Blueprint";

        try {
            // The list is collected once and reused by every later step, so all of them see the
            // same set of block entities. Upgrade levels and homes are initialized first, before
            // anything is registered.
            List<BlockEntity> blockEntities = collectBlockEntities(level, blueprint);
            initializeUpgradeLevels(blockEntities, buildingLevel);
            initializeHomes(blockEntities, buildingLevel);
            // Mines and lumberjack huts take the structure's bounds and supply storages from the blueprint.
            BlueprintWorkstationExtractor.onBlueprintBuilt(level, blueprint);

            if (Set.of("prison", "city_prison", "alliance_prison").contains(blueprintId)) {
                // Only the alliance variant with a known owner looks up an alliance; plain and
                // city prisons get a null alliance id.
                UUID allianceId = "alliance_prison".equals(blueprintId) && ownerUUID != null
                        ? DiplomacyManager.getAllianceManager().getAllianceId(ownerUUID) : null;
                for (BlockEntity entity : blockEntities) {
                    if (entity instanceof PrisonBlockEntity prison) {
                        if (ownerUUID != null) prison.setOwnerUUID(ownerUUID);
                        // The facility tier is 2 when the design description contains that phrase
                        // and 0 otherwise.
                        prison.configureFacility(blueprintId, allianceId, blueprint.getDesignDescription().contains("Vollzugsarchitektur 2") ? 2 : 0);
                        PrisonFacilityService.survey(level, prison, true);
                    }
                }
            }

            // Both registries take the same list, so a building is known to the per-dimension
            // registry and to the level's saved data together.
            BuildingRegistry.getInstance().registerAll(level.dimension(), blockEntities);
            KnownBuildingRegistryData.get(level).registerAll(blockEntities);
            registerEntryPoints(level, blueprintId, buildingLevel, blueprint, blockEntities);
            assignMarketplaceBoxes(blockEntities, ownerUUID);
            linkSurveillance(level, blueprint, ownerUUID, resolvedOwnerName);

            // At most one of these extra setups runs, chosen by the normalized id.
            if ("townhall".equals(blueprintId)) {
                registerTownHall(level, blueprint, blockEntities, ownerUUID, buildingLevel);
            } else if ("country_seller".equals(blueprintId)) {
                ensureCountrySeller(level, blueprint.getAnchor());
            } else if ("military_airport".equals(blueprintId)) {
                initializeMilitaryAirport(level, blueprint.getAnchor(), buildingLevel, ownerUUID);
            }

            LOGGER.info("[BlueprintCompletion] Initialized '{}' level {} at {} ({} block entities)",
                    blueprintId, buildingLevel, blueprint.getAnchor(), blockEntities.size());
            return true;
        } catch (Throwable t) {
            LOGGER.error("[BlueprintCompletion] Failed for '{}' at {}", blueprintId, blueprint.getAnchor(), t);
            return false;
        }
    }

    /**
     * Walks every blueprint position and keeps the block entity found there, in blueprint order.
     * Unloaded positions are skipped, so a partly loaded structure yields a shorter list. The
     * contains check drops repeats, so one block entity reached from several positions appears
     * once.
     */
    private static List<BlockEntity> collectBlockEntities(ServerLevel level, BuildBlueprint blueprint) {
        List<BlockEntity> result = new ArrayList<>();
        for (BuildBlockEntry entry : blueprint.getAllBlocks()) {
            BlockPos pos = entry.getPosition();
            if (!level.isLoaded(pos)) {
                continue;
            }
            BlockEntity blockEntity = level.getBlockEntity(pos);
            if (blockEntity != null && !result.contains(blockEntity)) {
                result.add(blockEntity);
            }
        }
        return result;
    }

    private static void initializeUpgradeLevels(List<BlockEntity> blockEntities, int level) {
        for (BlockEntity blockEntity : blockEntities) {
            BlueprintBuildingLevelAccess.setLevel(blockEntity, level);
        }
    }

    /**
     * Each home gets the building level before its initial scan is triggered.
     */
    private static void initializeHomes(List<BlockEntity> blockEntities, int level) {
        for (BlockEntity blockEntity : blockEntities) {
            if (blockEntity instanceof VillagersHomeBlockEntity home) {
                home.setUpgradeLevel(level);
                home.triggerInitialScan();
            }
        }
    }

    /**
     * Entry-point blocks are filed under the building's functional anchor instead of the blueprint
     * corner. For ids with a marker offset, the anchor search starts from the marker position.
     */
    private static void registerEntryPoints(ServerLevel level, String blueprintId, int buildingLevel,
                                            BuildBlueprint blueprint, List<BlockEntity> blockEntities) {
        BlockPos blueprintAnchor = blueprint.getAnchor();
        BlockPos canonicalMarker = BlueprintRegistry.hasMarkerOffset(blueprintId)
                ? BlueprintRegistry.markerFromAnchor(blueprintId, blueprintAnchor, buildingLevel)
                : blueprintAnchor;

        BlockPos buildingAnchor = findFunctionalBuildingAnchor(blockEntities, canonicalMarker);

        EntryPointRegistry registry = EntryPointRegistry.get(level);
        // Entries are cleared under the corner, the marker and the chosen anchor, each at most
        // once when the positions differ. This happens before anything is registered, so the step
        // can run again on the same building.
        registry.clearBuilding(blueprintAnchor);
        if (!canonicalMarker.equals(blueprintAnchor)) {
            registry.clearBuilding(canonicalMarker);
        }
        if (!buildingAnchor.equals(blueprintAnchor) && !buildingAnchor.equals(canonicalMarker)) {
            registry.clearBuilding(buildingAnchor);
        }

        int registered = 0;
        for (BuildBlockEntry entry : blueprint.getAllBlocks()) {
            BlockPos pos = entry.getPosition();
            if (!level.isLoaded(pos)) {
                continue;
            }
            BlockState state = level.getBlockState(pos);
            if (!EntryPointRegistry.isEntryPointBlock(state)) {
                continue;
            }
            // Every entry-point block that is loaded is registered under the single
            // buildingAnchor, whichever block it sits on.
            registry.register(buildingAnchor, EntryPointRegistry.createFromBlock(state, pos, level));
            registered++;
        }

        if (registered > 0) {
            LOGGER.debug("[BlueprintCompletion] Registered {} entry points under anchor {} (blueprint corner {})",
                    registered, buildingAnchor, blueprintAnchor);
        }
    }

    // Picks the anchor in priority order: exact marker, home, registered building type, housing/workstation/town hall, upgradable.
    private static BlockPos findFunctionalBuildingAnchor(List<BlockEntity> blockEntities, BlockPos fallback) {
        for (BlockEntity blockEntity : blockEntities) {
            if (blockEntity.getBlockPos().equals(fallback)) {
                return fallback;
            }
        }
        for (BlockEntity blockEntity : blockEntities) {
            if (blockEntity instanceof VillagersHomeBlockEntity) {
                return blockEntity.getBlockPos();
            }
        }
        for (BlockEntity blockEntity : blockEntities) {
            if (BuildingRegistry.getTypeFor(blockEntity) != null) {
                return blockEntity.getBlockPos();
            }
        }
        for (BlockEntity blockEntity : blockEntities) {
            if (blockEntity instanceof AbstractHousingBlockEntity
                    || blockEntity instanceof AbstractSimpleWorkstationBlockEntity
                    || blockEntity instanceof TownHallBlockEntity) {
                return blockEntity.getBlockPos();
            }
        }
        for (BlockEntity blockEntity : blockEntities) {
            if (blockEntity instanceof UpgradableBlockEntity) {
                return blockEntity.getBlockPos();
            }
        }
        return fallback;
    }

    /**
     * Boxes that already have an owner keep it; without an owner UUID nothing changes.
     */
    private static void assignMarketplaceBoxes(List<BlockEntity> blockEntities, UUID ownerUUID) {
        if (ownerUUID == null) {
            return;
        }
        for (BlockEntity blockEntity : blockEntities) {
            if (blockEntity instanceof MarketplaceCollectionBoxBlockEntity box
                    && box.getOwner() == null) {
                box.setOwner(ownerUUID);
            }
        }
    }

    private static void linkSurveillance(ServerLevel level, BuildBlueprint blueprint,
                                         UUID ownerUUID, String ownerName) {
        if (ownerUUID == null) {
            return;
        }
        List<BlockPos> cameras = blueprint.getSurveillanceCameras();
        List<BlockPos> displays = blueprint.getSurveillanceDisplays();
        if (cameras.isEmpty() && displays.isEmpty()) {
            return;
        }

        // Cameras are numbered from their list index, so the first becomes "Camera 1". Positions
        // are read without a loaded check, and anything that is not a camera is skipped.
        for (int i = 0; i < cameras.size(); i++) {
            if (level.getBlockEntity(cameras.get(i)) instanceof CameraBlockEntity camera) {
                camera.setOwner(ownerUUID, ownerName);
                camera.setCameraName("Camera " + (i + 1));
            }
        }

        // With no cameras there is nothing to link, so displays stay untouched, and they do not
        // get an owner either.
        if (cameras.isEmpty()) {
            return;
        }

        for (int i = 0; i < displays.size(); i++) {
            if (level.getBlockEntity(displays.get(i)) instanceof DisplayBlockEntity display) {
                display.setOwner(ownerUUID, ownerName);
                // Displays are assigned to cameras round-robin: with 2 cameras and 5 displays, the
                // displays link to cameras 1, 2, 1, 2, 1.
                display.setLinkedCamera(cameras.get(i % cameras.size()));
            }
        }
    }

    private static void registerTownHall(ServerLevel level, BuildBlueprint blueprint,
                                         List<BlockEntity> blockEntities,
                                         UUID requestedOwner, int townHallLevel) {
        // The first town hall block entity in the list is used. Only when none was collected is
        // the position computed from the level's marker offset.
        BlockPos townHallPos = null;
        for (BlockEntity blockEntity : blockEntities) {
            if (blockEntity instanceof TownHallBlockEntity) {
                townHallPos = blockEntity.getBlockPos();
                break;
            }
        }
        if (townHallPos == null) {
            int[] offset = TownHallBlueprint.getMarkerOffset(townHallLevel);
            townHallPos = blueprint.getAnchor().offset(offset[0], offset[1], offset[2]);
        }

        UUID owner = requestedOwner;
        if (owner == null) {
            // Without a requested owner, whoever owns the chunk containing the town hall becomes
            // the owner; if neither is known, nothing is registered.
            owner = ChunkOwnership.getChunkOwner(new ChunkPos(townHallPos));
        }
        if (owner == null) {
            LOGGER.warn("[BlueprintCompletion] Town Hall at {} has no resolvable owner", townHallPos);
            return;
        }

        // Owner and level are written both to the level's registry and to TownHallManager, so the
        // two hold the same data for this position.
        TownHallRegistry registry = TownHallRegistry.get(level);
        registry.registerTownHall(townHallPos, owner);
        registry.setLevel(townHallPos, townHallLevel);
        TownHallManager.registerTownHall(townHallPos, owner);
        TownHallManager.setTownHallLevel(townHallPos, townHallLevel);
        if (level.getBlockEntity(townHallPos) instanceof TownHallBlockEntity townHall) {
            townHall.setChanged();
            townHall.getCityId();
        }
    }

    private static void ensureCountrySeller(ServerLevel level, BlockPos anchor) {
        // The chair sits at a fixed offset from the anchor. Inflating its one-block box by 3 gives
        // a 7x7x7 search cube, and any seller already inside it prevents a second spawn when the
        // step is repeated.
        BlockPos chairPos = anchor.offset(5, 11, 6);
        AABB checkArea = new AABB(chairPos).inflate(3.0);
        if (!level.getEntitiesOfClass(CountrySellerEntity.class, checkArea).isEmpty()) {
            return;
        }
        CountrySellerSpawnProcessor.spawnCountrySellerOnChair(level, chairPos);
    }

    private static void initializeMilitaryAirport(ServerLevel level, BlockPos anchor, int airportLevel, UUID ownerUUID) {
        MilitaryAirportBlueprint.AirportSetupData setup =
                MilitaryAirportBlueprint.createMilitaryAirportWithData(anchor, airportLevel);
        // The cache is invalidated right after the airport layout is created, so the next lookup
        // sees the new control station.
        MarketplaceInfrastructure.invalidateAirportControlStationCache(level);

        // The terminal receives hangar and runway data only if its block entity is present at the
        // layout's terminal position.
        if (level.getBlockEntity(setup.terminalPos) instanceof MilitaryCommandTerminalBlockEntity terminal) {
            terminal.initHangarSlots(setup.interceptorHangarCenters, setup.bomberHangarCenters);
            terminal.initRunwayPositions(setup.fighterRunwayStart, setup.bomberRunwayStart, setup.runwayEndZ);
            if (ownerUUID != null) {
                terminal.setOwner(ownerUUID);
            }
        }

        for (BlockPos domePos : setup.ironDomePositions) {
            // Each dome is skipped if a dome entity is already within a 5x5x5 cube around its
            // position, which keeps repeated runs from stacking domes.
            AABB area = new AABB(domePos).inflate(2.0);
            if (!level.getEntitiesOfClass(StarDomeEntity.class, area).isEmpty()) {
                continue;
            }
            StarDomeEntity starDome = new StarDomeEntity(ModEntities.STAR_DOME.get(), level);
            // The X and Z coordinates are offset by 0.5 so the entity stands in the middle of the
            // block rather than on its corner.
            starDome.setPos(domePos.getX() + 0.5, domePos.getY(), domePos.getZ() + 0.5);
            if (ownerUUID != null) {
                starDome.setOwnerUUID(ownerUUID);
            }
            level.addFreshEntity(starDome);
        }
    }

}
