/*
 * Stores one relationship record per unordered pair of cities, holding a clamped reputation score,
 * war and alliance flags, incident counters and a status. The double-checked singleton owns a map
 * keyed by RelationshipKey, which orders the two UUIDs so that either argument order finds the
 * same record. Raid results, alliances, war and peace create the record on demand, change its
 * fields and set its status. getStatus, getReputation and canTrade only look records up, and they
 * fall back to defaults when none exists. Status follows a fixed priority: war first, then
 * alliance, then reputation thresholds.
 */
package com.fenravan.iv.city;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tracks diplomatic relationships, alliances, and war tensions between cities.
 */
public class CityRelationshipSystem {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(CityRelationshipSystem.class);
    
    // Thread-safe singleton with explicit synchronization
    private static volatile CityRelationshipSystem INSTANCE;
    /**
     * Guards only the creation of the instance in getInstance; the relationship map is a plain
     * HashMap without locking.
     */
    private static final Object LOCK = new Object();
    
    // Relationship lookup: (city1, city2) → RelationshipData
    private final Map<RelationshipKey, CityRelationship> relationships = new HashMap<>();
    
    /**
     * Double-checked locking: after the first creation the volatile read skips the lock. The
     * second null check inside the lock stops two threads that both saw null from creating two
     * instances.
     */
    public static CityRelationshipSystem getInstance() {
        if (INSTANCE == null) {
            synchronized (LOCK) {
                if (INSTANCE == null) {
                    INSTANCE = new CityRelationshipSystem();
                }
            }
        }
        return INSTANCE;
    }
    
    public CityRelationship getOrCreateRelationship(UUID cityA, UUID cityB) {
        RelationshipKey key = new RelationshipKey(cityA, cityB);
        // The record keeps cityA and cityB in the argument order of the call that created it,
        // while the key is ordered, so those fields may be swapped relative to the key.
        return relationships.computeIfAbsent(key, k -> new CityRelationship(cityA, cityB));
    }
    
    /**
     * Update relationship after raid result
     */
    public void updateRelationshipAfterRaid(UUID raidingCity, UUID targetCity, boolean success) {
        // Because the key is unordered, a raid changes the single shared record for the pair;
        // which city raided is kept only in the log.
        CityRelationship rel = getOrCreateRelationship(raidingCity, targetCity);
        
        if (success) {
            // The addition is clamped: 90 plus 25 gives 100.
            rel.addReputation(25);
            rel.incidentsSuccess++;
            LOGGER.info("Relationship {} -> {}: +25 rep (raid success)", raidingCity, targetCity);
        } else {
            rel.addReputation(-10);
            rel.incidentsFailure++;
            LOGGER.info("Relationship {} -> {}: -10 rep (raid failure)", raidingCity, targetCity);
        }
        
        // Recomputes the status from the new reputation unless war or alliance takes precedence;
        // 30 plus 25 gives 55 and turns a neutral pair FRIENDLY.
        rel.updateStatus();
    }
    
    /**
     * Form alliance between cities (requires reputation of at least 50 and no war)
     */
    public boolean formAlliance(UUID cityA, UUID cityB) {
        CityRelationship rel = getOrCreateRelationship(cityA, cityB);
        
        // A reputation of exactly 50 qualifies. At war or below 50 nothing changes and false is
        // returned; on success the status is set directly rather than through updateStatus.
        if (rel.reputation >= 50 && !rel.isAtWar) {
            rel.isAllied = true;
            rel.status = RelationshipStatus.ALLIED;
            LOGGER.info("Alliance formed between {} and {}", cityA, cityB);
            return true;
        }
        
        return false;
    }
    
    /**
     * Declare war (breaks alliance if it exists)
     */
    public boolean declareWar(UUID cityA, UUID cityB) {
        CityRelationship rel = getOrCreateRelationship(cityA, cityB);
        
        // A second declaration while already at war returns false and keeps the original start
        // time.
        if (!rel.isAtWar) {
            rel.isAtWar = true;
            rel.isAllied = false; // Break alliance
            rel.status = RelationshipStatus.AT_WAR;
            // Wall-clock milliseconds; makePeace resets it to 0.
            rel.warStartTime = System.currentTimeMillis();
            LOGGER.info("War declared between {} and {} (alliance ended)", cityA, cityB);
            return true;
        }
        
        return false;
    }
    
    /**
     * Make peace
     */
    public boolean makePeace(UUID cityA, UUID cityB) {
        CityRelationship rel = getOrCreateRelationship(cityA, cityB);
        
        if (rel.isAtWar) {
            rel.isAtWar = false;
            rel.warStartTime = 0;
            // After a war, isAtWar and isAllied are both false, so the status falls back to
            // reputation: 60 gives FRIENDLY, -60 gives HOSTILE, and anything between gives
            // NEUTRAL.
            rel.updateStatus();
            LOGGER.info("Peace made between {} and {}", cityA, cityB);
            return true;
        }
        
        return false;
    }
    
    public RelationshipStatus getStatus(UUID cityA, UUID cityB) {
        // A key is built for the lookup only; nothing is created for an unknown pair.
        CityRelationship rel = relationships.get(new RelationshipKey(cityA, cityB));
        return rel != null ? rel.status : RelationshipStatus.NEUTRAL;
    }
    
    public int getReputation(UUID cityA, UUID cityB) {
        CityRelationship rel = relationships.get(new RelationshipKey(cityA, cityB));
        return rel != null ? rel.reputation : 0;
    }
    
    public boolean canTrade(UUID cityA, UUID cityB) {
        CityRelationship rel = relationships.get(new RelationshipKey(cityA, cityB));
        // No record means no trade. Otherwise trade is allowed unless the pair is at war, with
        // reputation down to -30 still allowed and -31 refused.
        return rel != null && !rel.status.equals(RelationshipStatus.AT_WAR) && rel.reputation >= -30;
    }
    
    // Data classes
    
    private static class RelationshipKey {
        final UUID cityA;
        final UUID cityB;
        
        /**
         * When a equals b the given order is kept. For distinct UUIDs, the one ordered first by
         * UUID.compareTo goes first, so (A,B) and (B,A) build equal keys.
         */
        RelationshipKey(UUID a, UUID b) {
            // Normalize key (smaller UUID first)
            if (a.compareTo(b) <= 0) {
                this.cityA = a;
                this.cityB = b;
            } else {
                this.cityA = b;
                this.cityB = a;
            }
        }
        
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof RelationshipKey)) return false;
            RelationshipKey that = (RelationshipKey) o;
            return cityA.equals(that.cityA) && cityB.equals(that.cityB);
        }
        
        @Override
        public int hashCode() {
            // Hashes the ordered pair, in line with equals.
            return Objects.hash(cityA, cityB);
        }
    }
    
    public static class CityRelationship {
        public final UUID cityA;
        public final UUID cityB;
        
        public int reputation = 0; // clamped to -100..+100
        public RelationshipStatus status = RelationshipStatus.NEUTRAL;
        public boolean isAllied = false;
        public boolean isAtWar = false;
        public int incidentsSuccess = 0;
        public int incidentsFailure = 0;
        public int tradesCompleted = 0;
        public long warStartTime = 0;
        
        public CityRelationship(UUID cityA, UUID cityB) {
            this.cityA = cityA;
            this.cityB = cityB;
        }
        
        public void addReputation(int amount) {
            this.reputation = Math.max(-100, Math.min(100, this.reputation + amount));
        }
        
        public void updateStatus() {
            // The order of the checks is the priority: war overrides alliance, and alliance
            // overrides reputation. The thresholds are inclusive, so 50 gives FRIENDLY and -50
            // gives HOSTILE.
            if (isAtWar) {
                status = RelationshipStatus.AT_WAR;
            } else if (isAllied) {
                status = RelationshipStatus.ALLIED;
            } else if (reputation >= 50) {
                status = RelationshipStatus.FRIENDLY;
            } else if (reputation <= -50) {
                status = RelationshipStatus.HOSTILE;
            } else {
                status = RelationshipStatus.NEUTRAL;
            }
        }
        
        public String getRepresentationString() {
            // Uses the enum name, not its formatted displayName, as in "NEUTRAL (0 rep) 0
            // successes, 0 failures".
            return String.format("%s (%d rep) %d successes, %d failures",
                    status.name(), reputation, incidentsSuccess, incidentsFailure);
        }
    }
    
    public enum RelationshipStatus {
        ALLIED("§aAllied§r"),
        FRIENDLY("§bFriendly§r"),
        NEUTRAL("§7Neutral§r"),
        HOSTILE("§cHostile§r"),
        AT_WAR("§4AT WAR§r");
        
        /**
         * Display text wrapped in the game's section-sign formatting codes, ending with a reset
         * code so that any text after it keeps the default style.
         */
        public final String displayName;
        RelationshipStatus(String displayName) {
            this.displayName = displayName;
        }
    }
}
