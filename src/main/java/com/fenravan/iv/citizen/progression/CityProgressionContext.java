/*
 * Builds a per-player snapshot of a city's progress for prompt text. It picks the owner's town
 * hall nearest a position and counts the owned buildings of selected types that belong to that
 * hall. It then checks research center staffing against loaded block entities and scholar
 * entities, and maps the resulting facts to a stage with localized advice. snapshotFor drives this
 * flow: it sorts the owned town halls and consults a shared access-ordered cache keyed by
 * dimension, owner and selected hall. It rebuilds through buildCitySnapshot or noTownHallSnapshot
 * only when the entry is missing, older than the tick limit or tied to another registry revision,
 * and invalidate and clearCache drop entries early.
 */
package com.fenravan.iv.citizen.progression;

import com.fenravan.iv.economy.ChunkOwnership;
import com.fenravan.iv.economy.TownHallRegistry;
import com.fenravan.iv.performance.BuildingRegistry;
import com.fenravan.iv.performance.KnownBuildingRegistryData;
import com.fenravan.iv.world.entity.ScholarEntity;
import com.fenravan.iv.world.level.block.entity.ResearchCenterBlockEntity;
import com.fenravan.iv.world.level.block.entity.TownHallBlockEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

/**
 * Server-verified city milestones exposed to prompt construction.
 *
 * <p>The snapshot derives its building facts from {@link TownHallRegistry}, {@link ChunkOwnership} and
 * {@link KnownBuildingRegistryData}, and resolves research center staffing from the loaded block
 * entities and scholar entities. A revisioned short-lived memory cache protects repeated prompt/dialog
 * work.</p>
 */
public final class CityProgressionContext {
    /**
     * A cached snapshot is reused for at most 100 game ticks after capture; the prompt header
     * describes this as 5 seconds, which assumes 20 ticks per second.
     */
    private static final long CACHE_TTL_TICKS = 100L;
    /**
     * Upper bound on cached snapshots; once the map holds more than this, the least recently
     * accessed entry is evicted.
     */
    private static final int MAX_CACHE_ENTRIES = 256;

    /**
     * Only these building types are counted into a snapshot and listed in the prompt, and indexed
     * buildings of any other type are skipped. The prompt lists them in enum declaration order,
     * because EnumSet iterates that way.
     */
    private static final EnumSet<BuildingRegistry.BuildingType> PROMPT_BUILDING_TYPES = EnumSet.of(
            BuildingRegistry.BuildingType.BUILDERS_HUT,
            BuildingRegistry.BuildingType.HOME,
            BuildingRegistry.BuildingType.WAREHOUSE,
            BuildingRegistry.BuildingType.LUMBERJACK_HUT,
            BuildingRegistry.BuildingType.MINE,
            BuildingRegistry.BuildingType.FARM,
            BuildingRegistry.BuildingType.RANCHER,
            BuildingRegistry.BuildingType.MARKETPLACE,
            BuildingRegistry.BuildingType.RESEARCH_CENTER);
    /**
     * Any one of these four types satisfies the resource-production part of the core
     * infrastructure check, and the missing-building text names all four together.
     */
    private static final EnumSet<BuildingRegistry.BuildingType> RESOURCE_BUILDING_TYPES = EnumSet.of(
            BuildingRegistry.BuildingType.LUMBERJACK_HUT,
            BuildingRegistry.BuildingType.MINE,
            BuildingRegistry.BuildingType.FARM,
            BuildingRegistry.BuildingType.RANCHER);
    /**
     * The third constructor argument, true, makes the LinkedHashMap access-ordered, so a get moves
     * the entry to the end. Reads therefore change the map's structure too, which is why all
     * access goes through the synchronized wrapper.
     */
    private static final Map<CacheKey, CachedSnapshot> CACHE =
            Collections.synchronizedMap(new LinkedHashMap<CacheKey, CachedSnapshot>(32, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<CacheKey, CachedSnapshot> eldest) {
                    // Runs after each put: when the size reaches 257, the eldest, least recently
                    // accessed entry is removed, keeping the cache at 256.
                    return size() > MAX_CACHE_ENTRIES;
                }
            });

    private CityProgressionContext() {
    }

    /** Snapshot for the player's nearest owned town hall in the player's current dimension. */
    public static Snapshot snapshotFor(ServerPlayer player) {
        Objects.requireNonNull(player, "player");
        // Uses the player's own block position as the interaction position, so the nearest town
        // hall is judged from where the player stands.
        return snapshotFor(player, player.blockPosition());
    }

    /** Snapshot for the owner's town hall nearest the interaction position. */
    public static Snapshot snapshotFor(ServerPlayer player, BlockPos contextPos) {
        Objects.requireNonNull(player, "player");
        ServerLevel level = player.serverLevel();
        UUID ownerId = player.getUUID();
        // A null interaction position falls back to the player's position rather than failing.
        BlockPos origin = contextPos == null ? player.blockPosition() : contextPos;

        TownHallRegistry townHalls = TownHallRegistry.get(level);
        // Copies the registry's positions into a new list so that removing nulls and sorting never
        // touch the registry's collection.
        List<BlockPos> ownedTownHalls = new ArrayList<>(townHalls.getTownHallsForPlayer(ownerId));
        ownedTownHalls.removeIf(Objects::isNull);
        // Nearest first by squared distance, with ties broken by the packed long value of the
        // position. For example, from origin (0,64,0), halls at (10,64,0) and (0,64,-10) both give
        // 100, and the one with the smaller asLong value is selected. This keeps the choice stable
        // between calls.
        ownedTownHalls.sort(Comparator.comparingDouble((BlockPos pos) -> pos.distSqr(origin))
                .thenComparingLong(BlockPos::asLong));

        boolean hasTownHall = !ownedTownHalls.isEmpty();
        // When there is no hall, BlockPos.ZERO fills the key; immutable() keeps a mutable position
        // from changing the key's equality after it is stored.
        BlockPos selectedTownHall = hasTownHall ? ownedTownHalls.getFirst().immutable() : BlockPos.ZERO;
        // hasTownHall is part of the key so the no-hall entry cannot collide with a real hall
        // placed at the origin.
        CacheKey key = new CacheKey(level.dimension(), ownerId, hasTownHall, selectedTownHall);
        long gameTime = level.getGameTime();

        KnownBuildingRegistryData knownBuildings = KnownBuildingRegistryData.get(level);
        // Any change in the known-building registry's revision makes every cached snapshot that
        // was captured under another revision stale.
        long registryRevision = knownBuildings.getRevision();
        CachedSnapshot cached = CACHE.get(key);
        // An entry is reused only if the revision matches and the current game time lies within 0
        // to 100 ticks after capture. If game time is now earlier than the capture time, the entry
        // is treated as stale and rebuilt. For example, an entry captured at tick 1000 is reused
        // at tick 1100 but not at tick 1101.
        if (cached != null && cached.registryRevision == registryRevision
                && gameTime >= cached.capturedGameTime
                && gameTime - cached.capturedGameTime <= CACHE_TTL_TICKS) {
            return cached.snapshot;
        }

        Snapshot snapshot = hasTownHall
                ? buildCitySnapshot(level, ownerId, selectedTownHall, ownedTownHalls, townHalls,
                        knownBuildings, registryRevision, gameTime)
                : noTownHallSnapshot(level, ownerId, registryRevision, gameTime);
        // A rebuilt snapshot replaces any entry under the same key, and its capture time restarts
        // the 100-tick window.
        CACHE.put(key, new CachedSnapshot(snapshot, registryRevision, gameTime));
        return snapshot;
    }

    /** Prompt text for the snapshot at the given interaction position. */
    public static String promptFor(ServerPlayer player, BlockPos contextPos) {
        // Goes through the cache like any other snapshot request, so repeated prompt calls within
        // the window reuse the same text inputs.
        return snapshotFor(player, contextPos).toPromptContext();
    }

    /** Drops every cached snapshot of the given owner. */
    public static void invalidate(UUID ownerId) {
        // A null owner is ignored instead of clearing anything.
        if (ownerId == null) {
            return;
        }
        // Iterating a synchronized map's key set must be done while holding the map's own lock;
        // without it, a concurrent put or access-order get could corrupt the iteration.
        synchronized (CACHE) {
            // Removes entries for every dimension and every town hall of this owner, including the
            // no-hall entry.
            CACHE.keySet().removeIf(key -> ownerId.equals(key.ownerId));
        }
    }

    /** Clears every memory-only snapshot. Persistent registries are unchanged. */
    public static void clearCache() {
        // Empties the whole cache for all owners; the next request for each key rebuilds from the
        // registries.
        CACHE.clear();
    }

    private static Snapshot noTownHallSnapshot(ServerLevel level, UUID ownerId, long registryRevision, long gameTime) {
        // Positionally these match the fact list in buildCitySnapshot: no hall, no verified
        // ownership, no builder's hut, no core infrastructure, no marketplace and no research
        // center. Staffing is reported as known, with zero professors and students.
        CityProgressionAdvice.Facts facts = new CityProgressionAdvice.Facts(
                false, false, false, false, false, false, true, 0, 0);
        // Passes an empty count map, since no buildings are attributed to a player without a town
        // hall.
        Advice advice = buildAdvice(CityProgressionAdvice.selectStage(facts), Map.of());
        return new Snapshot(ownerId, level.dimension(), false, BlockPos.ZERO, 0, false,
                Map.of(), 0, 0, 0, 0, 0, 0, 0, registryRevision, gameTime, advice);
    }

    /**
     * Attributes indexed buildings to the selected hall, resolves research staffing, derives the
     * facts and picks the advice for them. ownedTownHalls must contain the selected hall, because
     * it is used to decide which hall each building is closest to.
     */
    private static Snapshot buildCitySnapshot(ServerLevel level, UUID ownerId, BlockPos townHallPos,
            List<BlockPos> ownedTownHalls, TownHallRegistry townHalls,
            KnownBuildingRegistryData knownBuildings, long registryRevision, long gameTime) {
        int townHallLevel = townHalls.getLevel(townHallPos);
        // Ownership counts as verified only when the chunk containing the town hall is owned by
        // this same player.
        boolean ownershipVerified = ownerId.equals(ChunkOwnership.getChunkOwner(new ChunkPos(townHallPos)));
        // The search radius in chunks comes from the loaded town hall if possible, otherwise from
        // its persisted level.
        int chunkRadius = resolveChunkRadius(level, townHallPos, townHallLevel);
        Map<BuildingRegistry.BuildingType, Integer> counts = new EnumMap<>(BuildingRegistry.BuildingType.class);
        List<BlockPos> researchCenterPositions = new ArrayList<>();

        // Returns positions grouped by type around the town hall's chunk; the later filters narrow
        // this to the selected city.
        Map<BuildingRegistry.BuildingType, Set<BlockPos>> indexedBuildings =
                knownBuildings.getAllBuildingsInRadius(new ChunkPos(townHallPos), chunkRadius);
        for (Map.Entry<BuildingRegistry.BuildingType, Set<BlockPos>> entry : indexedBuildings.entrySet()) {
            if (!PROMPT_BUILDING_TYPES.contains(entry.getKey())) {
                continue;
            }
            for (BlockPos buildingPos : entry.getValue()) {
                // A building inside the radius is skipped unless its own chunk belongs to the
                // owner, so buildings on foreign land near the hall are not credited.
                if (!ownerId.equals(ChunkOwnership.getChunkOwner(new ChunkPos(buildingPos)))) {
                    continue;
                }
                // With several owned halls, each building counts only toward the hall nearest to
                // it. For example, a farm 30 blocks from hall A and 50 from hall B appears only in
                // A's snapshot, even if B's radius covers it.
                if (!townHallPos.equals(nearestTownHall(buildingPos, ownedTownHalls))) {
                    continue;
                }
                // Counts start at 1 on first sight and add 1 per further building of the same
                // type.
                counts.merge(entry.getKey(), 1, Integer::sum);
                if (entry.getKey() == BuildingRegistry.BuildingType.RESEARCH_CENTER) {
                    // Positions are stored immutable because they are kept past this loop and read
                    // again for the staffing lookup.
                    researchCenterPositions.add(buildingPos.immutable());
                }
            }
        }

        // A set, so a scholar listed by two research centers is counted once in assignedScholars.
        Set<UUID> assignedScholarIds = new HashSet<>();
        int reportedResearchers = 0;
        int resolvedResearchCenters = 0;
        for (BlockPos centerPos : researchCenterPositions) {
            // A center counts as resolved only if its block entity is loaded and is a research
            // center; unloaded chunks or a different block leave it unresolved.
            if (level.getBlockEntity(centerPos) instanceof ResearchCenterBlockEntity center) {
                resolvedResearchCenters++;
                // Negative reported counts are clamped to zero before summing.
                reportedResearchers += Math.max(0, center.getResearcherCount());
                assignedScholarIds.addAll(center.getScholarUUIDs());
            }
        }
        int loadedProfessors = 0;
        int loadedStudents = 0;
        int unresolvedAssignments = 0;
        for (UUID scholarId : assignedScholarIds) {
            Entity entity = level.getEntity(scholarId);
            // Only loaded, not-removed scholar entities are classified; every one that is not a
            // professor is counted as a student.
            if (entity instanceof ScholarEntity scholar && !scholar.isRemoved()) {
                if (scholar.isProfessor()) {
                    loadedProfessors++;
                } else {
                    loadedStudents++;
                }
            } else {
                // The UUID is authoritative; the currently tracked entity may simply be unloaded,
                // so this is reported as unknown rather than interpreted as absent staff.
                unresolvedAssignments++;
            }
        }
        // The registered centers whose block entity could not be read; this is always 0 or more,
        // because resolved centers are a subset of the registered list.
        int unresolvedResearchCenters = researchCenterPositions.size() - resolvedResearchCenters;
        // Staffing is trusted only if every center and every scholar resolved and the researcher
        // totals agree. For example, two centers each reporting 1 researcher but listing the same
        // UUID give 2 reported against 1 unique ID, so staffing is not known.
        boolean staffingKnown = unresolvedResearchCenters == 0
                && unresolvedAssignments == 0
                && reportedResearchers == assignedScholarIds.size();
        // Core infrastructure means at least one home, at least one warehouse and at least one
        // building of any resource type.
        boolean coreInfrastructure = count(counts, BuildingRegistry.BuildingType.HOME) > 0
                && count(counts, BuildingRegistry.BuildingType.WAREHOUSE) > 0
                && RESOURCE_BUILDING_TYPES.stream().anyMatch(type -> count(counts, type) > 0);

        // Argument order matters: town hall present, ownership, builder's hut, core
        // infrastructure, marketplace, research center, staffing known, professors, students.
        CityProgressionAdvice.Facts facts = new CityProgressionAdvice.Facts(
                true,
                ownershipVerified,
                count(counts, BuildingRegistry.BuildingType.BUILDERS_HUT) > 0,
                coreInfrastructure,
                count(counts, BuildingRegistry.BuildingType.MARKETPLACE) > 0,
                count(counts, BuildingRegistry.BuildingType.RESEARCH_CENTER) > 0,
                staffingKnown,
                loadedProfessors,
                loadedStudents);
        // The stage is chosen from the facts elsewhere; counts are passed on only so the
        // core-infrastructure text can name what is missing.
        Advice advice = buildAdvice(CityProgressionAdvice.selectStage(facts), counts);
        return new Snapshot(ownerId, level.dimension(), true, townHallPos, townHallLevel, ownershipVerified,
                counts, researchCenterPositions.size(), resolvedResearchCenters, assignedScholarIds.size(),
                reportedResearchers, loadedProfessors, loadedStudents, unresolvedAssignments,
                registryRevision, gameTime, advice);
    }

    /**
     * Uses the same squared-distance and asLong tie-break as the hall selection in snapshotFor, so
     * a building equidistant from two halls is assigned consistently. The ZERO fallback applies
     * only to an empty list.
     */
    private static BlockPos nearestTownHall(BlockPos buildingPos, List<BlockPos> townHalls) {
        return townHalls.stream()
                .min(Comparator.comparingDouble((BlockPos pos) -> pos.distSqr(buildingPos))
                        .thenComparingLong(BlockPos::asLong))
                .orElse(BlockPos.ZERO);
    }

    private static int resolveChunkRadius(ServerLevel level, BlockPos townHallPos, int persistedLevel) {
        // A loaded town hall's own radius wins, and values below 1 are raised to 1.
        if (level.getBlockEntity(townHallPos) instanceof TownHallBlockEntity townHall) {
            return Math.max(1, townHall.getChunkRadius());
        }
        // Fallback when the hall's block entity is not loaded. For example, an unloaded level-3
        // hall gets an 8-chunk radius, and a level-5 hall gets 16.
        return switch (persistedLevel) {
            case 2 -> 6;
            case 3 -> 8;
            case 4 -> 10;
            case 5 -> 16;
            default -> 4; // Level 1 and malformed persisted values remain conservative.
        };
    }

    /**
     * Missing types read as 0, because the count map only contains types actually seen.
     */
    private static int count(Map<BuildingRegistry.BuildingType, Integer> counts,
            BuildingRegistry.BuildingType type) {
        return counts.getOrDefault(type, 0);
    }

    /**
     * Maps each stage to fixed texts, so the same stage always yields the same wording. English
     * and German keep fact and next step separate, while Spanish, French and Croatian hold both in
     * one string.
     */
    private static Advice buildAdvice(CityProgressionAdvice.Stage stage,
            Map<BuildingRegistry.BuildingType, Integer> counts) {
        return switch (stage) {
            case TOWN_HALL -> new Advice(stage,
                    "You do not yet have a registered town hall in this dimension.",
                    "Build your town hall on land you own to start your city. Simple gathering orders already work without it.",
                    "In dieser Dimension hast du noch kein registriertes Rathaus.",
                    "Baue das Rathaus auf deinem eigenen Land, um deine Stadt zu starten. Einfache Sammelaufträge gehen auch schon ohne Rathaus.",
                    "En esta dimensión aún no tienes un ayuntamiento registrado. Construye el ayuntamiento en un terreno de tu propiedad para fundar tu ciudad. Los encargos sencillos de recolección ya funcionan sin él.",
                    "Tu n'as pas encore d'hôtel de ville enregistré dans cette dimension. Construis-le sur un terrain qui t'appartient pour fonder ta ville. Les ordres de collecte simples fonctionnent déjà sans lui.",
                    "U ovoj dimenziji još nemaš registriranu gradsku vijećnicu. Izgradi je na zemljištu u svom vlasništvu i tako osnuj svoj grad. Jednostavni zadaci skupljanja već rade i bez nje.");
            case OWNERSHIP_REVIEW -> new Advice(stage,
                    "A town hall is registered for the player, but its chunk ownership is not verified.",
                    "Verify the town-hall chunk ownership before relying on further city progression.",
                    "Ein Rathaus ist für den Spieler registriert, aber der Besitz seines Chunks ist nicht bestätigt.",
                    "Prüfe zuerst den Chunkbesitz des Rathauses, bevor die Stadt weiter ausgebaut wird.",
                    "Hay un ayuntamiento registrado, pero no se ha verificado la propiedad de su chunk. Verifica primero que el chunk del ayuntamiento sea tuyo antes de seguir ampliando la ciudad.",
                    "Un hôtel de ville est enregistré, mais la propriété de son chunk n'est pas vérifiée. Vérifie d'abord que le chunk de l'hôtel de ville t'appartient avant de poursuivre le développement de la ville.",
                    "Gradska vijećnica je registrirana, ali vlasništvo nad njezinim chunkom nije potvrđeno. Najprije potvrdi vlasništvo nad chunkom vijećnice prije daljnjeg razvoja grada.");
            case BUILDERS_HUT -> new Advice(stage,
                    "No Builder's Hut is registered for the selected city.",
                    "Build the Builder's Hut next; it is the construction hub for later projects.",
                    "Für die ausgewählte Stadt ist keine Bauhütte registriert.",
                    "Baue als Nächstes die Bauhütte; sie ist die Bauzentrale für spätere Projekte.",
                    "No hay una cabaña del constructor registrada para la ciudad seleccionada. Constrúyela a continuación; será el centro de construcción para los proyectos posteriores.",
                    "Aucune cabane du bâtisseur n'est enregistrée pour la ville sélectionnée. Construis-la ensuite : elle servira de centre de construction pour les projets futurs.",
                    "Za odabrani grad nije registrirana graditeljska koliba. Zatim je izgradi; ona je građevinsko središte za kasnije projekte.");
            // Only this stage varies with the counts; the missing list is built once per language.
            case CORE_INFRASTRUCTURE -> {
                String missingEn = missingCoreInfrastructure(counts, "en");
                String missingDe = missingCoreInfrastructure(counts, "de");
                String missingEs = missingCoreInfrastructure(counts, "es");
                String missingFr = missingCoreInfrastructure(counts, "fr");
                String missingHr = missingCoreInfrastructure(counts, "hr");
                yield new Advice(stage,
                        "The registered core infrastructure is incomplete: " + missingEn + ".",
                        "Add the missing housing, storage or resource-production building before specializing the city.",
                        "Die registrierte Grundinfrastruktur ist unvollständig: " + missingDe + ".",
                        "Ergänze die fehlende Wohn-, Lager- oder Rohstoffinfrastruktur, bevor die Stadt spezialisiert wird.",
                        "La infraestructura básica registrada está incompleta: " + missingEs
                                + ". Añade las viviendas, el almacén o el edificio de producción que falten antes de especializar la ciudad.",
                        "L'infrastructure de base enregistrée est incomplète : " + missingFr
                                + ". Ajoute les habitations, l'entrepôt ou le bâtiment de production manquants avant de spécialiser la ville.",
                        "Registrirana osnovna infrastruktura nije potpuna: " + missingHr
                                + ". Prije specijalizacije grada dodaj sve stambene, skladišne ili proizvodne zgrade koje nedostaju.");
            }
            case MARKETPLACE -> new Advice(stage,
                    "No Marketplace is registered for the selected city.",
                    "Build a Marketplace to establish the city's trade infrastructure.",
                    "Für die ausgewählte Stadt ist kein Marktplatz registriert.",
                    "Baue einen Marktplatz als Handelsinfrastruktur der Stadt.",
                    "No hay un mercado registrado para la ciudad seleccionada. Construye un mercado para establecer la infraestructura comercial de la ciudad.",
                    "Aucun marché n'est enregistré pour la ville sélectionnée. Construis un marché afin d'établir son infrastructure commerciale.",
                    "Za odabrani grad nije registrirana tržnica. Izgradi tržnicu i uspostavi gradsku trgovačku infrastrukturu.");
            case RESEARCH_CENTER -> new Advice(stage,
                    "The city has a Builder's Hut and core infrastructure, but no Research Center is registered.",
                    "Build the Research Center next.",
                    "Die Stadt besitzt eine Bauhütte und die Grundinfrastruktur, aber kein registriertes Forschungszentrum.",
                    "Baue als Nächstes das Forschungszentrum.",
                    "La ciudad tiene una cabaña del constructor e infraestructura básica, pero no un centro de investigación registrado. Construye el centro de investigación a continuación.",
                    "La ville possède une cabane du bâtisseur et son infrastructure de base, mais aucun centre de recherche n'est enregistré. Construis ensuite le centre de recherche.",
                    "Grad ima graditeljsku kolibu i osnovnu infrastrukturu, ali nema registriranog istraživačkog središta. Zatim izgradi istraživačko središte.");
            case STAFFING_STATUS_UNKNOWN -> new Advice(stage,
                    "A Research Center is registered, but one or more staffing records are currently unresolved or inconsistent.",
                    "Inspect the Research Center roster; do not assume that a professor or student is missing.",
                    "Ein Forschungszentrum ist registriert, aber mindestens ein Personaleintrag ist derzeit nicht auflösbar oder inkonsistent.",
                    "Prüfe die Personalliste des Forschungszentrums; gehe nicht davon aus, dass Professor oder Studenten fehlen.",
                    "Hay un centro de investigación registrado, pero uno o varios datos de personal no se pueden resolver o son incoherentes. Revisa su plantilla; no des por hecho que falta un profesor o un estudiante.",
                    "Un centre de recherche est enregistré, mais au moins une donnée de personnel est introuvable ou incohérente. Vérifie son équipe sans supposer qu'il manque un professeur ou un étudiant.",
                    "Istraživačko središte je registrirano, ali najmanje jedan podatak o osoblju nije dostupan ili nije dosljedan. Provjeri popis osoblja i nemoj pretpostaviti da nedostaje profesor ili učenik.");
            case PROFESSOR -> new Advice(stage,
                    "The resolved Research Center roster contains no professor.",
                    "Recruit a Wandering Professor and assign them to the Research Center.",
                    "Die aufgelöste Personalliste des Forschungszentrums enthält keinen Professor.",
                    "Wirb einen wandernden Professor an und weise ihn dem Forschungszentrum zu.",
                    "La plantilla comprobada del centro de investigación no contiene ningún profesor. Contrata a un profesor errante y asígnalo al centro de investigación.",
                    "L'équipe vérifiée du centre de recherche ne compte aucun professeur. Recrute un professeur itinérant et affecte-le au centre de recherche.",
                    "Na provjerenom popisu istraživačkog središta nema profesora. Zaposli lutajućeg profesora i dodijeli ga istraživačkom središtu.");
            case STUDENTS -> new Advice(stage,
                    "A professor is assigned, but the resolved Research Center roster contains no students.",
                    "Hire students so research and lectures can progress.",
                    "Ein Professor ist zugewiesen, aber die aufgelöste Personalliste enthält keine Studenten.",
                    "Stelle Studenten ein, damit Forschung und Vorlesungen vorankommen.",
                    "Hay un profesor asignado, pero la plantilla comprobada del centro de investigación no contiene estudiantes. Contrata estudiantes para que avancen la investigación y las clases.",
                    "Un professeur est affecté au centre de recherche, mais son équipe vérifiée ne compte aucun étudiant. Recrute des étudiants pour faire progresser la recherche et les cours.",
                    "Profesor je dodijeljen, ali na provjerenom popisu istraživačkog središta nema učenika. Zaposli učenike kako bi istraživanje i predavanja napredovali.");
            case ESTABLISHED -> new Advice(stage,
                    "The town hall, Builder's Hut, core infrastructure, marketplace, research center, professor and students are all present in the verified snapshot.",
                    "Continue with research, upgrades and infrastructure that matches the player's current goal.",
                    "Rathaus, Bauhütte, Grundinfrastruktur, Marktplatz, Forschungszentrum, Professor und Studenten sind im verifizierten Snapshot vorhanden.",
                    "Fahre mit Forschung, Upgrades und Infrastruktur passend zum aktuellen Spielerziel fort.",
                    "El ayuntamiento, la cabaña del constructor, la infraestructura básica, el mercado, el centro de investigación, el profesor y los estudiantes figuran en los datos verificados. Continúa con la investigación, las mejoras y la infraestructura que mejor encajen con tu objetivo actual.",
                    "L'hôtel de ville, la cabane du bâtisseur, l'infrastructure de base, le marché, le centre de recherche, le professeur et les étudiants figurent dans les données vérifiées. Poursuis les recherches, les améliorations et l'infrastructure adaptées à ton objectif actuel.",
                    "Gradska vijećnica, graditeljska koliba, osnovna infrastruktura, tržnica, istraživačko središte, profesor i učenici prisutni su u provjerenim podacima. Nastavi s istraživanjem, nadogradnjama i infrastrukturom koja odgovara tvojem trenutačnom cilju.");
        };
    }

    /**
     * Returns the missing core parts in the order home, warehouse, resource building, joined with
     * ", ". For example, with no home and no resource type in English, it gives "home, resource
     * building (lumberjack hut, mine, farm or ranch)". It returns an empty string when nothing is
     * missing, and codes other than de, es, fr and hr get English.
     */
    private static String missingCoreInfrastructure(Map<BuildingRegistry.BuildingType, Integer> counts,
            String language) {
        List<String> missing = new ArrayList<>();
        if (count(counts, BuildingRegistry.BuildingType.HOME) == 0) {
            missing.add(switch (language) {
                case "de" -> "Wohnhaus";
                case "es" -> "vivienda";
                case "fr" -> "habitation";
                case "hr" -> "stambena kuća";
                default -> "home";
            });
        }
        if (count(counts, BuildingRegistry.BuildingType.WAREHOUSE) == 0) {
            missing.add(switch (language) {
                case "de" -> "Lagerhaus";
                case "es" -> "almacén";
                case "fr" -> "entrepôt";
                case "hr" -> "skladište";
                default -> "warehouse";
            });
        }
        boolean hasResourceBuilding = RESOURCE_BUILDING_TYPES.stream()
                .anyMatch(type -> count(counts, type) > 0);
        if (!hasResourceBuilding) {
            missing.add(switch (language) {
                case "de" -> "Rohstoffbetrieb (Holzfällerhütte, Mine, Farm oder Ranch)";
                case "es" -> "edificio de producción (cabaña de leñador, mina, granja o rancho)";
                case "fr" -> "bâtiment de production (cabane de bûcheron, mine, ferme ou ranch)";
                case "hr" -> "zgrada za resurse (koliba drvosječa, rudnik, farma ili ranč)";
                default -> "resource building (lumberjack hut, mine, farm or ranch)";
            });
        }
        return String.join(", ", missing);
    }

    /**
     * Identifies one cached city view; the owner and hall position together separate the cities of
     * one player, and the dimension separates the same position across dimensions.
     */
    private record CacheKey(ResourceKey<Level> dimension, UUID ownerId,
            boolean hasTownHall, BlockPos townHallPos) {
    }

    /**
     * Stores the registry revision and game time at capture, which snapshotFor compares before
     * reusing the snapshot.
     */
    private record CachedSnapshot(Snapshot snapshot, long registryRevision, long capturedGameTime) {
    }

    /** Deterministic localized guidance for one progression stage. */
    public record Advice(
            CityProgressionAdvice.Stage stage,
            String factEnglish,
            String nextEnglish,
            String factGerman,
            String nextGerman,
            String textSpanish,
            String textFrench,
            String textCroatian) {
        /**
         * True joins the German fact and next step; false joins the English ones, separated by one
         * space.
         */
        public String text(boolean german) {
            return german ? factGerman + " " + nextGerman : factEnglish + " " + nextEnglish;
        }

        public String text(String language) {
            // Null means English; otherwise surrounding whitespace is removed and case folded so
            // "DE" and " de " match.
            String code = language == null ? "en" : language.strip().toLowerCase(Locale.ROOT);
            // Reduces region forms to their first two letters, so "de_DE" and "fr-CA" become "de"
            // and "fr". A longer code without a separator at the third character, such as "deu",
            // is kept whole and falls to English.
            if (code.length() > 2 && (code.charAt(2) == '_' || code.charAt(2) == '-')) {
                code = code.substring(0, 2);
            }
            // German and English are assembled from their two parts; the other three languages
            // return their single combined text.
            return switch (code) {
                case "de" -> text(true);
                case "es" -> textSpanish;
                case "fr" -> textFrench;
                case "hr" -> textCroatian;
                default -> text(false);
            };
        }
    }

    /**
     * Immutable city state. Building counts, including {@link #registeredResearchCenters}, are scoped to
     * the selected player city. The staffing counters are deliberately partial when a persisted scholar
     * entity is unresolved.
     */
    public record Snapshot(
            UUID ownerId,
            ResourceKey<Level> dimension,
            boolean hasTownHall,
            BlockPos townHallPos,
            int townHallLevel,
            boolean townHallOwnershipVerified,
            Map<BuildingRegistry.BuildingType, Integer> buildingCounts,
            int registeredResearchCenters,
            int resolvedResearchCenters,
            int assignedScholars,
            int reportedResearchers,
            int loadedProfessors,
            int loadedStudents,
            int unresolvedScholarAssignments,
            long buildingRegistryRevision,
            long capturedGameTime,
            Advice advice) {
        /**
         * Normalizes inputs: the owner, dimension, hall position and advice must not be null, and
         * the position is stored immutable.
         */
        public Snapshot {
            ownerId = Objects.requireNonNull(ownerId, "ownerId");
            dimension = Objects.requireNonNull(dimension, "dimension");
            townHallPos = Objects.requireNonNull(townHallPos, "townHallPos").immutable();
            // Counts are copied into a fresh EnumMap and wrapped read-only, so later changes to
            // the caller's map do not reach the snapshot. A null map becomes empty.
            EnumMap<BuildingRegistry.BuildingType, Integer> safeCounts =
                    new EnumMap<>(BuildingRegistry.BuildingType.class);
            if (buildingCounts != null) {
                safeCounts.putAll(buildingCounts);
            }
            buildingCounts = Collections.unmodifiableMap(safeCounts);
            advice = Objects.requireNonNull(advice, "advice");
        }

        /**
         * Types with no entry report 0, matching how the prompt prints absent building types.
         */
        public int buildingCount(BuildingRegistry.BuildingType type) {
            return buildingCounts.getOrDefault(type, 0);
        }

        /** English prompt fields for this snapshot, followed by the selected advice. */
        public String toPromptContext() {
            // The prompt is always English; the localized advice texts are not used here.
            StringBuilder prompt = new StringBuilder(640);
            prompt.append("Verified city progression snapshot (persistent server registries, cached at most 5 seconds): ");
            // Without a hall only the absence is stated; counts and staffing are omitted rather
            // than printed as zeros.
            if (!hasTownHall) {
                prompt.append("townHall=absent for this owner in this dimension. ");
            } else {
                prompt.append("townHall=present, level=").append(townHallLevel)
                        .append(", ownershipVerified=").append(townHallOwnershipVerified).append(". ");
                prompt.append("registeredBuildingCounts={");
                boolean first = true;
                // Every prompt type is printed, including those with count 0, in enum order, and
                // each name is lowercased, for example "builders_hut=1".
                for (BuildingRegistry.BuildingType type : PROMPT_BUILDING_TYPES) {
                    if (!first) {
                        prompt.append(", ");
                    }
                    first = false;
                    prompt.append(type.name().toLowerCase(Locale.ROOT)).append('=').append(buildingCount(type));
                }
                // Prints raw staffing totals, including the unresolved ones, so a reader can see
                // why staffing may be reported as unknown.
                prompt.append("}. researchStaff={registeredCenters=")
                        .append(registeredResearchCenters).append(", resolvedCenters=")
                        .append(resolvedResearchCenters).append(", assignedScholarIds=")
                        .append(assignedScholars).append(", reportedResearchers=")
                        .append(reportedResearchers).append(", loadedProfessors=")
                        .append(loadedProfessors).append(", loadedStudents=")
                        .append(loadedStudents).append(", unresolvedAssignments=")
                        .append(unresolvedScholarAssignments).append("}. ");
            }
            // The stage name and the English fact and next step close the prompt, followed by an
            // instruction limiting the model to these fields.
            prompt.append("Deterministic advice stage=").append(advice.stage()).append(". Fact: ")
                    .append(advice.factEnglish()).append(" Next: ").append(advice.nextEnglish())
                    .append(" Treat only these fields as known; never invent omitted buildings, staffing, inventory, jobs or completion states.");
            return prompt.toString();
        }
    }
}
