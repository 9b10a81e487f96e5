package com.fenravan.iv.logic;

import com.fenravan.iv.citizen.needs.BreakfastGoal;
import com.fenravan.iv.citizen.needs.MorningHygieneGoal;
import com.fenravan.iv.server.ChairReservationManager;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generic resource queue manager for shared resources (e.g., living room, kitchen, stoves).
 */
public class ResourceQueueManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(ResourceQueueManager.class);

    // Queues for resources (e.g., living room, kitchen, stoves)
    private static final Map<BlockPos, LinkedList<UUID>> queues = new ConcurrentHashMap<>();

    // Maps NPC to their currently waiting/using resource
    private static final Map<UUID, BlockPos> npcToResource = new ConcurrentHashMap<>();

    // Maps resource to current user
    private static final Map<BlockPos, UUID> currentUsers = new ConcurrentHashMap<>();

    // Maximum wait time before NPC gives up (in ticks) - e.g., 5 minutes = 6000
    // ticks
    private static final long MAX_WAIT_TICKS = 6000;

    // Tracks when NPCs started waiting
    private static final Map<UUID, Long> waitStartTime = new ConcurrentHashMap<>();

    /**
     * Request access to a resource.
     */
    public static boolean requestAccess(BlockPos resource, UUID npcId, long currentTime) {
        if (resource == null || npcId == null)
            return false;

        // Release any bathroom locks - NPCs should not hold both types of locks
        // simultaneously
        releaseBathroomAll(npcId);

        // If already waiting for or using this resource, keep the position;
        // otherwise release the other resource first
        BlockPos existingResource = npcToResource.get(npcId);
        if (existingResource != null) {
            if (existingResource.equals(resource)) {
                // A repeated request keeps the NPC's queue place and only reports whether it may
                // proceed. The NPC is never queued twice.
                return isFirstInQueue(resource, npcId);
            }
            // Leaving another resource first keeps npcToResource to one entry per NPC. If that NPC
            // was holding the other resource, this also hands it to the next one in its queue.
            releaseAccess(existingResource, npcId);
        }

        // Check if resource is available
        UUID existingUser = currentUsers.putIfAbsent(resource, npcId);
        if (existingUser == null) {
            // Resource is free - grant access immediately
            npcToResource.put(npcId, resource);
            LOGGER.debug("NPC {} erhält sofort Zugang zu Resource {}", npcId, resource);
            return true;
        }

        // Resource is busy - add to queue
        LinkedList<UUID> queue = queues.computeIfAbsent(resource, k -> new LinkedList<>());

        // LinkedList is not thread-safe. Every read or change of a queue locks on the list itself.
        synchronized (queue) {
            // The contains check makes repeated requests idempotent. The wait clock keeps its
            // first value and does not restart.
            if (!queue.contains(npcId)) {
                queue.add(npcId);
                npcToResource.put(npcId, resource);
                // Only queued NPCs get a wait start. Immediate users have none, so
                // cleanupExpiredEntries never evicts a holder.
                waitStartTime.put(npcId, currentTime);
                LOGGER.info("NPC {} reiht sich in Queue für Resource {} ein (Halter={}, Position={})",
                        npcId, resource, existingUser, queue.size());
            }
        }

        return false; // NPC is waiting
    }

    /**
     * Release access to a resource.
     */
    public static void releaseAccess(BlockPos resource, UUID npcId) {
        if (resource == null || npcId == null)
            return;

        // Check if this NPC is the current user
        UUID currentUser = currentUsers.get(resource);
        // Only the holder hands the resource on. Any other caller is just taken out of the queue,
        // so a late or duplicate release cannot steal the lock.
        if (currentUser != null && currentUser.equals(npcId)) {
            currentUsers.remove(resource);
            npcToResource.remove(npcId);
            waitStartTime.remove(npcId);
            LOGGER.debug("NPC {} gibt Resource {} frei", npcId, resource);

            // Grant access to next in queue
            LinkedList<UUID> queue = queues.get(resource);
            if (queue != null) {
                synchronized (queue) {
                    if (!queue.isEmpty()) {
                        // The promoted NPC already has its npcToResource entry from when it
                        // queued, so only the user slot changes. After this it counts as the
                        // current user and stops counting as waiting.
                        UUID nextNpc = queue.poll(); // Take first from queue
                        currentUsers.put(resource, nextNpc);
                        waitStartTime.remove(nextNpc); // No longer waiting
                        LOGGER.debug("NPC {} erhält nun Zugang zu Resource {}", nextNpc, resource);
                    }
                }
            }
            return;
        }

        // Otherwise, remove from queue
        LinkedList<UUID> queue = queues.get(resource);
        if (queue != null) {
            synchronized (queue) {
                if (queue.remove(npcId)) {
                    npcToResource.remove(npcId);
                    waitStartTime.remove(npcId);
                    LOGGER.debug("NPC {} wurde aus Queue für Resource {} entfernt", npcId, resource);
                }
            }
        }
    }

    /**
     * Release all access for this NPC.
     */
    public static void releaseAll(UUID npcId) {
        if (npcId == null)
            return;

        // An NPC is mapped to at most one resource, so one release covers everything.
        BlockPos resource = npcToResource.get(npcId);
        if (resource != null) {
            releaseAccess(resource, npcId);
        }
    }

    /**
     * Check if NPC is first in queue for resource.
     */
    public static boolean isFirstInQueue(BlockPos resource, UUID npcId) {
        if (resource == null || npcId == null)
            return false;

        // If NPC is current user, they're allowed
        UUID currentUser = currentUsers.get(resource);
        if (currentUser != null && currentUser.equals(npcId))
            return true;

        // If resource is free, NPC can take it
        if (currentUser == null) {
            LinkedList<UUID> queue = queues.get(resource);
            if (queue == null)
                return true;
            synchronized (queue) {
                // With no holder, only the queue head, or anyone when the queue is empty, counts
                // as first. This keeps a newcomer from jumping ahead of waiting NPCs.
                return queue.isEmpty() || queue.peekFirst().equals(npcId);
            }
        }

        // Resource is busy and NPC is not current user
        return false;
    }

    /**
     * Get NPC's position in queue (1-based, 0 = current user, -1 = not in any queue)
     */
    public static int getQueuePosition(BlockPos resource, UUID npcId) {
        if (resource == null || npcId == null)
            return -1;

        // Check if NPC is current user
        UUID currentUser = currentUsers.get(resource);
        if (currentUser != null && currentUser.equals(npcId)) {
            return 0; // Is using the resource
        }

        // Check in queue
        LinkedList<UUID> queue = queues.get(resource);
        if (queue == null)
            return -1;

        synchronized (queue) {
            int index = queue.indexOf(npcId);
            // Index 0 is reserved for the holder, so queue places start at 1.
            return index < 0 ? -1 : index + 1; // 1-based position
        }
    }

    /**
     * Check if a resource is currently in use.
     */
    public static boolean isInUse(BlockPos resource) {
        if (resource == null)
            return false;
        return currentUsers.containsKey(resource);
    }

    /**
     * Get queue size for a resource.
     */
    public static int getQueueSize(BlockPos resource) {
        if (resource == null)
            return 0;
        LinkedList<UUID> queue = queues.get(resource);
        if (queue == null)
            return 0;
        synchronized (queue) {
            return queue.size();
        }
    }

    /**
     * Get current user of a resource.
     */
    public static UUID getCurrentUser(BlockPos resource) {
        if (resource == null)
            return null;
        return currentUsers.get(resource);
    }

    /**
     * Check if NPC is waiting (in queue but not current user)
     */
    public static boolean isWaiting(UUID npcId) {
        if (npcId == null)
            return false;

        BlockPos resource = npcToResource.get(npcId);
        if (resource == null)
            return false;

        UUID currentUser = currentUsers.get(resource);
        // An NPC mapped to a resource with no holder still counts as waiting.
        return currentUser == null || !currentUser.equals(npcId);
    }

    /**
     * Get the resource an NPC is waiting for.
     */
    public static BlockPos getWaitingResource(UUID npcId) {
        return npcToResource.get(npcId);
    }

    private static long lastGlobalResetDay = -1;

    /**
     * Global night reset for all shared synchronization points.
     */
    public static void globalNightReset(ServerLevel level) {
        // There are 24000 ticks per in-game day. The reset runs at most once per day number,
        // however often it is called during that night.
        long currentDay = level.getDayTime() / 24000;
        if (currentDay != lastGlobalResetDay) {
            LOGGER.info("[GLOBAL-RESET] Performing night reset for day {}...", currentDay);

            // Clear specialized sync managers
            BreakfastGoal.clearFloorSync();
            MorningHygieneGoal.clearMusicState();

            lastGlobalResetDay = currentDay;
        }
    }

    /**
     * Clear all queues and locks. Safety Point for game stability.
     */
    public static void clearAllQueues() {
        LOGGER.info("ResourceQueueManager: Globaler Reset aller Warteschlangen gestartet...");

        // Clear general queues
        synchronized (queues) {
            queues.clear();
        }
        npcToResource.clear();
        currentUsers.clear();
        waitStartTime.clear();

        // Clear bathroom locks
        bathroomUsers.clear();
        npcToBathroom.clear();
        synchronized (bathroomQueues) {
            bathroomQueues.clear();
        }
        bathroomUsageStartTime.clear();

        // Clear specialized sync managers
        BreakfastGoal.clearFloorSync();
        MorningHygieneGoal.clearMusicState();

        // Clear chair reservations (seating in General Area)
        ChairReservationManager.clearAll();

        LOGGER.info("ResourceQueueManager: Alle Warteschlangen und Ressourcen wurden (Safety Point) geleert.");
    }

    /**
     * Cleanup expired entries (call this periodically)
     */
    public static void cleanupExpiredEntries(long currentTime) {
        List<UUID> toRemove = new ArrayList<>();

        // Expired IDs are collected first and released afterwards, because releasing changes
        // waitStartTime during the loop.
        for (UUID npcId : waitStartTime.keySet()) {
            Long startTime = waitStartTime.get(npcId);
            if (startTime != null) {
                long waitTime = currentTime - startTime;
                // Check for overflow or excessive wait
                if (waitTime > MAX_WAIT_TICKS || waitTime < 0) {
                    toRemove.add(npcId);
                }
            }
        }

        for (UUID npcId : toRemove) {
            LOGGER.warn("NPC {} hat zu lange gewartet - wird aus Queue entfernt", npcId);
            // releaseAll goes through npcToResource. An NPC whose entry is already gone keeps its
            // stale wait time until a reset.
            releaseAll(npcId);
        }
    }

    /**
     * Reset all queues and state.
     */
    public static void reset() {
        // Unlike clearAllQueues, this leaves chair reservations in place.
        queues.clear();
        npcToResource.clear();
        currentUsers.clear();
        waitStartTime.clear();
        bathroomUsers.clear();
        npcToBathroom.clear();
        bathroomQueues.clear();
        bathroomUsageStartTime.clear();

        // Reset specialized sync managers
        BreakfastGoal.clearFloorSync();
        MorningHygieneGoal.clearMusicState();

        LOGGER.info("ResourceQueueManager zurückgesetzt");
    }

    /**
     * Get debug info about all queues.
     */
    public static String getDebugInfo() {
        StringBuilder sb = new StringBuilder();
        sb.append("=== ResourceQueueManager Debug ===\n");
        sb.append("Active Resources (Generic): ").append(currentUsers.size()).append("\n");

        for (Map.Entry<BlockPos, UUID> entry : currentUsers.entrySet()) {
            BlockPos pos = entry.getKey();
            sb.append("  Resource ").append(pos).append(": User=").append(entry.getValue());
            LinkedList<UUID> queue = queues.get(pos);
            if (queue != null && !queue.isEmpty()) {
                sb.append(", Queue=").append(queue.size()).append(" (");
                for (UUID id : queue)
                    sb.append(id.toString().substring(0, 8)).append(",");
                sb.append(")");
            }
            sb.append("\n");
        }

        sb.append("Active Bathroom Locks: ").append(bathroomUsers.size()).append("\n");
        for (Map.Entry<BlockPos, UUID> entry : bathroomUsers.entrySet()) {
            BlockPos key = entry.getKey();
            sb.append("  Bathroom ").append(key).append(": User=").append(entry.getValue());
            Long startTime = bathroomUsageStartTime.get(key);
            if (startTime != null) {
                sb.append(" (Start=").append(startTime).append(")");
            }
            LinkedList<UUID> queue = bathroomQueues.get(key);
            if (queue != null && !queue.isEmpty()) {
                sb.append(", Queue=").append(queue.size()).append(" (");
                for (UUID id : queue)
                    sb.append(id.toString().substring(0, 8)).append(",");
                sb.append(")");
            }
            sb.append("\n");
        }

        sb.append("NPC to Bathroom Map size: ").append(npcToBathroom.size()).append("\n");
        return sb.toString();
    }

    // ============================================
    // BATHROOM-SPECIFIC QUEUE SYSTEM
    // ============================================

    // Bathroom queues: bathroomKey -> queue of waiting NPCs
    private static final Map<BlockPos, UUID> bathroomUsers = new ConcurrentHashMap<>(); // bathroomKey -> current user
                                                                                        // NPC
    private static final Map<UUID, BlockPos> npcToBathroom = new ConcurrentHashMap<>(); // NPC -> bathroomKey they're
                                                                                        // waiting for or using
    private static final Map<BlockPos, LinkedList<UUID>> bathroomQueues = new ConcurrentHashMap<>(); // bathroomKey ->
                                                                                                      // queue

    // Track when bathroom usage started (for timeout detection)
    private static final Map<BlockPos, Long> bathroomUsageStartTime = new ConcurrentHashMap<>();

    /**
     * Request exclusive access to the bathroom at the given home.
     * 
     * @param homePos     The home block position
     * @param npcId       The NPC's unique ID
     * @param currentTime The current game time (for timeout tracking)
     * @return true if access granted immediately, false if queued
     */
    public static boolean requestBathroomAccess(BlockPos homePos, UUID npcId, long currentTime) {
        if (homePos == null || npcId == null) {
            LOGGER.warn("[BATHROOM-QUEUE] requestBathroomAccess called with null (homePos={}, npcId={})", homePos, npcId);
            return false;
        }

        String npcShort = npcId.toString().substring(0, 8);
        LOGGER.debug("[BATHROOM-QUEUE] NPC {} requesting bathroom access at home {} (gameTime={})",
                npcShort, homePos, currentTime);

        // First, release any other resources this NPC might be holding
        // This prevents deadlocks when NPCs switch activities
        releaseAll(npcId);

        // Check for timeout - if current user has been using for too long, force
        // release
        UUID currentUser = bathroomUsers.get(homePos);
        if (currentUser != null && !currentUser.equals(npcId)) {
            Long startTime = bathroomUsageStartTime.get(homePos);
            if (startTime != null) {
                long elapsed = currentTime - startTime;
                // 2400 ticks = 2 minutes of game time - reasonable max for bathroom usage
                if (elapsed > 2400 || elapsed < 0) {
                    LOGGER.warn(
                            "[BATHROOM-QUEUE] TIMEOUT! Current user {} held bathroom at {} for {} ticks (>2400), forcing release",
                            currentUser.toString().substring(0, 8), homePos, elapsed);
                    // This may promote the head of the queue, so the putIfAbsent below can still
                    // fail for this NPC even after the holder was evicted.
                    releaseBathroomAccess(homePos, currentUser);
                }
            } else {
                // No start time recorded - record it now
                bathroomUsageStartTime.put(homePos, currentTime);
            }
        } else if (currentUser != null && currentUser.equals(npcId)) {
            // CurrentUser recording - ensure start time is set
            bathroomUsageStartTime.putIfAbsent(homePos, currentTime);
        }

        // Clean up if this NPC was previously in a different bathroom
        BlockPos existingBathroom = npcToBathroom.get(npcId);
        // Calls during the same request may leave npcToBathroom pointing at a key where the NPC is
        // neither the user nor queued. That entry is dropped so a fresh acquire can follow.
        if (existingBathroom != null) {
            if (existingBathroom.equals(homePos)) {
                // Already requesting/using this bathroom
                if (isBathroomUser(homePos, npcId)) {
                    LOGGER.debug("[BATHROOM-QUEUE] NPC {} is current bathroom user at {}", npcShort, homePos);
                    return true;
                } else {
                    // Check if really in queue
                    LinkedList<UUID> q = bathroomQueues.get(homePos);
                    // The contains check runs without locking the queue, so it can briefly read an
                    // outdated state.
                    if (q != null && q.contains(npcId)) {
                        LOGGER.debug("[BATHROOM-QUEUE] NPC {} is in queue for bathroom at {}", npcShort, homePos);
                        return false;
                    } else {
                        // STALE ENTRY DETECTED: In npcToBathroom but not in user or queue
                        LOGGER.warn(
                                "[BATHROOM-QUEUE] NPC {} has STALE npcToBathroom entry for {}, cleaning up and retrying acquire",
                                npcShort, homePos);
                        npcToBathroom.remove(npcId);
                        // Continue to attempt fresh acquisition below
                    }
                }
            } else {
                LOGGER.debug("[BATHROOM-QUEUE] NPC {} was in different bathroom {}, releasing first", npcShort,
                        existingBathroom);
                // Leaving the old key first keeps npcToBathroom to one key per NPC. If the NPC
                // held that key, the old queue is promoted.
                releaseBathroomAccess(existingBathroom, npcId);
            }
        }

        // Check if bathroom is available
        UUID existingUser = bathroomUsers.putIfAbsent(homePos, npcId);
        if (existingUser == null) {
            // Got exclusive access immediately!
            npcToBathroom.put(npcId, homePos);
            bathroomUsageStartTime.put(homePos, currentTime);
            LOGGER.info("[BATHROOM-QUEUE] NPC {} GOT IMMEDIATE BATHROOM ACCESS at home {}", npcShort, homePos);
            return true;
        }

        // Bathroom is occupied - add to queue
        LinkedList<UUID> queue = bathroomQueues.computeIfAbsent(homePos, k -> new LinkedList<>());
        synchronized (queue) {
            // A repeat request does not add a second entry. The NPC keeps its original queue
            // place.
            if (!queue.contains(npcId)) {
                queue.add(npcId);
                npcToBathroom.put(npcId, homePos);
                LOGGER.info("[BATHROOM-QUEUE] NPC {} QUEUED for bathroom at {} (currentUser={}, queuePos={})",
                        npcShort, homePos, existingUser.toString().substring(0, 8), queue.size());
            }
        }
        return false;
    }

    /**
     * Release bathroom access and allow next in queue to proceed.
     */
    public static void releaseBathroomAccess(BlockPos homePos, UUID npcId) {
        if (homePos == null || npcId == null) {
            LOGGER.warn("[BATHROOM-QUEUE] releaseBathroomAccess called with null (homePos={}, npcId={})", homePos,
                    npcId);
            return;
        }

        String npcShort = npcId.toString().substring(0, 8);

        // Check if this NPC is the current bathroom user
        UUID currentUser = bathroomUsers.get(homePos);
        // As with generic resources, only the holder releases and promotes. Other callers only
        // leave the queue.
        if (currentUser != null && currentUser.equals(npcId)) {
            bathroomUsers.remove(homePos);
            npcToBathroom.remove(npcId);
            bathroomUsageStartTime.remove(homePos); // Clear timeout tracking
            LOGGER.info("[BATHROOM-QUEUE] NPC {} RELEASED bathroom at home {}", npcShort, homePos);

            // Grant access to next in queue
            LinkedList<UUID> queue = bathroomQueues.get(homePos);
            if (queue != null) {
                synchronized (queue) {
                    if (!queue.isEmpty()) {
                        // The promoted NPC keeps the npcToBathroom entry it got when it queued, so
                        // it is both the recorded user and mapped to this key.
                        UUID nextNpc = queue.poll();
                        bathroomUsers.put(homePos, nextNpc);
                        // Note: start time will be set when they actually acquire access
                        bathroomUsageStartTime.remove(homePos); // Will be set on next acquire call
                        LOGGER.info("[BATHROOM-QUEUE] NPC {} PROMOTED from queue, now has bathroom access at {}",
                                nextNpc.toString().substring(0, 8), homePos);
                    } else {
                        LOGGER.debug("[BATHROOM-QUEUE] No one in queue for bathroom at {}", homePos);
                    }
                }
            }
            return;
        }

        // NPC is not in use, just remove from queue if present
        LinkedList<UUID> queue = bathroomQueues.get(homePos);
        if (queue != null) {
            synchronized (queue) {
                if (queue.remove(npcId)) {
                    npcToBathroom.remove(npcId);
                    LOGGER.info("[BATHROOM-QUEUE] NPC {} REMOVED from waiting queue for bathroom at {}", npcShort,
                            homePos);
                } else {
                    LOGGER.debug("[BATHROOM-QUEUE] NPC {} was not in queue for bathroom at {} (already released?)",
                            npcShort, homePos);
                }
            }
        } else {
            LOGGER.debug("[BATHROOM-QUEUE] NPC {} release called but not currentUser and no queue at {}", npcShort,
                    homePos);
        }
    }

    /**
     * Check if an NPC has exclusive bathroom access.
     */
    public static boolean isBathroomUser(BlockPos homePos, UUID npcId) {
        if (homePos == null || npcId == null)
            return false;
        UUID currentUser = bathroomUsers.get(homePos);
        return currentUser != null && currentUser.equals(npcId);
    }

    /**
     * Get current bathroom user for debug/status
     */
    public static UUID getBathroomCurrentUser(BlockPos bathroomKey) {
        if (bathroomKey == null)
            return null;
        return bathroomUsers.get(bathroomKey);
    }

    /**
     * Get queue position for NPC at this bathroom (1-based, 0=active user, -1=not
     * waiting)
     */
    public static int getBathroomQueuePosition(BlockPos homePos, UUID npcId) {
        if (homePos == null || npcId == null)
            return -1;

        // Check if NPC is current user
        UUID currentUser = bathroomUsers.get(homePos);
        if (currentUser != null && currentUser.equals(npcId)) {
            return 0; // Is using the bathroom
        }

        // Check in queue
        LinkedList<UUID> queue = bathroomQueues.get(homePos);
        if (queue == null)
            return -1;

        synchronized (queue) {
            int index = queue.indexOf(npcId);
            // Same 0 for the holder, 1-based for waiters, and -1 for unknown as in the generic
            // queue.
            return index < 0 ? -1 : index + 1; // 1-based position
        }
    }

    /**
     * Check if a bathroom is currently in use at this home.
     */
    public static boolean isBathroomInUse(BlockPos homePos) {
        if (homePos == null)
            return false;
        return bathroomUsers.containsKey(homePos);
    }

    /**
     * Build a floor-scoped bathroom key by offsetting the home position.
     * This ensures different floors never conflict on the same bathroom.
     * 
     * @param homePos    The base home position (bathroom anchor)
     * @param floorIndex The floor index (0=ground, 1=floor 1, etc.)
     * @return A BlockPos offset by floor to ensure uniqueness
     */
    public static BlockPos bathroomKey(BlockPos homePos, int floorIndex) {
        // A null home gives a null key. The floor overloads treat this as a reason to do nothing.
        if (homePos == null)
            return null;
        // If floorIndex <= 0, return homePos as-is
        if (floorIndex <= 0)
            return homePos;
        // Offset home Y by floorIndex * 1000 to create a unique key per floor
        return homePos.offset(0, 1000 * floorIndex, 0);
    }

    /**
     * Request bathroom access with explicit floor index.
     * Uses a floor-scoped key to prevent cross-floor deadlocks.
     */
    public static boolean requestBathroomAccess(BlockPos homePos, int floorIndex, UUID npcId, long currentTime) {
        // Same flow as the home-only overload, but on the floor-scoped key, so NPCs on different
        // floors never wait for each other.
        BlockPos key = bathroomKey(homePos, floorIndex);
        if (key == null || npcId == null) {
            LOGGER.warn("[BATHROOM-QUEUE] requestBathroomAccess(floor) called with null (home={}, floor={}, npcId={})",
                    homePos, floorIndex, npcId);
            return false;
        }
        String npcShort = npcId.toString().substring(0, 8);

        // First, release any other resources this NPC might be holding
        releaseAll(npcId);

        // Check for timeout
        UUID currentUser = bathroomUsers.get(key);
        if (currentUser != null && !currentUser.equals(npcId)) {
            Long startTime = bathroomUsageStartTime.get(key);
            if (startTime != null) {
                long elapsed = currentTime - startTime;
                // 2400 ticks = 2 minutes of game time - reasonable max for bathroom usage
                if (elapsed > 2400 || elapsed < 0) {
                    LOGGER.warn(
                            "[BATHROOM-QUEUE] TIMEOUT! User {} held bathroom (home={}, floor={}) for {} ticks (>2400), forcing release",
                            currentUser.toString().substring(0, 8), homePos, floorIndex, elapsed);
                    releaseBathroomAccess(key, currentUser);
                }
            } else {
                bathroomUsageStartTime.put(key, currentTime);
            }
        } else if (currentUser != null && currentUser.equals(npcId)) {
            bathroomUsageStartTime.putIfAbsent(key, currentTime);
        }

        // Clean up if this NPC was previously in a different bathroom key
        BlockPos existingBathroom = npcToBathroom.get(npcId);
        if (existingBathroom != null) {
            if (existingBathroom.equals(key)) {
                if (isBathroomUser(key, npcId)) {
                    return true; // Already using
                } else {
                    LinkedList<UUID> q = bathroomQueues.get(key);
                    if (q != null && q.contains(npcId)) {
                        return false; // Already queued
                    }
                    // Stale entry
                    LOGGER.warn(
                            "[BATHROOM-QUEUE] NPC {} has STALE npcToBathroom entry for (home={}, floor={}), cleaning up and retrying acquire",
                            npcShort, homePos, floorIndex);
                    npcToBathroom.remove(npcId);
                }
            } else {
                LOGGER.debug("[BATHROOM-QUEUE] NPC {} was in different bathroom key {}, releasing", npcShort,
                        existingBathroom);
                releaseBathroomAccess(existingBathroom, npcId);
            }
        }

        // Try to acquire
        UUID existingUser = bathroomUsers.putIfAbsent(key, npcId);
        if (existingUser == null) {
            npcToBathroom.put(npcId, key);
            bathroomUsageStartTime.put(key, currentTime);
            LOGGER.info("[BATHROOM-QUEUE] NPC {} GOT IMMEDIATE BATHROOM ACCESS (home={}, floor={})", npcShort, homePos,
                    floorIndex);
            return true;
        }

        // Failed - add to queue
        LinkedList<UUID> queue = bathroomQueues.computeIfAbsent(key, k -> new LinkedList<>());
        synchronized (queue) {
            if (!queue.contains(npcId)) {
                queue.add(npcId);
                npcToBathroom.put(npcId, key);
                LOGGER.info(
                        "[BATHROOM-QUEUE] NPC {} QUEUED for bathroom (home={}, floor={}, currentUser={}, queuePos={})",
                        npcShort, homePos, floorIndex, existingUser.toString().substring(0, 8), queue.size());
            }
        }
        return false;
    }

    /**
     * Release bathroom access with explicit floor index.
     */
    public static void releaseBathroomAccess(BlockPos homePos, int floorIndex, UUID npcId) {
        BlockPos key = bathroomKey(homePos, floorIndex);
        if (key == null) {
            LOGGER.warn("[BATHROOM-QUEUE] releaseBathroomAccess(floor) got null key (home={}, floor={})", homePos,
                    floorIndex);
            return;
        }
        LOGGER.debug("[BATHROOM-QUEUE] NPC {} releasing bathroom (home={}, floor={})",
                npcId != null ? npcId.toString().substring(0, 8) : "null", homePos, floorIndex);
        // The null npcId check happens inside the key-based release, which logs and returns.
        releaseBathroomAccess(key, npcId);
    }

    /**
     * Check if NPC is bathroom user with explicit floor index.
     */
    public static boolean isBathroomUser(BlockPos homePos, int floorIndex, UUID npcId) {
        BlockPos key = bathroomKey(homePos, floorIndex);
        if (key == null)
            return false;
        return isBathroomUser(key, npcId);
    }

    /**
     * Check if bathroom is in use with explicit floor index.
     */
    public static boolean isBathroomInUse(BlockPos homePos, int floorIndex) {
        BlockPos key = bathroomKey(homePos, floorIndex);
        if (key == null)
            return false;
        return isBathroomInUse(key);
    }

    /**
     * Force-release ALL bathroom locks for an NPC (called during cleanup/reset).
     */
    public static void releaseBathroomAll(UUID npcId) {
        if (npcId == null)
            return;

        BlockPos key = npcToBathroom.get(npcId);
        // An NPC is mapped to at most one bathroom key, so one release covers everything it holds
        // or waits for.
        if (key != null) {
            releaseBathroomAccess(key, npcId);
        }
    }

    /**
     * Clear all bathroom locks for a home (called during night reset).
     */
    public static void clearBathroomLocksForHome(BlockPos homePos) {
        if (homePos == null)
            return;

        int clearedCount = 0;

        // Clear bathroom keys for floors 0-5
        for (int floor = 0; floor <= 5; floor++) {
            BlockPos key = bathroomKey(homePos, floor);
            if (key != null) {
                // Removing the user here promotes nobody. The queue for the same key is dropped
                // right after, so the home ends up empty.
                UUID user = bathroomUsers.remove(key);
                if (user != null) {
                    npcToBathroom.remove(user);
                    bathroomUsageStartTime.remove(key); // Clear timeout tracking
                    clearedCount++;
                    LOGGER.debug(
                            "[BATHROOM-QUEUE] Cleared bathroom lock for home {} floor {} (user was {})",
                            homePos, floor, user.toString().substring(0, 8));
                }
                // The whole queue is removed from the map, and every waiting NPC loses its
                // npcToBathroom entry. The next request from any of them starts fresh.
                LinkedList<UUID> queue = bathroomQueues.remove(key);
                if (queue != null && !queue.isEmpty()) {
                    for (UUID queued : queue) {
                        npcToBathroom.remove(queued);
                    }
                    // The count adds up holders and queued NPCs together, so the log is not a
                    // count of locks alone.
                    clearedCount += queue.size();
                    LOGGER.debug("[BATHROOM-QUEUE] Cleared {} queued NPCs for home {} floor {}",
                            queue.size(), homePos, floor);
                }
            }
        }

        if (clearedCount > 0) {
            LOGGER.info("[BATHROOM-QUEUE] Night reset: cleared {} bathroom locks/queues for home at {}", clearedCount,
                    homePos);
        }
    }
}
