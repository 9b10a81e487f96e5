package com.fenravan.iv.debug;

import com.fenravan.iv.world.vehicle.VehicleRegistry;
import com.fenravan.iv.world.vehicle.data.VehicleData;
import com.fenravan.iv.world.vehicle.data.VehicleObject;
import com.fenravan.iv.world.vehicle.data.VehicleObjectClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Comprehensive debug logging system for vehicle visualization issues.
 * 
 * This system provides detailed logging for:
 * - Client vehicle registry state
 * - Block structure loading and rendering
 * - Render pipeline validation
 * - Performance metrics
 * - Error and warning detection
 * 
 * All debug logs can be toggled via DEBUG_MODE flag.
 */
public class  VehicleDebugSystem {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(VehicleDebugSystem.class);
	/**
	 * Both flags are compile-time false, so every DEBUG_MODE-guarded method returns at once and
	 * the verbose branches never run unless they are edited.
	 */
	private static final boolean DEBUG_MODE = false;
	private static final boolean VERBOSE_MODE = false;  // Set to true for extreme logging
	
	// Tracking variables
	private static long lastDebugDumpTime = 0;
	private static final long DEBUG_DUMP_INTERVAL = 5000; // Dump every 5 seconds when enabled
	/**
	 * Plain HashMaps with no locking: they assume calls come from the render thread only.
	 */
	private static final Map<String, Long> performanceMetrics = new HashMap<>();
	private static final Map<String, Integer> renderCounts = new HashMap<>();
	
	/**
	 * Called on every render frame to validate vehicle system state.
	 * WARNING: This is called very frequently - keep it lightweight!
	 */
	public static void onRenderEvent() {
		if (!DEBUG_MODE) return;
		
		long currentTime = System.currentTimeMillis();
		
		// Periodic state dump for diagnostics
		if (VERBOSE_MODE || (currentTime - lastDebugDumpTime) >= DEBUG_DUMP_INTERVAL) {
			performFullDebugDump();
			lastDebugDumpTime = currentTime;
		}
		
		// Quick validation checks (always run, but lightweight)
		performQuickChecks();
	}
	
	/**
	 * Quick lightweight checks to catch critical issues early.
	 */
	private static void performQuickChecks() {
		// This runs on every render, so keep it minimal
		// Just check for fundamental issues, not detailed analysis
		
		// Check if registry is empty when it shouldn't be
		int currentSize = VehicleRegistry.getInstance().getAllClientVehicles().size();
		boolean currentEmpty = currentSize == 0;
		
		// Log status change
		if (currentEmpty != lastRegistryEmpty) {
			if (currentEmpty) {
				LOGGER.warn("Registry emptied! Previously had {} vehicles", lastRegistrySize);
			} else {
				LOGGER.info("Vehicles appeared in registry: {} vehicles", currentSize);
			}
			lastRegistryEmpty = currentEmpty;
		}
		
		lastRegistrySize = currentSize;
	}

	/**
	 * Starts as empty, so the first frame that sees vehicles logs that they appeared.
	 */
	private static boolean lastRegistryEmpty = true;
	private static int lastRegistrySize = 0;
	
	/**
	 * Performs a full diagnostic dump of the render pipeline state.
	 * This is called periodically when DEBUG_MODE is enabled.
	 */
	public static void performFullDebugDump() {
		if (!DEBUG_MODE) return;
		
		try {
			LOGGER.info("====== VEHICLE DEBUG DUMP ======");
			dumpRegistryStatus();
			dumpVehicleData();
			dumpPerformanceMetrics();
			dumpWarningsAndIssues();
			LOGGER.info("====== END DEBUG DUMP ======");
		} catch (Exception e) {
			LOGGER.error("Error during debug dump", e);
		}
	}
	
	/**
	 * Dumps current state of the client vehicle registry.
	 */
	private static void dumpRegistryStatus() {
		VehicleRegistry registry = VehicleRegistry.getInstance();
		java.util.Collection<VehicleObjectClient> vehicles = registry.getAllClientVehicles();
		
		int activeVehicles = 0;
		for (VehicleObjectClient v : vehicles) {
			if (v.isActive()) activeVehicles++;
		}
		
		String status = vehicles.isEmpty() ? "EMPTY" : "OK";
		// The registry has already been used above, so registry != null is always true by the time
		// it is logged.
		LOGGER.info("Registry Status: Total={}, Active={}, Initialized={}, Status={}", 
			vehicles.size(), activeVehicles, registry != null, status);
	}
	
	/**
	 * Dumps detailed data about each vehicle in the registry.
	 */
	private static void dumpVehicleData() {
		VehicleRegistry registry = VehicleRegistry.getInstance();
		java.util.Collection<VehicleObjectClient> vehicles = registry.getAllClientVehicles();
		
		if (vehicles.isEmpty()) {
			LOGGER.info("Vehicle Data: (NONE)");
			return;
		}
		
		int idx = 1;
		for (VehicleObjectClient vehicle : vehicles) {
			// Each vehicle has its own try, so one bad vehicle does not stop the rest from being
			// dumped. idx still advances after a failure.
			try {
				String name = vehicle.getData() != null ? vehicle.getData().getName() : "UNKNOWN";
				Object id = vehicle.getData() != null ? vehicle.getData().getId() : "UNKNOWN";
				boolean active = vehicle.isActive();
				
				// Try to get block structure info
				VehicleData vehicleData = vehicle.getData();
				boolean hasData = vehicleData != null;
				boolean hasBlocks = false;
				int blockCount = 0;
				
				if (hasData) {
					java.util.Map<net.minecraft.core.BlockPos, net.minecraft.world.level.block.state.BlockState> blocks = vehicleData.getBlockStructure();
					if (blocks != null) {
						hasBlocks = !blocks.isEmpty();
						blockCount = blocks.size();
					}
				}
				
				// Get position info
				org.joml.Vector3d pos = null;
				org.joml.Vector3d rot = null;
				if (hasData) {
					pos = vehicleData.getTransform().getPosition();
					rot = vehicleData.getTransform().getEulerAngles();
				}
				String posStr = pos != null ? String.format("(%.2f, %.2f, %.2f)", pos.x, pos.y, pos.z) : "N/A";
				// The angles are held in radians. Example: π/2 is logged as 90.00°.
				String rotStr = rot != null ? String.format("(%.2f°, %.2f°, %.2f°)", Math.toDegrees(rot.x), Math.toDegrees(rot.y), Math.toDegrees(rot.z)) : "N/A";
				
				LOGGER.debug("Vehicle #{}: Name={}, ID={}, Active={}, Data={}, Blocks={}, Pos={}, Rot={}",
					idx, name, id, active, hasData, blockCount, posStr, rotStr);
				
			} catch (Exception e) {
				LOGGER.error("Error accessing vehicle data", e);
			}
			idx++;
		}
	}
	
	/**
	 * Dumps performance metrics if they exist.
	 */
	private static void dumpPerformanceMetrics() {
		if (performanceMetrics.isEmpty()) {
			LOGGER.info("Performance Metrics: (no metrics recorded)");
			return;
		}
		
		for (java.util.Map.Entry<String, Long> entry : performanceMetrics.entrySet()) {
			// Despite the name, this value is the running average computed in endRenderTimer, in
			// whole milliseconds.
			long avgTime = entry.getValue();
			int count = renderCounts.getOrDefault(entry.getKey(), 0);
			LOGGER.debug("Performance: {}={}ms (called {}x)", entry.getKey(), avgTime, count);
		}
	}
	
	/**
	 * Detects and logs common issues/warnings.
	 */
	private static void dumpWarningsAndIssues() {
		VehicleRegistry registry = VehicleRegistry.getInstance();
		java.util.Collection<VehicleObjectClient> vehicles = registry.getAllClientVehicles();
		
		// Issue 1: No vehicles in registry
		if (vehicles.isEmpty()) {
			LOGGER.warn("CRITICAL: Vehicle registry is EMPTY - vehicles not reaching client, check VehicleSpawnS2C");
			return;
		}
		
		// Issue 2: Vehicles inactive
		int activeCount = (int) vehicles.stream().filter(VehicleObject::isActive).count();
		if (vehicles.size() > 0 && activeCount == 0) {
			LOGGER.warn("WARNING: Vehicles in registry but NONE are active - check vehicle activation");
		}
		
		// Issue 3: Missing block data
		for (VehicleObjectClient vehicle : vehicles) {
			try {
				// Errors here are swallowed so the warning scan continues with the next vehicle.
				if (vehicle.getData() != null && (vehicle.getData().getBlockStructure() == null || vehicle.getData().getBlockStructure().isEmpty())) {
					LOGGER.warn("WARNING: Vehicle '{}' has NO block structure - check block synchronization", vehicle.getData().getName());
				}
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * Records the start time for a render operation (for performance metrics).
	 * Always returns current nanos time for compatibility, but only collects if DEBUG_MODE.
	 */
	public static long startRenderTimer(String label) {
		// Caller expects valid timestamp
		return System.nanoTime();
	}
	
	/**
	 * Records the end time for a render operation and updates metrics.
	 */
	public static void endRenderTimer(String label, long startTime) {
		if (!DEBUG_MODE) return;
		
		// Integer division truncates: 1.9 ms becomes 1.
		long elapsed = (System.nanoTime() - startTime) / 1_000_000; // Convert to ms
		
		// Update metric
		long currentAvg = performanceMetrics.getOrDefault(label, 0L);
		int count = renderCounts.getOrDefault(label, 0);
		// Incremental mean in whole ms, truncated at each step. Example: an average of 3 over 2
		// calls plus 6 gives (3*2+6)/3 = 4. Repeated truncation can hold the average below the
		// true mean.
		long newAvg = ((currentAvg * count) + elapsed) / (count + 1);
		
		performanceMetrics.put(label, newAvg);
		renderCounts.put(label, count + 1);
		
		if (VERBOSE_MODE && elapsed > 50) { // Only log slow operations
			LOGGER.warn("SLOW RENDER: {} took {}ms", label, elapsed);
		}
	}
	
	/**
	 * Logs a critical error that could affect rendering.
	 */
	public static void logCriticalError(String message, Throwable e) {
		// Always log errors, even if DEBUG_MODE is off
		LOGGER.error("CRITICAL: {}", message, e);
	}
	
	/**
	 * Tracks a successful operation for diagnostics.
	 */
	public static void logSuccess(String message) {
		// Always log success messages for critical operations
		LOGGER.info("SUCCESS: {}", message);
	}
	
	/**
	 * Creates a snapshot of the current state for later analysis.
	 */
	public static String getStateSnapshot() {
		StringBuilder sb = new StringBuilder();
		
		try {
			VehicleRegistry registry = VehicleRegistry.getInstance();
			java.util.Collection<VehicleObjectClient> vehicles = registry.getAllClientVehicles();
			
			sb.append("State Snapshot:\n");
			sb.append("  Vehicles: ").append(vehicles.size()).append("\n");
			
			for (VehicleObjectClient v : vehicles) {
				try {
					String name = v.getData() != null ? v.getData().getName() : "UNKNOWN";
					sb.append(" - ").append(name).append(": ");
					sb.append(v.isActive() ? "ACTIVE" : "INACTIVE").append("\n");
				} catch (Exception e) {
					sb.append("    - ERROR: ").append(e.getMessage()).append("\n");
				}
			}
			
		} catch (Exception e) {
			sb.append("ERROR creating snapshot: ").append(e.getMessage()).append("\n");
		}
		
		return sb.toString();
	}
	
	/**
	 * Validates the render chain and returns a summary of validation results.
	 * Always runs for critical validation even if DEBUG_MODE is off.
	 */
	public static ValidationResult validateRenderingChain() {
		ValidationResult result = new ValidationResult();
		
		// Check registry
		try {
			VehicleRegistry registry = VehicleRegistry.getInstance();
			result.registryExists = registry != null;
		} catch (Exception e) {
			result.registryExists = false;
			result.errors.add("Registry access failed: " + e.getMessage());
		}
		
		// Check vehicles
		try {
			VehicleRegistry registry = VehicleRegistry.getInstance();
			result.vehiclesInRegistry = !registry.getAllClientVehicles().isEmpty();
			result.vehicleCount = registry.getAllClientVehicles().size();
		} catch (Exception e) {
			result.errors.add("Cannot read vehicles: " + e.getMessage());
		}
		
		// Check block data
		try {
			VehicleRegistry registry = VehicleRegistry.getInstance();
			for (VehicleObjectClient v : registry.getAllClientVehicles()) {
				VehicleData data = v.getData();
				if (data == null) {
					result.errors.add("Vehicle with NULL data found");
					continue;
				}
				java.util.Map<net.minecraft.core.BlockPos, net.minecraft.world.level.block.state.BlockState> blockStructure = data.getBlockStructure();
				if (blockStructure == null) {
					result.errors.add("Vehicle '" + data.getName() + "' has NULL block structure");
					continue;
				}
				if (blockStructure.isEmpty()) {
					result.errors.add("Vehicle '" + data.getName() + "' has EMPTY block structure");
				}
			}
		} catch (Exception e) {
			result.errors.add("Validation failed: " + e.getMessage());
		}
		
		// Valid only when no errors were collected. An empty registry with no exceptions still
		// counts as valid.
		result.isValid = result.errors.isEmpty();
		return result;
	}
	
	/**
	 * Results of a validation check.
	 */
	public static class ValidationResult {
		public boolean isValid = false;
		public boolean registryExists = false;
		public boolean vehiclesInRegistry = false;
		public int vehicleCount = 0;
		public List<String> errors = new ArrayList<>();
		
		@Override
		public String toString() {
			return "ValidationResult{" +
				"isValid=" + isValid +
				", registryExists=" + registryExists +
				", vehiclesInRegistry=" + vehiclesInRegistry +
				", vehicleCount=" + vehicleCount +
				", errors=" + errors +
				"}";
		}
	}
}
