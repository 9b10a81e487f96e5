/*
 * Checks, using only the JDK, that worker and logistics source files still contain their
 * chunk-bounded lookup code and no longer contain the old volume scans. `main` reads fourteen
 * source files as UTF-8 text from a root directory. It then runs plain substring checks on each
 * file: `require` with a negated `contains` for code that must be absent, and `requireAll` for
 * exact snippets that must be present. `between` narrows one file to a single method's text before
 * checking it. The first failed check throws `AssertionError` and ends the run, and the success
 * line prints only when all checks pass.
 */
package com.fenravan.iv.world.entity;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * JDK-only contract guard for worker/logistics workplace probes.
 *
 * <p>Reads the listed source files and checks that their lookups stay chunk-safe
 * instead of scanning whole block volumes.</p>
 */
public final class WorkerLogisticsChunkSafetySourceContractSelfTest {

    private WorkerLogisticsChunkSafetySourceContractSelfTest() {}

    public static void main(String[] args) throws Exception {
        // The default root is relative to the working directory. Pass a path as the first argument
        // when running from elsewhere.
        Path sourceRoot = args.length == 0 ? Path.of("src/main/java") : Path.of(args[0]);

        // A missing or unreadable file makes `Files.readString` throw, so the run stops before any
        // contract check.
        String banker = read(sourceRoot, "com/fenravan/iv/world/entity/BankerEntity.java");
        String bank = read(sourceRoot, "com/fenravan/iv/world/level/block/entity/BankBlockEntity.java");
        String sorter = read(sourceRoot, "com/fenravan/iv/world/entity/AutoSorterEntity.java");
        String transporter = read(sourceRoot, "com/fenravan/iv/world/entity/TransporterEntity.java");
        String pharmacyVisit = read(sourceRoot, "com/fenravan/iv/world/entity/goal/VisitPharmacyGoal.java");
        String rancher = read(sourceRoot, "com/fenravan/iv/world/entity/RancherEntity.java");
        String purifier = read(sourceRoot, "com/fenravan/iv/world/entity/WaterPurifierEntity.java");
        String chef = read(sourceRoot, "com/fenravan/iv/world/entity/goal/ChefWorkGoal.java");
        String waiter = read(sourceRoot, "com/fenravan/iv/world/entity/goal/WaiterServiceGoal.java");
        String walkToWork = read(sourceRoot, "com/fenravan/iv/world/entity/goal/WalkToWorkplaceGoal.java");
        String sawmill = read(sourceRoot, "com/fenravan/iv/world/entity/goal/SawmillWorkGoal.java");
        String tailorWork = read(sourceRoot, "com/fenravan/iv/world/entity/goal/TailorWorkGoal.java");
        String inventoryUtils = read(sourceRoot, "com/fenravan/iv/util/InventoryUtils.java");
        String artist = read(sourceRoot, "com/fenravan/iv/world/entity/goal/ArtistPaintOnEaselGoal.java");

        // Matches are exact text, including spacing, so reformatting a checked line in a target
        // file fails this test just as a real regression would.
        require(!banker.contains("BlockPos.betweenClosed("),
                "banker robbery still performs the old full-volume vault scan");
        requireAll(banker, "level().hasChunk(chunkX, chunkZ)", "getBlockEntities().values()", "level().isLoaded(bankPos)");
        // The bank must keep its scan cooldown constant as well as the loaded-position guard and
        // the chunk-based block-entity iteration.
        requireAll(bank, "VAULT_SCAN_COOLDOWN_TICKS", "if (!level.isLoaded(vaultPos)) return null;", "level.hasChunk(chunkX, chunkZ)", "getBlockEntities().values()");
        requireAll(sorter, "if (!level().isLoaded(assignedPos)) return null;", "if (pos == null || !level().isLoaded(pos)) return null;", "if (pos == null || !level().isLoaded(pos)) return false;");
        // The transporter snippet includes its exact inline cooldown assignment and brace layout.
        requireAll(transporter, "if (!level().isLoaded(warehousePos)){ cooldown=100; return; }", "if (level().isLoaded(warehousePos))");
        require(!pharmacyVisit.contains("for (int x = -searchRadius"),
                "pharmacy visits still perform the old stepped volume scan");
        requireAll(pharmacyVisit, "level.hasChunk(chunkX, chunkZ)", "getBlockEntities().values()", "searchCooldown = SEARCH_COOLDOWN;");
        requireAll(rancher, "level().hasChunk(chunkX, chunkZ)", "getBlockEntities().values()", "LinkedHashSet<net.minecraft.world.level.ChunkPos>");
        requireAll(purifier, "isWorkPositionLoaded(basinPos)", "if (!isWorkPositionLoaded(crankPos)) return crankPos;", "getChunkNow(pos.getX() >> 4, pos.getZ() >> 4)");
        requireAll(chef, "private static BlockEntity getLoadedBlockEntity(Level level, BlockPos pos)", "level.isLoaded(pos) ? level.getBlockEntity(pos) : null");
        requireAll(waiter, "private static BlockEntity getLoadedBlockEntity(Level level, BlockPos pos)", "level.isLoaded(pos) ? level.getBlockEntity(pos) : null");
        requireAll(walkToWork, "serverLevel.isLoaded(workplacePos) && serverLevel.getBlockEntity(workplacePos) == null");
        requireAll(sawmill, "if (!level.isLoaded(sawmillPos)) return false;", "level.hasChunk(chunkX, chunkZ)", "getBlockEntities().values()");
        require(!sawmill.contains("for (int dx = -radius; dx <= radius; dx++)"),
                "sawmill source miss path regressed to a full block-volume scan");
        requireAll(tailorWork, "level.hasChunk(chunkX, chunkZ)", "getBlockEntities().values()", "var blockState = be.getBlockState();");
        require(!tailorWork.contains("for (int dx = -radius; dx <= radius; dx++)"),
                "tailor workstation miss path regressed to a full block-volume scan");
        // Only the `countAvailableMaterials` body, up to the next named method, is checked, so
        // matches elsewhere in `InventoryUtils` cannot satisfy these needles.
        String builderMaterials = between(
                inventoryUtils,
                "public static Map<String, Integer> countAvailableMaterials",
                "private static boolean isAlreadyProcessed");
        requireAll(builderMaterials, "level.hasChunk(chunkX, chunkZ)", "getBlockEntities().values()", "blockEntity.getBlockState().getBlock()");
        require(!builderMaterials.contains("for (int dx = -scanRadius"),
                "builder material count regressed to a full block-volume scan");
        // The artist goal needs a search cooldown and iteration over the loaded chunk's block
        // entities, and per-tick `betweenClosed` use must be absent.
        requireAll(artist, "portraitSearchCooldown = 40;", "getChunkNow(chunkX, chunkZ)", "chunk.getBlockEntities().values()", "getLoadedPortrait(level, targetPortraitPos)");
        require(!artist.contains("BlockPos.betweenClosed("),
                "artist portrait miss path regressed to a per-tick block-volume scan");

        // Reached only when every check above has passed.
        System.out.println("WorkerLogisticsChunkSafetySourceContractSelfTest OK");
    }

    private static String read(Path root, String relative) throws Exception {
        return Files.readString(root.resolve(relative), StandardCharsets.UTF_8);
    }

    /**
     * Stops at the first needle not found and names it in the error.
     */
    private static void requireAll(String text, String... needles) {
        for (String needle : needles) {
            require(text.contains(needle), "missing source contract: " + needle);
        }
    }

    /**
     * The end marker is searched only after the start marker. If the start is missing, `startAt`
     * is -1 and the search begins at 0, but the `require` then fails. Example: start at 100 and
     * end at 400 returns characters 100 to 399.
     */
    private static String between(String text, String start, String end) {
        int startAt = text.indexOf(start);
        int endAt = text.indexOf(end, Math.max(0, startAt));
        require(startAt >= 0 && endAt > startAt, "missing source section: " + start + " -> " + end);
        return text.substring(startAt, endAt);
    }

    private static void require(boolean condition, String message) {
        // This is an explicit throw, so it fails even when JVM assertions are disabled.
        if (!condition) throw new AssertionError(message);
    }
}
