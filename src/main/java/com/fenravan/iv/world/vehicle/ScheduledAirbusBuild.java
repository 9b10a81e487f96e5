/*
 * Places the blocks of an airbus blueprint into a server level a few at a time, then fills its two
 * engines with coal, turns the finished structure into a vehicle and spawns a pilot linked to it.
 * startBuild registers each build in a static map, and tickAll must be called every tick for a
 * level to advance the builds in that level. Each build walks the blueprint's execution-order list
 * by index. In the tick that reaches the end of the list, engine filling and assembly run once,
 * and tickAll then drops the build from the map. The owner hears about the outcome in chat if
 * online.
 */
package com.fenravan.iv.world.vehicle;

import com.fenravan.iv.citizen.blueprint.AirbusBlueprint;
import com.fenravan.iv.citizen.blueprint.BuildBlockEntry;
import com.fenravan.iv.citizen.blueprint.BuildBlueprint;
import com.fenravan.iv.registry.ModEntities;
import com.fenravan.iv.world.entity.PilotEntity;
import com.fenravan.iv.world.level.block.entity.vehicle.EngineBlockEntity;
import com.fenravan.iv.world.vehicle.data.VehicleObjectServer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;

import org.joml.Vector3d;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages gradual building of the Airbus airplane.
 */
public class ScheduledAirbusBuild {
    private static final Logger LOGGER = LoggerFactory.getLogger(ScheduledAirbusBuild.class);

    /**
     * Caps successful placements per tick, so 120 entries that all succeed take 24 ticks; failed
     * entries do not count toward the cap.
     */
    private static final int BLOCKS_PER_TICK = 5;

    // Static map of active builds
    private static final Map<UUID, ScheduledAirbusBuild> activeBuilds = new HashMap<>();

    private final UUID buildId = UUID.randomUUID();
    private final ServerLevel level;
    private final BuildBlueprint blueprint;
    private final UUID ownerUUID;
    private final List<BuildBlockEntry> blocksToPlace;
    private final BlockPos origin;
    private final Direction facing;
    private int currentIndex;
    private boolean completed;
    private boolean vehicleAssembled;

    /**
     * The blueprint is built from origin and facing, and its block list is captured once here, so
     * currentIndex always indexes this same list.
     */
    private ScheduledAirbusBuild(ServerLevel level, BlockPos origin, Direction facing, UUID ownerUUID) {
        this.level = level;
        this.origin = origin;
        this.facing = facing;
        this.blueprint = AirbusBlueprint.createAirbus(origin, facing);
        this.ownerUUID = ownerUUID;
        this.blocksToPlace = blueprint.getBlocksInExecutionOrder();
        this.currentIndex = 0;
        this.completed = false;
        this.vehicleAssembled = false;

        LOGGER.info("[ScheduledAirbusBuild] Started build {} with {} blocks", buildId, blocksToPlace.size());
    }

    /**
     * Start a new Airbus build operation.
     */
    public static void startBuild(ServerLevel level, BlockPos origin, Direction facing, UUID ownerUUID) {
        ScheduledAirbusBuild build = new ScheduledAirbusBuild(level, origin, facing, ownerUUID);
        // The build stays idle until tickAll is called with this same level.
        activeBuilds.put(build.buildId, build);
    }

    /**
     * Tick all active builds.
     */
    public static void tickAll(ServerLevel level) {
        if (activeBuilds.isEmpty()) return;

        List<UUID> completedBuilds = new ArrayList<>();
        for (Map.Entry<UUID, ScheduledAirbusBuild> entry : activeBuilds.entrySet()) {
            ScheduledAirbusBuild build = entry.getValue();

            // Identity comparison: builds for other levels are skipped and stay in the map
            // untouched.
            if (build.level != level) continue;

            build.tick();

            // Ids are collected and removed after the loop, because removing from the HashMap
            // while iterating its entry set would throw ConcurrentModificationException.
            if (build.completed) {
                completedBuilds.add(entry.getKey());
            }
        }

        for (UUID id : completedBuilds) {
            activeBuilds.remove(id);
            LOGGER.info("[ScheduledAirbusBuild] Build {} completed and removed", id);
        }
    }

    /**
     * Process one tick of building.
     */
    private void tick() {
        // A no-op once both phases are done.
        if (completed && vehicleAssembled) {
            return;
        }

        if (!completed) {
            int blocksPlaced = 0;

            // blocksPlaced counts only successes, while currentIndex advances on failures too, so
            // a failing entry is skipped for good rather than retried.
            while (blocksPlaced < BLOCKS_PER_TICK && currentIndex < blocksToPlace.size()) {
                BuildBlockEntry entry = blocksToPlace.get(currentIndex);
                BlockPos pos = entry.getPosition();

                try {
                    level.setBlock(pos, entry.getBlockState(), Block.UPDATE_ALL);
                    blueprint.markBlockCompleted(pos);
                    blocksPlaced++;
                } catch (Exception e) {
                    // The exception is logged and swallowed, so one bad block never stops the
                    // build.
                    LOGGER.warn("[ScheduledAirbusBuild] Failed to place block at {}: {}", pos, e.getMessage());
                }

                currentIndex++;
            }

            // With 12 entries and every placement succeeding, the index reaches 5, 10 and then 12,
            // so the third tick sets completed.
            if (currentIndex >= blocksToPlace.size()) {
                completed = true;
                LOGGER.info("[ScheduledAirbusBuild] Build {} finished! {} blocks placed",
                    buildId, blocksToPlace.size());
            }
        }

        // After building completes, fill engines with coal and assemble vehicle
        if (completed && !vehicleAssembled) {
            // Runs in the same tick that completed becomes true: the engines are filled first,
            // then the structure is scanned.
            fillEnginesWithCoal();
            assembleVehicle();
            // Set whatever the outcome of assembly, so a failed assembly is never retried.
            vehicleAssembled = true;
        }
    }

    /**
     * Fill both engine blocks with coal and turn them on.
     */
    private void fillEnginesWithCoal() {
        // Both engine positions come from the same origin and facing as the blueprint, so they
        // point at blocks this build placed.
        BlockPos engine1Pos = AirbusBlueprint.getEnginePos(origin, facing);
        BlockPos engine2Pos = AirbusBlueprint.getEngine2Pos(origin, facing);

        fillEngineWithCoal(engine1Pos);
        fillEngineWithCoal(engine2Pos);
    }

    /**
     * Fill a single engine with coal and turn it on.
     */
    private void fillEngineWithCoal(BlockPos enginePos) {
        // If the engine block was not placed or is some other block, nothing is filled and only a
        // warning is logged.
        if (level.getBlockEntity(enginePos) instanceof EngineBlockEntity engine) {
            // Fill with 64 coal
            ItemStack coal = new ItemStack(Items.COAL, 64);
            // Overwrites slot 0 rather than adding to whatever it held.
            engine.getInventory().setStackInSlot(0, coal);
            // Called after the slot is written directly through the inventory.
            engine.invalidateCoalCache();

            // Turn engine ON
            engine.setEngineOn(true);
            // Marks the block entity as changed so the new fuel and on state are saved.
            engine.setChanged();

            LOGGER.info("[ScheduledAirbusBuild] Filled engine at {} with 64 coal and turned ON", enginePos);
        } else {
            LOGGER.warn("[ScheduledAirbusBuild] No engine found at {} to fill with coal", enginePos);
        }
    }

    /**
     * Assemble the built Airbus structure into a vehicle object.
     */
    private void assembleVehicle() {
        LOGGER.info("[ScheduledAirbusBuild] Assembling vehicle from built structure...");

        // Seat and steering wheel positions the structure scan starts from
        BlockPos seatPos = AirbusBlueprint.getDriverSeatPos(origin, facing);
        BlockPos wheelPos = AirbusBlueprint.getSteeringWheelPos(origin, facing);

        // Scan the completed structure
        VehicleStructureData structureData = VehicleStructureScanner.scanStructure(level, seatPos, wheelPos);

        // A null scan means no vehicle is created; the owner is told, and the build still counts
        // as assembled.
        if (structureData == null) {
            LOGGER.error("[ScheduledAirbusBuild] Failed to scan vehicle structure!");
            notifyOwner("§c✈️ Airbus konnte nicht assembliert werden - Struktur ungültig!");
            return;
        }

        try {
            // Create the vehicle object
            boolean success = VehicleFactory.createVehicle(level, structureData, null);

            // createVehicle only reports success, so the new vehicle's id has to be looked up
            // afterwards.
            if (success) {
                LOGGER.info("[ScheduledAirbusBuild] ✅ Vehicle successfully assembled!");

                // Find the created vehicle's UUID by its engine position
                UUID vehicleId = findCreatedVehicleId(structureData);

                // Without an id no pilot is spawned, but the owner still gets a success message.
                if (vehicleId != null) {
                    // Spawn the pilot for the vehicle
                    spawnPilotEntity(vehicleId);
                    notifyOwner("§a✈️ Taxi Airbus bereit! Sprich mit dem Piloten für ein Flugziel.");
                } else {
                    LOGGER.warn("[ScheduledAirbusBuild] Could not find vehicle ID for pilot");
                    notifyOwner("§a✈️ Taxi Airbus assembliert (ohne Pilot).");
                }
            } else {
                LOGGER.error("[ScheduledAirbusBuild] Vehicle creation returned false");
                notifyOwner("§c✈️ Airbus-Erstellung fehlgeschlagen!");
            }
        } catch (Exception e) {
            LOGGER.error("[ScheduledAirbusBuild] Error creating vehicle: {}", e.getMessage(), e);
            notifyOwner("§c✈️ Fehler beim Erstellen des Airbus: " + e.getMessage());
        }
    }

    /**
     * Find the UUID of the newly created vehicle by engine position.
     */
    private UUID findCreatedVehicleId(VehicleStructureData structureData) {
        // A missing registry yields null, which leads to the without-pilot message.
        VehicleRegistry registry = VehicleRegistry.getInstance();
        if (registry == null) return null;

        // Find vehicle with matching engine position
        for (VehicleObjectServer vehicle : registry.getServerVehicles()) {
            BlockPos enginePos = vehicle.getData().getEngineBlockPos();
            // Matches on equal engine positions with the scanned structure; the first match in the
            // registry's iteration order wins.
            if (enginePos != null && enginePos.equals(structureData.enginePos())) {
                return vehicle.getData().getId();
            }
        }
        return null;
    }

    /**
     * Spawn a PilotEntity above the cockpit for the player to interact with.
     */
    private void spawnPilotEntity(UUID vehicleId) {
        // Pilot spawn position
        BlockPos cockpitPos = AirbusBlueprint.getPilotSpawnPos(origin, facing);

        // Create the PilotEntity
        PilotEntity pilot = ModEntities.PILOT.get().create(level);
        // When the entity type cannot create an instance, the vehicle stays without a pilot and
        // the owner has already been told nothing about it.
        if (pilot == null) {
            LOGGER.error("[ScheduledAirbusBuild] Failed to create PilotEntity!");
            return;
        }

        // Set local offset relative to vehicle center
        VehicleRegistry registry = VehicleRegistry.getInstance();
        // If the vehicle cannot be found, no local offset is set, but the pilot is still placed
        // and linked by UUID.
        VehicleObjectServer vehicle = registry != null ? registry.getServerVehicle(vehicleId) : null;
        if (vehicle != null) {
            Vector3d vehicleCenter = vehicle.getData().getTransform().getPosition();
            // The offset targets the cockpit block's horizontal centre, one block up: cockpit (10,
            // 64, -3) with vehicle centre (12.0, 64.5, -2.0) gives (-1.5, 0.5, -0.5).
            double offsetX = (cockpitPos.getX() + 0.5) - vehicleCenter.x;
            double offsetY = (cockpitPos.getY() + 1.0) - vehicleCenter.y;
            double offsetZ = (cockpitPos.getZ() + 0.5) - vehicleCenter.z;
            pilot.setLocalOffsetInVehicle(offsetX, offsetY, offsetZ);
            LOGGER.info("[ScheduledAirbusBuild] Set pilot local offset: ({}, {}, {})", offsetX, offsetY, offsetZ);
        }

        // Position above cockpit center
        pilot.setPos(cockpitPos.getX() + 0.5, cockpitPos.getY() + 1.0, cockpitPos.getZ() + 0.5);

        // Set the associated vehicle UUID
        pilot.setVehicleUUID(vehicleId);

        // Spawn in the world
        level.addFreshEntity(pilot);

        LOGGER.info("[ScheduledAirbusBuild] ✅ Spawned PilotEntity at {} with vehicle {}",
            cockpitPos, vehicleId);
    }

    /**
     * Notify the build owner of status.
     */
    private void notifyOwner(String message) {
        // A null owner or an owner who is offline means the message is silently dropped.
        if (ownerUUID != null) {
            ServerPlayer owner = level.getServer().getPlayerList().getPlayer(ownerUUID);
            if (owner != null) {
                owner.displayClientMessage(Component.literal(message), false);
            }
        }
    }

    /**
     * Get progress as a fraction from 0 to 1.
     */
    public float getProgress() {
        // Counts entries attempted, failed ones included, so 30 of 120 reads 0.25; an empty list
        // reads as already finished.
        return blocksToPlace.isEmpty() ? 1.0f : (float) currentIndex / blocksToPlace.size();
    }

    /**
     * Check if build is completed.
     */
    public boolean isCompleted() {
        // Only true after both block placement and the one-time engine and assembly step have run.
        return completed && vehicleAssembled;
    }

    public UUID getOwnerUUID() {
        return ownerUUID;
    }
}
