/*
 * Checks, by plain substring search over source and resource text, that the bulldozer files still
 * contain the tokens and statement orderings this feature depends on. main picks a root directory
 * (the first argument, or src/main), reads each file into a string through read, and then runs
 * requireAll and require checks. Some checks compare indexOf positions to enforce an order of
 * statements, and some assert that a token is absent. The first unmet check throws an
 * AssertionError carrying its message, so later checks go unreported. Nothing is compiled or
 * executed, and success prints a single OK line.
 */
package com.fenravan.iv.world.earthmoving;

import java.nio.file.Files;
import java.nio.file.Path;

public final class BulldozerSourceContractSelfTest {
    private BulldozerSourceContractSelfTest() {}

    /**
     * A missing file makes Files.readString throw before any token check runs.
     */
    public static void main(String[] args) throws Exception {
        // The relative paths below start with both java/ and resources/, so the root must be the
        // directory that holds both subtrees.
        Path root = args.length == 0 ? Path.of("src/main") : Path.of(args[0]);
        String entity = read(root, "java/com/fenravan/iv/world/entity/vehicle/BulldozerEntity.java");
        String work = read(root, "java/com/fenravan/iv/world/earthmoving/EarthmovingWorkService.java");
        String bridge = read(root, "java/com/fenravan/iv/compat/objanim/ObjanimSurfaceNetLevelingBridge.java");
        String cargo = read(root, "java/com/fenravan/iv/world/earthmoving/SurfaceFragmentCargo.java");
        String menu = read(root, "java/com/fenravan/iv/world/inventory/VehicleInventoryMenu.java");
        String handler = read(root, "java/com/fenravan/iv/net/handler/BulldozerControlC2SHandler.java");
        String clientInput = read(root, "java/com/fenravan/iv/client/vehicle/VehicleClientTickHandler.java");
        String payloads = read(root, "java/com/fenravan/iv/net/IVPayloads.java");
        String entities = read(root, "java/com/fenravan/iv/registry/ModEntities.java");
        String items = read(root, "java/com/fenravan/iv/registry/ModItems.java");
        String tabs = read(root, "java/com/fenravan/iv/registry/ModCreativeTabs.java");
        String setup = read(root, "java/com/fenravan/iv/setup/ClientSetup.java");
        String model = read(root, "resources/assets/intelligentvillagers/models/item/bulldozer.json");

        requireAll(entity,
                "extends LandVehicleEntity", "SurfaceFragmentCargo fragmentCargo",
                "hasForwardLevelingIntent()", "forward && !backward && hasCapturedGrade()",
                "authorizedDriver()",
                "earthmovingPowerAvailableThisTick", "getBladeFootprintCenter()",
                "entityData.set(DATA_GRADE_Y, captured)", "BulldozerBladeEnabled",
                "BulldozerGradeCaptured", "BulldozerGradeY", "BulldozerFragmentCargo",
                "heldFootprint", "BulldozerHeldFootprint", "STATUS_PARTIAL",
                "EarthmovingDriveGovernor.Mode.BLOCKED",
                "destructionEscrowPending", "BulldozerDestructionEscrowPending",
                "new ItemEntity(", "level.addFreshEntity(drop)",
                "reason.shouldDestroy()",
                "fragmentCargo.isQuarantined()");
        requireAll(work,
                "MAX_TOUCHED_BLOCKS_PER_TICK = 48",
                "ObjanimSurfaceNetLevelingBridge.isAvailable()", "Result.unavailable()",
                "ObjanimSurfaceNetLevelingBridge.levelToHeight(", "dozer.getFragmentCargo()",
                "footprint.centerX()", "footprint.forwardX()", "footprint.targetHeight()",
                "BulldozerEntity.BLADE_HALF_WIDTH",
                "BulldozerEntity.BLADE_HALF_LENGTH");
        // Compares first occurrences so that the bridge test precedes the power test. In
        // EarthmovingWorkService.tick this order makes a missing bridge report API_UNAVAILABLE
        // rather than UNPOWERED.
        require(work.indexOf("!ObjanimSurfaceNetLevelingBridge.isAvailable()")
                        < work.indexOf("!dozer.isEarthmovingPowerAvailableThisTick()"),
                "API_UNAVAILABLE is masked by the power gate");
        // Matches anywhere in the work service text, comments included, and ignores case for
        // "raycast". The footprint must come from captured geometry, not a hit test.
        require(!work.contains("clip(") && !work.toLowerCase().contains("raycast"),
                "earthmoving acquired a raycast target path");

        requireAll(bridge,
                "EXPECTED_ABI_VERSION = 1", "Availability { READY, ABSENT, VERSION_MISMATCH, BROKEN }",
                "Math.subtractExact(cut, filled)", "cargoDelta != conservedDelta",
                "return Result.refused()");
        requireAll(cargo,
                "SLOT_COUNT = 27", "canPlaceItem", "public void setItem(int slot, ItemStack stack)",
                "public ItemStack addItem(ItemStack stack)",
                "ObjanimSurfaceNetLevelingBridge.isCanonicalFragment(stack)",
                "quarantinedSavedCargo", "rawCargo.copy()", "loadSavedCargo", "saveCargo",
                "Availability.READY");
        // This is a negative check: fragment identity must be delegated to the bridge predicate,
        // so neither a registry-key lookup nor the literal item path may appear in the cargo
        // class.
        require(!cargo.contains("BuiltInRegistries.ITEM.getKey")
                        && !cargo.contains("surface_material_fragment"),
                "cargo trusts registry identity instead of canonical fragment components");
        requireAll(menu,
                "new ContainerPolicySlot(vehicleInventory",
                "policyContainer.canPlaceItem(getContainerSlot(), stack)");

        // The three positions must rise in order: the drop is accepted by the level, then the
        // escrow slot is cleared, then base destruction runs. If the clearing line were absent,
        // clearedEscrow would be -1 and acceptedDrop < -1 would fail.
        int acceptedDrop = entity.indexOf("if (!level.addFreshEntity(drop)) return;");
        int clearedEscrow = entity.indexOf("fragmentCargo.setItem(slot, ItemStack.EMPTY);");
        int baseDestruction = entity.indexOf("super.destroyVehicle(source);");
        require(acceptedDrop >= 0 && acceptedDrop < clearedEscrow
                        && clearedEscrow < baseDestruction,
                "fragment escrow clears before its ItemEntity drop commits");

        requireAll(handler,
                "player.getVehicle() != dozer", "dozer.getOwnerUUID() == null",
                "!dozer.isOwnedBy(player.getUUID())", "dozer.toggleBlade(player)");
        requireAll(clientInput, "BulldozerEntity bulldozer", "BulldozerControlC2S");
        requireAll(payloads, "BulldozerControlC2S.TYPE", "BulldozerControlC2SHandler::handlePacket");
        requireAll(entities, "EntityType<BulldozerEntity>", "ENTITIES.register(\"bulldozer\"");
        requireAll(items, "BULLDOZER_ITEM", "ModEntities.BULLDOZER");
        require(tabs.contains("output.accept(ModItems.BULLDOZER_ITEM.get())"),
                "bulldozer missing from vehicle tab");
        require(setup.contains("BulldozerRenderer::new"), "bulldozer renderer not registered");
        // An item model with the builtin/entity parent is drawn by a custom item renderer rather
        // than by baked quads.
        require(model.contains("builtin/entity"), "bulldozer BEWLR model missing");
        System.out.println("BulldozerSourceContractSelfTest OK");
    }

    private static String read(Path root, String relative) throws Exception {
        return Files.readString(root.resolve(relative));
    }

    /**
     * Each needle is a literal substring, and the error names the first one that is missing.
     */
    private static void requireAll(String source, String... needles) {
        for (String needle : needles) {
            require(source.contains(needle), "missing contract token: " + needle);
        }
    }

    private static void require(boolean condition, String message) {
        if (!condition) throw new AssertionError(message);
    }
}
