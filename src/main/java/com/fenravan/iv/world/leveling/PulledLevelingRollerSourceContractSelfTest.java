/*
 * A standalone main that reads project source and resource files as UTF-8 text and asserts that
 * each one contains, or lacks, given substrings. The first failed check throws an AssertionError
 * prefixed "Pulled roller source contract:", and "OK" is printed only when every check passes. The
 * checks match raw text, including comments and string literals, not parsed code.
 */
package com.fenravan.iv.world.leveling;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public final class PulledLevelingRollerSourceContractSelfTest {
    private PulledLevelingRollerSourceContractSelfTest() {
    }

    public static void main(String[] args) throws Exception {
        // The project root is the first argument if one is given, otherwise the current directory;
        // every other path resolves from it.
        Path project = args.length == 0 ? Path.of(".") : Path.of(args[0]);
        Path main = project.resolve("src/main");
        String entity = read(main, "java/com/fenravan/iv/world/entity/leveling/PulledLevelingRollerEntity.java");
        String service = read(main, "java/com/fenravan/iv/world/leveling/PulledLevelingRollerWorkService.java");
        String terrainSweep = read(main, "java/com/fenravan/iv/world/leveling/PulledRollerTerrainSweep.java");
        String cargo = read(main, "java/com/fenravan/iv/world/earthmoving/SurfaceFragmentCargo.java");
        String menu = read(main, "java/com/fenravan/iv/world/inventory/VehicleInventoryMenu.java");
        String policy = read(main, "java/com/fenravan/iv/world/leveling/PulledRollerPolicy.java");
        String item = read(main, "java/com/fenravan/iv/world/item/PulledLevelingRollerItem.java");
        String packet = read(main, "java/com/fenravan/iv/net/c2s/PulledLevelingRollerControlC2S.java");
        String handler = read(main, "java/com/fenravan/iv/net/handler/PulledLevelingRollerControlC2SHandler.java");
        String renderer = read(main, "java/com/fenravan/iv/client/renderer/PulledLevelingRollerRenderer.java");
        String entities = read(main, "java/com/fenravan/iv/registry/ModEntities.java");
        String items = read(main, "java/com/fenravan/iv/registry/ModItems.java");
        String tabs = read(main, "java/com/fenravan/iv/registry/ModCreativeTabs.java");
        String clientSetup = read(main, "java/com/fenravan/iv/setup/ClientSetup.java");
        String payloads = read(main, "java/com/fenravan/iv/net/IVPayloads.java");
        String english = read(main, "resources/assets/intelligentvillagers/lang/en_us.json");
        String german = read(main, "resources/assets/intelligentvillagers/lang/de_de.json");
        String model = read(main, "resources/assets/intelligentvillagers/models/item/pulled_leveling_roller.json");
        // The integration manifest is read from the project root, not from src/main.
        String manifest = Files.readString(
            project.resolve("PULLED-LEVELING-ROLLER-INTEGRATION.md"),
            StandardCharsets.UTF_8
        );

        // The entity must show the listed pieces of text, among them an optional-UUID data
        // serializer, a canAddPassenger override, the policy follow step with substeps, the
        // inspection caps, loaded-chunk and world-border checks, fragment cargo handling and
        // held-footprint state.
        requireAll(
            entity,
            "EntityDataSerializers.OPTIONAL_UUID",
            "protected boolean canAddPassenger(Entity passenger)",
            "return false;",
            "PulledRollerPolicy.followStep(",
            "step.substeps()",
            "MAX_ENTITY_INSPECTIONS",
            "MAX_PART_INSPECTIONS",
            "getChunkSource().getChunkNow(",
            "getWorldBorder().isWithinBounds(",
            "move(MoverType.SELF",
            "double traveled = Math.hypot(actualX, actualZ)",
            "PulledRollerPolicy.advanceRollAngle(",
            "SurfaceFragmentCargo fragmentCargo",
            "SurfaceFragmentCargo.isCanonicalFragment(held)",
            "held.shrink(accepted);",
            "CargoPolicyVersion",
            "WasAttached",
            "pendingSafeReattach",
            "TargetGradeY",
            "HeldLevelingFootprint",
            "heldFootprint",
            "PulledRollerPolicy.ROLLER_RADIUS",
            "PulledRollerTerrainSweep.Classification.SURFACENET_CLIPPED",
            "preMoveFootprint",
            "lastHorizontalSpeed = 0.0D;"
        );
        // Attachment must not go through riding or teleporting, so either call appearing in the
        // entity source fails the check.
        require(
            !entity.contains("startRiding(") && !entity.contains("teleportTo("),
            "roller attachment became a passenger/teleport exploit"
        );
        // Cargo acceptance must not refer to an item's registry key or to the fragment's registry
        // name. The required isCanonicalFragment call is the accepted route.
        require(
            !entity.contains("BuiltInRegistries.ITEM.getKey")
                && !entity.contains("surface_material_fragment"),
            "roller cargo trusts registry identity instead of canonical fragment components"
        );
        // This forbids a shrink that is skipped in creative mode, while the earlier list requires
        // the plain held.shrink(accepted); text.
        require(
            !entity.contains("if (!player.getAbilities().instabuild) held.shrink(accepted)"),
            "creative fragment transfer duplicates canonical mass"
        );

        // The work service must call the leveling bridge, check mass conservation, use the
        // footprint frame and the pre-move clip speed bypass, declare the exact footprint
        // constants, and handle the listed statuses.
        requireAll(
            service,
            "ObjanimSurfaceNetLevelingBridge.levelToHeight(",
            "PulledRollerPolicy.massConserved(",
            "LevelingFootprint footprint",
            "footprint.centerX()",
            "preMoveSurfaceClip",
            "preMoveSurfaceClip ? 0.0D : roller.getLastHorizontalSpeed()",
            "HALF_WIDTH = 0.92D",
            "HALF_LENGTH = 0.34D",
            "MAX_TOUCHED_BLOCKS = 32",
            "STATUS_PARTIAL",
            "STATUS_DEFERRED_UNLOADED",
            "STATUS_PERMISSION_DENIED",
            "STATUS_STALE",
            "STATUS_BUDGET_EXHAUSTED ->",
            "true, true, 20)"
        );
        // Leveling must not gain raycasts or direct block placement or destruction in the service.
        require(
            !service.contains("ClipContext")
                && !service.contains("destroyBlock(")
                && !service.contains("setBlock("),
            "leveling gained a raycast/vanilla terrain fallback"
        );

        requireAll(
            terrainSweep,
            "MAX_INSPECTED_BLOCKS = 96",
            "state.getCollisionShape(level, cursor, context)",
            "Shapes.joinIsNotEmpty(",
            "classifyCollisionProxy(",
            "ProxyClassification.SURFACENET_PROXY",
            "return Classification.HARD_BLOCKED"
        );
        // The terrain sweep must stay read-only: any leveling or block mutation call fails the
        // check.
        require(
            !terrainSweep.contains("levelToHeight(")
                && !terrainSweep.contains("setBlock(")
                && !terrainSweep.contains("destroyBlock("),
            "read-only terrain classifier acquired a mutation path"
        );

        requireAll(
            cargo,
            "quarantinedSavedCargo",
            "rawCargo.copy()",
            "loadSavedCargo",
            "saveCargo",
            "public ItemStack addItem(ItemStack stack)",
            "public void setItem(int slot, ItemStack stack)"
        );
        requireAll(
            menu,
            "ContainerPolicySlot",
            "policyContainer.canPlaceItem(getContainerSlot(), stack)"
        );
        // These ordering checks locate the SURFACENET_CLIPPED branch and then search for the
        // work-service tick call only after that branch. If the branch text is missing, the
        // surfaceClip >= 0 condition fails. If the tick call appears only before the branch,
        // indexOf returns -1, which is not greater than surfaceClip.
        int surfaceClip = entity.indexOf(
            "if (sweep == PulledRollerTerrainSweep.Classification.SURFACENET_CLIPPED)"
        );
        int preMoveMutation = entity.indexOf(
            "PulledLevelingRollerWorkService.tick(",
            surfaceClip
        );
        require(
            surfaceClip >= 0 && preMoveMutation > surfaceClip,
            "pre-move mutation is not gated by a proven SurfaceNet clip"
        );

        // The policy must declare the step and breakaway constants verbatim, name the rejection
        // reasons, and compute the mass difference with overflow-checked subtraction.
        requireAll(
            policy,
            "MAX_COLLISION_SUBSTEP = 0.08D",
            "MAX_HORIZONTAL_STEP = 0.28D",
            "BREAKAWAY_DISTANCE = 9.00D",
            "OWNER_NOT_FORWARD",
            "NOT_GROUNDED",
            "TOO_FAST",
            "Math.subtractExact(cutMass, filledMass)"
        );
        // Placement from the item must create the entity, set its owner, check for free space and
        // attach to the player.
        requireAll(
            item,
            "PulledLevelingRollerEntity roller = entityType.get().create(level)",
            "roller.setOwnerUUID(player.getUUID())",
            "level.noCollision(roller)",
            "roller.tryAttach(player, true)"
        );
        // The remaining checks cover the packet, handler, renderer, registries, creative tab,
        // client renderer registration, payload wiring, both language files, the item model and
        // the manifest entries.
        requireAll(packet, "pulled_leveling_roller_control", "ACTION_ATTACH", "ACTION_DETACH", "ACTION_RECAPTURE_GRADE");
        requireAll(handler, "roller.isOwnedBy(player.getUUID())", "PulledRollerPolicy.BREAKAWAY_DISTANCE", "roller.recaptureGrade(player)");
        requireAll(renderer, "entity.getVisualRollAngle(partialTick)", "renderCylinderXCapped", "renderBox");
        requireAll(entities, "PULLED_LEVELING_ROLLER", "ENTITIES.register(\"pulled_leveling_roller\"", "PulledLevelingRollerEntity::new");
        requireAll(items, "PULLED_LEVELING_ROLLER_ITEM", "ITEMS.register(\"pulled_leveling_roller\"", "new com.fenravan.iv.world.item.PulledLevelingRollerItem(");
        require(tabs.contains("output.accept(ModItems.PULLED_LEVELING_ROLLER_ITEM.get())"), "roller item missing from vehicle creative tab");
        require(clientSetup.contains("PulledLevelingRollerRenderer::new"), "roller renderer not registered");
        requireAll(payloads, "PulledLevelingRollerControlC2S.TYPE", "PulledLevelingRollerControlC2S.STREAM_CODEC", "PulledLevelingRollerControlC2SHandler::handlePacket");
        requireAll(english, "entity.intelligentvillagers.pulled_leveling_roller", "item.intelligentvillagers.pulled_leveling_roller", "message.iv.pulled_leveling_roller.breakaway");
        requireAll(german, "entity.intelligentvillagers.pulled_leveling_roller", "item.intelligentvillagers.pulled_leveling_roller", "message.iv.pulled_leveling_roller.breakaway");
        require(model.contains("minecraft:item/iron_ingot"), "item model resource missing stable layer");
        requireAll(manifest, "pulled_leveling_roller", "PULLED_LEVELING_ROLLER", "PULLED_LEVELING_ROLLER_ITEM", "PulledLevelingRollerRenderer::new", "PulledLevelingRollerControlC2S.STREAM_CODEC", "message.iv.pulled_leveling_roller.breakaway");

        System.out.println("PulledLevelingRollerSourceContractSelfTest OK");
    }

    /**
     * A missing or unreadable file throws an I/O exception out of main, not an AssertionError.
     */
    private static String read(Path root, String relative) throws Exception {
        return Files.readString(root.resolve(relative), StandardCharsets.UTF_8);
    }

    /**
     * Stops at the first missing needle, so a failure report names only one missing string.
     */
    private static void requireAll(String source, String... needles) {
        for (String needle : needles) {
            require(source.contains(needle), "missing: " + needle);
        }
    }

    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new AssertionError("Pulled roller source contract: " + message);
        }
    }
}
