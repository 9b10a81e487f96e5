/*
 * Keeps refugees' asylum requests to cities, with one RefugeeSystem per ServerLevel obtained
 * through getInstance. createRefugeeRequest stores a pending RefugeeRequest keyed by refugee id
 * and marks it spawned. grantAsylum or denyAsylum later removes that request and runs a fixed
 * sequence of follow-up steps. Most of those steps only write log lines. The denial path also
 * lowers a reputation in CityRelationshipSystem and submits a town reputation event through
 * TownReputationMarketBridgeV62. getPendingRequestCount sees a request only until one of the two
 * decisions is made.
 */
package com.fenravan.iv.war;

import com.google.gson.JsonObject;
import com.fenravan.iv.city.CityPopulationSystem;
import com.fenravan.iv.city.CityRelationshipSystem;
import com.fenravan.iv.globalmarket.v62.TownReputationMarketBridgeV62;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Legacy war refugee/asylum system.
 */
public class RefugeeSystem {

    private static final Logger LOGGER = LoggerFactory.getLogger(RefugeeSystem.class);

    // System tuning
    private static final int REFUGEE_HOUSING_COST = 10; // basic housing allocation
    private static final int REFUGEE_STARTING_HEALTH = 20;
    private static final int HOUSING_SEARCH_RADIUS = 30;

    /**
     * computeIfAbsent creates the instance the first time a level asks, and every later call with
     * that level returns the same one.
     */
    private static final Map<ServerLevel, RefugeeSystem> INSTANCES = new HashMap<>();

    private final ServerLevel level;
    /**
     * Keyed by refugee id, so a second request for the same refugee replaces the first, even for
     * another city. Grant and deny remove the entry.
     */
    private final Map<UUID, RefugeeRequest> pendingRequests = new HashMap<>();

    private RefugeeSystem(ServerLevel level) {
        this.level = level;
    }

    public static RefugeeSystem getInstance(ServerLevel level) {
        return INSTANCES.computeIfAbsent(level, RefugeeSystem::new);
    }

    /**
     * Create and spawn a refugee request to a city
     */
    public void createRefugeeRequest(UUID refugeeId, UUID targetCityId, String refugeeName) {
        RefugeeRequest request = new RefugeeRequest(refugeeId, targetCityId, refugeeName);
        // Stored before the notification and spawn steps, so the request is already pending while
        // they run.
        pendingRequests.put(refugeeId, request);

        LOGGER.info("Refugee {} requesting asylum at city {}", refugeeName, targetCityId);

        // Log the asylum request notification
        sendAsylumRequestPacket(request);

        // Mark the refugee as spawned
        spawnRefugeeEntity(request);
    }

    /**
     * Log an asylum request notification for the target city
     */
    private void sendAsylumRequestPacket(RefugeeRequest request) {
        // The § sequences are Minecraft text formatting codes; here the message goes only to the
        // server log.
        String message = String.format("§e🏘️ ASYLUM REQUEST | Refugee %s is requesting entry to your city",
            request.refugeeName);
        LOGGER.info("Asylum request notification: {}", message);
    }

    /**
     * Assign an entity id to the refugee and mark it as spawned
     */
    private void spawnRefugeeEntity(RefugeeRequest request) {
        try {
            // The entity id is a fresh random UUID, not tied to any entity in the world;
            // removeRefugeeEntity later only logs it.
            request.refugeeEntityId = UUID.randomUUID();
            request.spawned = true;

            LOGGER.info("Refugee {} spawned and awaiting asylum decision at city {}",
                request.refugeeName, request.targetCityId);
        } catch (Exception e) {
            LOGGER.error("Failed to spawn refugee entity for {}", request.refugeeName, e);
        }
    }

    /**
     * Grant asylum to a refugee (converts them to citizen)
     */
    public void grantAsylum(UUID refugeeId, UUID cityId, UUID playerId) {
        // Removing first means only one decision acts on a request. A repeated grant, or a deny
        // after a grant, finds nothing and only logs a warning.
        RefugeeRequest request = pendingRequests.remove(refugeeId);
        if (request != null) {
            LOGGER.info("Asylum granted to refugee {} by player {}", refugeeId, playerId);

            // Convert refugee to citizen
            convertRefugeeToCitizen(request, cityId, playerId);

            // Add to city population
            addRefugeeToCityPopulation(request, cityId);

            // Assign housing
            assignHousingForRefugee(request, cityId, playerId);

            // Runs last, after conversion, population and housing; each of those steps except
            // conversion catches its own exceptions, so a failure there does not stop this
            // message.
            sendAsylumGrantedMessage(request, cityId, playerId);
        } else {
            LOGGER.warn("Refugee {} not found in pending requests", refugeeId);
        }
    }

    /**
     * Convert refugee to citizen (currently only logged)
     */
    private void convertRefugeeToCitizen(RefugeeRequest request, UUID cityId, UUID playerId) {
        LOGGER.info("Refugee {} converted to citizen of city {}", request.refugeeName, cityId);
    }

    /**
     * Add refugee to city population stats (currently only logged)
     */
    private void addRefugeeToCityPopulation(RefugeeRequest request, UUID cityId) {
        try {
            // Failures from the population system are caught and logged, so the grant still goes
            // on to housing and the message.
            var popSystem = CityPopulationSystem.getInstance();
            var stats = popSystem.getPopulationStats(cityId);

            // Null stats skip the log; in either case the city's population is not changed here.
            if (stats != null) {
                LOGGER.info("Refugee {} added to city {} population", request.refugeeName, cityId);
            }
        } catch (Exception e) {
            LOGGER.error("Failed to add refugee to population", e);
        }
    }

    /**
     * Assign housing to refugee in the city (currently only logged)
     */
    private void assignHousingForRefugee(RefugeeRequest request, UUID cityId, UUID playerId) {
        try {
            LOGGER.info("Housing assigned for refugee {} in city {}", request.refugeeName, cityId);
        } catch (Exception e) {
            LOGGER.error("Failed to assign housing for refugee", e);
        }
    }

    /**
     * Log asylum granted message
     */
    private void sendAsylumGrantedMessage(RefugeeRequest request, UUID cityId, UUID playerId) {
        String message = String.format("§a✓ ASYLUM GRANTED! Refugee %s has been integrated into your city",
            request.refugeeName);
        LOGGER.info(message);
    }

    /**
     * Deny asylum to a refugee (they leave the area)
     */
    public void denyAsylum(UUID refugeeId, UUID playerId) {
        // The same removal rule as grantAsylum applies, so a refugee who was already granted
        // asylum cannot be denied.
        RefugeeRequest request = pendingRequests.remove(refugeeId);
        if (request != null) {
            LOGGER.info("Asylum denied to refugee {} by player {}", refugeeId, playerId);

            // Remove refugee entity from world
            removeRefugeeEntity(request);

            // Update city relationship
            updateRelationshipsAfterDenial(request, playerId);

            // The metadata tags the event with the refugee id, the player id and a legacy flag.
            JsonObject metadata = new JsonObject();
            metadata.addProperty("refugeeId", refugeeId.toString());
            metadata.addProperty("playerId", playerId.toString());
            metadata.addProperty("legacyWarRefugeeSystem", true);
            // Sent after the relationship change and before the denied message. It passes the
            // target city, null for the next argument and the values -20.0 and 4.0 with the
            // description text.
            TownReputationMarketBridgeV62.submitCityEvent(
                    level,
                    playerId,
                    "ASYLUM_DENIED_LEGACY",
                    request.targetCityId,
                    null,
                    -20.0D,
                    4.0D,
                    "Legacy war refugee asylum denial reduced town reputation",
                    metadata
            );

            sendAsylumDeniedMessage(request, playerId);
        } else {
            LOGGER.warn("Refugee {} not found in pending requests", refugeeId);
        }
    }

    /**
     * Remove refugee entity from world (currently only logged)
     */
    private void removeRefugeeEntity(RefugeeRequest request) {
        // The id is null only if spawnRefugeeEntity failed before assigning it.
        if (request.refugeeEntityId != null) {
            LOGGER.info("Refugee entity {} removed from world", request.refugeeEntityId);
        }
    }

    /**
     * Update city relationships after asylum denial
     */
    private void updateRelationshipsAfterDenial(RefugeeRequest request, UUID playerId) {
        try {
            // Exceptions are caught and logged, so the denial still goes on to the reputation
            // event and the message.
            CityRelationshipSystem relationshipSystem = CityRelationshipSystem.getInstance();
            // Adds -20 to the reputation of the relationship record that getOrCreateRelationship
            // returns for the request's target city.
            CityRelationshipSystem.CityRelationship rel =
                relationshipSystem.getOrCreateRelationship(request.targetCityId, request.targetCityId);

            // Denying asylum is moderately negative
            rel.addReputation(-20);

            LOGGER.info("Relationships updated after asylum denial");
        } catch (Exception e) {
            LOGGER.error("Failed to update relationships", e);
        }
    }

    /**
     * Log asylum denied message
     */
    private void sendAsylumDeniedMessage(RefugeeRequest request, UUID playerId) {
        String message = String.format("§c✗ ASYLUM DENIED | Refugee %s has left the area",
            request.refugeeName);
        LOGGER.info(message);
    }

    /**
     * Get pending refugee requests count for a city
     */
    public int getPendingRequestCount(UUID cityId) {
        // Scans every pending request and returns 0 when none targets the city.
        return (int) pendingRequests.values().stream()
            .filter(r -> r.targetCityId.equals(cityId))
            .count();
    }

    /**
     * Refugee request record
     */
    public static class RefugeeRequest {
        public final UUID refugeeId;
        public final UUID targetCityId;
        public final String refugeeName;
        /**
         * Wall-clock milliseconds at construction; getRequestAgeTicks measures age from it.
         */
        public final long requestTime;
        public UUID refugeeEntityId = null;
        public boolean spawned = false;
        public String status = "PENDING";
        public boolean accepted = false;

        public RefugeeRequest(UUID refugeeId, UUID targetCityId, String refugeeName) {
            this.refugeeId = refugeeId;
            this.targetCityId = targetCityId;
            this.refugeeName = refugeeName;
            this.requestTime = System.currentTimeMillis();
        }

        public long getRequestAgeTicks() {
            // Converts milliseconds to ticks at 50 ms per tick, with integer division dropping any
            // partial tick. For example, 1500 ms gives 30 ticks and 149 ms gives 2.
            return (System.currentTimeMillis() - requestTime) / 50; // 20 ticks per second
        }

        public String getStatusString() {
            // The age is recomputed from the clock on each call, so two calls can give different
            // strings.
            return String.format("Refugee %s | Status: %s | Spawned: %s | Age: %d ticks",
                refugeeName, status, spawned, getRequestAgeTicks());
        }
    }
}
