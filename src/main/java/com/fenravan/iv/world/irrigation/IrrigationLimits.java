/*
 * Shared tuning constants for irrigation. Fluid amounts are in millibuckets and intervals in game
 * ticks, and many caps bound per-tick work, queue sizes and tracked state per level or chunk.
 * These are compile-time constants, so they are copied into the classes that use them, and a
 * change needs those classes rebuilt.
 */
package com.fenravan.iv.world.irrigation;

public final class IrrigationLimits {
    /**
     * One bucket; IrrigationSupplyAccess moves exactly this amount for each water bucket it
     * empties into a fluid handler.
     */
    public static final int BUCKET_MB = 1000;
    public static final int PIPE_CAPACITY_MB = 2_000;
    public static final int TANK_CAPACITY_MB = 4_000;
    public static final int INLET_CAPACITY_MB = 4_000;
    public static final int CHANNEL_CAPACITY_MB = 500;
    public static final int SPRINKLER_CAPACITY_MB = 1_000;

    /**
     * At 20 game ticks per second, 5 ticks means four times a second and 20 ticks means once a
     * second.
     */
    public static final int FLOW_INTERVAL_TICKS = 5;
    public static final int HYDRATION_INTERVAL_TICKS = 20;
    public static final int MAX_TRANSFER_MB = 50;
    public static final int CHANNEL_WET_THRESHOLD_MB = 25;
    public static final int SPRINKLER_USE_MB = 25;

    public static final int MAX_DIRTY_NODES_PER_TICK = 512;
    public static final int MAX_FLOW_NODES_PER_STEP = 512;
    public static final int MAX_CHUNK_SCANS_PER_TICK = 4;
    public static final int MAX_KNOWN_NODES_PER_LEVEL = 65_536;
    public static final int MAX_NODES_PER_CHUNK = 4_096;
    public static final int MAX_PENDING_GRAPH_WORK = 131_072;
    public static final int MAX_PENDING_GRAPH_OVERFLOW = 4_096;
    public static final int MAX_PENDING_CHUNK_SCANS = 8_192;
    public static final int MAX_PENDING_HYDRATION_CHUNKS = 16_384;
    public static final int MAX_PENDING_HYDRATION_OVERFLOW = 4_096;
    public static final int MAX_HYDRATION_REBUILDS_PER_TICK = 16;
    public static final int MAX_COVERAGE_POSITIONS_PER_CHUNK = 4_096;
    public static final int MAX_COVERAGE_EMITTER_VISITS_PER_REBUILD = 4_096;
    public static final int MAX_COVERAGE_CELL_OPERATIONS_PER_REBUILD = 65_536;
    public static final int MAX_DETACHED_CHUNK_TOMBSTONES = 8_192;
    public static final int MAX_TRANSIENT_CLAIMS_PER_LEVEL = 4_096;
    public static final int MAX_TRANSIENT_CLAIMS_PER_CHUNK = 256;
    public static final int MAX_TRANSIENT_BATCH_CLAIMS = 16;
    public static final int MAX_TRANSIENT_TICKET_PUBLISHES_PER_TICK = 16;
    /**
     * 2,400 ticks is two minutes of game time at 20 ticks per second.
     */
    public static final int MAX_TRANSIENT_DURATION_TICKS = 2_400;
    public static final int MAX_SCHEDULED_SPRINKLERS_PER_LEVEL = 256;
    public static final int MAX_SPRINKLER_ACTIVATION_CHUNKS_PER_INTERVAL = 16;
    public static final int MAX_PAID_SPRINKLER_TICKETS_PER_LEVEL = 1_024;
    public static final int MAX_PAID_SPRINKLER_TICKET_CLEANUPS_PER_INTERVAL = 64;

    public static final int MAX_SUPPLY_SEARCH_DISTANCE = 128;
    public static final int MAX_SUPPLY_CANDIDATES = 4_096;

    private IrrigationLimits() {
    }
}
