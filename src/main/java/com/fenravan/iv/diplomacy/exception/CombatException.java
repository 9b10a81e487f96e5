package com.fenravan.iv.diplomacy.exception;

/**
 * Custom exception for combat system operations.
 *
 * Provides structured error reporting for unit operations, tagged with the
 * failing {@link CombatOperation} and optionally the unit name involved.
 *
 * Usage:
 * ```java
 * if (soldier == null) {
 *     throw new CombatException(
 *         CombatOperation.UNIT_MANAGEMENT,
 *         "Failed to get soldier for player: " + playerName
 *     );
 * }
 * ```
 */
public class CombatException extends RuntimeException {

    /**
     * Each constant carries a readable label used as the bracketed prefix of every exception
     * message.
     */
    public enum CombatOperation {
        UNIT_MANAGEMENT("Unit Management"),
        SOLDIER_MOVEMENT("Soldier Movement"),
        COMBAT_EXECUTION("Combat Execution"),
        WEAPON_HANDLING("Weapon Handling");

        private final String displayName;

        CombatOperation(String displayName) {
            this.displayName = displayName;
        }

        public String getDisplayName() {
            return displayName;
        }
    }

    private final String operationType;
    private final String unitName;

    /**
     * Creates a combat exception.
     *
     * @param operation The combat operation that failed
     * @param message Detailed error message
     */
    public CombatException(CombatOperation operation, String message) {
        // The message is prefixed with the operation's display name, e.g. "[Unit Management]
        // Failed to get soldier". A null operation throws NullPointerException here.
        super(String.format(
            "[%s] %s",
            operation.getDisplayName(),
            message
        ));
        // Stores the enum constant name such as "UNIT_MANAGEMENT", not the display name, so
        // callers can match on it.
        this.operationType = operation.toString();
        // Without a unit name this field reads "UNKNOWN", never null, so getUnitName callers need
        // no null check.
        this.unitName = "UNKNOWN";
    }

    /**
     * Creates a combat exception with unit name.
     *
     * @param operation The combat operation
     * @param unitName The unit name involved
     * @param message Detailed error message
     */
    public CombatException(CombatOperation operation, String unitName, String message) {
        // The unit name is appended after the message, e.g. "[Weapon Handling] Jammed (Unit:
        // Archer)"; a null unitName prints as "null".
        super(String.format(
            "[%s] %s (Unit: %s)",
            operation.getDisplayName(),
            message,
            unitName
        ));
        this.operationType = operation.toString();
        this.unitName = unitName;
    }

    /**
     * Creates a combat exception with cause.
     *
     * @param operation The combat operation
     * @param message Detailed error message
     * @param cause The underlying exception
     */
    public CombatException(CombatOperation operation, String message, Throwable cause) {
        // Same message format as the two-argument form; the cause is kept for stack traces.
        super(String.format(
            "[%s] %s",
            operation.getDisplayName(),
            message
        ), cause);
        this.operationType = operation.toString();
        this.unitName = "UNKNOWN";
    }

    /**
     * Creates a combat exception with unit name and cause.
     *
     * @param operation The combat operation
     * @param unitName The unit name involved
     * @param message Detailed error message
     * @param cause The underlying exception
     */
    public CombatException(CombatOperation operation, String unitName, String message, Throwable cause) {
        super(String.format(
            "[%s] %s (Unit: %s)",
            operation.getDisplayName(),
            message,
            unitName
        ), cause);
        this.operationType = operation.toString();
        this.unitName = unitName;
    }

    public String getOperationType() {
        return operationType;
    }

    public String getUnitName() {
        return unitName;
    }
}
