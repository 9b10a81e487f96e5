/*
 * A process-wide singleton records how players move and collide on vehicles, and writes
 * human-readable trace lines to a timestamped text file in the user's home directory. Tracking
 * methods take a snapshot of player, block or transform state, append it to a per-player history
 * capped at MAX_HISTORY entries, and format a line. The line always goes through writeToFile and
 * also goes to the SLF4J logger when verbose logging is on. printPlayerSummary reads those
 * histories back to report net movement and the latest collision counts. The file is opened once,
 * in the constructor, and closeLogFile ends it; after that, writeToFile does nothing.
 */
package com.fenravan.iv.world.vehicle.debug;

import com.fenravan.iv.world.vehicle.chunk.VehicleChunk;
import com.fenravan.iv.world.vehicle.chunk.VehicleChunkManager;
import com.fenravan.iv.world.vehicle.data.VehicleData;
import com.fenravan.iv.world.vehicle.data.VehicleObjectServer;
import com.fenravan.iv.world.vehicle.transform.VehicleTransform;

import java.io.FileWriter;
import java.io.PrintWriter;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import org.joml.Vector3d;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Debug system for tracking players and blocks on vehicles.
 * Logs positions, velocities, collisions, and transformations with file output.
 */
public class VehicleDebugSystem {
    private static final Logger LOGGER = LoggerFactory.getLogger("IV-VehicleDebug");
    
    /**
     * Declared after LOGGER on purpose, because static fields initialise in textual order. The
     * constructor may call initFileLogging, which uses LOGGER, so LOGGER must already be set by
     * then.
     */
    public static final VehicleDebugSystem INSTANCE = new VehicleDebugSystem();
    
    // Debug settings
    private boolean enabled = Boolean.getBoolean("iv.vehicleDebug");
    /**
     * Both flags are read from JVM system properties when the singleton is built. Without the
     * property they are false until setEnabled or setVerboseLogging changes them.
     */
    private boolean verboseLogging = Boolean.getBoolean("iv.vehicleDebugVerbose");
    /**
     * Set to true only after the file and its header were written without an exception.
     * writeToFile checks it together with fileWriter.
     */
    private boolean fileLoggingEnabled = false;
    private PrintWriter fileWriter;
    /**
     * Assigned before the file is opened, so it stays non-null even if opening the file fails.
     */
    private Path logFilePath;
    /**
     * Wall-clock time when logging started. writeToFile subtracts it to stamp each line with
     * elapsed time, not time of day.
     */
    private long sessionStartTime;
    /**
     * Counts every line that writeToFile wrote, blank and separator lines included. It drives the
     * periodic flush and the end-of-session total.
     */
    private int logEntryCount = 0;
    
    // Debug storage
    private final Map<UUID, Deque<PositionSnapshot>> playerPositionHistory = new ConcurrentHashMap<>();
    /**
     * Each map holds one deque per player UUID. Any deque holds at most MAX_HISTORY entries, and
     * the oldest is dropped first.
     */
    private final Map<UUID, Deque<CollisionEvent>> playerCollisionHistory = new ConcurrentHashMap<>();
    private final Map<UUID, Deque<TransformDebugInfo>> transformHistory = new ConcurrentHashMap<>();
    
    /**
     * With a cap of 100, the 101st snapshot for a player evicts the first one, so summaries cover
     * at most the last 100 calls.
     */
    private static final int MAX_HISTORY = 100;
    
    /**
     * Field initialisers have already run here, so enabled reflects its property. The file is
     * opened when tracking is enabled or when the separate file-only property is set.
     */
    private VehicleDebugSystem() {
        // Opening the file is attempted only here. Enabling tracking later through setEnabled
        // never creates a log file.
        if (enabled || Boolean.getBoolean("iv.vehicleDebugFile")) {
            initFileLogging();
        }
    }
    
    /**
     * Creates a file named with the current date and time to the second, so each session gets a
     * separate file. Any failure only logs a warning and leaves file output off, so debugging
     * never stops the game from starting.
     */
    private void initFileLogging() {
        try {
            String userHome = System.getProperty("user.home");
            sessionStartTime = System.currentTimeMillis();
            String timestamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss"));
            String fileName = "VEHICLE_DEBUG_" + timestamp + ".txt";
            logFilePath = Paths.get(userHome, fileName);
            
            // The second PrintWriter argument turns on autoflush, so each println also flushes the
            // underlying FileWriter.
            fileWriter = new PrintWriter(new FileWriter(logFilePath.toFile()), true);
            fileWriter.println("=== VEHICLE DEBUG LOG ===");
            fileWriter.println("Started: " + LocalDateTime.now());
            fileWriter.println("File: " + logFilePath.toAbsolutePath());
            fileWriter.println("=========================");
            fileWriter.println();
            fileWriter.flush();
            
            fileLoggingEnabled = true;
            LOGGER.trace("Vehicle debug log: {}", logFilePath.toAbsolutePath());
        } catch (Exception e) {
            fileLoggingEnabled = false;
            LOGGER.warn("Could not create vehicle debug log: {}", e.getMessage());
        }
    }
    
    /**
     * Synchronized so that lines from different threads are not interleaved mid-line and
     * logEntryCount increments are not lost. It returns quietly when no file is open, so callers
     * need no check of their own.
     */
    public synchronized void writeToFile(String message) {
        if (!fileLoggingEnabled || fileWriter == null) {
            return;
        }
        try {
            long elapsed = System.currentTimeMillis() - sessionStartTime;
            // Formats elapsed time as hours, minutes, seconds and milliseconds. For example,
            // elapsed = 3723456 gives 3723456/3600000 = 1 hour, 62 % 60 = 2 minutes, 3723 % 60 = 3
            // seconds and 456 ms, shown as [01:02:03.456]. The hour field wraps every 24 hours.
            String timestamp = String.format("[%02d:%02d:%02d.%03d]",
                elapsed / 3600000 % 24,
                elapsed / 60000 % 60,
                elapsed / 1000 % 60,
                elapsed % 1000);
            fileWriter.println(timestamp + " " + message);
            logEntryCount++;
            
            // Flush every 100 entries
            if (logEntryCount % 100 == 0) {
                fileWriter.flush();
            }
        } catch (Exception e) {
            LOGGER.error("Failed to write to debug log: {}", e.getMessage());
        }
    }
    
    /**
     * The footer lines go through writeToFile, so they are counted and stamped like any other
     * line. The total they print is the count before the final separator. Nulling fileWriter makes
     * every later writeToFile call return early, and a second call to this method does nothing.
     */
    public void closeLogFile() {
        if (fileWriter != null) {
            writeToFile("");
            writeToFile("================================================================================");
            writeToFile("SESSION ENDED - Total log entries: " + logEntryCount);
            writeToFile("================================================================================");
            fileWriter.flush();
            fileWriter.close();
            fileWriter = null;
            LOGGER.info("Vehicle debug log closed: {} entries written to {}", logEntryCount, logFilePath);
        }
    }
    
    /**
     * Writes a banner between blank lines that splits the file into named parts for easier
     * reading. Like the other file-only helpers, it ignores the enabled flag.
     */
    public void startNewSection(String sectionName) {
        writeToFile("");
        writeToFile(">>> NEW SECTION: " + sectionName + " <<<");
        writeToFile("");
    }
    
    /**
     * Track player position during a named phase
     */
    public void trackPlayerPosition(ServerPlayer player, String phase) {
        // Everything below runs only while tracking is enabled. Disabled tracking costs just this
        // check.
        if (!enabled) return;
        
        UUID playerId = player.getUUID();
        // computeIfAbsent on the ConcurrentHashMap creates one history per player, on first use.
        // The LinkedList inside is not thread-safe on its own.
        Deque<PositionSnapshot> history = playerPositionHistory.computeIfAbsent(playerId, k -> new LinkedList<>());
        
        // Position and velocity are copied into new JOML vectors, so later player movement does
        // not change a stored snapshot.
        PositionSnapshot snapshot = new PositionSnapshot(
            System.currentTimeMillis(),
            phase,
            new Vector3d(player.getX(), player.getY(), player.getZ()),
            new Vector3d(player.getDeltaMovement().x, player.getDeltaMovement().y, player.getDeltaMovement().z),
            player.onGround(),
            player.fallDistance
        );
        
        // Append then trim keeps the deque at MAX_HISTORY entries at most, with the oldest dropped
        // first.
        history.addLast(snapshot);
        if (history.size() > MAX_HISTORY) {
            history.removeFirst();
        }
        
        String logMsg = String.format("[POS] %s @ %s: pos=(%.2f, %.2f, %.2f), vel=(%.3f, %.3f, %.3f), onGround=%s, fall=%.2f",
            player.getName().getString(),
            phase,
            snapshot.position.x, snapshot.position.y, snapshot.position.z,
            snapshot.velocity.x, snapshot.velocity.y, snapshot.velocity.z,
            snapshot.onGround,
            snapshot.fallDistance
        );
        
        writeToFile(logMsg);
        if (verboseLogging) {
            LOGGER.info(logMsg);
        }
    }
    
    /**
     * Check collisions between player and nearby vehicle blocks
     */
    public void checkAndLogCollisions(ServerPlayer player, VehicleObjectServer vehicle) {
        // Scans every non-air block of the vehicle and keeps those whose centre lies within 3
        // units of the player's feet in world space. It logs the five nearest blocks and which
        // block, if any, the player appears to stand on. It returns early, with nothing stored,
        // when the vehicle has no data or no chunk manager.
        if (!enabled) return;
        
        UUID playerId = player.getUUID();
        VehicleData data = vehicle.getData();
        if (data == null) return;
        
        VehicleTransform transform = data.getTransform();
        VehicleChunkManager chunkManager = data.getChunkManager();
        if (chunkManager == null) return;
        
        AABB playerBox = player.getBoundingBox();
        Vector3d playerPos = new Vector3d(player.getX(), player.getY(), player.getZ());
        
        List<BlockCollision> collisions = new ArrayList<>();
        
        // Check each vehicle chunk
        for (VehicleChunk chunk : chunkManager.getAllChunks()) {
            // The map keys are treated as ship-space block coordinates. Adding 0.5 to each axis
            // moves from the block corner to its centre before the vehicle transform maps it into
            // the world.
            for (var entry : chunk.getAllBlockStates().entrySet()) {
                BlockPos blockWorldPos = entry.getKey();
                BlockState blockState = entry.getValue();
                if (blockState == null || blockState.isAir()) continue;
                
                // Ship-space position of block center
                Vector3d blockShipSpace = new Vector3d(
                    blockWorldPos.getX() + 0.5,
                    blockWorldPos.getY() + 0.5,
                    blockWorldPos.getZ() + 0.5
                );
                
                // Transform to world-space
                Vector3d blockInWorld = transform.transformPositionShipToWorld(blockShipSpace);
                
                // Check distance - only consider blocks within 3 blocks
                double dist = playerPos.distance(blockInWorld);
                // The distance is measured from the player's feet position, not the centre of
                // their bounding box. Blocks 3 or more units away never appear in the results.
                if (dist < 3.0) {
                    // Create AABB for block
                    AABB blockBox = new AABB(
                        blockInWorld.x - 0.5, blockInWorld.y - 0.5, blockInWorld.z - 0.5,
                        blockInWorld.x + 0.5, blockInWorld.y + 0.5, blockInWorld.z + 0.5
                    );
                    
                    // Check if player's bounding box intersects
                    boolean intersects = playerBox.intersects(blockBox);
                    
                    // Check if block is directly below player
                    // Player feet position = playerPos.y, block should be at playerPos.y - 1 (roughly)
                    boolean isBelow = blockInWorld.y < playerPos.y && 
                                     blockInWorld.y > playerPos.y - 2.0 &&
                                     Math.abs(blockInWorld.x - playerPos.x) < 1.0 &&
                                     Math.abs(blockInWorld.z - playerPos.z) < 1.0;
                    
                    collisions.add(new BlockCollision(
                        blockWorldPos,
                        blockState,
                        blockInWorld,
                        dist,
                        intersects,
                        isBelow
                    ));
                }
            }
        }
        
        // Sort by distance
        collisions.sort(Comparator.comparingDouble(c -> c.distance));
        
        // Log findings
        if (!collisions.isEmpty()) {
            String headerMsg = String.format("[COLLISION] Player %s near %d blocks:", 
                player.getName().getString(), collisions.size());
            writeToFile(headerMsg);
            if (verboseLogging) LOGGER.info(headerMsg);
            
            for (int i = 0; i < Math.min(5, collisions.size()); i++) {
                BlockCollision c = collisions.get(i);
                String blockMsg = String.format("  - %s at ship(%d,%d,%d) -> world(%.2f,%.2f,%.2f), dist=%.2f, intersects=%s, below=%s",
                    c.blockState.getBlock().getName().getString(),
                    c.shipSpacePos.getX(), c.shipSpacePos.getY(), c.shipSpacePos.getZ(),
                    c.worldPos.x, c.worldPos.y, c.worldPos.z,
                    c.distance, c.intersects, c.isBelow
                );
                writeToFile(blockMsg);
                if (verboseLogging) LOGGER.info(blockMsg);
            }
            
            // Find what player is standing on
            BlockCollision blockBelow = collisions.stream()
                .filter(c -> c.isBelow)
                .min(Comparator.comparingDouble(c -> c.distance))
                .orElse(null);
            
            if (blockBelow != null) {
                String standingMsg = String.format("[STANDING ON] %s at world(%.2f,%.2f,%.2f)",
                    blockBelow.blockState.getBlock().getName().getString(),
                    blockBelow.worldPos.x, blockBelow.worldPos.y, blockBelow.worldPos.z);
                writeToFile(standingMsg);
                if (verboseLogging) LOGGER.info(standingMsg);
            } else {
                String fallingMsg = "[STANDING ON] NOTHING! Player may fall!";
                writeToFile("*** WARNING *** " + fallingMsg);
                // This warning reaches the main logger even when verbose logging is off, so losing
                // support shows up without the debug file.
                LOGGER.warn(fallingMsg);
            }
        } else {
            String noCollMsg = String.format("[COLLISION] Player %s: NO blocks nearby!", 
                player.getName().getString());
            // The no-blocks case is written to the file every time, but reaches the console only
            // in verbose mode. An empty collision list is still stored in the history below.
            writeToFile("*** WARNING *** " + noCollMsg);
            if (verboseLogging) LOGGER.warn(noCollMsg);
        }
        
        // Store in history
        Deque<CollisionEvent> history = playerCollisionHistory.computeIfAbsent(playerId, k -> new LinkedList<>());
        history.addLast(new CollisionEvent(System.currentTimeMillis(), collisions));
        if (history.size() > MAX_HISTORY) {
            history.removeFirst();
        }
    }
    
    /**
     * Log transform calculation
     */
    public void logTransformCalculation(ServerPlayer player, VehicleTransform prevTransform, 
                                       VehicleTransform currentTransform,
                                       Vector3d entityWorldPos, Vector3d entityInShipSpace, 
                                       Vector3d newPosIdeal, Vector3d addedMovement) {
        // Records one step of carrying an entity along with a moving vehicle. Each vector is
        // copied so later changes by the caller cannot alter history. It then reports the
        // vehicle's displacement and how well the movement added to the player lines up with it.
        if (!enabled) return;
        
        UUID playerId = player.getUUID();
        TransformDebugInfo info = new TransformDebugInfo(
            System.currentTimeMillis(),
            new Vector3d(prevTransform.getPosition()),
            new Vector3d(currentTransform.getPosition()),
            prevTransform.getRotation().toString(),
            currentTransform.getRotation().toString(),
            new Vector3d(entityWorldPos),
            new Vector3d(entityInShipSpace),
            new Vector3d(newPosIdeal),
            new Vector3d(addedMovement)
        );
        
        Deque<TransformDebugInfo> history = transformHistory.computeIfAbsent(playerId, k -> new LinkedList<>());
        history.addLast(info);
        if (history.size() > MAX_HISTORY) {
            history.removeFirst();
        }
        
        // Calculate vehicle movement
        Vector3d vehicleMovement = new Vector3d(
            currentTransform.getPosition().x - prevTransform.getPosition().x,
            currentTransform.getPosition().y - prevTransform.getPosition().y,
            currentTransform.getPosition().z - prevTransform.getPosition().z
        );
        
        // Cosine similarity between the added player movement and the vehicle movement, in the
        // range −1 to 1. The 0.0001 term keeps the division finite when either vector is zero.
        // Example: added (0.1,0,0) and vehicle (0.2,0,0) give 0.02 / (0.02 + 0.0001) ≈ 0.995. When
        // the vehicle did not move, the result is 0.
        double similarity = addedMovement.dot(vehicleMovement) / 
            (addedMovement.length() * vehicleMovement.length() + 0.0001);
        
        writeToFile(String.format("[TRANSFORM] Player %s", player.getName().getString()));
        writeToFile(String.format("  Vehicle: prev=(%.2f,%.2f,%.2f) -> curr=(%.2f,%.2f,%.2f), delta=(%.3f,%.3f,%.3f)",
            prevTransform.getPosition().x, prevTransform.getPosition().y, prevTransform.getPosition().z,
            currentTransform.getPosition().x, currentTransform.getPosition().y, currentTransform.getPosition().z,
            vehicleMovement.x, vehicleMovement.y, vehicleMovement.z
        ));
        writeToFile(String.format("  Player: worldPos=(%.2f,%.2f,%.2f)",
            entityWorldPos.x, entityWorldPos.y, entityWorldPos.z
        ));
        writeToFile(String.format("  ShipSpace: (%.2f,%.2f,%.2f)",
            entityInShipSpace.x, entityInShipSpace.y, entityInShipSpace.z
        ));
        writeToFile(String.format("  NewPosIdeal: (%.2f,%.2f,%.2f)",
            newPosIdeal.x, newPosIdeal.y, newPosIdeal.z
        ));
        writeToFile(String.format("  AddedMovement: (%.4f,%.4f,%.4f), magnitude=%.4f",
            addedMovement.x, addedMovement.y, addedMovement.z, addedMovement.length()
        ));
        writeToFile(String.format("  Movement similarity to vehicle: %.2f (1.0 = same direction)",
            similarity
        ));
        
        // It warns only when the directions are close to perpendicular (|cos| < 0.5) and the added
        // movement is bigger than 0.01. Movement straight against the vehicle (similarity −1) does
        // not set off this warning.
        if (Math.abs(similarity) < 0.5 && addedMovement.length() > 0.01) {
            writeToFile("  *** WARNING: Player movement NOT aligned with vehicle! ***");
        }
        
        // Any added downward component below −0.1 per call is flagged, whatever its direction
        // relative to the vehicle.
        if (addedMovement.y < -0.1) {
            writeToFile("  *** WARNING: Player being pushed DOWN! May fall! ***");
        }
        
        if (verboseLogging) {
            LOGGER.info("[TRANSFORM] Player {}", player.getName().getString());
            LOGGER.info(String.format("  Vehicle delta: (%.3f,%.3f,%.3f)", vehicleMovement.x, vehicleMovement.y, vehicleMovement.z));
            LOGGER.info(String.format("  AddedMovement: (%.4f,%.4f,%.4f), similarity=%.2f", 
                addedMovement.x, addedMovement.y, addedMovement.z, similarity));
        }
    }
    
    /**
     * Log sticky passenger status
     */
    public void logStickyStatus(UUID playerId, String playerName, boolean isSticky, int ticksSinceTouched) {
        // Takes the UUID and name instead of a player object, so callers can report status without
        // a ServerPlayer. The UUID is accepted but not used in the message.
        if (!enabled) return;
        
        String stickyMsg = String.format("[STICKY] Player %s: sticky=%s, ticksSinceTouched=%d", 
            playerName, isSticky, ticksSinceTouched);
        writeToFile(stickyMsg);
        if (verboseLogging) LOGGER.info(stickyMsg);
    }
    
    /**
     * Log general event
     */
    public void logEvent(String eventType, String message) {
        // Unlike the tracking methods, this ignores the enabled flag. Events always reach the main
        // logger, and reach the file whenever it is open.
        String eventMsg = String.format("[EVENT] %s: %s", eventType, message);
        writeToFile("");
        writeToFile("=== " + eventMsg + " ===");
        writeToFile("");
        LOGGER.info(eventMsg);
    }
    
    /**
     * Log error
     */
    public void logError(String context, String error) {
        // It also ignores enabled, and always reports through LOGGER.error in addition to the
        // file.
        String errorMsg = String.format("[ERROR] %s: %s", context, error);
        writeToFile("*** ERROR *** " + errorMsg);
        LOGGER.error(errorMsg);
    }
    
    /**
     * Print summary for a player
     */
    public void printPlayerSummary(UUID playerId) {
        writeToFile("");
        writeToFile("========== PLAYER DEBUG SUMMARY ==========");
        LOGGER.info("========== PLAYER DEBUG SUMMARY ==========");
        
        // Position history
        Deque<PositionSnapshot> posHistory = playerPositionHistory.get(playerId);
        if (posHistory != null && !posHistory.isEmpty()) {
            String historyMsg = String.format("Position History (last %d entries):", posHistory.size());
            writeToFile(historyMsg);
            LOGGER.info(historyMsg);
            
            // Compares the oldest and newest retained snapshots, so the net movement covers at
            // most the last MAX_HISTORY tracked positions, not the whole session.
            PositionSnapshot first = posHistory.peekFirst();
            PositionSnapshot last = posHistory.peekLast();
            if (first != null && last != null) {
                Vector3d totalMovement = new Vector3d(
                    last.position.x - first.position.x,
                    last.position.y - first.position.y,
                    last.position.z - first.position.z
                );
                writeToFile(String.format("  First: (%.2f,%.2f,%.2f)", first.position.x, first.position.y, first.position.z));
                writeToFile(String.format("  Last:  (%.2f,%.2f,%.2f)", last.position.x, last.position.y, last.position.z));
                writeToFile(String.format("  Total movement: (%.2f,%.2f,%.2f), magnitude=%.2f",
                    totalMovement.x, totalMovement.y, totalMovement.z, totalMovement.length()));
                LOGGER.info(String.format("  First: (%.2f,%.2f,%.2f)", first.position.x, first.position.y, first.position.z));
                LOGGER.info(String.format("  Last:  (%.2f,%.2f,%.2f)", last.position.x, last.position.y, last.position.z));
                
                // Check for Y trend (falling)
                double yTrend = last.position.y - first.position.y;
                // It warns when net height dropped by more than one block. Example: first y = 70.0
                // and last y = 68.5 give yTrend = −1.5, reported as "decreased by 1.50". Rising or
                // small drops produce no warning.
                if (yTrend < -1.0) {
                    String warnMsg = String.format("  WARNING: Player is FALLING! Y decreased by %.2f", -yTrend);
                    writeToFile("*** " + warnMsg + " ***");
                    LOGGER.warn(warnMsg);
                }
            }
        }
        
        // Collision history
        Deque<CollisionEvent> collHistory = playerCollisionHistory.get(playerId);
        if (collHistory != null && !collHistory.isEmpty()) {
            // Only the most recent collision check is summarised. The counts are taken again from
            // its stored list, so they match what that check found.
            CollisionEvent lastColl = collHistory.peekLast();
            if (lastColl != null) {
                long blocksBelow = lastColl.collisions.stream()
                    .filter(c -> c.isBelow)
                    .count();
                long blocksIntersecting = lastColl.collisions.stream()
                    .filter(c -> c.intersects)
                    .count();
                String collMsg = String.format("Last Collision Check: %d blocks nearby, %d below, %d intersecting",
                    lastColl.collisions.size(), blocksBelow, blocksIntersecting);
                writeToFile(collMsg);
                LOGGER.info(collMsg);
            }
        }
        
        writeToFile("==========================================");
        writeToFile("");
        LOGGER.info("==========================================");
    }
    
    // Getters and setters
    public String getLogFilePath() {
        // It reports "Not initialized" only when file logging was never attempted. After a failed
        // open, the path is set even though no file is being written.
        return logFilePath != null ? logFilePath.toAbsolutePath().toString() : "Not initialized";
    }
    
    public int getLogEntryCount() {
        return logEntryCount;
    }
    
    /**
     * It changes only whether tracking methods record data. It does not open or close the log
     * file.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        LOGGER.info("VehicleDebugSystem {}", enabled ? "ENABLED" : "DISABLED");
    }
    
    public void setVerboseLogging(boolean verbose) {
        this.verboseLogging = verbose;
        LOGGER.info("Verbose logging {}", verbose ? "ENABLED" : "DISABLED");
    }
    
    public boolean isEnabled() {
        return enabled;
    }
    
    public boolean isVerboseLogging() {
        return verboseLogging;
    }
    
    // Data classes
    public static class PositionSnapshot {
        public final long timestamp;
        public final String phase;
        public final Vector3d position;
        public final Vector3d velocity;
        public final boolean onGround;
        public final float fallDistance;
        
        public PositionSnapshot(long timestamp, String phase, Vector3d position, Vector3d velocity, 
                               boolean onGround, float fallDistance) {
            this.timestamp = timestamp;
            this.phase = phase;
            this.position = position;
            this.velocity = velocity;
            this.onGround = onGround;
            this.fallDistance = fallDistance;
        }
    }
    
    /**
     * One nearby block found by checkAndLogCollisions. shipSpacePos is the block key as it came
     * from the chunk map, and worldPos is its transformed centre.
     */
    public static class BlockCollision {
        public final BlockPos shipSpacePos;
        public final BlockState blockState;
        public final Vector3d worldPos;
        public final double distance;
        public final boolean intersects;
        public final boolean isBelow;
        
        public BlockCollision(BlockPos shipSpacePos, BlockState blockState, Vector3d worldPos, 
                             double distance, boolean intersects, boolean isBelow) {
            this.shipSpacePos = shipSpacePos;
            this.blockState = blockState;
            this.worldPos = worldPos;
            this.distance = distance;
            this.intersects = intersects;
            this.isBelow = isBelow;
        }
    }
    
    /**
     * Groups the results of one collision check, which may be empty, with the time it ran. The
     * list is stored as passed in, not copied.
     */
    public static class CollisionEvent {
        public final long timestamp;
        public final List<BlockCollision> collisions;
        
        public CollisionEvent(long timestamp, List<BlockCollision> collisions) {
            this.timestamp = timestamp;
            this.collisions = collisions;
        }
    }
    
    /**
     * Snapshot of one logTransformCalculation call. The rotations are kept as their toString()
     * text, so they can be read but not used in calculations.
     */
    public static class TransformDebugInfo {
        public final long timestamp;
        public final Vector3d prevVehiclePos;
        public final Vector3d currVehiclePos;
        public final String prevRotation;
        public final String currRotation;
        public final Vector3d entityWorldPos;
        public final Vector3d entityShipSpace;
        public final Vector3d newPosIdeal;
        public final Vector3d addedMovement;
        
        public TransformDebugInfo(long timestamp, Vector3d prevVehiclePos, Vector3d currVehiclePos,
                                 String prevRotation, String currRotation, Vector3d entityWorldPos,
                                 Vector3d entityShipSpace, Vector3d newPosIdeal, Vector3d addedMovement) {
            this.timestamp = timestamp;
            this.prevVehiclePos = prevVehiclePos;
            this.currVehiclePos = currVehiclePos;
            this.prevRotation = prevRotation;
            this.currRotation = currRotation;
            this.entityWorldPos = entityWorldPos;
            this.entityShipSpace = entityShipSpace;
            this.newPosIdeal = newPosIdeal;
            this.addedMovement = addedMovement;
        }
    }
}
