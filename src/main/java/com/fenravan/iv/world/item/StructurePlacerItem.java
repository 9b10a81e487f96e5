/*
 * Places whole structures from blueprints when the item is used on a block. The blocks are queued
 * as tick-processed tasks rather than set all at once. useOn runs on the server, stores the
 * clicking player in a thread-local, and calls the Builder given at construction. The static build
 * methods read that player back to check that every chunk the footprint touches belongs to them,
 * and throw ChunkOwnershipException otherwise. Registry blueprints go through
 * buildRegisteredBlueprint, which attaches completion hooks that run on the server executor once
 * the task finishes. Separate entry points upgrade a villagers' home in place and link
 * surveillance cameras to displays.
 */
package com.fenravan.iv.world.item;

import com.fenravan.iv.citizen.blueprint.BlueprintCompletionHooks;
import com.fenravan.iv.citizen.blueprint.BlueprintRegistry;
import com.fenravan.iv.citizen.blueprint.BlueprintUpgradePlan;
import com.fenravan.iv.citizen.blueprint.BuildBlockEntry;
import com.fenravan.iv.citizen.blueprint.BuildBlueprint;
import com.fenravan.iv.citizen.blueprint.UtilityBlueprints;
import com.fenravan.iv.citizen.blueprint.VillagersHomeBlueprint;
import com.fenravan.iv.economy.ChunkOwnership;
import com.fenravan.iv.world.level.block.entity.CameraBlockEntity;
import com.fenravan.iv.world.level.block.entity.DisplayBlockEntity;
import com.fenravan.iv.world.level.block.entity.VillagersHomeBlockEntity;
import com.fenravan.iv.world.upgrade.CreativeModeUpgradeRegistry;
import com.fenravan.iv.world.upgrade.CreativeModeUpgradeTask;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Generic structure placer that automatically builds structures when right-clicking on a block.
 * Uses BlueprintRegistry to support dynamic blueprint selection.
 */
public class StructurePlacerItem extends Item {

    /**
     * Holds the player whose use of the item is being handled, so that static builders reached
     * through Builder, which has no player parameter, can still find out who is placing. It is
     * private and only set and removed inside useOn on the same thread, so outside that call it
     * reads null.
     */
    private static final ThreadLocal<Player> PLACING_PLAYER = new ThreadLocal<>();

    /**
     * Returns null outside useOn's try block and when the use context had no player; the
     * fast-build methods treat null as no chunk-ownership check.
     */
    public static Player getPlacingPlayer() {
        return PLACING_PLAYER.get();
    }

    /**
     * Called once per successful server-side use. If it is null, nothing is built but the item is
     * still consumed.
     */
    private final Builder defaultBuilder;

    public StructurePlacerItem(Properties props, Builder builder) {
        super(props);
        this.defaultBuilder = builder;
    }

    /**
     * Matches the signature of the static build methods below, so each of them can be supplied as
     * a method reference when the item is created.
     */
    @FunctionalInterface
    public interface Builder {
        void build(Level level, BlockPos origin, Direction facing);
    }

    /**
     * The client returns SUCCESS without building; all work happens on the server side. The
     * structure starts at the block next to the clicked face, e.g. clicking the top of (10,63,10)
     * gives (10,64,10). The stack is shrunk only after the builder returns, so a thrown ownership
     * or other error leaves the item unconsumed.
     */
    @Override
    public InteractionResult useOn(UseOnContext ctx) {
        Level level = ctx.getLevel();
        ItemStack stack = ctx.getItemInHand();
        if (level.isClientSide) return InteractionResult.SUCCESS;

        BlockPos clicked = ctx.getClickedPos();
        Direction face = ctx.getClickedFace();
        Direction facing = ctx.getHorizontalDirection();
        BlockPos placeAt = clicked.relative(face);

        try {
            Player pl = ctx.getPlayer();
            if (pl != null) {
                // Only set for a real player; with no player the thread-local stays unset and the
                // builders skip the chunk-ownership check.
                PLACING_PLAYER.set(pl);
            }
            
            // Build the structure using the default builder
            if (defaultBuilder != null) {
                defaultBuilder.build(level, placeAt, facing);
            }
            // Consume one item unless the player is in creative mode
            if (pl != null && !pl.getAbilities().instabuild) {
                // Players with instabuild (creative) keep the item.
                stack.shrink(1);
            }
            return InteractionResult.CONSUME;
        } catch (ChunkOwnershipException e) {
            Player pl = ctx.getPlayer();
            if (pl instanceof ServerPlayer sp) {
                sp.displayClientMessage(Component.translatable("msg.iv.placer.not_on_owned_chunk"), true);
            }
            return InteractionResult.FAIL;
        } catch (Throwable t) {
            Player pl = ctx.getPlayer();
            if (pl instanceof ServerPlayer sp) {
                sp.displayClientMessage(Component.literal("§cPlacer error: " + t.getClass().getSimpleName() + ": " + t.getMessage()), false);
            }
            return InteractionResult.FAIL;
        } finally {
            // Cleared in finally on every exit path, so the player does not linger on the server
            // thread for a later, unrelated call; code that runs after this, such as deferred task
            // callbacks, sees null.
            PLACING_PLAYER.remove();
        }
    }

    /**
     * Exception thrown when a player tries to place a structure outside their owned chunks.
     */
    public static class ChunkOwnershipException extends RuntimeException {
        /**
         * Unchecked so it can pass through Builder.build, which declares no exceptions, up to
         * useOn's dedicated catch.
         */
        public ChunkOwnershipException(String message) {
            super(message);
        }
    }

    /**
     * Validates that all blocks in the given positions are within chunks owned by the player.
     * @param blockPositions the positions to check
     * @param playerUUID the player's UUID
     * @return true if all chunks are owned by the player, false otherwise
     */
    public static boolean areAllChunksOwnedByPlayer(Collection<BlockPos> blockPositions, UUID playerUUID) {
        // Positions are first reduced to distinct chunks so each chunk's owner is looked up once;
        // e.g. (0,64,0) and (15,70,15) both fall in chunk (0,0), while (16,64,0) is in chunk
        // (1,0), giving two lookups.
        Set<ChunkPos> chunks = new HashSet<>();
        for (BlockPos pos : blockPositions) {
            chunks.add(new ChunkPos(pos));
        }
        
        for (ChunkPos chunk : chunks) {
            UUID owner = ChunkOwnership.getChunkOwner(chunk);
            // An unowned chunk fails the check, as does a null playerUUID whenever there is at
            // least one chunk. An empty collection yields no chunks and so returns true.
            if (owner == null || !owner.equals(playerUUID)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Looks up the blueprint by its normalized id, clamps the requested level into that
     * definition's range, and builds it. Unknown ids and a null factory result throw, which useOn
     * reports as a placer error.
     */
    private static void buildRegisteredBlueprint(Level level, BlockPos origin, String blueprintId, int requestedLevel) {
        String canonicalId = BlueprintRegistry.normalizeId(blueprintId);
        BlueprintRegistry.BlueprintDefinition definition = BlueprintRegistry.get(canonicalId);
        if (definition == null) {
            throw new IllegalArgumentException("Unknown blueprint id: " + blueprintId);
        }
        int buildingLevel = definition.clampLevel(requestedLevel);
        BuildBlueprint blueprint = BlueprintRegistry.create(canonicalId, origin, buildingLevel);
        if (blueprint == null) {
            throw new IllegalStateException("Blueprint factory returned null: " + canonicalId);
        }
        if (level instanceof ServerLevel serverLevel) {
            // The owner is captured now, while PLACING_PLAYER is still set, because the completion
            // callback runs after useOn has cleared it. With no player, the owner is null and the
            // name falls back to a fixed label.
            Player placingPlayer = getPlacingPlayer();
            UUID ownerUUID = placingPlayer != null ? placingPlayer.getUUID() : null;
            String ownerName = placingPlayer != null ? placingPlayer.getName().getString() : "Blueprint";
            // The completion callback re-queues the hooks onto the server executor, so they run as
            // a separate server task rather than inside the task's own processing.
            buildBlueprintFastWithCallback(serverLevel, blueprint,
                    () -> serverLevel.getServer().execute(() -> BlueprintCompletionHooks.run(
                            serverLevel, canonicalId, buildingLevel, blueprint, ownerUUID, ownerName)));
            return;
        }
        // Non-server levels use the plain fast build, which has no completion hooks; on the client
        // that method returns at once.
        buildBlueprintFast(level, blueprint);
    }

    /**
     * Each registry-backed builder requests level 1 for its fixed id; the definition's clampLevel
     * then fits that into its allowed levels.
     */
    public static void buildBarracks(Level level, BlockPos pos, Direction facing) {
        buildRegisteredBlueprint(level, pos, "barracks", 1);
    }

    public static void buildWarehouse(Level level, BlockPos pos, Direction facing) {
        buildRegisteredBlueprint(level, pos, "warehouse", 1);
    }

    public static void buildVillagersHome(Level level, BlockPos pos, Direction facing) {
        buildRegisteredBlueprint(level, pos, "home", 1);
    }

    public static void buildFarm(Level level, BlockPos pos, Direction facing) {
        buildRegisteredBlueprint(level, pos, "farm", 1);
    }

    public static void buildMine(Level level, BlockPos pos, Direction facing) {
        buildRegisteredBlueprint(level, pos, "mine", 1);
    }

    public static void buildLoggingHut(Level level, BlockPos pos, Direction facing) {
        buildRegisteredBlueprint(level, pos, "lumberjack_hut", 1);
    }

    public static void buildWindmill(Level level, BlockPos pos, Direction facing) {
        buildRegisteredBlueprint(level, pos, "windmill", 1);
    }

    public static void buildSawmill(Level level, BlockPos pos, Direction facing) {
        buildRegisteredBlueprint(level, pos, "sawmill", 1);
    }

    public static void buildTownHall(Level level, BlockPos pos, Direction facing) {
        buildRegisteredBlueprint(level, pos, "townhall", 1);
    }

    public static void buildBuildersHut(Level level, BlockPos pos, Direction facing) {
        buildRegisteredBlueprint(level, pos, "builders_hut", 1);
    }

    public static void buildCountrySellerOffice(Level level, BlockPos pos, Direction facing) {
        buildRegisteredBlueprint(level, pos, "country_seller", 1);
    }

    public static void buildRancherFarm(Level level, BlockPos pos, Direction facing) {
        buildRegisteredBlueprint(level, pos, "rancher_farm", 1);
    }

    /**
     * The utility workshops come straight from UtilityBlueprints, bypassing the registry, so no
     * level is chosen and no completion hooks run for them.
     */
    public static void buildGrindingStoneWorkshop(Level level, BlockPos pos, Direction facing) {
        BuildBlueprint blueprint = UtilityBlueprints.createGrindingStoneWorkshop(pos);
        buildBlueprintFast(level, blueprint);
    }

    public static void buildMixerWorkshop(Level level, BlockPos pos, Direction facing) {
        BuildBlueprint blueprint = UtilityBlueprints.createMixerWorkshop(pos);
        buildBlueprintFast(level, blueprint);
    }

    public static void buildFridgeRoom(Level level, BlockPos pos, Direction facing) {
        BuildBlueprint blueprint = UtilityBlueprints.createFridgeRoom(pos);
        buildBlueprintFast(level, blueprint);
    }

    public static void buildSolarPanelArray(Level level, BlockPos pos, Direction facing) {
        BuildBlueprint blueprint = UtilityBlueprints.createSolarPanelArray(pos);
        buildBlueprintFast(level, blueprint);
    }

    /**
     * Unlike buildSolarPanelArray, this goes through the registry under the solar_array id and so
     * gets completion hooks.
     */
    public static void buildSolarArray(Level level, BlockPos pos, Direction facing) {
        buildRegisteredBlueprint(level, pos, "solar_array", 1);
    }

    public static void buildWaterPurification(Level level, BlockPos pos, Direction facing) {
        buildRegisteredBlueprint(level, pos, "water_purification", 1);
    }

    public static void buildTaxOffice(Level level, BlockPos pos, Direction facing) {
        buildRegisteredBlueprint(level, pos, "tax_office", 1);
    }

    public static void buildStockExchange(Level level, BlockPos pos, Direction facing) {
        buildRegisteredBlueprint(level, pos, "stock_exchange", 1);
    }

    public static void buildMarketplace(Level level, BlockPos pos, Direction facing) {
        buildRegisteredBlueprint(level, pos, "marketplace", 1);
    }

    public static void buildHeroHall(Level level, BlockPos pos, Direction facing) {
        buildRegisteredBlueprint(level, pos, "hero_hall", 1);
    }

    public static void buildHeroMansion(Level level, BlockPos pos, Direction facing) {
        buildRegisteredBlueprint(level, pos, "hero_mansion", 1);
    }

    public static void buildResearchCenter(Level level, BlockPos pos, Direction facing) {
        buildRegisteredBlueprint(level, pos, "research_center", 1);
    }

    public static void buildPoliceStation(Level level, BlockPos pos, Direction facing) {
        buildRegisteredBlueprint(level, pos, "police_station", 1);
    }

    public static void buildHospital(Level level, BlockPos pos, Direction facing) {
        buildRegisteredBlueprint(level, pos, "hospital", 1);
    }

    public static void buildPharmacy(Level level, BlockPos pos, Direction facing) {
        buildRegisteredBlueprint(level, pos, "pharmacy", 1);
    }

    public static void buildCourt(Level level, BlockPos pos, Direction facing) {
        buildRegisteredBlueprint(level, pos, "court", 1);
    }

    public static void buildAllianceCourt(Level level, BlockPos pos, Direction facing) {
        buildRegisteredBlueprint(level, pos, "alliance_court", 1);
    }

    public static void buildAlliancePrison(Level level, BlockPos pos, Direction facing) {
        buildRegisteredBlueprint(level, pos, "alliance_prison", 1);
    }

    public static void buildCityPrison(Level level, BlockPos pos, Direction facing) {
        buildRegisteredBlueprint(level, pos, "city_prison", 1);
    }

    public static void buildPrison(Level level, BlockPos pos, Direction facing) {
        buildRegisteredBlueprint(level, pos, "prison", 1);
    }

    public static void buildFireDepartment(Level level, BlockPos pos, Direction facing) {
        buildRegisteredBlueprint(level, pos, "fire_department", 1);
    }

    public static void buildBank(Level level, BlockPos pos, Direction facing) {
        buildRegisteredBlueprint(level, pos, "bank", 1);
    }

    public static void buildRestaurant(Level level, BlockPos pos, Direction facing) {
        buildRegisteredBlueprint(level, pos, "restaurant", 1);
    }

    public static void buildAirport(Level level, BlockPos pos, Direction facing) {
        buildRegisteredBlueprint(level, pos, "airport", 1);
    }

    public static void buildMilitaryAirport(Level level, BlockPos pos, Direction facing) {
        buildRegisteredBlueprint(level, pos, "military_airport", 1);
    }

    public static void buildCinema(Level level, BlockPos pos, Direction facing) {
        buildRegisteredBlueprint(level, pos, "cinema", 1);
    }

    public static void buildColosseum(Level level, BlockPos pos, Direction facing) {
        buildRegisteredBlueprint(level, pos, "colosseum", 1);
    }

    public static void buildSpyCenter(Level level, BlockPos pos, Direction facing) {
        buildRegisteredBlueprint(level, pos, "spy_center", 1);
    }

    public static void buildGovernmentBuilding(Level level, BlockPos pos, Direction facing) {
        buildRegisteredBlueprint(level, pos, "government_building", 1);
    }

    public static void buildDefenseMinistry(Level level, BlockPos pos, Direction facing) {
        buildRegisteredBlueprint(level, pos, "defense_ministry", 1);
    }

    public static void buildTailorShop(Level level, BlockPos pos, Direction facing) {
        buildRegisteredBlueprint(level, pos, "tailor_shop", 1);
    }

    /**
     * An id missing from BlueprintRegistry throws IllegalArgumentException only when the item is
     * used, not when the item is created.
     */
    public static void buildMGBunker(Level level, BlockPos pos, Direction facing) {
        buildRegisteredBlueprint(level, pos, "mg_bunker", 1);
    }

    public static void buildATBunker(Level level, BlockPos pos, Direction facing) {
        buildRegisteredBlueprint(level, pos, "at_bunker", 1);
    }

    public static void buildCommandBunker(Level level, BlockPos pos, Direction facing) {
        buildRegisteredBlueprint(level, pos, "command_bunker", 1);
    }

    /**
     * Upgrades a villager's home to a new level in Creative Mode.
     * Validates an upgrade plan from the old to the new blueprint and registers a task that carries it out.
     * 
     * @param level The level (world)
     * @param markerPos The position of the VillagersHomeBlockEntity marker block
     * @param oldLevel The current upgrade level
     * @param newLevel The target upgrade level
     * @param facing The facing direction of the existing building
     */
    public static void upgradeVillagersHomeCreative(Level level, BlockPos markerPos, int oldLevel, int newLevel, Direction facing) {
        // Both guards return silently; only a server level can host the task.
        if (level.isClientSide()) return;
        if (!(level instanceof ServerLevel serverLevel)) return;

        // 1. Get current anchor offset
        int[] oldMarkerOffset = VillagersHomeBlueprint.getMarkerOffset(oldLevel);
        // The anchor is the blueprint's origin corner, found by subtracting the level's marker
        // offset from the marker position. E.g. marker (100,64,200) with offset {3,0,2} gives
        // anchor (97,64,198).
        BlockPos oldAnchor = markerPos.offset(-oldMarkerOffset[0], -oldMarkerOffset[1], -oldMarkerOffset[2]);

        // 2. Calculate footprint size for old and new level
        int[] oldDims = VillagersHomeBlueprint.getDimensions(oldLevel);
        int[] newDims = VillagersHomeBlueprint.getDimensions(newLevel);
        
        // Use the max dimensions of both levels
        int maxW = Math.max(oldDims[0], newDims[0]);
        // Taking the larger size on each axis makes the box cover both layouts; e.g. old {7,5,9}
        // and new {9,6,8} give a 9 by 6 by 9 box, measured from the old anchor.
        int maxH = Math.max(oldDims[1], newDims[1]);
        int maxD = Math.max(oldDims[2], newDims[2]);

        List<BlockPos> blocksToDelete = new ArrayList<>();
        
        // Scan footprint and collect blocks (Top to Bottom)
        for (int y = maxH - 1; y >= 0; y--) {
            for (int x = 0; x < maxW; x++) {
                for (int z = 0; z < maxD; z++) {
                    BlockPos pos = oldAnchor.offset(x, y, z);
                    // Skip the marker block itself
                    if (!pos.equals(markerPos) && !serverLevel.getBlockState(pos).isAir()) {
                        blocksToDelete.add(pos);
                    }
                }
            }
        }

        // 3. Prepare new blueprint
        int[] newMarkerOffset = VillagersHomeBlueprint.getMarkerOffset(newLevel);
        // The new anchor uses the same marker with the new level's offset, so the marker keeps its
        // world position while the building around it can shift.
        BlockPos newAnchor = markerPos.offset(-newMarkerOffset[0], -newMarkerOffset[1], -newMarkerOffset[2]);
        
        BuildBlueprint blueprint = VillagersHomeBlueprint.createVillagersHome(newAnchor, newLevel);
        BuildBlueprint oldBlueprint = VillagersHomeBlueprint.createVillagersHome(oldAnchor, oldLevel);
        // The owner comes from the chunk holding the marker, not from the placing player, and may
        // be null for an unowned chunk.
        UUID upgradeOwner = ChunkOwnership.getChunkOwner(new ChunkPos(markerPos));
        BlueprintUpgradePlan.Result upgradePlan = BlueprintUpgradePlan.create(serverLevel, oldBlueprint, blueprint, markerPos, upgradeOwner);
        // An invalid plan stops the upgrade before any task is registered, so nothing is queued;
        // the first failure reason goes to the placing player if one is set.
        if (!upgradePlan.isValid()) {
            Player player = getPlacingPlayer();
            if (player != null) {
                player.sendSystemMessage(Component.literal("§cHaus-Upgrade abgebrochen: " + upgradePlan.firstFailureReason()));
            }
            return;
        }

        // 4. Collect the new blueprint's blocks, skipping the marker
        List<BlockPos> blockPositions = new ArrayList<>();
        List<BlockState> blockStates = new ArrayList<>();

        for (BuildBlockEntry entry : blueprint.getBlocksInExecutionOrder()) {
            BlockPos p = entry.getPosition();
            // The marker position is skipped so the marker block is never overwritten, and
            // positions outside build height are dropped.
            if (!p.equals(markerPos) && serverLevel.isInWorldBounds(p)) {
                blockPositions.add(p);
                blockStates.add(entry.getBlockState());
            }
        }

        int finalNewLevel = newLevel;
        BlockPos finalNewAnchor = newAnchor;
        // The task carries the validated plan, the marker and the owner rather than plain block
        // lists, and the registry processes it on later ticks.
        CreativeModeUpgradeTask task = new CreativeModeUpgradeTask(markerPos, upgradeOwner, upgradePlan);
        // On completion, work is handed back to the server executor: the home block entity at the
        // marker takes the new level and rescans its beds, record cabinets around the new anchor
        // are filled, and the shared completion hooks run as for a fresh home. If the marker no
        // longer holds a home block entity, the level and bed steps are skipped but the rest still
        // runs.
        task.setOnComplete(() -> serverLevel.getServer().execute(() -> {
            BlockEntity be = serverLevel.getBlockEntity(markerPos);
            if (be instanceof VillagersHomeBlockEntity home) {
                home.setUpgradeLevel(finalNewLevel);
                home.scanAndRegisterBeds();
            }
            VillagersHomeBlueprint.populateRecordCabinets(
                    serverLevel, finalNewAnchor, 25
            );
            BlueprintCompletionHooks.run(
                    serverLevel,
                    "home",
                    finalNewLevel,
                    blueprint,
                    upgradeOwner,
                    upgradeOwner == null ? "Structure Placer" : upgradeOwner.toString()
            );
        }));
        task.setOnFailure(reason -> {
            Player player = getPlacingPlayer();
            if (player != null) {
                player.sendSystemMessage(Component.literal("§cHaus-Upgrade fehlgeschlagen und wurde zurückgerollt: " + reason));
            }
        });

        // Registration is the last step, after both callbacks are attached.
        CreativeModeUpgradeRegistry.registerTask(serverLevel, task);
    }

    /**
     * Auto-links surveillance cameras to displays after a blueprint completes building.
     * Each camera gets a unique name, and displays are linked to cameras in a round-robin fashion.
     */
    public static void autoLinkSurveillance(ServerLevel serverLevel,
                                             BuildBlueprint blueprint, UUID ownerUUID, String ownerName) {
        // Camera and display positions come from the blueprint, not from scanning the world;
        // positions whose block entity is missing or of another type are passed over.
        List<BlockPos> cameras = blueprint.getSurveillanceCameras();
        List<BlockPos> displays = blueprint.getSurveillanceDisplays();

        if (cameras.isEmpty() && displays.isEmpty()) return;

        // Name and configure each camera
        for (int i = 0; i < cameras.size(); i++) {
            BlockPos camPos = cameras.get(i);
            if (serverLevel.getBlockEntity(camPos) instanceof CameraBlockEntity camBE) {
                camBE.setOwner(ownerUUID, ownerName);
                // Names follow list order, so the camera at index i is named Camera i+1 even when
                // an earlier position held no camera block entity and got no name.
                camBE.setCameraName("Camera " + (i + 1));
            }
        }

        // Link displays to cameras (round-robin)
        if (!cameras.isEmpty()) {
            for (int i = 0; i < displays.size(); i++) {
                BlockPos dispPos = displays.get(i);
                if (serverLevel.getBlockEntity(dispPos) instanceof DisplayBlockEntity dispBE) {
                    dispBE.setOwner(ownerUUID, ownerName);
                    // Round-robin by index: with 2 cameras and 5 displays, displays 0 to 4 link to
                    // cameras 0, 1, 0, 1, 0.
                    dispBE.setLinkedCamera(cameras.get(i % cameras.size()));
                }
            }
        }
    }

    /**
     * Helper method to build a blueprint using fast block placement (Creative Mode).
     * Registers a CreativeModeUpgradeTask that places the blueprint's blocks.
     */
    public static void buildBlueprintFast(Level level, BuildBlueprint blueprint) {
        // Walks blocks in execution order and registers a task with no completion hook, without
        // passing a blocks-per-tick value.
        if (level.isClientSide()) return;
        
        if (level instanceof ServerLevel serverLevel) {
            // Collect all block positions and states
            List<BlockPos> blockPositions = new ArrayList<>();
            List<BlockState> blockStates = new ArrayList<>();

            for (BuildBlockEntry entry : blueprint.getBlocksInExecutionOrder()) {
                BlockPos p = entry.getPosition();
                // Out-of-height positions are dropped before the ownership check, so they count
                // toward neither placement nor ownership.
                if (!level.isInWorldBounds(p)) continue;
                blockPositions.add(p);
                blockStates.add(entry.getBlockState());
            }

            // Validate chunk ownership
            Player placingPlayer = getPlacingPlayer();
            // The check runs only when a placing player is set, so calls from outside useOn skip
            // it. A failure throws before registration, so nothing is queued.
            if (placingPlayer != null) {
                if (!areAllChunksOwnedByPlayer(blockPositions, placingPlayer.getUUID())) {
                    throw new ChunkOwnershipException("Building footprint extends beyond owned chunks");
                }
            }

            // Register task with registry for tick processing
            CreativeModeUpgradeTask task = new CreativeModeUpgradeTask(
                    BlockPos.ZERO, // No specific target (new build)
                    Collections.emptyList(),
                    blockPositions,
                    blockStates
            );
            CreativeModeUpgradeRegistry.registerTask(serverLevel, task);
        }
    }

    public static void buildBlueprintFastWithCallback(ServerLevel serverLevel,
                                                      BuildBlueprint blueprint, Runnable onComplete) {
        // Uses a default rate of 8 blocks per tick.
        buildBlueprintFastWithCallback(serverLevel, blueprint, onComplete, 8);
    }

    public static void buildBlueprintFastWithCallback(ServerLevel serverLevel,
                                                      BuildBlueprint blueprint, Runnable onComplete, int blocksPerTick) {
        // Takes the ServerLevel directly, so it needs no client-side guard, and reads
        // getRemainingBlocks rather than getBlocksInExecutionOrder.
        List<BlockPos> blockPositions = new ArrayList<>();
        List<BlockState> blockStates = new ArrayList<>();
        for (BuildBlockEntry entry : blueprint.getRemainingBlocks()) {
            BlockPos p = entry.getPosition();
            if (!serverLevel.isInWorldBounds(p)) continue;
            blockPositions.add(p);
            blockStates.add(entry.getBlockState());
        }
        Player placingPlayer = getPlacingPlayer();
        if (placingPlayer != null && !areAllChunksOwnedByPlayer(blockPositions, placingPlayer.getUUID())) {
            throw new ChunkOwnershipException("Building footprint extends beyond owned chunks");
        }
        CreativeModeUpgradeTask task = new CreativeModeUpgradeTask(
                BlockPos.ZERO,
                Collections.emptyList(),
                blockPositions,
                blockStates,
                Math.max(1, Math.min(64, blocksPerTick)));
        // A null callback leaves the task without one.
        if (onComplete != null) {
            task.setOnComplete(onComplete);
        }
        CreativeModeUpgradeRegistry.registerTask(serverLevel, task);
    }

    /**
     * Helper method to build a blueprint but exclude the replacement of a specific marker block.
     */
    public static void buildBlueprintFastWithExclusion(Level level, BuildBlueprint blueprint, BlockPos excludePos) {
        // Works like buildBlueprintFast, but it never places a block at excludePos and hands that
        // position to the task as the one to keep.
        if (level.isClientSide()) return;

        if (level instanceof ServerLevel serverLevel) {
            // Collect all block positions and states
            List<BlockPos> blockPositions = new ArrayList<>();
            List<BlockState> blockStates = new ArrayList<>();

            for (BuildBlockEntry entry : blueprint.getBlocksInExecutionOrder()) {
                BlockPos p = entry.getPosition();
                // Equality is by coordinates, so only that exact position is skipped; a null
                // excludePos matches nothing.
                if (p.equals(excludePos)) continue; // Skip the marker block
                if (!level.isInWorldBounds(p)) continue;
                blockPositions.add(p);
                blockStates.add(entry.getBlockState());
            }

            // Register task with registry for tick processing
            CreativeModeUpgradeTask task = new CreativeModeUpgradeTask(
                    excludePos, // Pass the marker position to keep
                    Collections.emptyList(),
                    blockPositions,
                    blockStates
            );
            CreativeModeUpgradeRegistry.registerTask(serverLevel, task);
        }
    }
}
