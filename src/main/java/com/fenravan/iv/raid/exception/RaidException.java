/*
 * Runtime exception for raid failures. Its message starts with the operation's display name in
 * brackets and, when a raid id is given, ends with that id. For example, RESOURCE_STEALING with
 * raid "r1" and message "no target" gives "[Resource Stealing] no target (Raid: r1)". The
 * operation name and raid id are kept for callers to read back.
 */
package com.fenravan.iv.raid.exception;

/**
 * Custom exception for raid operations.
 * Provides detailed error tracking and diagnostics for all raid-related operations.
 */
public class RaidException extends RuntimeException {

    public enum RaidOperation {
        RAID_EXECUTION("Raid Execution"),
        RESOURCE_STEALING("Resource Stealing"),
        REFUGEE_SPAWNING("Refugee Spawning"),
        LOOT_DISTRIBUTION("Loot Distribution"),
        RAID_COMPLETION("Raid Completion");

        private final String displayName;

        RaidOperation(String displayName) {
            this.displayName = displayName;
        }

        public String getDisplayName() {
            return displayName;
        }
    }

    /**
     * Holds the enum constant's name, such as RESOURCE_STEALING, not its display name.
     */
    private final String operationType;
    private final String raidId;

    /**
     * Without a raid id, getRaidId returns "UNKNOWN" and the message gets no raid suffix.
     */
    public RaidException(RaidOperation operation, String message) {
        super(String.format("[%s] %s", operation.getDisplayName(), message));
        this.operationType = operation.toString();
        this.raidId = "UNKNOWN";
    }

    public RaidException(RaidOperation operation, String raidId, String message) {
        super(String.format("[%s] %s (Raid: %s)", operation.getDisplayName(), message, raidId));
        this.operationType = operation.toString();
        this.raidId = raidId;
    }

    /**
     * Same as the two-argument form, but keeps the underlying cause for stack traces.
     */
    public RaidException(RaidOperation operation, String message, Throwable cause) {
        super(String.format("[%s] %s", operation.getDisplayName(), message), cause);
        this.operationType = operation.toString();
        this.raidId = "UNKNOWN";
    }

    public RaidException(RaidOperation operation, String raidId, String message, Throwable cause) {
        super(String.format("[%s] %s (Raid: %s)", operation.getDisplayName(), message, raidId), cause);
        this.operationType = operation.toString();
        this.raidId = raidId;
    }

    public String getOperationType() {
        return operationType;
    }

    public String getRaidId() {
        return raidId;
    }
}
