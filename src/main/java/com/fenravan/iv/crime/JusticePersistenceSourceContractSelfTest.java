/*
 * A developer self-check that reads justice-related Java sources as plain text and asserts that
 * fixed code fragments are present, or absent, in each of them. main resolves each file under a
 * source root, runs a chain of substring checks, and prints one success line only if every check
 * passes. Any failed check throws and ends the run before that line is printed. Because the checks
 * compare exact text, renaming or reformatting a listed fragment (even its whitespace) breaks the
 * contract as surely as deleting it.
 */
package com.fenravan.iv.crime;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public final class JusticePersistenceSourceContractSelfTest {
    private JusticePersistenceSourceContractSelfTest() {
    }

    public static void main(String[] args) throws Exception {
        // The root defaults to a path relative to the working directory, so running with no
        // argument only works from the project directory; an explicit first argument overrides it.
        Path root = args.length == 0 ? Path.of("src/main/java") : Path.of(args[0]);
        String crime = read(root, "com/fenravan/iv/crime/CrimeManager.java");
        String station = read(root, "com/fenravan/iv/world/level/block/entity/PoliceStationBlockEntity.java");
        String prisonBlock = read(root, "com/fenravan/iv/world/level/block/entity/PrisonBlockEntity.java");
        String cells = read(root, "com/fenravan/iv/prison/PrisonCellManager.java");
        String detention = read(root, "com/fenravan/iv/event/PlayerPrisonHandler.java");
        String detentionNbt = read(root, "com/fenravan/iv/prison/PlayerDetentionData.java");
        String custody = read(root, "com/fenravan/iv/net/c2s/police/CustodyActionC2S.java");
        String panel = read(root, "com/fenravan/iv/net/c2s/police/OpenCustodyPanelC2S.java");

        // Each needle must appear verbatim somewhere in the file; the first one missing raises an
        // AssertionError naming that needle, and later needles are not checked.
        requireAll(crime,
                "Map<UUID, CriminalData> criminals",
                "Map<Integer, UUID> runtimeEntityIds",
                "quarantinedLegacyCriminals",
                "Set<UUID> arrestWarrants",
                "quarantinedLegacyWarrants",
                "LinkedHashSet<UUID> reportedCrimeIds",
                "tag.put(\"activeCrimes\"",
                "tag.put(\"reportedCrimeIds\"",
                "criminalTag.putUUID(\"entityUUID\"",
                "tag.putUUID(\"criminalUUID\"",
                "tag.putString(\"dimension\"",
                "level.getServer().overworld().getDataStorage()",
                "getNearestReportedCrime(ServerLevel level",
                "resolveCrimesFor(UUID criminalUUID");
        // Negative checks like this one fail when an older field declaration text reappears,
        // independent of the positive checks above.
        require(!crime.contains("Map<Integer, CriminalData> criminals"),
                "CrimeManager regressed to runtime entity-id identity");
        // The slice runs from the load method's signature up to, but not including, the get
        // method's signature, so the check below inspects only the load body; reordering those two
        // methods in the source makes the slice fail.
        String crimeLoad = between(crime, "public static CrimeManager load(", "public static CrimeManager get(");
        require(!crimeLoad.contains("runtimeEntityIds.put"),
                "saved last-known entity ids are being trusted as runtime aliases");

        requireAll(station,
                "Set<UUID> detainedCriminals",
                "quarantinedLegacyDetainees",
                "tag.put(\"detainedCriminalUUIDs\"",
                "tag.getIntArray(\"detainedCriminals\")");
        require(!station.contains("Set<Integer> detainedCriminals"),
                "police-station custody regressed to runtime ids");

        requireAll(prisonBlock,
                "Map<UUID, PrisonerData> prisoners",
                "quarantinedLegacyPrisoners",
                "prisonerTag.putUUID(\"entityUUID\"",
                "serverLevel.getEntity(entityId)",
                "hasArrestWarrantByUUID(entityUUID)");
        require(!prisonBlock.contains("Map<Integer, PrisonerData> prisoners"),
                "prison block regressed to runtime ids");

        requireAll(cells,
                "ResourceKey<Level> dimension",
                "level.getServer().overworld().getDataStorage()",
                "migrateLegacyDimensions(level.getServer())",
                "tag.putString(\"Dimension\"",
                "level.dimension().equals(prison.dimension)",
                "getChunkSource().getChunkNow(",
                "findAlliancePrison(ServerLevel level, UUID allianceId)");
        requireAll(detention,
                "ResourceKey<Level> dimension",
                "public boolean isAt(ServerLevel level, BlockPos pos)",
                "getDetaineesAt(ServerLevel level, BlockPos facilityPos)",
                "resolveLegacyFacilityDimension(player, data)",
                "if (match != null) return null",
                "extendExistingSentence(UUID playerId",
                "dimension == null && !Level.OVERWORLD.equals(level.dimension())");
        requireAll(detentionNbt,
                "t.putString(\"Dimension\"",
                "Registries.DIMENSION",
                "ResourceLocation.parse(",
                "new PlayerPrisonHandler.PrisonData(");

        requireAll(custody,
                "msg.actionOrdinal() < 0",
                "data == null || !data.isAt(level, msg.stationPos())",
                "resolveAwaitingOwnerCase(",
                "if (match != null) return null",
                "releaseCustodyForCase(targetId, courtCase)",
                "extendExistingSentence(targetId, endTime)",
                "&& !doExecute(level, owner, targetId, courtManager, courtCase)");
        requireAll(panel,
                "getDetaineesAt(level, stationPos)",
                "Map<UUID, CityCourtCase> uniquePending",
                "Set<UUID> ambiguousPending",
                "CityCourtCase pendingCase = linkedCase != null");
        // This file is read only after the checks above pass, so a missing transfer file is
        // reported only once the earlier contracts hold.
        String transfer = read(root, "com/fenravan/iv/net/c2s/prison/PrisonTransferC2S.java");
        requireAll(transfer,
                "!detention.isInDimension(serverLevel)",
                "!hasDestinationAuthority(player, prisonBE)",
                "prison.getOwnerUUID()",
                "CityJurisdiction.resolveCityOwnerAt(prison.getBlockPos())");

        System.out.println("JusticePersistenceSourceContractSelfTest OK");
    }

    private static String read(Path root, String relative) throws Exception {
        // Converting '/' to the platform separator lets the same relative paths resolve on systems
        // whose separator is a backslash.
        Path file = root.resolve(relative.replace('/', File.separatorChar));
        // A missing or non-regular file fails with IllegalStateException rather than
        // AssertionError, separating a bad root or path from a broken contract.
        if (!Files.isRegularFile(file)) {
            throw new IllegalStateException("Missing source: " + file);
        }
        return Files.readString(file, StandardCharsets.UTF_8);
    }

    private static String between(String source, String start, String end) {
        int from = source.indexOf(start);
        // The end marker is searched only after the whole start marker; Math.max keeps the offset
        // non-negative if start is absent and empty. If end appears only before start, to becomes
        // -1 and the require below fails.
        int to = source.indexOf(end, Math.max(0, from + start.length()));
        require(from >= 0 && to > from, "Cannot slice source between " + start + " and " + end);
        return source.substring(from, to);
    }

    /**
     * Matching is plain String.contains, so case, spacing and punctuation must match exactly.
     */
    private static void requireAll(String source, String... needles) {
        for (String needle : needles) {
            require(source.contains(needle), "Missing source contract: " + needle);
        }
    }

    /**
     * AssertionError is thrown directly, so these checks run whether or not JVM assertions are
     * enabled.
     */
    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new AssertionError(message);
        }
    }
}
