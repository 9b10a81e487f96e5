package com.fenravan.iv.diplomacy.exception;

/**
 * Custom exception for diplomacy system operations.
 *
 * Provides structured error reporting for diplomacy operations:
 * - Refugee spawning and removal
 * - Asylum request/granting
 * - Reputation changes
 * - Riot/desertion triggers
 * - Spy operations
 *
 * Usage:
 * ```java
 * if (town == null) {
 *     throw new DiplomacyException(
 *         DiplomacyOperation.REFUGEE_SPAWNING,
 *         "Failed to get town data for spawning refugees"
 *     );
 * }
 * ```
 */
public class DiplomacyException extends RuntimeException {

    /**
     * Each constant carries a readable label used as the bracketed prefix of every exception
     * message.
     */
    public enum DiplomacyOperation {
        REFUGEE_SPAWNING("Refugee Spawning"),
        ASYLUM_REQUEST("Asylum Request"),
        ASYLUM_GRANTING("Asylum Granting"),
        REFUGEE_REMOVAL("Refugee Removal"),
        REPUTATION_CHANGE("Reputation Change"),
        RIOT_TRIGGER("Riot Trigger"),
        DESERTION_TRIGGER("Desertion Trigger"),
        SPY_OPERATION("Spy Operation"),
        CONQUEST_START("Conquest Start"),
        OCCUPATION_UPDATE("Occupation Update");

        private final String displayName;

        DiplomacyOperation(String displayName) {
            this.displayName = displayName;
        }

        public String getDisplayName() {
            return displayName;
        }
    }

    private final String operationType;
    private final String entityId;

    /**
     * Creates a diplomacy exception.
     *
     * @param operation The diplomacy operation that failed
     * @param message Detailed error message
     */
    public DiplomacyException(DiplomacyOperation operation, String message) {
        // The message is prefixed with the operation's display name, e.g. "[Asylum Request] Town
        // not found". A null operation throws NullPointerException.
        super(String.format(
            "[%s] %s",
            operation.getDisplayName(),
            message
        ));
        // Stores the enum constant name such as "ASYLUM_REQUEST" rather than the display label, so
        // code can compare it against DiplomacyOperation names.
        this.operationType = operation.toString();
        // Without an entity ID this field reads "UNKNOWN", never null.
        this.entityId = "UNKNOWN";
    }

    /**
     * Creates a diplomacy exception with entity ID.
     *
     * @param operation The diplomacy operation
     * @param entityId The entity ID involved (town ID, player ID, etc.)
     * @param message Detailed error message
     */
    public DiplomacyException(DiplomacyOperation operation, String entityId, String message) {
        // The ID follows the message, e.g. "[Riot Trigger] No citizens (ID: town-7)"; a null
        // entityId prints as "null".
        super(String.format(
            "[%s] %s (ID: %s)",
            operation.getDisplayName(),
            message,
            entityId
        ));
        this.operationType = operation.toString();
        this.entityId = entityId;
    }

    /**
     * Creates a diplomacy exception with cause.
     *
     * @param operation The diplomacy operation
     * @param message Detailed error message
     * @param cause The underlying exception
     */
    public DiplomacyException(DiplomacyOperation operation, String message, Throwable cause) {
        // Same format as the two-argument form, with the cause preserved for stack traces.
        super(String.format(
            "[%s] %s",
            operation.getDisplayName(),
            message
        ), cause);
        this.operationType = operation.toString();
        this.entityId = "UNKNOWN";
    }

    /**
     * Creates a diplomacy exception with entity ID and cause.
     *
     * @param operation The diplomacy operation
     * @param entityId The entity ID involved
     * @param message Detailed error message
     * @param cause The underlying exception
     */
    public DiplomacyException(DiplomacyOperation operation, String entityId, String message, Throwable cause) {
        super(String.format(
            "[%s] %s (ID: %s)",
            operation.getDisplayName(),
            message,
            entityId
        ), cause);
        this.operationType = operation.toString();
        this.entityId = entityId;
    }

    public String getOperationType() {
        return operationType;
    }

    public String getEntityId() {
        return entityId;
    }
}
