/*
 * Turns a validated block structure into a registered server-side vehicle, so that either the
 * vehicle is created or the sources stay where they were. createVehicle checks the thread and the
 * engine's coal, prepares an assembly, and fills a VehicleData from it and from the engine block
 * entity. It then builds and loads a VehicleObjectServer, removes the source blocks, registers the
 * vehicle with VehicleRegistry and checks that registration before committing. A runtime failure
 * in that sequence unloads the vehicle, drops its registration and returns false. Client
 * notification and driver mounting run afterwards and do not undo a created vehicle.
 */
package com.fenravan.iv.world.vehicle;

import com.fenravan.iv.world.entity.vehicle.VehicleMountingEntity;
import com.fenravan.iv.world.level.block.entity.vehicle.EngineBlockEntity;
import com.fenravan.iv.world.vehicle.assembly.VehicleAssembler;
import com.fenravan.iv.world.vehicle.data.VehicleData;
import com.fenravan.iv.world.vehicle.data.VehicleObjectServer;
import com.fenravan.iv.world.vehicle.physics.VehicleMotionEngine;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fabrik für Fahrzeuge.
 * 
 * Konvertiert ein Struktur-Set in ein bewegliches Fahrzeug (serverseitig).
 */
public final class VehicleFactory {

	private static final Logger LOGGER = LoggerFactory.getLogger(VehicleFactory.class);

	private VehicleFactory() {
		// Utility class.
	}

	/**
	 * Creates a vehicle atomically from a validated assembly graph.
	 *
	 * <p>The source blocks and entities are retained until the runtime vehicle has
	 * completed registration. A rejected or failed creation cannot therefore lose
	 * the player's tank.</p>
	 */
	public static boolean createVehicle(ServerLevel level, VehicleStructureData structure, Player driver) {
		// Only the server's own thread may assemble. A null level or structure, or a call from
		// another thread, is refused without any message to the player.
		if (level == null || structure == null || !level.getServer().isSameThread()) {
			return false;
		}
		// If there is no engine block entity at the recorded position, or no coal is available,
		// nothing is prepared and false is returned.
		if (!(level.getBlockEntity(structure.enginePos()) instanceof EngineBlockEntity engine)
				|| !engine.hasCoalAvailable()) {
			return false;
		}

		UUID vehicleId = UUID.randomUUID();
		VehicleRegistry registry = VehicleRegistry.getInstance();
		VehicleObjectServer vehicle = null;
		// Try-with-resources closes the prepared assembly on every exit, whether commit ran or an
		// exception left the block early.
		try (VehicleAssembler.PreparedAssembly assembly =
			VehicleAssembler.prepare(level, structure.chunkManager(), driver)) {
			// The name uses the first eight characters of the random UUID, for example
			// Vehicle_3f2a9c1d.
			VehicleData data = new VehicleData(vehicleId, "Vehicle_" + vehicleId.toString().substring(0, 8),
				assembly.center(), structure.getEffectiveEngineType());
			data.setEngineBlockPos(structure.enginePos());
			data.setDriverSeatBlockPos(structure.seatPos());
			if (driver != null) {
				data.setOwnerUUID(driver.getUUID());
			}

			assembly.populate(data);
			copyEngineState(engine, data);
			data.setMass(VehicleMotionEngine.massForBlockCount(assembly.blockCount()));

			vehicle = new VehicleObjectServer(data, level);
			// The vehicle is loaded here, before registration, so registerServerVehicle finds it
			// already loaded and does not call onLoad again.
			vehicle.onLoad();
			assembly.removeSources();
			registry.registerServerVehicle(level, vehicle);
			// Registration returns silently when the same object is already present, so identity
			// is checked explicitly. Commit is reached only after this check passes.
			if (registry.getServerVehicle(vehicleId) != vehicle) {
				throw new IllegalStateException("Vehicle registration rejected");
			}
			assembly.commit();
			try {
				assembly.notifySourceNeighbors();
			} catch (RuntimeException notifyError) {
				LOGGER.warn("Vehicle {} source notification failed", vehicleId, notifyError);
			}
		} catch (RuntimeException error) {
			if (vehicle != null) {
				try {
					vehicle.onUnload();
				} catch (RuntimeException cleanupError) {
					error.addSuppressed(cleanupError);
				}
			}
			// Removes the registration only if the registry still maps this ID to this very
			// object.
			if (registry.getServerVehicle(vehicleId) == vehicle) {
				registry.unregisterServerVehicle(level, vehicleId);
			}
			LOGGER.error("Vehicle creation rejected; source snapshot was retained/restored: {}", vehicleId, error);
			if (driver != null) {
				driver.displayClientMessage(Component.literal("Vehicle assembly stopped: " + error.getMessage()), false);
			}
			return false;
		}

		try {
			VehicleTrackingSync.publishInitial(vehicle, driver instanceof ServerPlayer serverPlayer
				? serverPlayer : null);
		} catch (RuntimeException syncError) {
			LOGGER.error("Created vehicle {} but initial client notification failed", vehicleId, syncError);
		}
		if (driver instanceof ServerPlayer serverPlayer) {
			mountDriver(level, vehicle, structure, serverPlayer);
		}
		LOGGER.info("Created sectioned vehicle {} with {} blocks", vehicleId, vehicle.getData().getBlockCount());
		return true;
	}

	private static void copyEngineState(EngineBlockEntity source, VehicleData target) {
		// Copies only the slots both inventories have. A 5-slot source copied into a 3-slot target
		// fills slots 0 to 2.
		int slots = Math.min(target.getEngineInventory().size(), source.getInventory().getSlots());
		for (int slot = 0; slot < slots; slot++) {
			target.setEngineInventorySlot(slot, source.getInventory().getStackInSlot(slot));
		}
		// Negative fuel and negative stored energy are clamped to zero, and the maximum fuel is
		// set to 1600 whatever the engine holds.
		target.setEngineFuelTicks(Math.max(0, source.getAvailableFuel()));
		target.setEngineMaxFuelTicks(1600);
		target.setEngineStoredKineticEnergy(Math.max(0, source.getStoredEnergy()));
		target.setEngineOn(source.isEngineOn());
	}

	private static void mountDriver(ServerLevel level, VehicleObjectServer vehicle,
		VehicleStructureData structure, ServerPlayer driver) {
		// If mounting fails, the vehicle is kept but its driver is cleared.
		if (!VehicleMountingEntity.mountAt(driver, vehicle, structure.seatPos())) {
			vehicle.removeDriver();
			LOGGER.warn("Vehicle {} was created, but its driver could not mount", vehicle.getVehicleId());
		}
	}
}
