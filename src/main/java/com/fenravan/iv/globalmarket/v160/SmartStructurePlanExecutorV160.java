/*
 * Turns a JSON structure plan carried inside an action object into a block blueprint and hands it
 * to StructurePlacerItem, which places it over several ticks. tryExecute is the entry point: it
 * finds the plan, validates operation names, block ids, coordinates and an estimated block count,
 * then works out the plan's local bounding box and picks a world anchor, moving it outward chunk
 * by chunk when the footprint plus a one-chunk margin touches an owned chunk. expandPlan then
 * sends each operation to a shape builder, and every builder writes through add, which enforces
 * the block cap and maps each category to a priority. The real blueprint bounds are checked again
 * against build height, the ±30,000,000 coordinate limit and chunk ownership before registration.
 * The resolved anchor and timing estimates are written back into the caller's action object, and
 * no state is kept between calls.
 */
package com.fenravan.iv.globalmarket.v160;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.fenravan.iv.citizen.blueprint.BuildBlockEntry;
import com.fenravan.iv.citizen.blueprint.BuildBlueprint;
import com.fenravan.iv.economy.ChunkOwnership;
import com.fenravan.iv.globalmarket.OnlineModeManager;
import com.fenravan.iv.registry.ModBlocks;
import com.fenravan.iv.world.item.StructurePlacerItem;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Deterministic quality layer for AI-authored structures.
 *
 * <p>The model requests structures through a small, validated JSON "structurePlan".
 * The server then expands that plan into real-world blocks through
 * {@link StructurePlacerItem}. Every operation is bounded, typed and falls back to
 * safe blocks.</p>
 */
public final class SmartStructurePlanExecutorV160 {
    private static final Logger LOGGER = LoggerFactory.getLogger(SmartStructurePlanExecutorV160.class);

    /**
     * Upper bound on the length of the operations array, checked before any operation is
     * inspected.
     */
    private static final int MAX_OPERATIONS = 600;
    /**
     * Block budget: validatePlan rejects plans whose running estimate passes it, and add stops
     * appending entries once the blueprint holds this many.
     */
    private static final int MAX_BLOCKS = 260_000;
    /**
     * Clamp for width and depth of operations and plan dimensions; heights use 128 instead.
     */
    private static final int MAX_DIMENSION = 512;
    /**
     * Extra chunks on every side of the footprint that must also be unowned; with 1, a footprint
     * inside a single chunk tests a 3x3 square of chunks.
     */
    private static final int OWNED_CHUNK_BUFFER = 1;
    /**
     * Largest ring radius of the relocation search and also its default; an action can lower it,
     * but not below 4.
     */
    private static final int MAX_ANCHOR_SEARCH_RADIUS_CHUNKS = 64;

    /**
     * Canonical names accepted by validatePlan. Names pass through canonicalOpName first, so
     * aliases such as "room" or "walls" arrive here as "boxhollow" or "wallring"; any other name
     * fails validation.
     */
    private static final Set<String> ALLOWED_OPS = Set.of(
        "foundation",
        "fill",
        "floor",
        "roof",
        "wallring",
        "boxhollow",
        "tower",
        "stairs",
        "runway",
        "taxiway",
        "lights",
        "decor",
        "door",
        "window",
        "clearance",
        "station",
        "corridor",
        "path",
        "pillar",
        "fence",
        "bridge",
        "gate",
        "loot",
        "trapmarker",
        "furniture",
        "spire",
        "dome",
        "arch",
        "facade",
        "statue",
        "sculpture"
    );

    /**
     * Holds only static helpers and is never instantiated.
     */
    private SmartStructurePlanExecutorV160() {
    }

    /**
     * True when a plan object is present or when the action type is a build type even without a
     * plan, so it can be true for an action that tryExecute would then reject with "structurePlan
     * missing".
     */
    public static boolean hasBuildPlan(JsonObject action) {
        if (action == null) return false;
        return planFrom(action) != null || isBuildAction(str(action, "type", ""));
    }

    /**
     * Stricter than hasBuildPlan: only a plan object found by planFrom counts, the action type is
     * ignored.
     */
    public static boolean hasConcreteBuildPlan(JsonObject action) {
        return action != null && planFrom(action) != null;
    }

    /**
     * Returns an empty string when the plan passes, otherwise the first problem found in this
     * order: no action, no plan, then the first validatePlan failure.
     */
    public static String inboxValidationProblem(JsonObject action) {
        if (action == null) return "gameplayAction fehlt";
        JsonObject plan = planFrom(action);
        if (plan == null) return "structurePlan fehlt";
        Validation validation = validatePlan(plan);
        return validation.ok ? "" : validation.reason();
    }

    /**
     * The type goes through token first, so "ai-structure build" becomes "AI_STRUCTURE_BUILD" and
     * matches; null becomes "" and matches nothing.
     */
    public static boolean isBuildAction(String actionType) {
        String type = token(actionType);
        return "CUSTOM_STRUCTURE_BUILD".equals(type)
            || "AI_STRUCTURE_BUILD".equals(type)
            || "STRUCTURE_DRAFT".equals(type);
    }

    /**
     * Checks run in a fixed order and the first failure returns false: online economy, survival
     * mode, plan present, plan valid, anchor found, expansion non-empty and within budget, world
     * bounds, owned chunks. True only means the placement task was registered; the completion
     * message comes later through the callback. The action object is modified by adding keys that
     * start with an underscore.
     */
    public static boolean tryExecute(ServerLevel level, ServerPlayer target, JsonObject event, JsonObject action) {
        if (level == null || target == null || action == null) return false;
        if (!OnlineModeManager.isOnlineEconomyEnabled(level)) {
            LOGGER.warn("[SmartStructureV160] Build rejected: target level is not online-mode locked.");
            return false;
        }
        // Only players in a survival-style mode can trigger a build; creative and spectator
        // targets are refused before the plan is read.
        if (target.isCreative() || target.isSpectator()) {
            LOGGER.warn("[SmartStructureV160] Build rejected: target player is creative/spectator.");
            return false;
        }
        JsonObject plan = planFrom(action);
        if (plan == null) {
            LOGGER.warn("[SmartStructureV160] Build rejected: structurePlan missing.");
            return false;
        }
        Validation validation = validatePlan(plan);
        if (!validation.ok) {
            // Validation failures are shown to the player as a red chat line as well as logged,
            // whereas a missing plan is only logged.
            target.displayClientMessage(Component.literal("[VRRW AI] Strukturplan blockiert: " + validation.reason()).withStyle(ChatFormatting.RED), false);
            LOGGER.warn("[SmartStructureV160] Build rejected: {}", validation.reason());
            return false;
        }

        // Local bounds come from the raw operations before any anchor exists, because the
        // relocation search has to test each candidate anchor against this footprint.
        LocalPlanBounds localBounds = localBoundsOf(plan);
        BlockPos requestedAnchor = resolveAnchor(level, target, action, plan);
        AnchorSelection anchorSelection = resolveSafeBuildAnchor(level, requestedAnchor, action, localBounds);
        // A null anchor means the requested anchor or the local bounds were unusable, or no ring
        // in the search radius had a footprint free of owned chunks.
        if (anchorSelection.anchor() == null) {
            target.displayClientMessage(Component.literal("[VRRW AI] Strukturplan blockiert: kein freier Wildnis-Bauplatz ausserhalb gekaufter Chunks gefunden.").withStyle(ChatFormatting.RED), false);
            LOGGER.warn("[SmartStructureV160] Build rejected: no wilderness anchor found requested={} localBounds={}", requestedAnchor, localBounds);
            return false;
        }
        BlockPos anchor = anchorSelection.anchor();
        // The chosen anchor is stored back into the action both packed as a long and as separate
        // coordinates, so later readers of the same JSON object can see where the structure went.
        action.addProperty("_resolvedStructureAnchor", anchor.asLong());
        action.addProperty("_resolvedStructureAnchorX", anchor.getX());
        action.addProperty("_resolvedStructureAnchorY", anchor.getY());
        action.addProperty("_resolvedStructureAnchorZ", anchor.getZ());
        // relocated is true only when the search moved the anchor; an anchor that was free from
        // the start shows no notice.
        if (anchorSelection.relocated()) {
            target.displayClientMessage(Component.literal("[VRRW AI] Bauplatz verschoben: AI-Gebaeude werden nur ausserhalb gekaufter Chunks gebaut.").withStyle(ChatFormatting.YELLOW), false);
            LOGGER.info("[SmartStructureV160] Anchor relocated from {} to {} to avoid owned chunks", requestedAnchor, anchor);
        }

        // All operation offsets are added to this final anchor, so a relocation shifts the whole
        // structure without changing its shape.
        BuildBlueprint blueprint = expandPlan(level, anchor, plan, validation);
        int blocks = blueprint.getTotalBlocks();
        if (blocks <= 0) {
            LOGGER.warn("[SmartStructureV160] Build rejected: expansion produced no blocks.");
            return false;
        }
        if (blocks > MAX_BLOCKS) {
            LOGGER.warn("[SmartStructureV160] Build rejected: {} blocks exceed max {}", blocks, MAX_BLOCKS);
            return false;
        }
        // Bounds are measured from the blocks actually produced, which can reach past the local
        // plan bounds (roofs above h, tower caps one block wider, lights at y+1, spires padded to
        // 8), so height and ownership are checked again on the real footprint.
        BlueprintBounds bounds = boundsOf(blueprint);
        String worldBoundsProblem = worldBoundsProblem(level, bounds);
        if (!worldBoundsProblem.isBlank()) {
            target.displayClientMessage(Component.literal("[VRRW AI] Strukturplan blockiert: " + worldBoundsProblem).withStyle(ChatFormatting.RED), false);
            LOGGER.warn("[SmartStructureV160] Build rejected: {} anchor={} bounds={}", worldBoundsProblem, anchor, bounds);
            return false;
        }
        // Same chunk test as the anchor search, now on the expanded blueprint; a structure that
        // grew into an owned chunk or its margin is refused here.
        String ownershipProblem = ownedChunkFootprintProblem(bounds);
        if (!ownershipProblem.isBlank()) {
            target.displayClientMessage(Component.literal("[VRRW AI] Strukturplan blockiert: " + ownershipProblem).withStyle(ChatFormatting.RED), false);
            LOGGER.warn("[SmartStructureV160] Build rejected: {} anchor={} bounds={}", ownershipProblem, anchor, bounds);
            return false;
        }
        int blocksPerTick = resolveBlocksPerTick(action, plan);
        // Placement runs at blocksPerTick per tick and 20 ticks per second, plus 5 seconds,
        // clamped to 10..240. Example: 12,000 blocks at 8 per tick is 160 per second, ceil(75) + 5
        // = 80 seconds; 100 blocks gives 1 + 5 = 6, raised to 10.
        int estimatedBuildSeconds = clamp((int) Math.ceil(blocks / Math.max(1.0, blocksPerTick * 20.0)) + 5, 10, 240);
        action.addProperty("_estimatedStructureBlocks", blocks);
        action.addProperty("_estimatedStructureBlocksPerTick", blocksPerTick);
        action.addProperty("_estimatedStructureBuildSeconds", estimatedBuildSeconds);
        // Title source order: plan "title", then the event "headline", then "AI Struktur";
        // whitespace is collapsed and long titles are cut to 90 characters.
        String title = shortText(str(plan, "title", str(event, "headline", "AI Struktur")), 90);
        target.displayClientMessage(Component.literal("[VRRW AI] Bauplan startet: ")
                .withStyle(ChatFormatting.AQUA, ChatFormatting.BOLD)
                .append(Component.literal(title + " (" + blocks + " Bloecke, " + blocksPerTick + "/Tick @ " + anchor.getX() + "/" + anchor.getY() + "/" + anchor.getZ() + ")").withStyle(ChatFormatting.GOLD)), false);
        try {
            // The completion callback does not send the chat line directly; it queues it through
            // level.getServer().execute so the message and log run as a server task.
            StructurePlacerItem.buildBlueprintFastWithCallback(
                level,
                blueprint,
                () -> level.getServer().execute(() -> {
                    target.displayClientMessage(Component.literal("[VRRW AI] Bauplan fertig: ")
                        .withStyle(ChatFormatting.GREEN, ChatFormatting.BOLD)
                        .append(Component.literal(title).withStyle(ChatFormatting.GOLD)), false);
                    LOGGER.info("[SmartStructureV160] Build completed title={} blocks={} anchor={} bounds={}", title, blocks, anchor, bounds);
                }),
                blocksPerTick
            );
        } catch (Throwable t) {
            target.displayClientMessage(Component.literal("[VRRW AI] Struktur konnte nicht gebaut werden: " + shortText(t.getMessage(), 120)).withStyle(ChatFormatting.RED), false);
            LOGGER.warn("[SmartStructureV160] Build task registration failed title={} anchor={}: {}", title, anchor, t.getMessage() == null ? t.getClass().getSimpleName() : t.getMessage());
            return false;
        }
        // localAudit only feeds this log line and plays no part in placement.
        LOGGER.info("[SmartStructureV160] Build registered title={} blocks={} blocksPerTick={} anchor={} bounds={} localAudit={}", title, blocks, blocksPerTick, anchor, bounds, localAudit(plan));
        return true;
    }

    /**
     * Lookup order is action.structurePlan, action.buildPlan, then action.payload.structurePlan; a
     * key holding a non-object value counts as absent and the next key is tried.
     */
    private static JsonObject planFrom(JsonObject action) {
        JsonObject plan = obj(action, "structurePlan");
        if (plan != null) return plan;
        plan = obj(action, "buildPlan");
        if (plan != null) return plan;
        JsonObject payload = obj(action, "payload");
        if (payload != null) {
            plan = obj(payload, "structurePlan");
            if (plan != null) return plan;
        }
        return null;
    }

    /**
     * The first object found among action.performance, action.buildPerformance, plan.performance
     * and plan.postBuild provides blocksPerTick; default 8, clamped to 1..64, so 200 becomes 64
     * and 0 becomes 1.
     */
    private static int resolveBlocksPerTick(JsonObject action, JsonObject plan) {
        JsonObject perf = obj(action, "performance");
        if (perf == null) perf = obj(action, "buildPerformance");
        if (perf == null) perf = obj(plan, "performance");
        if (perf == null) perf = obj(plan, "postBuild");
        return clamp((int) num(perf, "blocksPerTick", 8L), 1, 64);
    }

    /**
     * Returns the first failure found; placing is never attempted on a plan that fails here. It
     * checks counts, dimensions, each operation's name, blocks and origin, and a running block
     * estimate, then requires at least one block-placing operation.
     */
    private static Validation validatePlan(JsonObject plan) {
        JsonArray operations = arr(plan, "operations");
        if (operations == null || operations.isEmpty()) return Validation.fail("operations fehlen");
        if (operations.size() > MAX_OPERATIONS) return Validation.fail("zu viele operations");

        // Without a dimensions object the coordinate window assumes 512x128x512 and the volume
        // test is skipped; with one, missing fields default to 32x16x32.
        int planW = MAX_DIMENSION;
        int planH = 128;
        int planD = MAX_DIMENSION;
        JsonObject dimensions = obj(plan, "dimensions");
        if (dimensions != null) {
            planW = clamp((int) num(dimensions, "width", 32L), 1, MAX_DIMENSION);
            planH = clamp((int) num(dimensions, "height", 16L), 1, 128);
            planD = clamp((int) num(dimensions, "depth", 32L), 1, MAX_DIMENSION);
            // Values are clamped before the volume test: 512x128x512 = 33,554,432 fails, while
            // 200x100x200 = 4,000,000 passes.
            if ((long) planW * planH * planD > 8_000_000L) return Validation.fail("dimensions zu gross");
        }

        int estimatedBlocks = 0;
        int placingOps = 0;
        Set<String> moduleIds = new HashSet<>();
        // Module ids come from "id" or "moduleId" and are only used to log operations that
        // reference an unknown module.
        JsonArray modules = arr(plan, "modules");
        if (modules != null) {
            for (JsonElement el : modules) {
                if (!el.isJsonObject()) continue;
                String id = str(el.getAsJsonObject(), "id", str(el.getAsJsonObject(), "moduleId", ""));
                if (!id.isBlank()) moduleIds.add(id);
            }
        }
        for (JsonElement el : operations) {
            // A single non-object entry fails the whole plan here, while expandPlan and
            // localBoundsOf simply skip such entries.
            if (!el.isJsonObject()) return Validation.fail("operation ist kein Objekt");
            JsonObject op = el.getAsJsonObject();
            String opName = opName(op);
            if (!ALLOWED_OPS.contains(opName)) return Validation.fail("operation nicht erlaubt: " + opName);
            // A missing "block" defaults to smooth_stone, but a present id that is unregistered or
            // outside the two accepted namespaces fails the plan instead of falling back as the
            // builders do.
            String blockId = str(op, "block", "minecraft:smooth_stone");
            if (!registeredBuildBlockId(blockId)) {
                return Validation.fail("blockId nicht registriert: " + shortText(blockId, 80));
            }
            String optionalBlockProblem = optionalBlockProblem(op);
            if (!optionalBlockProblem.isBlank()) return Validation.fail(optionalBlockProblem);
            // Every allowed operation except clearance counts as placing.
            if (isPlacingOp(opName)) placingOps++;
            String moduleId = str(op, "moduleId", "");
            if (!moduleId.isBlank() && !moduleIds.isEmpty() && !moduleIds.contains(moduleId)) {
                // Kein FAIL hier: ein unbekanntes moduleId-Feld ist eine Provenienz-Info, kein Bau-Befehl.
                // Aber es muss sichtbar sein statt stillschweigend ignoriert zu werden.
                LOGGER.debug("[SmartStructureV160] operation references unknown moduleId={}", moduleId);
            }
            // Offsets are cast from long without clamping, while sizes are clamped the same way as
            // the w/h/d helpers so the estimate matches expansion.
            int ox = (int) num(op, "x", 0L);
            int oy = (int) num(op, "y", 0L);
            int oz = (int) num(op, "z", 0L);
            int w = clamp((int) num(op, "w", num(op, "width", 1L)), 1, MAX_DIMENSION);
            int h = clamp((int) num(op, "h", num(op, "height", 1L)), 1, 128);
            int d = clamp((int) num(op, "d", num(op, "depth", 1L)), 1, MAX_DIMENSION);
            // Only the operation origin is tested. Example with dimensions width 32: x from -128
            // to 160 is allowed, so x=170 fails; y may go as low as -64.
            if (ox < -128 || oz < -128 || oy < -64 || ox > planW + 128 || oz > planD + 128 || oy > planH + 128) {
                return Validation.fail("operation lokale Koordinaten ausserhalb sicherer Grenzen: " + opName);
            }
            // One operation's estimate is at most 512x128x512 = 33,554,432 and the sum is checked
            // after every addition, so the running int cannot overflow.
            estimatedBlocks += estimateBlocks(opName, w, h, d);
            if (estimatedBlocks > MAX_BLOCKS) return Validation.fail("geschaetzte Blockzahl zu gross");
        }
        if (placingOps <= 0) return Validation.fail("keine platzierenden operations");
        return Validation.pass();
    }

    /**
     * Clearance is the one allowed operation that produces no blocks.
     */
    private static boolean isPlacingOp(String op) {
        return !"clearance".equals(op);
    }

    /**
     * Each optional block key that is present, non-null and non-blank must name a registered,
     * non-air block in an accepted namespace; blank strings pass. windows.block is checked the
     * same way, and the message names the first offending key.
     */
    private static String optionalBlockProblem(JsonObject op) {
        String[] keys = new String[] {
            "secondaryBlock", "wallBlock", "roofBlock", "edgeBlock", "lightBlock", "railBlock",
            "postBlock", "barBlock", "markerBlock", "plateBlock", "seatBlock", "accentBlock",
            "glassBlock", "skinBlock", "eyeBlock", "trimBlock", "baseBlock", "ribBlock", "columnBlock"
        };
        for (String key : keys) {
            if (op == null || !op.has(key) || op.get(key).isJsonNull()) continue;
            String id = str(op, key, "");
            if (!id.isBlank() && !registeredBuildBlockId(id)) {
                return key + " nicht registriert: " + shortText(id, 80);
            }
        }
        JsonObject windows = obj(op, "windows");
        if (windows != null && windows.has("block") && !windows.get("block").isJsonNull()) {
            String id = str(windows, "block", "");
            if (!id.isBlank() && !registeredBuildBlockId(id)) {
                return "windows.block nicht registriert: " + shortText(id, 80);
            }
        }
        return "";
    }

    /**
     * Rough per-shape estimates for the budget check only, not exact counts of what the builders
     * add. Example wallring w=10, d=8, h=5: (20+16-4)x5 = 160; boxhollow of the same size adds
     * 2x80 for floor and roof, 320. Operations not listed, including fill, decor, door, window,
     * station, stairs and clearance, are counted as the full w·h·d volume.
     */
    private static int estimateBlocks(String op, int w, int h, int d) {
        return switch (op) {
            case "wallring" -> Math.max(1, (w * 2 + d * 2 - 4) * h);
            case "boxhollow", "tower" -> Math.max(1, w * d * 2 + (w * 2 + d * 2 - 4) * h);
            case "floor", "roof", "foundation", "runway", "taxiway", "path", "bridge" -> Math.max(1, w * d * Math.max(1, h));
            case "lights" -> Math.max(1, (w + d) * 2);
            case "corridor" -> Math.max(1, w * d + Math.max(w, d) * 2 * h);
            case "pillar" -> Math.max(1, (w / 6 + 1) * (d / 6 + 1) * h);
            case "fence" -> Math.max(1, (w * 2 + d * 2 - 4) * Math.max(1, h));
            case "gate" -> Math.max(8, w * h + d);
            case "spire" -> Math.max(16, (w + d) * Math.max(4, h / 2));
            case "dome" -> Math.max(16, w * d + (w + d) * h);
            case "arch", "facade" -> Math.max(16, w * h + d * h);
            case "statue", "sculpture" -> Math.max(32, w * h * d / 3);
            case "loot", "trapmarker" -> 1;
            case "furniture" -> Math.max(1, (w * d) / 6);
            default -> Math.max(1, w * h * d);
        };
    }

    /**
     * Operations are expanded in array order, each relative to the world anchor; every block goes
     * through add, which attaches a priority from its category. Unknown names are only logged,
     * because validatePlan has already limited names to ALLOWED_OPS.
     */
    private static BuildBlueprint expandPlan(ServerLevel level, BlockPos anchor, JsonObject plan, Validation validation) {
        String title = shortText(str(plan, "title", "AI Struktur"), 80);
        // Blueprint name is "AI " plus the title cut to 80 characters; the designIntent text is
        // cut to 300.
        BuildBlueprint blueprint = new BuildBlueprint("AI " + title, anchor, shortText(str(plan, "designIntent", ""), 300));
        JsonArray operations = arr(plan, "operations");
        if (operations == null) return blueprint;
        for (JsonElement el : operations) {
            if (!el.isJsonObject()) continue;
            JsonObject op = el.getAsJsonObject();
            String name = opName(op);
            switch (name) {
                // fill and decor fill the whole cuboid; categoryFor gives foundation and floor
                // FOUNDATION, decor DECORATION and fill SOLID.
                case "foundation", "fill", "floor", "decor" -> addCuboid(blueprint, anchor, op, categoryFor(name));
                case "roof" -> addCuboid(blueprint, anchor, op, BuildBlockEntry.BlockCategory.ROOF);
                case "wallring" -> addWallRing(blueprint, anchor, op);
                case "boxhollow" -> addBoxHollow(blueprint, anchor, op);
                case "tower" -> addTower(blueprint, anchor, op);
                case "runway" -> addRunway(blueprint, anchor, op);
                case "taxiway" -> addTaxiway(blueprint, anchor, op);
                case "lights" -> addLights(blueprint, anchor, op);
                case "stairs" -> addStairs(blueprint, anchor, op);
                case "door" -> addDoorMarker(blueprint, anchor, op);
                case "window" -> addWindowStrip(blueprint, anchor, op);
                case "station" -> addStation(blueprint, anchor, op);
                case "corridor" -> addCorridor(blueprint, anchor, op);
                case "path" -> addPath(blueprint, anchor, op);
                case "pillar" -> addPillars(blueprint, anchor, op);
                case "fence" -> addFence(blueprint, anchor, op);
                case "bridge" -> addBridge(blueprint, anchor, op);
                case "gate" -> addGate(blueprint, anchor, op);
                case "loot" -> addLootMarker(blueprint, anchor, op);
                case "trapmarker" -> addTrapMarker(blueprint, anchor, op);
                case "furniture" -> addFurniture(blueprint, anchor, op);
                case "spire" -> addSpire(blueprint, anchor, op);
                case "dome" -> addDome(blueprint, anchor, op);
                case "arch" -> addArch(blueprint, anchor, op);
                case "facade" -> addFacade(blueprint, anchor, op);
                case "statue", "sculpture" -> addStatue(blueprint, anchor, op);
                case "clearance" -> {
                    // Clearance is a planning hint and places no blocks.
                }
                default -> LOGGER.debug("[SmartStructureV160] ignored op {}", name);
            }
            if (blueprint.getTotalBlocks() > MAX_BLOCKS) break;
        }
        return blueprint;
    }

    /**
     * Layers for y=0, h=4: floor plane at 0, wall ring at 0..3, flat roof at 4. The wall ring's
     * bottom layer covers the same edge positions as the floor plane.
     */
    private static void addBoxHollow(BuildBlueprint bp, BlockPos anchor, JsonObject op) {
        // Foundation: only the footprint at the base.
        addPlane(bp, anchor, op, y(op), block(op), BuildBlockEntry.BlockCategory.FOUNDATION);
        addWallRing(bp, anchor, op);
        // The roof is built from a deep copy, so changing y and h does not alter the operation the
        // other builders read.
        JsonObject roof = op.deepCopy();
        roof.addProperty("y", y(op) + h(op));
        roof.addProperty("h", 1);
        addCuboid(bp, anchor, roof, BuildBlockEntry.BlockCategory.ROOF);
    }

    /**
     * The cap sits directly on the roof at y+h+1 and reaches one block past the walls on each
     * side; for x=0, w=5 it spans x -1..5, seven wide. Its block is always stone_bricks regardless
     * of the operation's block.
     */
    private static void addTower(BuildBlueprint bp, BlockPos anchor, JsonObject op) {
        addBoxHollow(bp, anchor, op);
        JsonObject cap = op.deepCopy();
        cap.addProperty("x", x(op) - 1);
        cap.addProperty("z", z(op) - 1);
        cap.addProperty("y", y(op) + h(op) + 1);
        cap.addProperty("w", w(op) + 2);
        cap.addProperty("d", d(op) + 2);
        cap.addProperty("h", 1);
        cap.addProperty("block", "minecraft:stone_bricks");
        addCuboid(bp, anchor, cap, BuildBlockEntry.BlockCategory.ROOF);
    }

    /**
     * Fills every position of the w·h·d box from the operation's origin with one block state and
     * one category, layer by layer from the bottom.
     */
    private static void addCuboid(BuildBlueprint bp, BlockPos anchor, JsonObject op, BuildBlockEntry.BlockCategory category) {
        BlockState state = block(op);
        for (int yy = 0; yy < h(op); yy++) {
            for (int xx = 0; xx < w(op); xx++) {
                for (int zz = 0; zz < d(op); zz++) {
                    add(bp, anchor.offset(x(op) + xx, y(op) + yy, z(op) + zz), state, category);
                }
            }
        }
    }

    /**
     * Like a one-layer cuboid, but at an explicit y and with a given state, so callers can lay a
     * floor with a different block or category.
     */
    private static void addPlane(BuildBlueprint bp, BlockPos anchor, JsonObject op, int y, BlockState state, BuildBlockEntry.BlockCategory category) {
        for (int xx = 0; xx < w(op); xx++) {
            for (int zz = 0; zz < d(op); zz++) {
                add(bp, anchor.offset(x(op) + xx, y, z(op) + zz), state, category);
            }
        }
    }

    /**
     * The north row (z=0) and south row (z=d-1) span the full width; west and east columns skip
     * the corners already placed. With d of 1 both rows land on the same z. Without a windows
     * object, windowEvery 0 and windowY -99 switch windows off.
     */
    private static void addWallRing(BuildBlueprint bp, BlockPos anchor, JsonObject op) {
        BlockState wall = block(op);
        BlockState glass = blockFromId(str(obj(op, "windows"), "block", "minecraft:glass_pane"), Blocks.GLASS_PANE);
        JsonArray openings = arr(op, "openings");
        JsonObject windows = obj(op, "windows");
        int windowEvery = windows == null ? 0 : clamp((int) num(windows, "every", 4L), 2, 24);
        // Window rows default to starting at 2 and one tall, clamped to 1..32 and 1..8; window
        // positions are every 4th by default, clamped to 2..24.
        int windowY = windows == null ? -99 : clamp((int) num(windows, "y", 2L), 1, 32);
        int windowH = windows == null ? 0 : clamp((int) num(windows, "height", 1L), 1, 8);
        for (int yy = 0; yy < h(op); yy++) {
            for (int xx = 0; xx < w(op); xx++) {
                placeWallBlock(bp, anchor, op, openings, windows, windowEvery, windowY, windowH, wall, glass, "NORTH", xx, yy, 0);
                placeWallBlock(bp, anchor, op, openings, windows, windowEvery, windowY, windowH, wall, glass, "SOUTH", xx, yy, d(op) - 1);
            }
            for (int zz = 1; zz < d(op) - 1; zz++) {
                placeWallBlock(bp, anchor, op, openings, windows, windowEvery, windowY, windowH, wall, glass, "WEST", 0, yy, zz);
                placeWallBlock(bp, anchor, op, openings, windows, windowEvery, windowY, windowH, wall, glass, "EAST", w(op) - 1, yy, zz);
            }
        }
    }

    private static void placeWallBlock(BuildBlueprint bp, BlockPos anchor, JsonObject op, JsonArray openings,
                                       JsonObject windows, int windowEvery, int windowY, int windowH,
                                       BlockState wall, BlockState glass, String side, int lx, int ly, int lz) {
        // Position along the side is lx on north/south and lz on west/east. Openings take
        // precedence and leave the spot empty. Example windows every 4 at y 2 height 1: positions
        // 0, 4, 8 on layer 2 become glass with DECORATION, the rest wall with SOLID.
        if (isOpening(openings, side, side.equals("NORTH") || side.equals("SOUTH") ? lx : lz, ly)) return;
        boolean window = windows != null && ly >= windowY && ly < windowY + windowH && windowEvery > 0
            && ((side.equals("NORTH") || side.equals("SOUTH") ? lx : lz) % windowEvery == 0)
            && ly > 0;
        add(bp, anchor.offset(x(op) + lx, y(op) + ly, z(op) + lz), window ? glass : wall,
            window ? BuildBlockEntry.BlockCategory.DECORATION : BuildBlockEntry.BlockCategory.SOLID);
    }

    /**
     * Side names match case-insensitively; offset defaults to 0 (clamped 0..512), width 2 (1..16),
     * height 3 (1..16), measured from the wall's bottom layer. Example {side:"south", offset:3}:
     * positions 3 and 4 on layers 0..2 stay empty, a 2x3 doorway.
     */
    private static boolean isOpening(JsonArray openings, String side, int offset, int ly) {
        if (openings == null) return false;
        for (JsonElement el : openings) {
            if (!el.isJsonObject()) continue;
            JsonObject o = el.getAsJsonObject();
            if (!side.equalsIgnoreCase(str(o, "side", ""))) continue;
            int start = clamp((int) num(o, "offset", 0L), 0, MAX_DIMENSION);
            int width = clamp((int) num(o, "width", 2L), 1, 16);
            int height = clamp((int) num(o, "height", 3L), 1, 16);
            if (offset >= start && offset < start + width && ly < height) return true;
        }
        return false;
    }

    /**
     * Single layer: a three-wide centre line (|xx - w/2| ≤ 1) dashed in six-block segments along
     * z, plus three full rows of line block at each end. Example w=20: columns 9..11 are line for
     * zz 0..5, runway for 6..11. Edge lights follow, using a copied operation with the block
     * replaced.
     */
    private static void addRunway(BuildBlueprint bp, BlockPos anchor, JsonObject op) {
        BlockState runway = blockFromId(str(op, "block", "minecraft:black_concrete"), Blocks.BLACK_CONCRETE);
        BlockState line = blockFromId("minecraft:white_concrete", Blocks.WHITE_CONCRETE);
        for (int xx = 0; xx < w(op); xx++) {
            for (int zz = 0; zz < d(op); zz++) {
                boolean center = Math.abs(xx - w(op) / 2) <= 1 && (zz / 6) % 2 == 0;
                boolean threshold = zz < 3 || zz >= d(op) - 3;
                add(bp, anchor.offset(x(op) + xx, y(op), z(op) + zz), (center || threshold) ? line : runway,
                    BuildBlockEntry.BlockCategory.FOUNDATION);
            }
        }
        JsonObject lights = op.deepCopy();
        lights.addProperty("block", "intelligentvillagers:runway_light");
        // addLights reads its block through block(), so if the replaced id is not in the registry
        // the lights come out as smooth stone.
        addLights(bp, anchor, lights);
    }

    /**
     * The centre column (xx = w/2) and the centre row (zz = d/2) form a yellow cross. Example w=9,
     * d=15: column 4 and row 7.
     */
    private static void addTaxiway(BuildBlueprint bp, BlockPos anchor, JsonObject op) {
        BlockState taxi = blockFromId(str(op, "block", "minecraft:gray_concrete"), Blocks.GRAY_CONCRETE);
        BlockState line = blockFromId("minecraft:yellow_concrete", Blocks.YELLOW_CONCRETE);
        for (int xx = 0; xx < w(op); xx++) {
            for (int zz = 0; zz < d(op); zz++) {
                boolean center = (Math.abs(xx - w(op) / 2) == 0) || (Math.abs(zz - d(op) / 2) == 0);
                add(bp, anchor.offset(x(op) + xx, y(op), z(op) + zz), center ? line : taxi, BuildBlockEntry.BlockCategory.FOUNDATION);
            }
        }
    }

    /**
     * Lights sit one block above y along the four edges every step positions (default 8, clamped
     * 2..24). Example w=20: x 0, 8, 16, so the far corner at 19 is only lit when w-1 is a multiple
     * of step; corner 0,0 is added by both loops.
     */
    private static void addLights(BuildBlueprint bp, BlockPos anchor, JsonObject op) {
        BlockState light = block(op);
        int step = clamp((int) num(op, "step", 8L), 2, 24);
        for (int xx = 0; xx < w(op); xx += step) {
            add(bp, anchor.offset(x(op) + xx, y(op) + 1, z(op)), light, BuildBlockEntry.BlockCategory.TORCH);
            add(bp, anchor.offset(x(op) + xx, y(op) + 1, z(op) + d(op) - 1), light, BuildBlockEntry.BlockCategory.TORCH);
        }
        for (int zz = 0; zz < d(op); zz += step) {
            add(bp, anchor.offset(x(op), y(op) + 1, z(op) + zz), light, BuildBlockEntry.BlockCategory.TORCH);
            add(bp, anchor.offset(x(op) + w(op) - 1, y(op) + 1, z(op) + zz), light, BuildBlockEntry.BlockCategory.TORCH);
        }
    }

    /**
     * A diagonal stair: each step advances one block on x, y and z until each axis reaches its
     * extent, then holds there. Example w=1, d=6, h=3: z 0..5, y 0,1,2,2,2,2, x stays 0.
     */
    private static void addStairs(BuildBlueprint bp, BlockPos anchor, JsonObject op) {
        BlockState stair = blockFromId(str(op, "block", "minecraft:stone_brick_stairs"), Blocks.STONE_BRICK_STAIRS);
        int len = Math.max(w(op), d(op));
        for (int i = 0; i < len; i++) {
            add(bp, anchor.offset(x(op) + Math.min(i, Math.max(0, w(op) - 1)), y(op) + Math.min(i, h(op) - 1), z(op) + Math.min(i, Math.max(0, d(op) - 1))),
                stair, BuildBlockEntry.BlockCategory.DETAIL);
        }
    }

    /**
     * A marker wall at least two blocks tall across x at the operation's single z, placed under
     * the DOOR category.
     */
    private static void addDoorMarker(BuildBlueprint bp, BlockPos anchor, JsonObject op) {
        BlockState marker = blockFromId(str(op, "block", "minecraft:iron_bars"), Blocks.IRON_BARS);
        for (int yy = 0; yy < Math.max(2, h(op)); yy++) {
            for (int xx = 0; xx < w(op); xx++) {
                add(bp, anchor.offset(x(op) + xx, y(op) + yy, z(op)), marker, BuildBlockEntry.BlockCategory.DOOR);
            }
        }
    }

    /**
     * The id is kept only when it passes safeBlockId and contains "glass", "pane" or "bars";
     * otherwise the copy uses glass_pane, so "minecraft:stone" becomes glass panes. The caller's
     * operation is not changed.
     */
    private static void addWindowStrip(BuildBlueprint bp, BlockPos anchor, JsonObject op) {
        JsonObject copy = op.deepCopy();
        String blockId = str(copy, "block", "minecraft:glass_pane");
        String clean = blockId == null ? "" : blockId.toLowerCase(Locale.ROOT);
        if (!safeBlockId(blockId) || (!clean.contains("glass") && !clean.contains("pane") && !clean.contains("bars"))) {
            copy.addProperty("block", "minecraft:glass_pane");
        }
        addCuboid(bp, anchor, copy, BuildBlockEntry.BlockCategory.DECORATION);
    }

    /**
     * Station type comes from stationType, details.stationType or type, normalised by token;
     * unknown values become an iron block. When the operation name itself came from "type", the
     * lookup sees "STATION" and places iron.
     */
    private static void addStation(BuildBlueprint bp, BlockPos anchor, JsonObject op) {
        String station = token(str(op, "stationType", str(obj(op, "details"), "stationType", str(op, "type", ""))));
        Block stationBlock = switch (station) {
            case "CROSSBOW_EMPLACEMENT", "MG_TEAM" -> ModBlocks.CROSSBOW_EMPLACEMENT.get();
            case "MORTAR", "MORTAR_TEAM" -> ModBlocks.MORTAR.get();
            case "BALLISTA", "BALLISTA_TEAM" -> ModBlocks.BALLISTA.get();
            case "BLAZE_CANNON" -> ModBlocks.BLAZE_CANNON.get();
            case "BREEZE_BATTERY" -> ModBlocks.BREEZE_BATTERY.get();
            case "DRAWBRIDGE" -> ModBlocks.DRAWBRIDGE.get();
            case "GLADIATOR_GATE" -> ModBlocks.GLADIATOR_GATE.get();
            case "MILITARY_COMMAND_TERMINAL" -> ModBlocks.MILITARY_COMMAND_TERMINAL.get();
            default -> Blocks.IRON_BLOCK;
        };
        // Exactly one block at the operation origin; size fields are ignored.
        add(bp, anchor.offset(x(op), y(op), z(op)), stationBlock.defaultBlockState(), BuildBlockEntry.BlockCategory.MECHANICAL);
    }

    /**
     * Floor across the full footprint at y, side walls from y+1 to y+h-1 along the longer axis
     * (ties go to z), and unless roof is false a slab roof at y+h. Example w=3, d=10, h=4: walls
     * at x 0 and 2 on layers 1..3, roof 3x10 at layer 4.
     */
    private static void addCorridor(BuildBlueprint bp, BlockPos anchor, JsonObject op) {
        BlockState floor = block(op);
        BlockState wall = blockFromId(str(op, "wallBlock", str(op, "secondaryBlock", "minecraft:stone_bricks")), Blocks.STONE_BRICKS);
        blockFromId(str(op, "roofBlock", "minecraft:stone_brick_slab"), Blocks.STONE_BRICK_SLAB);
        addPlane(bp, anchor, op, y(op), floor, BuildBlockEntry.BlockCategory.FOUNDATION);
        boolean longZ = d(op) >= w(op);
        for (int yy = 1; yy < h(op); yy++) {
            if (longZ) {
                for (int zz = 0; zz < d(op); zz++) {
                    add(bp, anchor.offset(x(op), y(op) + yy, z(op) + zz), wall, BuildBlockEntry.BlockCategory.SOLID);
                    add(bp, anchor.offset(x(op) + w(op) - 1, y(op) + yy, z(op) + zz), wall, BuildBlockEntry.BlockCategory.SOLID);
                }
            } else {
                for (int xx = 0; xx < w(op); xx++) {
                    add(bp, anchor.offset(x(op) + xx, y(op) + yy, z(op)), wall, BuildBlockEntry.BlockCategory.SOLID);
                    add(bp, anchor.offset(x(op) + xx, y(op) + yy, z(op) + d(op) - 1), wall, BuildBlockEntry.BlockCategory.SOLID);
                }
            }
        }
        // roof defaults to true; the roof copy takes roofBlock or stone_brick_slab as its block.
        if (bool(op, "roof", true)) {
            JsonObject roofOp = op.deepCopy();
            roofOp.addProperty("y", y(op) + h(op));
            roofOp.addProperty("h", 1);
            roofOp.addProperty("block", str(op, "roofBlock", "minecraft:stone_brick_slab"));
            addCuboid(bp, anchor, roofOp, BuildBlockEntry.BlockCategory.ROOF);
        }
    }

    /**
     * Border ring of edge block, interior of path block, then lights one block up along the first
     * x row and first z column every lightStep (default 10, clamped 4..32). Example w=3, d=25: z
     * lights at 0, 10, 20; x lights at min(i, 2), so positions repeat once the width runs out.
     */
    private static void addPath(BuildBlueprint bp, BlockPos anchor, JsonObject op) {
        BlockState path = blockFromId(str(op, "block", "minecraft:polished_andesite"), Blocks.POLISHED_ANDESITE);
        BlockState edge = blockFromId(str(op, "edgeBlock", "minecraft:cobblestone"), Blocks.COBBLESTONE);
        BlockState light = blockFromId(str(op, "lightBlock", "minecraft:lantern"), Blocks.LANTERN);
        int step = clamp((int) num(op, "lightStep", 10L), 4, 32);
        for (int xx = 0; xx < w(op); xx++) {
            for (int zz = 0; zz < d(op); zz++) {
                boolean border = xx == 0 || zz == 0 || xx == w(op) - 1 || zz == d(op) - 1;
                add(bp, anchor.offset(x(op) + xx, y(op), z(op) + zz), border ? edge : path, BuildBlockEntry.BlockCategory.FOUNDATION);
            }
        }
        for (int i = 0; i < Math.max(w(op), d(op)); i += step) {
            int xx = Math.min(i, w(op) - 1);
            int zz = Math.min(i, d(op) - 1);
            add(bp, anchor.offset(x(op) + xx, y(op) + 1, z(op)), light, BuildBlockEntry.BlockCategory.TORCH);
            add(bp, anchor.offset(x(op), y(op) + 1, z(op) + zz), light, BuildBlockEntry.BlockCategory.TORCH);
        }
    }

    /**
     * Columns on a grid every spacing (default 6, clamped 2..32), each the full height. Example
     * w=d=13: x and z 0, 6, 12 give nine columns; edgeOnly drops the centre one, leaving eight.
     */
    private static void addPillars(BuildBlueprint bp, BlockPos anchor, JsonObject op) {
        BlockState pillar = blockFromId(str(op, "block", "minecraft:polished_andesite"), Blocks.POLISHED_ANDESITE);
        int spacing = clamp((int) num(op, "spacing", 6L), 2, 32);
        boolean edgeOnly = bool(op, "edgeOnly", false);
        for (int xx = 0; xx < w(op); xx += spacing) {
            for (int zz = 0; zz < d(op); zz += spacing) {
                int px = Math.min(xx, w(op) - 1);
                int pz = Math.min(zz, d(op) - 1);
                if (edgeOnly && !(px == 0 || pz == 0 || px >= w(op) - 1 || pz >= d(op) - 1)) continue;
                for (int yy = 0; yy < h(op); yy++) {
                    add(bp, anchor.offset(x(op) + px, y(op) + yy, z(op) + pz), pillar, BuildBlockEntry.BlockCategory.SOLID);
                }
            }
        }
    }

    /**
     * Perimeter like a wall ring, every layer. A post replaces the fence block where the position
     * along its side is a multiple of postEvery (default 6, clamped 2..32); with w=13 that is x 0,
     * 6, 12, so corners get posts.
     */
    private static void addFence(BuildBlueprint bp, BlockPos anchor, JsonObject op) {
        BlockState fence = blockFromId(str(op, "block", "minecraft:oak_fence"), Blocks.OAK_FENCE);
        BlockState post = blockFromId(str(op, "postBlock", "minecraft:oak_log"), Blocks.OAK_LOG);
        int postEvery = clamp((int) num(op, "postEvery", 6L), 2, 32);
        for (int yy = 0; yy < h(op); yy++) {
            for (int xx = 0; xx < w(op); xx++) {
                addFenceBlock(bp, anchor, op, xx, yy, 0, xx % postEvery == 0 ? post : fence);
                addFenceBlock(bp, anchor, op, xx, yy, d(op) - 1, xx % postEvery == 0 ? post : fence);
            }
            for (int zz = 1; zz < d(op) - 1; zz++) {
                addFenceBlock(bp, anchor, op, 0, yy, zz, zz % postEvery == 0 ? post : fence);
                addFenceBlock(bp, anchor, op, w(op) - 1, yy, zz, zz % postEvery == 0 ? post : fence);
            }
        }
    }

    /**
     * Fence pieces go in under DETAIL, which priority maps to the default 100.
     */
    private static void addFenceBlock(BuildBlueprint bp, BlockPos anchor, JsonObject op, int lx, int ly, int lz, BlockState state) {
        add(bp, anchor.offset(x(op) + lx, y(op) + ly, z(op) + lz), state, BuildBlockEntry.BlockCategory.DETAIL);
    }

    /**
     * Deck across the footprint at y and rails at y+1 along the two long sides; when w equals d
     * the rails run along z.
     */
    private static void addBridge(BuildBlueprint bp, BlockPos anchor, JsonObject op) {
        BlockState deck = blockFromId(str(op, "block", "minecraft:oak_planks"), Blocks.OAK_PLANKS);
        BlockState rail = blockFromId(str(op, "railBlock", "minecraft:oak_fence"), Blocks.OAK_FENCE);
        addPlane(bp, anchor, op, y(op), deck, BuildBlockEntry.BlockCategory.FOUNDATION);
        boolean longZ = d(op) >= w(op);
        if (longZ) {
            for (int zz = 0; zz < d(op); zz++) {
                add(bp, anchor.offset(x(op), y(op) + 1, z(op) + zz), rail, BuildBlockEntry.BlockCategory.DETAIL);
                add(bp, anchor.offset(x(op) + w(op) - 1, y(op) + 1, z(op) + zz), rail, BuildBlockEntry.BlockCategory.DETAIL);
            }
        } else {
            for (int xx = 0; xx < w(op); xx++) {
                add(bp, anchor.offset(x(op) + xx, y(op) + 1, z(op)), rail, BuildBlockEntry.BlockCategory.DETAIL);
                add(bp, anchor.offset(x(op) + xx, y(op) + 1, z(op) + d(op) - 1), rail, BuildBlockEntry.BlockCategory.DETAIL);
            }
        }
    }

    /**
     * Side pillars at full height and a two-row bar lintel between them; the middle stays open.
     * Example w=9: opening 4, leftEnd 2, rightStart 6, so columns 0..1 and 6..8 are pillars and
     * columns 2..5 hold bars only in the top two rows.
     */
    private static void addGate(BuildBlueprint bp, BlockPos anchor, JsonObject op) {
        BlockState pillar = blockFromId(str(op, "block", "minecraft:stone_bricks"), Blocks.STONE_BRICKS);
        BlockState bars = blockFromId(str(op, "barBlock", "minecraft:iron_bars"), Blocks.IRON_BARS);
        // Opening defaults to max(3, w/2) and is clamped to 2..w.
        int opening = clamp((int) num(op, "openingWidth", Math.max(3, w(op) / 2)), 2, Math.max(2, w(op)));
        int leftEnd = Math.max(1, (w(op) - opening) / 2);
        int rightStart = Math.min(w(op) - 1, leftEnd + opening);
        for (int yy = 0; yy < h(op); yy++) {
            for (int xx = 0; xx < w(op); xx++) {
                boolean sidePillar = xx < leftEnd || xx >= rightStart;
                boolean lintel = yy >= h(op) - 2;
                if (!sidePillar && !lintel) continue;
                add(bp, anchor.offset(x(op) + xx, y(op) + yy, z(op)), sidePillar ? pillar : bars, BuildBlockEntry.BlockCategory.DOOR);
            }
        }
        // An optional station goes at the horizontal centre, at least one block behind the gate
        // plane; unlike addStation, "type" is not read here.
        String station = token(str(op, "stationType", str(obj(op, "details"), "stationType", "")));
        if (!station.isBlank()) {
            JsonObject stationOp = op.deepCopy();
            stationOp.addProperty("x", x(op) + w(op) / 2);
            stationOp.addProperty("z", z(op) + Math.max(1, d(op) / 2));
            stationOp.addProperty("stationType", station);
            addStation(bp, anchor, stationOp);
        }
    }

    /**
     * One container at the origin with a marker block directly above it.
     */
    private static void addLootMarker(BuildBlueprint bp, BlockPos anchor, JsonObject op) {
        BlockState chest = blockFromId(str(op, "block", "minecraft:chest"), Blocks.CHEST);
        add(bp, anchor.offset(x(op), y(op), z(op)), chest, BuildBlockEntry.BlockCategory.MECHANICAL);
        BlockState lamp = blockFromId(str(op, "markerBlock", "minecraft:gold_block"), Blocks.GOLD_BLOCK);
        add(bp, anchor.offset(x(op), y(op) + 1, z(op)), lamp, BuildBlockEntry.BlockCategory.DECORATION);
    }

    /**
     * Lamp at the origin with a pressure plate on top, both under REDSTONE.
     */
    private static void addTrapMarker(BuildBlueprint bp, BlockPos anchor, JsonObject op) {
        BlockState marker = blockFromId(str(op, "block", "minecraft:redstone_lamp"), Blocks.REDSTONE_LAMP);
        BlockState plate = blockFromId(str(op, "plateBlock", "minecraft:stone_pressure_plate"), Blocks.STONE_PRESSURE_PLATE);
        add(bp, anchor.offset(x(op), y(op), z(op)), marker, BuildBlockEntry.BlockCategory.REDSTONE);
        add(bp, anchor.offset(x(op), y(op) + 1, z(op)), plate, BuildBlockEntry.BlockCategory.REDSTONE);
    }

    /**
     * Tables on a grid starting one block inside the footprint, with a seat at +x when that still
     * lies inside. Example w=10, spacing 4: tables at x 1 and 5, seats at 2 and 6.
     */
    private static void addFurniture(BuildBlueprint bp, BlockPos anchor, JsonObject op) {
        BlockState table = blockFromId(str(op, "block", "minecraft:oak_slab"), Blocks.OAK_SLAB);
        BlockState seat = blockFromId(str(op, "seatBlock", "minecraft:oak_stairs"), Blocks.OAK_STAIRS);
        int spacing = clamp((int) num(op, "spacing", 4L), 2, 16);
        for (int xx = 1; xx < w(op) - 1; xx += spacing) {
            for (int zz = 1; zz < d(op) - 1; zz += spacing) {
                add(bp, anchor.offset(x(op) + xx, y(op), z(op) + zz), table, BuildBlockEntry.BlockCategory.DECORATION);
                if (xx + 1 < w(op) - 1) add(bp, anchor.offset(x(op) + xx + 1, y(op), z(op) + zz), seat, BuildBlockEntry.BlockCategory.DECORATION);
            }
        }
    }

    /**
     * Each size is padded to at least 8. The base ring marks edge positions where x or z is a
     * multiple of 3. Four corner posts taper upward: the half-extent shrinks linearly to 28% at
     * the top, so for width 16 it goes from about 7 to round(7×0.28) = 2. Two top blocks sit above
     * the highest layer.
     */
    private static void addSpire(BuildBlueprint bp, BlockPos anchor, JsonObject op) {
        BlockState metal = blockFrom(op, "block", "minecraft:iron_bars", Blocks.IRON_BARS);
        BlockState brace = blockFrom(op, "accentBlock", "minecraft:chain", Blocks.CHAIN);
        BlockState base = blockFrom(op, "baseBlock", "minecraft:polished_blackstone", Blocks.POLISHED_BLACKSTONE);
        // If the top block id is not registered, iron bars are used instead.
        BlockState top = blockFromId("minecraft:lightning_rod", Blocks.IRON_BARS);
        int ww = Math.max(8, w(op));
        int dd = Math.max(8, d(op));
        int hh = Math.max(8, h(op));
        int cx = ww / 2;
        int cz = dd / 2;
        for (int xx = 0; xx < ww; xx++) {
            for (int zz = 0; zz < dd; zz++) {
                boolean edge = xx == 0 || zz == 0 || xx == ww - 1 || zz == dd - 1;
                if (edge && (xx % 3 == 0 || zz % 3 == 0)) {
                    add(bp, anchor.offset(x(op) + xx, y(op), z(op) + zz), base, BuildBlockEntry.BlockCategory.FOUNDATION);
                }
            }
        }
        for (int yy = 1; yy <= hh; yy++) {
            double t = hh <= 1 ? 1.0 : (double) yy / hh;
            int halfX = Math.max(1, (int) Math.round((ww / 2.0 - 1.0) * (1.0 - 0.72 * t)));
            int halfZ = Math.max(1, (int) Math.round((dd / 2.0 - 1.0) * (1.0 - 0.72 * t)));
            int x1 = clamp(cx - halfX, 0, ww - 1), x2 = clamp(cx + halfX, 0, ww - 1);
            int z1 = clamp(cz - halfZ, 0, dd - 1), z2 = clamp(cz + halfZ, 0, dd - 1);
            add(bp, anchor.offset(x(op) + x1, y(op) + yy, z(op) + z1), metal, BuildBlockEntry.BlockCategory.SOLID);
            add(bp, anchor.offset(x(op) + x2, y(op) + yy, z(op) + z1), metal, BuildBlockEntry.BlockCategory.SOLID);
            add(bp, anchor.offset(x(op) + x1, y(op) + yy, z(op) + z2), metal, BuildBlockEntry.BlockCategory.SOLID);
            add(bp, anchor.offset(x(op) + x2, y(op) + yy, z(op) + z2), metal, BuildBlockEntry.BlockCategory.SOLID);
            // A full brace ring at every 4th layer and at the top layer.
            if (yy % 4 == 0 || yy == hh) {
                for (int xx = x1; xx <= x2; xx++) {
                    add(bp, anchor.offset(x(op) + xx, y(op) + yy, z(op) + z1), brace, BuildBlockEntry.BlockCategory.DETAIL);
                    add(bp, anchor.offset(x(op) + xx, y(op) + yy, z(op) + z2), brace, BuildBlockEntry.BlockCategory.DETAIL);
                }
                for (int zz = z1; zz <= z2; zz++) {
                    add(bp, anchor.offset(x(op) + x1, y(op) + yy, z(op) + zz), brace, BuildBlockEntry.BlockCategory.DETAIL);
                    add(bp, anchor.offset(x(op) + x2, y(op) + yy, z(op) + zz), brace, BuildBlockEntry.BlockCategory.DETAIL);
                }
            }
            // Every 5th layer adds an X of braces across the current square, with 2..12
            // interpolation steps.
            if (yy % 5 == 0) {
                int steps = Math.max(2, Math.min(halfX + halfZ, 12));
                for (int i = 0; i <= steps; i++) {
                    double f = (double) i / steps;
                    int dx = (int) Math.round(x1 + (x2 - x1) * f);
                    int dzA = (int) Math.round(z1 + (z2 - z1) * f);
                    int dzB = (int) Math.round(z2 - (z2 - z1) * f);
                    add(bp, anchor.offset(x(op) + dx, y(op) + yy, z(op) + dzA), brace, BuildBlockEntry.BlockCategory.DETAIL);
                    add(bp, anchor.offset(x(op) + dx, y(op) + yy, z(op) + dzB), brace, BuildBlockEntry.BlockCategory.DETAIL);
                }
            }
        }
        add(bp, anchor.offset(x(op) + cx, y(op) + hh + 1, z(op) + cz), top, BuildBlockEntry.BlockCategory.DETAIL);
        add(bp, anchor.offset(x(op) + cx, y(op) + hh + 2, z(op) + cz), top, BuildBlockEntry.BlockCategory.DETAIL);
    }

    /**
     * Size is held to 5..72 across and 4..36 tall, centred in a larger requested footprint: w=100
     * gives ww=72 and shifts x by 14. Only cells whose normalised ellipsoid distance squared lies
     * in 0.78..1.08 are placed, across hh+1 layers. Centre lines and every 11th diagonal become
     * ribs, the rest glass.
     */
    private static void addDome(BuildBlueprint bp, BlockPos anchor, JsonObject op) {
        // Glass comes from glassBlock, then from block, then glass_pane.
        BlockState glass = blockFrom(op, "glassBlock", str(op, "block", "minecraft:glass_pane"), Blocks.GLASS_PANE);
        BlockState rib = blockFrom(op, "ribBlock", "minecraft:iron_bars", Blocks.IRON_BARS);
        int ww = Math.min(Math.max(5, w(op)), 72);
        int dd = Math.min(Math.max(5, d(op)), 72);
        int hh = Math.min(Math.max(4, h(op)), 36);
        int ox = x(op) + Math.max(0, (w(op) - ww) / 2);
        int oz = z(op) + Math.max(0, (d(op) - dd) / 2);
        double rx = Math.max(2.0, ww / 2.0), rz = Math.max(2.0, dd / 2.0), ry = Math.max(2.0, hh);
        double cx = (ww - 1) / 2.0, cz = (dd - 1) / 2.0;
        for (int yy = 0; yy <= hh; yy++) {
            for (int xx = 0; xx < ww; xx++) {
                for (int zz = 0; zz < dd; zz++) {
                    double nx = (xx - cx) / rx;
                    double nz = (zz - cz) / rz;
                    double ny = yy / ry;
                    double shell = nx * nx + nz * nz + ny * ny;
                    if (shell < 0.78 || shell > 1.08) continue;
                    boolean ribLine = Math.abs(xx - cx) < 0.7 || Math.abs(zz - cz) < 0.7 || ((xx + zz) % 11 == 0);
                    add(bp, anchor.offset(ox + xx, y(op) + yy, oz + zz), ribLine ? rib : glass,
                        ribLine ? BuildBlockEntry.BlockCategory.SOLID : BuildBlockEntry.BlockCategory.DECORATION);
                }
            }
        }
    }

    /**
     * Pillars below archStart (half height, at least 2), an elliptical band above it (|r² − 1| <
     * 0.28) and a top two-row span, repeated through the depth. Example w=9: opening 4, leftEnd 2,
     * rightStart 6, centre 3.5, radius 2.
     */
    private static void addArch(BuildBlueprint bp, BlockPos anchor, JsonObject op) {
        BlockState stone = blockFrom(op, "block", "minecraft:stone_bricks", Blocks.STONE_BRICKS);
        BlockState accent = blockFrom(op, "accentBlock", str(op, "block", "minecraft:stone_bricks"), Blocks.STONE_BRICKS);
        int ww = Math.max(3, w(op));
        int hh = Math.max(4, h(op));
        int dd = Math.max(1, d(op));
        int opening = clamp((int) num(op, "openingWidth", Math.max(2, ww / 2)), 2, ww);
        int leftEnd = Math.max(1, (ww - opening) / 2);
        int rightStart = Math.min(ww - 1, leftEnd + opening);
        int archStart = Math.max(2, hh / 2);
        double radius = Math.max(2.0, opening / 2.0);
        double center = (leftEnd + rightStart - 1) / 2.0;
        for (int depth = 0; depth < dd; depth++) {
            for (int yy = 0; yy < hh; yy++) {
                for (int xx = 0; xx < ww; xx++) {
                    boolean pillar = (xx < leftEnd || xx >= rightStart) && yy < archStart;
                    double dx = (xx - center) / radius;
                    double dy = (yy - archStart) / Math.max(2.0, hh - archStart);
                    boolean curve = yy >= archStart && Math.abs((dx * dx + dy * dy) - 1.0) < 0.28 && Math.abs(xx - center) <= radius + 1.0;
                    boolean top = yy >= hh - 2 && xx >= leftEnd - 1 && xx <= rightStart;
                    if (!pillar && !curve && !top) continue;
                    // Curve cells use the accent block; pillars and the top span use the main
                    // block.
                    add(bp, anchor.offset(x(op) + xx, y(op) + yy, z(op) + depth), curve ? accent : stone, BuildBlockEntry.BlockCategory.SOLID);
                }
            }
        }
    }

    /**
     * Trim frames the outer edge, columns run every spacing (default 5, clamped 3..16), glass
     * fills rows 3..hh-3 except column lines and multiples of 3, and wall fills the rest; every
     * cell repeats through the depth. Example ww=10: columns at x 5, glass at x 1, 2, 4, 7, 8.
     */
    private static void addFacade(BuildBlueprint bp, BlockPos anchor, JsonObject op) {
        BlockState wall = blockFrom(op, "block", "minecraft:smooth_quartz", Blocks.SMOOTH_QUARTZ);
        BlockState column = blockFrom(op, "columnBlock", "minecraft:quartz_pillar", Blocks.QUARTZ_PILLAR);
        BlockState glass = blockFrom(op, "glassBlock", "minecraft:glass_pane", Blocks.GLASS_PANE);
        BlockState trim = blockFrom(op, "trimBlock", "minecraft:stone_bricks", Blocks.STONE_BRICKS);
        int ww = Math.max(6, w(op));
        int hh = Math.max(5, h(op));
        int dd = Math.max(1, d(op));
        int columnEvery = clamp((int) num(op, "spacing", 5L), 3, 16);
        for (int yy = 0; yy < hh; yy++) {
            for (int xx = 0; xx < ww; xx++) {
                boolean edge = xx == 0 || xx == ww - 1 || yy == 0 || yy == hh - 1;
                boolean columnLine = xx % columnEvery == 0;
                boolean window = yy > 2 && yy < hh - 2 && !columnLine && xx % 3 != 0;
                BlockState state = edge ? trim : (columnLine ? column : (window ? glass : wall));
                for (int depth = 0; depth < dd; depth++) {
                    add(bp, anchor.offset(x(op) + xx, y(op) + yy, z(op) + depth), state,
                        window ? BuildBlockEntry.BlockCategory.DECORATION : BuildBlockEntry.BlockCategory.SOLID);
                }
            }
        }
    }

    /**
     * Sizes are padded to at least 8x12x6. A subject token containing one of the three listed
     * keywords changes the palette and proportions and adds a tail and back spikes; other subjects
     * get one raised arm holding a vertical accent piece.
     */
    private static void addStatue(BuildBlueprint bp, BlockPos anchor, JsonObject op) {
        String subject = token(str(op, "subject", str(op, "archetypeId", "")));
        boolean godzilla = subject.contains("GODZILLA") || subject.contains("KAIJU") || subject.contains("MONSTER");
        BlockState skin = blockFrom(op, "skinBlock", godzilla ? "minecraft:green_concrete" : str(op, "block", "minecraft:smooth_stone"), godzilla ? Blocks.GREEN_CONCRETE : Blocks.SMOOTH_STONE);
        BlockState dark = blockFrom(op, "accentBlock", godzilla ? "minecraft:deepslate" : "minecraft:gold_block", godzilla ? Blocks.DEEPSLATE : Blocks.GOLD_BLOCK);
        BlockState eye = blockFrom(op, "eyeBlock", "minecraft:redstone_lamp", Blocks.REDSTONE_LAMP);
        BlockState base = blockFrom(op, "baseBlock", "minecraft:stone_bricks", Blocks.STONE_BRICKS);
        int ww = Math.max(8, w(op));
        int hh = Math.max(12, h(op));
        int dd = Math.max(6, d(op));
        int cx = ww / 2;
        int cz = dd / 2;
        // Worked sizes for w=8, h=12, d=6 without a keyword: pedestal 2, legs 4, torso 5, head 3,
        // body 4 wide and 3 deep.
        int pedestalH = Math.max(2, hh / 8);
        // The pedestal spans the padded ww and dd, not the raw operation size.
        addRect(bp, anchor, x(op), y(op), z(op), ww, pedestalH, dd, base, BuildBlockEntry.BlockCategory.FOUNDATION);
        int legH = Math.max(4, hh / 4);
        int torsoH = Math.max(5, hh / 3);
        int head = clamp((int) num(op, "headSize", Math.max(3, ww / 5)), 2, Math.max(3, ww / 2));
        int bodyW = Math.max(4, ww / (godzilla ? 3 : 4));
        int bodyD = Math.max(3, dd / (godzilla ? 2 : 3));
        int y0 = y(op) + pedestalH;
        // Two legs side by side, one left of centre and one at cx+1, each half the body width and
        // depth.
        addRect(bp, anchor, x(op) + cx - bodyW / 2 - 2, y0, z(op) + cz - bodyD / 3, Math.max(2, bodyW / 2), legH, Math.max(2, bodyD / 2), skin, BuildBlockEntry.BlockCategory.SOLID);
        addRect(bp, anchor, x(op) + cx + 1, y0, z(op) + cz - bodyD / 3, Math.max(2, bodyW / 2), legH, Math.max(2, bodyD / 2), skin, BuildBlockEntry.BlockCategory.SOLID);
        addRect(bp, anchor, x(op) + cx - bodyW / 2, y0 + legH, z(op) + cz - bodyD / 2, bodyW, torsoH, bodyD, skin, BuildBlockEntry.BlockCategory.SOLID);
        int headY = y0 + legH + torsoH;
        addRect(bp, anchor, x(op) + cx - head / 2, headY, z(op) + cz - head / 2, head, head, head, skin, BuildBlockEntry.BlockCategory.SOLID);
        // Eyes sit one block in front of the head face on the lower-z side, halfway up the head.
        addRect(bp, anchor, x(op) + cx - Math.max(1, head / 3), headY + head / 2, z(op) + cz - head / 2 - 1, 1, 1, 1, eye, BuildBlockEntry.BlockCategory.DECORATION);
        addRect(bp, anchor, x(op) + cx + Math.max(1, head / 3), headY + head / 2, z(op) + cz - head / 2 - 1, 1, 1, 1, eye, BuildBlockEntry.BlockCategory.DECORATION);
        int armY = y0 + legH + Math.max(1, torsoH / 2);
        int armLen = clamp((int) num(op, "armSpan", Math.max(4, ww / 4)), 3, Math.max(4, ww / 2));
        addRect(bp, anchor, x(op) + cx - bodyW / 2 - armLen, armY, z(op) + cz - 1, armLen, 2, 2, skin, BuildBlockEntry.BlockCategory.SOLID);
        // The second arm is raised by at least two blocks except in the keyword variant.
        addRect(bp, anchor, x(op) + cx + bodyW / 2, armY + (godzilla ? 0 : Math.max(2, torsoH / 4)), z(op) + cz - 1, armLen, 2, 2, skin, BuildBlockEntry.BlockCategory.SOLID);
        if (godzilla) {
            // The tail runs toward +z from the back of the body, limited to the footprint depth,
            // and rises one block every four segments.
            int tailStart = cz + bodyD / 2;
            int maxTail = Math.max(0, dd - tailStart);
            int tailLen = Math.min(Math.max(4, dd / 2), maxTail);
            for (int i = 0; i < tailLen; i++) {
                int tailY = y0 + Math.max(1, legH / 2) + i / 4;
                addRect(bp, anchor, x(op) + cx - 1, tailY, z(op) + tailStart + i, 2, 2, 2, skin, BuildBlockEntry.BlockCategory.SOLID);
            }
            // Back spikes every third block from the top of the legs up through torso and head
            // height.
            for (int i = 0; i < torsoH + head; i += 3) {
                int spikeY = y0 + legH + i;
                int spikeZ = z(op) + cz + bodyD / 2;
                addRect(bp, anchor, x(op) + cx, spikeY, spikeZ, 1, 2, 1, dark, BuildBlockEntry.BlockCategory.DECORATION);
            }
        } else {
            // Accent piece above the raised arm's outer end, at least four blocks tall.
            addRect(bp, anchor, x(op) + cx + bodyW / 2 + armLen - 1, armY + Math.max(2, torsoH / 4) + 2, z(op) + cz - 1, 1, Math.max(4, hh / 5), 1, dark, BuildBlockEntry.BlockCategory.DECORATION);
        }
    }

    /**
     * Sizes below 1 are treated as 1, so every call adds at least one block.
     */
    private static void addRect(BuildBlueprint bp, BlockPos anchor, int ox, int oy, int oz, int ww, int hh, int dd, BlockState state, BuildBlockEntry.BlockCategory category) {
        for (int yy = 0; yy < Math.max(1, hh); yy++) {
            for (int xx = 0; xx < Math.max(1, ww); xx++) {
                for (int zz = 0; zz < Math.max(1, dd); zz++) {
                    add(bp, anchor.offset(ox + xx, oy + yy, oz + zz), state, category);
                }
            }
        }
    }

    /**
     * Inclusive world-space extremes of every entry with a position; an empty blueprint gives
     * count 0, which valid() reports as false.
     */
    private static BlueprintBounds boundsOf(BuildBlueprint blueprint) {
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
        int count = 0;
        for (BuildBlockEntry entry : blueprint.getBlocksInExecutionOrder()) {
            if (entry == null || entry.getPosition() == null) continue;
            BlockPos pos = entry.getPosition();
            minX = Math.min(minX, pos.getX()); minY = Math.min(minY, pos.getY()); minZ = Math.min(minZ, pos.getZ());
            maxX = Math.max(maxX, pos.getX()); maxY = Math.max(maxY, pos.getY()); maxZ = Math.max(maxZ, pos.getZ());
            count++;
        }
        if (count <= 0) return new BlueprintBounds(0, 0, 0, 0, 0, 0, 0);
        return new BlueprintBounds(minX, minY, minZ, maxX, maxY, maxZ, count);
    }

    /**
     * Max build height is exclusive, so maxY must stay below it; X and Z must lie strictly inside
     * ±30,000,000.
     */
    private static String worldBoundsProblem(ServerLevel level, BlueprintBounds bounds) {
        if (bounds == null || !bounds.valid()) return "keine platzierbaren Bloecke im Blueprint";
        if (bounds.minY() < level.getMinBuildHeight() || bounds.maxY() >= level.getMaxBuildHeight()) {
            return "Y-Bounds ausserhalb der Welt (" + bounds.minY() + ".." + bounds.maxY() + ")";
        }
        if (bounds.minX() <= -30_000_000 || bounds.maxX() >= 30_000_000 || bounds.minZ() <= -30_000_000 || bounds.maxZ() >= 30_000_000) {
            return "X/Z-Bounds ausserhalb der Minecraft-Weltgrenze";
        }
        return "";
    }

    /**
     * Example bounds x -5..20: floorChunk gives -1 and 1, and the margin widens that to chunks
     * -2..2; the first owned chunk found is named in the message.
     */
    private static String ownedChunkFootprintProblem(BlueprintBounds bounds) {
        if (bounds == null || !bounds.valid()) return "keine platzierbaren Bloecke im Blueprint";
        int minChunkX = floorChunk(bounds.minX()) - OWNED_CHUNK_BUFFER;
        int maxChunkX = floorChunk(bounds.maxX()) + OWNED_CHUNK_BUFFER;
        int minChunkZ = floorChunk(bounds.minZ()) - OWNED_CHUNK_BUFFER;
        int maxChunkZ = floorChunk(bounds.maxZ()) + OWNED_CHUNK_BUFFER;
        for (int cx = minChunkX; cx <= maxChunkX; cx++) {
            for (int cz = minChunkZ; cz <= maxChunkZ; cz++) {
                if (ChunkOwnership.isChunkOwned(new ChunkPos(cx, cz))) {
                    return "Footprint/Bausicherheitsabstand trifft gekauften Chunk " + cx + "/" + cz;
                }
            }
        }
        return "";
    }


    /**
     * Tries the requested anchor first, then rings of growing radius around the chunk holding the
     * footprint's minimum corner: each ring checks its top and bottom rows, then its side columns
     * without corners, 8×r candidates per ring. The first free candidate wins. maxRelocationChunks
     * is clamped to 4..64.
     */
    private static AnchorSelection resolveSafeBuildAnchor(ServerLevel level, BlockPos requestedAnchor, JsonObject action, LocalPlanBounds localBounds) {
        if (requestedAnchor == null || localBounds == null || !localBounds.valid()) return new AnchorSelection(null, false);
        if (isAnchorFootprintFree(requestedAnchor, localBounds)) return new AnchorSelection(requestedAnchor, false);

        int maxRadius = clamp((int) num(action, "maxRelocationChunks", MAX_ANCHOR_SEARCH_RADIUS_CHUNKS), 4, MAX_ANCHOR_SEARCH_RADIUS_CHUNKS);
        int startChunkX = floorChunk(requestedAnchor.getX() + localBounds.minX());
        int startChunkZ = floorChunk(requestedAnchor.getZ() + localBounds.minZ());
        int minY = level.getMinBuildHeight();
        int maxY = level.getMaxBuildHeight() - 1;

        for (int radius = 1; radius <= maxRadius; radius++) {
            for (int dx = -radius; dx <= radius; dx++) {
                BlockPos candidate = candidateAnchorForChunk(level, localBounds, startChunkX + dx, startChunkZ - radius, minY, maxY);
                if (isAnchorFootprintFree(candidate, localBounds)) return new AnchorSelection(candidate, true);
                candidate = candidateAnchorForChunk(level, localBounds, startChunkX + dx, startChunkZ + radius, minY, maxY);
                if (isAnchorFootprintFree(candidate, localBounds)) return new AnchorSelection(candidate, true);
            }
            for (int dz = -radius + 1; dz <= radius - 1; dz++) {
                BlockPos candidate = candidateAnchorForChunk(level, localBounds, startChunkX - radius, startChunkZ + dz, minY, maxY);
                if (isAnchorFootprintFree(candidate, localBounds)) return new AnchorSelection(candidate, true);
                candidate = candidateAnchorForChunk(level, localBounds, startChunkX + radius, startChunkZ + dz, minY, maxY);
                if (isAnchorFootprintFree(candidate, localBounds)) return new AnchorSelection(candidate, true);
            }
        }
        return new AnchorSelection(null, false);
    }

    /**
     * Places the footprint's minimum corner two blocks inside the chunk's minimum corner. Example
     * chunk 3 with local min x -4: minWorldX 50, anchorX 54. Y is the heightmap height at that
     * column minus local minY, so the lowest operation layer starts at the surface.
     */
    private static BlockPos candidateAnchorForChunk(ServerLevel level, LocalPlanBounds localBounds, int chunkX, int chunkZ, int minY, int maxY) {
        int minWorldX = (chunkX << 4) + 2;
        int minWorldZ = (chunkZ << 4) + 2;
        int anchorX = minWorldX - localBounds.minX();
        int anchorZ = minWorldZ - localBounds.minZ();
        int surfaceY = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, minWorldX, minWorldZ);
        int anchorY = clamp(surfaceY - localBounds.minY(), minY, maxY);
        return new BlockPos(anchorX, anchorY, anchorZ);
    }

    /**
     * Tests every chunk covered by the local bounds at this anchor, plus the margin, against
     * ChunkOwnership; any owned chunk makes the anchor unusable.
     */
    private static boolean isAnchorFootprintFree(BlockPos anchor, LocalPlanBounds localBounds) {
        if (anchor == null || localBounds == null || !localBounds.valid()) return false;
        int minChunkX = floorChunk(anchor.getX() + localBounds.minX()) - OWNED_CHUNK_BUFFER;
        int maxChunkX = floorChunk(anchor.getX() + localBounds.maxX()) + OWNED_CHUNK_BUFFER;
        int minChunkZ = floorChunk(anchor.getZ() + localBounds.minZ()) - OWNED_CHUNK_BUFFER;
        int maxChunkZ = floorChunk(anchor.getZ() + localBounds.maxZ()) + OWNED_CHUNK_BUFFER;
        for (int cx = minChunkX; cx <= maxChunkX; cx++) {
            for (int cz = minChunkZ; cz <= maxChunkZ; cz++) {
                if (ChunkOwnership.isChunkOwned(new ChunkPos(cx, cz))) return false;
            }
        }
        return true;
    }

    /**
     * floorDiv rounds toward negative infinity: -1 and -16 map to chunk -1, -17 to -2; plain
     * division would map -1 to 0.
     */
    private static int floorChunk(int blockCoord) {
        return Math.floorDiv(blockCoord, 16);
    }

    /**
     * Combines each non-clearance operation's origin and size into relative bounds. Blocks that
     * builders place past w/h/d are not included here, which is why tryExecute measures the
     * expanded blueprint again.
     */
    private static LocalPlanBounds localBoundsOf(JsonObject plan) {
        JsonArray operations = arr(plan, "operations");
        if (operations == null || operations.isEmpty()) return new LocalPlanBounds(0, 0, 0, 0, 0, 0, 0);
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
        int count = 0;
        for (JsonElement el : operations) {
            if (!el.isJsonObject()) continue;
            JsonObject op = el.getAsJsonObject();
            String name = opName(op);
            if ("clearance".equals(name)) continue;
            int ox = x(op), oy = y(op), oz = z(op);
            int ww = w(op), hh = h(op), dd = d(op);
            minX = Math.min(minX, ox); minY = Math.min(minY, oy); minZ = Math.min(minZ, oz);
            maxX = Math.max(maxX, ox + ww - 1); maxY = Math.max(maxY, oy + hh - 1); maxZ = Math.max(maxZ, oz + dd - 1);
            count++;
        }
        if (count <= 0) return new LocalPlanBounds(0, 0, 0, 0, 0, 0, 0);
        return new LocalPlanBounds(minX, minY, minZ, maxX, maxY, maxZ, count);
    }

    /**
     * Builds a short text for the registration log from coordinateAudit or coordinateSystem;
     * missing points show as "?".
     */
    private static String localAudit(JsonObject plan) {
        JsonObject audit = obj(plan, "coordinateAudit");
        if (audit != null) {
            JsonObject min = obj(audit, "min");
            JsonObject max = obj(audit, "max");
            return "origin=" + str(audit, "origin", "ANCHOR_MIN_CORNER") + " min=" + pointText(min) + " max=" + pointText(max);
        }
        JsonObject coordinates = obj(plan, "coordinateSystem");
        return "origin=" + str(coordinates, "origin", "ANCHOR_MIN_CORNER");
    }

    private static String pointText(JsonObject point) {
        if (point == null) return "?";
        return (int) num(point, "x", 0L) + "/" + (int) num(point, "y", 0L) + "/" + (int) num(point, "z", 0L);
    }

    /**
     * Only an anchor object with explicit true is used as given, with missing coordinates taken
     * from the player and values clamped to world limits. Otherwise the anchor is the player
     * position offset by offsetX/offsetZ (default 24, clamped ±128), with Y taken from the
     * heightmap at that column rather than from the player.
     */
    private static BlockPos resolveAnchor(ServerLevel level, ServerPlayer target, JsonObject action, JsonObject plan) {
        JsonObject anchor = obj(action, "anchor");
        if (anchor == null) anchor = obj(plan, "anchor");
        if (anchor != null && bool(anchor, "explicit", false)) {
            return new BlockPos(
                clamp((int) num(anchor, "x", target.getBlockX()), -30_000_000, 30_000_000),
                clamp((int) num(anchor, "y", target.getBlockY()), level.getMinBuildHeight(), level.getMaxBuildHeight() - 1),
                clamp((int) num(anchor, "z", target.getBlockZ()), -30_000_000, 30_000_000)
            );
        }
        int dx = clamp((int) num(action, "offsetX", 24L), -128, 128);
        int dz = clamp((int) num(action, "offsetZ", 24L), -128, 128);
        BlockPos base = target.blockPosition().offset(dx, 0, dz);
        int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, base.getX(), base.getZ());
        return new BlockPos(base.getX(), y, base.getZ());
    }

    /**
     * Skips null and air states and refuses new entries once MAX_BLOCKS is reached; every shape
     * builder adds blocks only through this method.
     */
    private static void add(BuildBlueprint bp, BlockPos pos, BlockState state, BuildBlockEntry.BlockCategory category) {
        if (bp.getTotalBlocks() >= MAX_BLOCKS) return;
        if (state == null || state.isAir()) return;
        bp.addBlock(pos, state, priority(category), category);
    }

    /**
     * Numbers given to the blueprint per category: FOUNDATION 20 lowest, TORCH and DECORATION 160
     * highest; categories not listed, such as DETAIL and REDSTONE, get 100.
     */
    private static int priority(BuildBlockEntry.BlockCategory category) {
        return switch (category) {
            case FOUNDATION -> 20;
            case SOLID -> 50;
            case ROOF -> 70;
            case DOOR, MECHANICAL -> 120;
            case TORCH, DECORATION -> 160;
            default -> 100;
        };
    }

    private static BuildBlockEntry.BlockCategory categoryFor(String op) {
        return switch (op) {
            case "foundation", "floor" -> BuildBlockEntry.BlockCategory.FOUNDATION;
            case "decor" -> BuildBlockEntry.BlockCategory.DECORATION;
            default -> BuildBlockEntry.BlockCategory.SOLID;
        };
    }

    /**
     * Main block of an operation, defaulting and falling back to smooth stone.
     */
    private static BlockState block(JsonObject op) {
        return blockFromId(str(op, "block", "minecraft:smooth_stone"), Blocks.SMOOTH_STONE);
    }

    private static BlockState blockFrom(JsonObject op, String key, String fallbackId, Block fallback) {
        return blockFromId(str(op, key, fallbackId), fallback);
    }

    /**
     * Trims and lowercases the id, then falls back to the given block when the id fails
     * safeBlockId, does not parse, is missing from the registry or is one of the air variants.
     * Example "Minecraft:Oak_Planks " resolves to oak planks; "minecraft:air" yields the fallback.
     */
    private static BlockState blockFromId(String id, Block fallback) {
        String normalized = id == null ? "" : id.trim().toLowerCase(Locale.ROOT);
        if (!safeBlockId(normalized)) return fallback.defaultBlockState();
        ResourceLocation rl = ResourceLocation.tryParse(normalized);
        if (rl == null || !BuiltInRegistries.BLOCK.containsKey(rl)) return fallback.defaultBlockState();
        Block block = BuiltInRegistries.BLOCK.get(rl);
        if (block == Blocks.AIR || block == Blocks.VOID_AIR || block == Blocks.CAVE_AIR) return fallback.defaultBlockState();
        return block.defaultBlockState();
    }

    /**
     * Rejects null, blank and ids over 96 characters, ids containing "://", a backslash or "..",
     * ids without a colon, and any namespace except the two listed. Case is ignored, but
     * whitespace is not trimmed here.
     */
    private static boolean safeBlockId(String id) {
        if (id == null || id.isBlank() || id.length() > 96) return false;
        String clean = id.toLowerCase(Locale.ROOT);
        if (clean.contains("://") || clean.contains("\\") || clean.contains("..")) return false;
        if (!clean.contains(":")) return false;
        return clean.startsWith("minecraft:") || clean.startsWith("intelligentvillagers:");
    }

    /**
     * Same test as blockFromId but as a yes/no without fallback, used by validation to reject a
     * plan instead of substituting a block.
     */
    private static boolean registeredBuildBlockId(String id) {
        if (!safeBlockId(id)) return false;
        ResourceLocation rl = ResourceLocation.tryParse(id.trim().toLowerCase(Locale.ROOT));
        if (rl == null || !BuiltInRegistries.BLOCK.containsKey(rl)) return false;
        Block block = BuiltInRegistries.BLOCK.get(rl);
        return block != Blocks.AIR && block != Blocks.VOID_AIR && block != Blocks.CAVE_AIR;
    }

    /**
     * These JSON readers return null or the fallback on a missing key, a JSON null, a wrong type
     * or a conversion exception, so malformed fields never throw into the builders. num accepts
     * numeric strings such as "12".
     */
    private static JsonObject obj(JsonObject o, String key) {
        try { return o != null && o.has(key) && o.get(key).isJsonObject() ? o.getAsJsonObject(key) : null; } catch (Exception ignored) { return null; }
    }

    private static JsonArray arr(JsonObject o, String key) {
        try { return o != null && o.has(key) && o.get(key).isJsonArray() ? o.getAsJsonArray(key) : null; } catch (Exception ignored) { return null; }
    }

    private static String str(JsonObject o, String key, String fallback) {
        try { return o != null && o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : fallback; } catch (Exception ignored) { return fallback; }
    }

    private static long num(JsonObject o, String key, long fallback) {
        try { return o != null && o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsLong() : fallback; } catch (Exception ignored) { return fallback; }
    }

    private static boolean bool(JsonObject o, String key, boolean fallback) {
        try { return o != null && o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsBoolean() : fallback; } catch (Exception ignored) { return fallback; }
    }

    /**
     * Offsets are plain int casts of the stored long; sizes accept the short key first, then the
     * long one, and are clamped to 1..512 for w and d and 1..128 for h.
     */
    private static int x(JsonObject o) { return (int) num(o, "x", 0L); }
    private static int y(JsonObject o) { return (int) num(o, "y", 0L); }
    private static int z(JsonObject o) { return (int) num(o, "z", 0L); }
    private static int w(JsonObject o) { return clamp((int) num(o, "w", num(o, "width", 1L)), 1, MAX_DIMENSION); }
    private static int h(JsonObject o) { return clamp((int) num(o, "h", num(o, "height", 1L)), 1, 128); }
    private static int d(JsonObject o) { return clamp((int) num(o, "d", num(o, "depth", 1L)), 1, MAX_DIMENSION); }
    private static int clamp(int value, int min, int max) { return Math.max(min, Math.min(max, value)); }
    /**
     * Example: " mortar-team " becomes "MORTAR_TEAM"; null becomes "".
     */
    private static String token(String raw) { return raw == null ? "" : raw.trim().toUpperCase(Locale.ROOT).replace('-', '_').replace(' ', '_'); }

    /**
     * The operation name is read from "op", falling back to "type".
     */
    private static String opName(JsonObject op) {
        return canonicalOpName(str(op, "op", str(op, "type", "")));
    }

    /**
     * Keeps only letters and digits, lowercased, then maps aliases: "Wall Ring" → "wallring",
     * "hollow_box" → "hollowbox" → "boxhollow". Other names pass through unchanged and are
     * accepted only if ALLOWED_OPS lists them, so "Fill" becomes "fill" and passes.
     */
    private static String canonicalOpName(String raw) {
        if (raw == null || raw.isBlank()) return "";
        StringBuilder compactBuilder = new StringBuilder(raw.length());
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            if (Character.isLetterOrDigit(c)) compactBuilder.append(Character.toLowerCase(c));
        }
        String compact = compactBuilder.toString();
        if (compact.isBlank()) return "";
        return switch (compact) {
            case "box", "room", "hollowbox", "boxhollow", "boxhollows" -> "boxhollow";
            case "wall", "walls", "wallring", "wallrings" -> "wallring";
            case "column", "columns", "pillar" -> "pillar";
            case "stair", "stairs", "staircase", "steps" -> "stairs";
            case "light", "lights", "lamp", "lamps" -> "lights";
            case "doorway", "entrance", "door" -> "door";
            case "window", "windows", "windowstrip" -> "window";
            case "clear", "clearance" -> "clearance";
            case "apron", "taxiway" -> "taxiway";
            case "decoration", "decor" -> "decor";
            case "walkway", "route", "road", "path" -> "path";
            case "perimeter", "fence" -> "fence";
            case "bogen", "arch" -> "arch";
            case "fassade", "facade" -> "facade";
            case "skulptur", "statue", "sculpture" -> compact.equals("statue") ? "statue" : "sculpture";
            case "reward", "loot" -> "loot";
            case "trap", "trapmarkers", "trapmarker" -> "trapmarker";
            case "interior", "furniture" -> "furniture";
            default -> compact;
        };
    }

    /**
     * Collapses whitespace runs and trims; text over max keeps max-1 characters plus "...".
     * Example max 5: "abcdefg" becomes "abcd...", seven characters long.
     */
    private static String shortText(String value, int max) {
        String s = value == null ? "" : value.replaceAll("\\s+", " ").trim();
        return s.length() <= max ? s : s.substring(0, Math.max(0, max - 1)) + "...";
    }

    /**
     * Result of validatePlan; reason is "ok" on success and a German message on failure.
     */
    private record Validation(boolean ok, String reason) {
        static Validation pass() { return new Validation(true, "ok"); }
        static Validation fail(String reason) { return new Validation(false, reason); }
    }

    /**
     * Inclusive world-space box of the expanded blueprint; width, height and depth count both
     * ends, and toString is used in log lines.
     */
    private record BlueprintBounds(int minX, int minY, int minZ, int maxX, int maxY, int maxZ, int count) {
        boolean valid() { return count > 0; }
        int width() { return maxX - minX + 1; }
        int height() { return maxY - minY + 1; }
        int depth() { return maxZ - minZ + 1; }
        @Override public String toString() {
            if (!valid()) return "empty";
            return minX + "/" + minY + "/" + minZ + ".." + maxX + "/" + maxY + "/" + maxZ + " size=" + width() + "x" + height() + "x" + depth();
        }
    }

    /**
     * Inclusive box relative to the anchor, built from operation origins and sizes only.
     */
    private record LocalPlanBounds(int minX, int minY, int minZ, int maxX, int maxY, int maxZ, int count) {
        boolean valid() { return count > 0; }
        @Override public String toString() {
            if (!valid()) return "empty";
            return minX + "/" + minY + "/" + minZ + ".." + maxX + "/" + maxY + "/" + maxZ;
        }
    }

    /**
     * anchor is null when no usable position was found; relocated is true only when the search
     * replaced the requested anchor.
     */
    private record AnchorSelection(BlockPos anchor, boolean relocated) {
    }
}
