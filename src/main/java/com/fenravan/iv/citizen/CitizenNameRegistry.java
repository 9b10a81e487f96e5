package com.fenravan.iv.citizen;

import com.fenravan.iv.diplomacy.AllianceManager;
import com.fenravan.iv.diplomacy.DiplomacyManager;
import com.fenravan.iv.economy.JobCostSystem;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registry for tracking citizen names and preventing duplicates.
 * Ensures all citizen names are unique across the game.
 *
 * Also stores alliance, job and owner per citizen.
 *
 * FEATURES:
 * - Unique name validation
 * - Citizen name tracking
 * - Name collision prevention
 * - Alliance association
 * - Job tracking
 * - Daily cost calculation
 */
public class CitizenNameRegistry {

    private static final Logger LOGGER = LoggerFactory.getLogger(CitizenNameRegistry.class);

    // Singleton instance
    private static class InstanceHolder {
        /**
         * Holder idiom: the instance is built lazily on first getInstance call, and class
         * initialisation makes that creation happen once across threads.
         */
        private static final CitizenNameRegistry INSTANCE = new CitizenNameRegistry();
    }

    // Registry of all citizen names by entity ID
    private final Map<Integer, String> entityIdToName = new ConcurrentHashMap<>();

    // Registry of all citizen entity IDs by name (reverse lookup)
    private final Map<String, Integer> nameToEntityId = new ConcurrentHashMap<>();

    // Set of all registered names for quick uniqueness checks
    private final Set<String> usedNames = ConcurrentHashMap.newKeySet();

    /**
     * Citizen's alliance membership (entity ID → alliance UUID)
     */
    private final Map<Integer, UUID> entityIdToAlliance = new ConcurrentHashMap<>();

    /**
     * Citizen's job (entity ID → job name)
     */
    private final Map<Integer, String> entityIdToJob = new ConcurrentHashMap<>();

    /**
     * Citizen's owner (entity ID → player UUID)
     * Tracks which player owns each citizen.
     */
    private final Map<Integer, UUID> entityIdToOwner = new ConcurrentHashMap<>();

    // Reserved names that cannot be used
    private static final Set<String> RESERVED_NAMES = Set.of(
        "Admin", "Moderator", "System", "Unknown", "None", "Default"
    );

    /**
     * Default job name for new citizens
     */
    private static final String DEFAULT_JOB = "Citizen";

    /**
     * Blocks outside construction so all callers share one set of maps.
     */
    private CitizenNameRegistry() {
        // Private constructor for singleton
    }

    /**
     * Get the singleton instance
     * @return The global CitizenNameRegistry
     */
    public static CitizenNameRegistry getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Register a citizen with a name
     * @param entityId The citizen's entity ID
     * @param name The citizen's name
     * @return true if registered successfully, false if name is taken or invalid
     */
    public boolean registerCitizen(int entityId, String name) {
        if (name == null || name.isBlank()) {
            LOGGER.warn("Cannot register citizen {} with empty name", entityId);
            return false;
        }

        // Check for reserved names
        if (RESERVED_NAMES.contains(name)) {
            LOGGER.warn("Name '{}' is reserved and cannot be used", name);
            return false;
        }

        // Check if name is already used by another entity
        Integer existingEntityId = nameToEntityId.putIfAbsent(name, entityId);
        if (existingEntityId != null && !existingEntityId.equals(entityId)) {
            LOGGER.warn("Name '{}' is already used by entity {}", name, existingEntityId);
            return false;
        }

        // Register the mapping
        String existingName = entityIdToName.putIfAbsent(entityId, name);
        // An entity keeps its first name; registering a different one fails instead of
        // overwriting.
        if (existingName != null && !existingName.equals(name)) {
            // Entity already has another name: undo the name reservation made above
            if (existingEntityId == null) {
                // Only roll back a reservation made by this call, and only if it still maps to
                // this entity, so another entity's claim is never removed.
                nameToEntityId.remove(name, entityId);
            }
            LOGGER.warn("Entity {} already has name '{}', cannot change to '{}'",
                entityId, existingName, name);
            return false;
        }

        // Add to used names set
        usedNames.add(name);

        // The three name structures are not updated as one atomic step, so a concurrent reader may
        // briefly see the name in one map but not the others.
        LOGGER.info("Registered citizen entity {} with name '{}'", entityId, name);
        return true;
    }

    /**
     * Unregister a citizen
     * @param entityId The citizen's entity ID
     */
    public void unregisterCitizen(int entityId) {
        // Also clean up alliance, job and owner data
        String name = entityIdToName.remove(entityId);
        // Alliance, job and owner are removed even when no name was registered, so stray metadata
        // for an unnamed entity is cleared too.
        UUID alliance = entityIdToAlliance.remove(entityId);
        String job = entityIdToJob.remove(entityId);
        entityIdToOwner.remove(entityId);
        if (name != null) {
            nameToEntityId.remove(name);
            usedNames.remove(name);
            LOGGER.info("Unregistered citizen entity {} (name: '{}' | alliance: {} | job: {})",
                entityId, name, alliance != null ? alliance : "none", job != null ? job : DEFAULT_JOB);
        }
    }

    /**
     * Get a citizen's name by entity ID
     * @param entityId The citizen's entity ID
     * @return The citizen's name, or null if not registered
     */
    public String getCitizenName(int entityId) {
        return entityIdToName.get(entityId);
    }

    /**
     * Get a citizen's entity ID by name
     * @param name The citizen's name
     * @return The citizen's entity ID, or null if not registered
     */
    public Integer getCitizenId(String name) {
        return nameToEntityId.get(name);
    }

    /**
     * Check if a name is already taken
     * @param name The name to check
     * @return true if the name is already used
     */
    public boolean isNameTaken(String name) {
        // Checks the reverse map rather than usedNames; the two are meant to hold the same names.
        return nameToEntityId.containsKey(name);
    }

    /**
     * Generate a name that is neither reserved nor already used
     * @param random Random instance for name generation
     * @param maxAttempts Maximum attempts to find a unique name
     * @return A unique name, or a generated name with a random suffix if all attempts failed
     */
    public String generateUniqueName(Random random, int maxAttempts) {
        // Try to generate a unique name
        for (int attempt = 0; attempt < maxAttempts; attempt++) {
            // Reserved names are not produced by the generator lists, but candidates are checked
            // anyway so list changes cannot leak one through.
            String candidate = CitizenNameGenerator.generateName(random);

            // Check if unique
            if (!RESERVED_NAMES.contains(candidate) && !usedNames.contains(candidate)) {
                return candidate;
            }
        }

        // If we couldn't find unique name after max attempts, use a fallback
        String baseName = CitizenNameGenerator.generateName(random);
        // Suffix is the first 8 hex characters of a random UUID, for example "Hans
        // Müller_3f2a9c1b". It is not checked against usedNames, and the underscore fails
        // isValidNameFormat.
        String uniqueName = baseName + "_" + UUID.randomUUID().toString().substring(0, 8);

        LOGGER.warn("Could not find unique name in {} attempts, using fallback: {}",
            maxAttempts, uniqueName);
        return uniqueName;
    }

    /**
     * Get all registered names
     * @return Set of all registered citizen names
     */
    public Set<String> getAllRegisteredNames() {
        // Returns a copy, so callers cannot change the registry through it.
        return new HashSet<>(usedNames);
    }

    /**
     * Get all registered citizens
     * @return Map of all citizen entity IDs to names
     */
    public Map<Integer, String> getAllCitizens() {
        return new HashMap<>(entityIdToName);
    }

    /**
     * Get the total number of registered citizens
     * @return Number of registered citizens
     */
    public int getRegisteredCitizenCount() {
        return entityIdToName.size();
    }

    /**
     * Set a citizen's alliance
     * @param entityId The citizen's entity ID
     * @param allianceId The alliance UUID, or null to remove alliance
     */
    public void setAlliance(int entityId, UUID allianceId) {
        if (allianceId == null) {
            entityIdToAlliance.remove(entityId);
            LOGGER.info("Removed alliance from citizen entity {}", entityId);
        } else {
            entityIdToAlliance.put(entityId, allianceId);
            LOGGER.info("Set alliance {} for citizen entity {}", allianceId, entityId);
        }
    }

    /**
     * Get a citizen's alliance
     * @param entityId The citizen's entity ID
     * @return The alliance UUID, or null if no alliance
     */
    public UUID getAlliance(int entityId) {
        return entityIdToAlliance.get(entityId);
    }

    /**
     * Set a citizen's job
     * @param entityId The citizen's entity ID
     * @param job The job name
     */
    public void setJob(int entityId, String job) {
        if (job == null || job.isBlank()) {
            // A null or blank job is stored as "Citizen" rather than removing the entry.
            entityIdToJob.put(entityId, DEFAULT_JOB);
        } else {
            entityIdToJob.put(entityId, job);
        }
        LOGGER.info("Set job '{}' for citizen entity {}", entityIdToJob.get(entityId), entityId);
    }

    /**
     * Get a citizen's job
     * @param entityId The citizen's entity ID
     * @return The job name, or "Citizen" if not set
     */
    public String getJob(int entityId) {
        return entityIdToJob.getOrDefault(entityId, DEFAULT_JOB);
    }

    /**
     * Set a citizen's owner
     * @param entityId The citizen's entity ID
     * @param ownerUUID The player UUID who owns this citizen, or null to remove
     */
    public void setOwner(int entityId, UUID ownerUUID) {
        if (ownerUUID == null) {
            entityIdToOwner.remove(entityId);
        } else {
            entityIdToOwner.put(entityId, ownerUUID);
        }
    }

    /**
     * Get a citizen's owner
     * @param entityId The citizen's entity ID
     * @return The owner player UUID, or null if not set
     */
    public UUID getOwner(int entityId) {
        return entityIdToOwner.get(entityId);
    }

    /**
     * Get all citizens owned by a specific player
     * @param ownerUUID The player UUID
     * @return Map of entity IDs to citizen names
     */
    public Map<Integer, String> getCitizensByOwner(UUID ownerUUID) {
        Map<Integer, String> result = new HashMap<>();
        for (var entry : entityIdToOwner.entrySet()) {
            // ownerUUID must not be null; the call is made on it, so null throws
            // NullPointerException. Owned entities without a registered name are skipped.
            if (ownerUUID.equals(entry.getValue())) {
                String name = entityIdToName.get(entry.getKey());
                if (name != null) {
                    result.put(entry.getKey(), name);
                }
            }
        }
        return result;
    }

    /**
     * Calculate total daily cost for all citizens owned by a player
     * @param ownerUUID The player UUID
     * @return Total daily cost
     */
    public long calculateDailyCostForOwner(UUID ownerUUID) {
        long totalCost = 0;
        for (var entry : entityIdToOwner.entrySet()) {
            if (ownerUUID.equals(entry.getValue())) {
                String job = entityIdToJob.getOrDefault(entry.getKey(), DEFAULT_JOB);
                // Citizens with no job set are costed as "Citizen". Unlike getCitizensByOwner,
                // owned entities without a name are still counted.
                totalCost += getJobDailyCost(job);
            }
        }
        return totalCost;
    }

    /**
     * Get a breakdown of daily costs by job for a player
     * @param ownerUUID The player UUID
     * @return Map of job name -> total daily cost for that job
     */
    public Map<String, Long> getDailyCostBreakdownForOwner(UUID ownerUUID) {
        Map<String, Long> breakdown = new HashMap<>();
        for (var entry : entityIdToOwner.entrySet()) {
            if (ownerUUID.equals(entry.getValue())) {
                String job = entityIdToJob.getOrDefault(entry.getKey(), DEFAULT_JOB);
                long cost = getJobDailyCost(job);
                // Sums costs per job, for example two "Citizen" workers costing 5 each give
                // "Citizen" -> 10.
                breakdown.merge(job, cost, Long::sum);
            }
        }
        return breakdown;
    }

    /**
     * Get count of citizens owned by a player
     * @param ownerUUID The player UUID
     * @return Number of citizens owned
     */
    public int getWorkerCountForOwner(UUID ownerUUID) {
        int count = 0;
        for (var owner : entityIdToOwner.values()) {
            if (ownerUUID.equals(owner)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Get daily cost for a specific job (delegates to JobCostSystem)
     * @param job The job name
     * @return Daily cost
     */
    private static long getJobDailyCost(String job) {
        return JobCostSystem.getJobDailyCost(job);
    }

    /**
     * Get a citizen's full name with alliance and job info
     * Format: "CitizenName (Alliance - Job)" if alliance exists
     * Format: "CitizenName (Job)" if no alliance
     * @param entityId The citizen's entity ID
     * @return Formatted name string
     */
    public String getFullDisplayName(int entityId) {
        String name = getCitizenName(entityId);
        if (name == null || name.isEmpty()) {
            return "Unknown";
        }

        UUID alliance = getAlliance(entityId);
        String job = getJob(entityId);

        if (alliance != null) {
            // Try to get alliance name from alliance manager
            String allianceName = getAllianceName(alliance);
            // An alliance that cannot be resolved is dropped from the label, which then falls back
            // to the job-only format.
            if (allianceName != null && !allianceName.isEmpty()) {
                return name + " (" + allianceName + " - " + job + ")";
            }
        }

        // Fallback to just job if no alliance or alliance name not found
        if (!job.equals(DEFAULT_JOB)) {
            return name + " (" + job + ")";
        }

        return name;
    }

    /**
     * Get alliance name from UUID
     * @param allianceId The alliance UUID
     * @return Alliance name or null if not found
     */
    private String getAllianceName(UUID allianceId) {
        try {
            AllianceManager am = DiplomacyManager.getAllianceManager();
            if (am == null) {
                return null;
            }
            AllianceManager.Alliance alliance = am.getAllianceById(allianceId);
            if (alliance == null) {
                return null;
            }
            return alliance.getName();
        } catch (Exception e) {
            // Any failure while looking up the alliance only hides the alliance name; display
            // never throws for that reason.
            LOGGER.debug("Could not retrieve alliance name: {}", e.getMessage());
            return null;
        }
    }

    /**
     * Clear all registrations
     */
    public void clearAll() {
        entityIdToName.clear();
        nameToEntityId.clear();
        usedNames.clear();
        entityIdToAlliance.clear();
        entityIdToJob.clear();
        entityIdToOwner.clear();
        LOGGER.info("Cleared all citizen name registrations");
    }

    /**
     * Validate a name meets requirements
     * @param name The name to validate
     * @return true if name is valid
     */
    public static boolean isValidNameFormat(String name) {
        if (name == null || name.isBlank()) {
            return false;
        }

        // Check length
        if (name.length() < 2 || name.length() > 32) {
            return false;
        }

        // Check for valid characters (letters, spaces, hyphens)
        if (!Character.isLetter(name.charAt(0))) {
            return false;
        }

        for (char c : name.toCharArray()) {
            if (!Character.isLetter(c) && c != ' ' && c != '-') {
                return false;
            }
        }

        return true;
    }
}
