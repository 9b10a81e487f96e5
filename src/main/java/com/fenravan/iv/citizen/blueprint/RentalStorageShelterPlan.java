/*
 * Builds block-by-block plans for three small storage shelters, in coordinates local to an anchor
 * and an entrance facing, then freezes and checks them. Each public factory drives a private
 * Builder: helpers lay the foundation, walls and roof, then place chests, workstations, lights and
 * either a door or a ladder shaft, and finally reserve the cells that must stay air. The Builder's
 * put and air keep blocks and required air disjoint, because put removes its cell from the air
 * sets and air ignores cells that already hold a block. finish hands the Builder to Plan, which
 * copies everything into unmodifiable collections, derives a placement order and runs validate, so
 * an inconsistent layout throws before any Plan exists. A Plan can then be turned into build
 * entries or a BuildBlueprint.
 */
package com.fenravan.iv.citizen.blueprint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.WallTorchBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.Half;

/**
 * Blueprints for small storage shelters: a surface house, a town hall starter house and an
 * underground chamber with a ladder exit. Every plan contains a crafting table and a furnace,
 * and is validated so that doors, ladders, chests and walkways stay usable.
 */
public final class RentalStorageShelterPlan {

    /**
     * Walls occupy local y 1 to 3 above the foundation at y 0, and reserveInteriorAir clears the
     * same three levels inside them.
     */
    private static final int WALL_HEIGHT = 3;
    /**
     * The roof sits one level above the top wall row, at local y 4; undergroundChamber puts its
     * exit ring at shaftHeight - 1, which must be above this level.
     */
    private static final int ROOF_Y = WALL_HEIGHT + 1;
    /**
     * Equal to the smallest shaft height undergroundChamber accepts.
     */
    private static final int DEFAULT_SHAFT_HEIGHT = 6;

    private RentalStorageShelterPlan() {}

    /**
     * Besides naming the layout, the variant changes checks and ordering: only
     * TOWN_HALL_STARTER_HOUSE must hold one chest pair per StorageRole, and only
     * UNDERGROUND_CHAMBER moves exit supports and ladders to the phase after the roof.
     */
    public enum Variant {
        /** A five-by-six surface house. */
        LOCAL_SURFACE_HOUSE,
        /** The larger seven-by-nine starter house with six sorted double chests. */
        TOWN_HALL_STARTER_HOUSE,
        /** A 5x7 room with a ladder shaft capped by a trapdoor. */
        UNDERGROUND_CHAMBER
    }

    /**
     * The town hall variant must hold exactly one ChestPair for each of these six values; the
     * other two factories use MISC only.
     */
    public enum StorageRole {
        WOOD, STONE, ORE, FOOD, TEXTILE, MISC
    }

    /**
     * Each role carries a priority and a block category that are copied into every
     * BuildBlockEntry; the Plan's own placementOrder ignores this priority and sorts by
     * placementPhase instead.
     */
    public enum CellRole {
        FOUNDATION(20, BuildBlockEntry.BlockCategory.SOLID),
        SHELL(40, BuildBlockEntry.BlockCategory.SOLID),
        EXIT_SUPPORT(45, BuildBlockEntry.BlockCategory.SOLID),
        ROOF(60, BuildBlockEntry.BlockCategory.ROOF),
        LADDER(70, BuildBlockEntry.BlockCategory.DETAIL),
        DOOR(80, BuildBlockEntry.BlockCategory.DOOR),
        TRAPDOOR(90, BuildBlockEntry.BlockCategory.DETAIL),
        CONTAINER(120, BuildBlockEntry.BlockCategory.MECHANICAL),
        WORKSTATION(130, BuildBlockEntry.BlockCategory.MECHANICAL),
        LIGHT(160, BuildBlockEntry.BlockCategory.TORCH);

        private final int priority;
        private final BuildBlockEntry.BlockCategory category;

        CellRole(int priority, BuildBlockEntry.BlockCategory category) {
            this.priority = priority;
            this.category = category;
        }
    }

    /**
     * One authored cell of a plan; the compact constructor rejects nulls and stores an immutable
     * position, so later changes to a mutable BlockPos passed in cannot move the cell.
     */
    public record PlannedBlock(BlockPos position, BlockState state, CellRole role) {
        public PlannedBlock {
            position = Objects.requireNonNull(position, "position").immutable();
            state = Objects.requireNonNull(state, "state");
            role = Objects.requireNonNull(role, "role");
        }

        /**
         * Takes priority and category from the role, so every cell with the same role gets the
         * same values.
         */
        public BuildBlockEntry asBuildEntry() {
            return new BuildBlockEntry(position, state, role.priority, role.category);
        }
    }

    /**
     * Two chest halves joined as one double chest with a sorting role; Plan.validateChestPairs
     * requires both halves to be CONTAINER chests of the matching type and facing, with the right
     * half one step clockwise of the facing from the left half.
     */
    public record ChestPair(StorageRole storageRole, BlockPos leftHalf, BlockPos rightHalf, Direction facing) {
        public ChestPair {
            storageRole = Objects.requireNonNull(storageRole, "storageRole");
            leftHalf = Objects.requireNonNull(leftHalf, "leftHalf").immutable();
            rightHalf = Objects.requireNonNull(rightHalf, "rightHalf").immutable();
            // Throws for a null, UP or DOWN facing.
            requireHorizontal(facing);
        }

        /**
         * Left half first, then right half.
         */
        public List<BlockPos> positions() {
            return List.of(leftHalf, rightHalf);
        }
    }

    /**
     * A two-block door together with the cells a walker stands on at each side;
     * Plan.validateEntrances checks that both landings are required air and that both halves are
     * DOOR cells with the expected half and facing.
     */
    public record Doorway(
            BlockPos lowerHalf,
            BlockPos upperHalf,
            BlockPos outsideLanding,
            BlockPos insideLanding,
            Direction facing) {
        public Doorway {
            lowerHalf = Objects.requireNonNull(lowerHalf, "lowerHalf").immutable();
            upperHalf = Objects.requireNonNull(upperHalf, "upperHalf").immutable();
            outsideLanding = Objects.requireNonNull(outsideLanding, "outsideLanding").immutable();
            insideLanding = Objects.requireNonNull(insideLanding, "insideLanding").immutable();
            requireHorizontal(facing);
            // The upper half must be exactly one block above the lower half, so a lower half at y
            // 65 needs its upper half at y 66.
            if (!lowerHalf.above().equals(upperHalf)) {
                throw new IllegalArgumentException("Door halves must be vertically adjacent");
            }
        }
    }

    /**
     * A ladder column listed bottom to top, the trapdoor that caps it and the cell a climber steps
     * onto at the top.
     */
    public record VerticalExit(
            List<BlockPos> ladderColumn,
            BlockPos trapdoor,
            BlockPos preferredTopLanding,
            Direction ladderFacing) {
        public VerticalExit {
            // Copies the list into immutable positions; a null list or a null element throws.
            ladderColumn = immutablePositions(ladderColumn);
            trapdoor = Objects.requireNonNull(trapdoor, "trapdoor").immutable();
            preferredTopLanding = Objects.requireNonNull(preferredTopLanding, "preferredTopLanding").immutable();
            requireHorizontal(ladderFacing);
            if (ladderColumn.isEmpty()) {
                throw new IllegalArgumentException("Empty ladder column");
            }
            // Each rung must sit directly above the previous entry, so rungs at y 1, 2, 3 must be
            // listed in exactly that order; a gap or a reversed list throws.
            for (int i = 1; i < ladderColumn.size(); i++) {
                if (!ladderColumn.get(i - 1).above().equals(ladderColumn.get(i))) {
                    throw new IllegalArgumentException("Ladder column must be contiguous");
                }
            }
            // The trapdoor must be one block above the highest rung; preferredTopLanding is not
            // checked here.
            if (!ladderColumn.get(ladderColumn.size() - 1).above().equals(trapdoor)) {
                throw new IllegalArgumentException("Trapdoor must cap the ladder column");
            }
        }
    }

    /**
     * An immutable, validated shelter layout created only through Builder.finish; its collections
     * are unmodifiable copies, and the constructor throws if the layout breaks any rule in
     * validate.
     */
    public static final class Plan {
        private final Variant variant;
        private final BlockPos anchor;
        private final Direction entranceFacing;
        private final List<PlannedBlock> blocks;
        private final List<PlannedBlock> placementOrder;
        private final List<BuildBlockEntry> buildEntries;
        private final Map<BlockPos, PlannedBlock> blockByPosition;
        private final Map<CellRole, List<BlockPos>> positionsByRole;
        private final List<ChestPair> chestPairs;
        private final Set<BlockPos> requiredAirPositions;
        private final Set<BlockPos> walkingCorridor;
        private final Set<BlockPos> accessFixturePositions;
        private final Doorway doorway;
        private final VerticalExit verticalExit;
        private final BlockPos craftingTable;
        private final BlockPos furnace;

        private Plan(Builder source) {
            this.variant = source.variant;
            this.anchor = source.anchor;
            this.entranceFacing = source.entranceFacing;
            // blocks keeps the Builder's insertion order, which is the order the factory authored
            // the cells.
            this.blocks = List.copyOf(source.blocks.values());

            List<PlannedBlock> ordered = new ArrayList<>(blocks);
            boolean underground = variant == Variant.UNDERGROUND_CHAMBER;
            // Sort key: phase first, then lower Y before higher, then non-ladder cells before
            // ladders at the same height, then world Z and X as tie-breakers. Sorting by Y puts a
            // door's lower half ahead of its upper half, and the ladder tie-break lists an
            // exit-support block ahead of the rung at the same level, since both share a phase in
            // either kind of plan.
            ordered.sort(Comparator
                    .comparingInt((PlannedBlock block) -> placementPhase(block.role(), underground))
                    .thenComparingInt(block -> block.position().getY())
                    .thenComparingInt(block -> block.role() == CellRole.LADDER ? 1 : 0)
                    .thenComparingInt(block -> block.position().getZ())
                    .thenComparingInt(block -> block.position().getX()));
            this.placementOrder = List.copyOf(ordered);

            // Position lookup for blockAt and the validators; the LinkedHashMap copy keeps
            // authored order.
            this.blockByPosition = Collections.unmodifiableMap(new LinkedHashMap<>(source.blocks));
            this.chestPairs = List.copyOf(source.chestPairs);
            this.requiredAirPositions = immutablePositionSet(source.requiredAirPositions);
            this.walkingCorridor = immutablePositionSet(source.walkingCorridor);
            this.accessFixturePositions = immutablePositionSet(source.accessFixturePositions);
            this.doorway = source.doorway;
            this.verticalExit = source.verticalExit;
            this.craftingTable = immutableNullable(source.craftingTable);
            this.furnace = immutableNullable(source.furnace);

            // Build entries follow authored order, not placementOrder, and positionsByRole groups
            // positions per role in that same order.
            List<BuildBlockEntry> entries = new ArrayList<>(blocks.size());
            EnumMap<CellRole, List<BlockPos>> roles = new EnumMap<>(CellRole.class);
            for (PlannedBlock block : blocks) {
                entries.add(block.asBuildEntry());
                roles.computeIfAbsent(block.role(), ignored -> new ArrayList<>()).add(block.position());
            }
            this.buildEntries = List.copyOf(entries);

            EnumMap<CellRole, List<BlockPos>> immutableRoles = new EnumMap<>(CellRole.class);
            roles.forEach((role, positions) -> immutableRoles.put(role, List.copyOf(positions)));
            this.positionsByRole = Collections.unmodifiableMap(immutableRoles);

            // Validation runs last because it reads the lookup map and the copied sets assigned
            // above.
            validate();
        }

        public Variant variant() { return variant; }
        public BlockPos anchor() { return anchor; }
        public Direction entranceFacing() { return entranceFacing; }
        public List<PlannedBlock> blocks() { return blocks; }
        public List<PlannedBlock> placementOrder() { return placementOrder; }
        public List<BuildBlockEntry> buildEntries() { return buildEntries; }
        public List<ChestPair> chestPairs() { return chestPairs; }
        public Set<BlockPos> requiredAirPositions() { return requiredAirPositions; }
        /**
         * Returns the very same set as requiredAirPositions, so cells to dig out and cells that
         * must stay empty are one collection.
         */
        public Set<BlockPos> excavationPositions() { return requiredAirPositions; }
        public Set<BlockPos> walkingCorridor() { return walkingCorridor; }
        public Set<BlockPos> accessFixturePositions() { return accessFixturePositions; }
        /**
         * Present for both surface variants, whose envelope calls Builder.door; empty for the
         * underground chamber.
         */
        public Optional<Doorway> doorway() { return Optional.ofNullable(doorway); }
        /**
         * Present only for the underground chamber, the one factory that sets
         * Builder.verticalExit.
         */
        public Optional<VerticalExit> verticalExit() { return Optional.ofNullable(verticalExit); }
        /**
         * validate refuses a plan lacking either workstation, so this and furnace() are present on
         * every constructed Plan.
         */
        public Optional<BlockPos> craftingTable() { return Optional.ofNullable(craftingTable); }
        public Optional<BlockPos> furnace() { return Optional.ofNullable(furnace); }

        /**
         * Looks up an authored block by exact world position; air cells and cells outside the plan
         * give an empty Optional.
         */
        public Optional<PlannedBlock> blockAt(BlockPos position) {
            return Optional.ofNullable(blockByPosition.get(position));
        }

        /**
         * Returns an empty list for a role with no cells; a null role throws.
         */
        public List<BlockPos> positions(CellRole role) {
            return positionsByRole.getOrDefault(Objects.requireNonNull(role, "role"), List.of());
        }

        /**
         * Copies the build entries into a new BuildBlueprint anchored at this plan's anchor, in
         * authored order rather than placementOrder.
         */
        public BuildBlueprint toBlueprint(String name, String description) {
            BuildBlueprint blueprint = new BuildBlueprint(
                    Objects.requireNonNull(name, "name"),
                    anchor,
                    Objects.requireNonNull(description, "description"));
            for (BuildBlockEntry entry : buildEntries) {
                blueprint.addBlock(entry.getPosition(), entry.getBlockState(),
                        entry.getPriority(), entry.getCategory());
            }
            return blueprint;
        }

        private void validate() {
            // Every walking cell must also be a required-air cell, so code that adds to
            // walkingCorridor directly must add the same cell to requiredAirPositions.
            if (!requiredAirPositions.containsAll(walkingCorridor)) {
                throw new IllegalStateException("Walking corridor must remain air");
            }
            // Repeats, over the final sets, the rule that Builder.put and Builder.air keep during
            // building, and also covers cells written straight into the sets.
            for (BlockPos position : requiredAirPositions) {
                if (blockByPosition.containsKey(position)) {
                    throw new IllegalStateException("Authored block obstructs required air at " + position);
                }
            }

            // Containers and workstations may not stand in walking corridors or access fixture cells.
            for (PlannedBlock block : blocks) {
                if ((block.role() == CellRole.CONTAINER || block.role() == CellRole.WORKSTATION)
                        && (walkingCorridor.contains(block.position())
                                || accessFixturePositions.contains(block.position()))) {
                    throw new IllegalStateException("Functional block obstructs access at " + block.position());
                }
            }

            validateChestPairs();
            validateEntrances();

            // Both slots are set only through Builder.workstation.
            if (craftingTable == null || furnace == null) {
                throw new IllegalStateException("Every storage shelter needs crafting and smelting");
            }
            if (variant == Variant.TOWN_HALL_STARTER_HOUSE) {
                // Six StorageRole values mean six pairs; the loop below then requires each role
                // exactly once, so six pairs with one role repeated still throw.
                if (chestPairs.size() != StorageRole.values().length) {
                    throw new IllegalStateException("Starter shelter needs six sorted double chests");
                }
                for (StorageRole role : StorageRole.values()) {
                    long count = chestPairs.stream().filter(pair -> pair.storageRole() == role).count();
                    if (count != 1) throw new IllegalStateException("Missing storage role " + role);
                }
            }
        }

        /**
         * Coarse build phases: foundation at 10, walls at 20, roof at 25. Outside the underground
         * variant exit supports and ladders share the roof phase; underground they move to 30 with
         * the door, after the roof. Containers come last at 60, after workstations and lights. The
         * switch has no default, so a new CellRole needs a case here.
         */
        private static int placementPhase(CellRole role, boolean underground) {
            return switch (role) {
                case FOUNDATION -> 10;
                case SHELL -> 20;
                case ROOF -> 25;
                case EXIT_SUPPORT, LADDER -> underground ? 30 : 25;
                case DOOR -> 30;
                case TRAPDOOR -> 35;
                case WORKSTATION -> 40;
                case LIGHT -> 50;
                case CONTAINER -> 60;
            };
        }

        private void validateChestPairs() {
            Set<BlockPos> halves = new LinkedHashSet<>();
            for (ChestPair pair : chestPairs) {
                // Collects every half seen so far; a position claimed by two pairs, or used as
                // both halves of one pair, throws.
                if (!halves.add(pair.leftHalf()) || !halves.add(pair.rightHalf())) {
                    throw new IllegalStateException("Overlapping double chests");
                }
                PlannedBlock left = blockByPosition.get(pair.leftHalf());
                PlannedBlock right = blockByPosition.get(pair.rightHalf());
                // Example with entrance NORTH: the surface house chest faces EAST, and clockwise
                // of EAST is SOUTH, so the left half at local (1, 1, 3) needs its right half at
                // local (1, 1, 4), one block further inward.
                if (left == null || right == null
                        || left.role() != CellRole.CONTAINER || right.role() != CellRole.CONTAINER
                        || !left.state().is(Blocks.CHEST) || !right.state().is(Blocks.CHEST)
                        || left.state().getValue(ChestBlock.TYPE) != ChestType.LEFT
                        || right.state().getValue(ChestBlock.TYPE) != ChestType.RIGHT
                        || left.state().getValue(ChestBlock.FACING) != pair.facing()
                        || right.state().getValue(ChestBlock.FACING) != pair.facing()
                        || !pair.leftHalf().relative(pair.facing().getClockWise()).equals(pair.rightHalf())) {
                    throw new IllegalStateException("Invalid joined chest pair for " + pair.storageRole());
                }
            }
        }

        /**
         * Each part is checked only when that entrance exists; a plan with neither passes.
         */
        private void validateEntrances() {
            if (doorway != null) {
                PlannedBlock lower = blockByPosition.get(doorway.lowerHalf());
                PlannedBlock upper = blockByPosition.get(doorway.upperHalf());
                // Both landings must be reserved air so the door can be reached from outside and
                // from inside.
                if (lower == null || upper == null
                        || lower.role() != CellRole.DOOR || upper.role() != CellRole.DOOR
                        || lower.state().getValue(DoorBlock.HALF) != DoubleBlockHalf.LOWER
                        || upper.state().getValue(DoorBlock.HALF) != DoubleBlockHalf.UPPER
                        || lower.state().getValue(DoorBlock.FACING) != doorway.facing()
                        || upper.state().getValue(DoorBlock.FACING) != doorway.facing()
                        || !requiredAirPositions.contains(doorway.outsideLanding())
                        || !requiredAirPositions.contains(doorway.insideLanding())) {
                    throw new IllegalStateException("Invalid or obstructed doorway");
                }
            }
            if (verticalExit != null) {
                // Each rung must be a LADDER cell facing ladderFacing and must have an authored
                // block directly behind it, one step opposite that facing.
                for (BlockPos rung : verticalExit.ladderColumn()) {
                    PlannedBlock block = blockByPosition.get(rung);
                    if (block == null || block.role() != CellRole.LADDER
                            || block.state().getValue(LadderBlock.FACING) != verticalExit.ladderFacing()) {
                        throw new IllegalStateException("Invalid ladder at " + rung);
                    }
                    BlockPos support = rung.relative(verticalExit.ladderFacing().getOpposite());
                    if (!blockByPosition.containsKey(support)) {
                        throw new IllegalStateException("Missing ladder support at " + support);
                    }
                }
                // Only an oak trapdoor in the TRAPDOOR role is accepted as the cap.
                PlannedBlock trapdoor = blockByPosition.get(verticalExit.trapdoor());
                if (trapdoor == null || trapdoor.role() != CellRole.TRAPDOOR
                        || !trapdoor.state().is(Blocks.OAK_TRAPDOOR)) {
                    throw new IllegalStateException("Missing shaft trapdoor");
                }
            }
        }
    }

    /** A five-by-six house with one double chest, a crafting table and a furnace. */
    public static Plan smallSurfaceHouse(BlockPos anchor) {
        return smallSurfaceHouse(anchor, Direction.NORTH);
    }

    /**
     * Lays the envelope with the door at local x 2, one MISC chest against the left wall, crafting
     * table and furnace against the right wall and a torch, then reserves interior air and a
     * walkway; air() skips every cell that already holds a block.
     */
    public static Plan smallSurfaceHouse(BlockPos anchor, Direction entranceFacing) {
        Builder plan = new Builder(Variant.LOCAL_SURFACE_HOUSE, anchor, entranceFacing);
        // 5 wide and 6 deep with the door column at x 2, which leaves interior x 1 to 3 and z 1 to
        // 4.
        addSurfaceEnvelope(plan, 5, 6, 2);
        // Local EAST becomes the entrance facing turned clockwise, so the right half sits one cell
        // further inward than the left.
        addDoubleChest(plan, StorageRole.MISC, 1, 1, 3, 1, 1, 4, Direction.EAST);

        // The crafting table stands at x 3 across the walkway from the chest, with the furnace
        // behind it at z 4.
        plan.workstation(3, 1, 3, Blocks.CRAFTING_TABLE.defaultBlockState(), true);
        plan.workstation(3, 1, 4,
                plan.facing(Blocks.FURNACE.defaultBlockState(), Direction.WEST), false);
        plan.light(1, 2, 1, Blocks.WALL_TORCH.defaultBlockState()
                .setValue(WallTorchBlock.FACING, plan.direction(Direction.SOUTH)));
        reserveInteriorAir(plan, 5, 6);
        // Standing cells at x 2 for z 1 to 4; the chest at x 1 and the workstations at x 3 stay
        // out of this corridor, as validate requires.
        reserveWalkway(plan, 2, 1, 4);
        return plan.finish();
    }

    /** The starter house with six sorted double chests. */
    public static Plan townHallStarterHouse(BlockPos anchor) {
        return townHallStarterHouse(anchor, Direction.NORTH);
    }

    /**
     * Same envelope pattern at 7 by 9 with the door at x 3, giving interior x 1 to 5 and z 1 to 7.
     */
    public static Plan townHallStarterHouse(BlockPos anchor, Direction entranceFacing) {
        Builder plan = new Builder(Variant.TOWN_HALL_STARTER_HOUSE, anchor, entranceFacing);
        addSurfaceEnvelope(plan, 7, 9, 3);

        // Double chests stand against the side walls and keep the centre free.
        addDoubleChest(plan, StorageRole.WOOD, 1, 1, 1, 1, 1, 2, Direction.EAST);
        addDoubleChest(plan, StorageRole.STONE, 1, 1, 3, 1, 1, 4, Direction.EAST);
        addDoubleChest(plan, StorageRole.ORE, 1, 1, 5, 1, 1, 6, Direction.EAST);
        // Right-wall chests face local WEST, and turning WEST clockwise points outward, so each
        // right half sits one cell nearer the entrance than its left half, for example FOOD at z 2
        // with its right half at z 1.
        addDoubleChest(plan, StorageRole.FOOD, 5, 1, 2, 5, 1, 1, Direction.WEST);
        addDoubleChest(plan, StorageRole.TEXTILE, 5, 1, 4, 5, 1, 3, Direction.WEST);
        addDoubleChest(plan, StorageRole.MISC, 5, 1, 6, 5, 1, 5, Direction.WEST);

        // Workstations flank the centre column in the back row at z 7, with the furnace facing the
        // entrance.
        plan.workstation(2, 1, 7, Blocks.CRAFTING_TABLE.defaultBlockState(), true);
        plan.workstation(4, 1, 7,
                plan.facing(Blocks.FURNACE.defaultBlockState(), Direction.NORTH), false);
        // Hanging lanterns at y 3 sit just under the roof at y 4 and above the head cells at y 2
        // of the centre walkway.
        plan.light(3, 3, 2, Blocks.LANTERN.defaultBlockState()
                .setValue(BlockStateProperties.HANGING, true));
        plan.light(3, 3, 5, Blocks.LANTERN.defaultBlockState()
                .setValue(BlockStateProperties.HANGING, true));

        reserveInteriorAir(plan, 7, 9);
        // Standing cells cover x 2 to 4 for z 1 to 6, the whole strip between the chest rows, plus
        // x 3 at z 7 between the two workstations.
        for (int z = 1; z <= 6; z++) {
            for (int x = 2; x <= 4; x++) reserveStandingCell(plan, x, z);
        }
        reserveStandingCell(plan, 3, 7);
        return plan.finish();
    }

    /** A 5x7 chamber with a ladder shaft capped by a trapdoor. */
    public static Plan undergroundChamber(BlockPos chamberFloorAnchor) {
        return undergroundChamber(chamberFloorAnchor, Direction.NORTH, DEFAULT_SHAFT_HEIGHT);
    }

    /**
     * Builds a 5 by 7 room whose roof has a hole at local (2, 5); a ladder climbs from y 1 to
     * shaftHeight - 1 under a trapdoor at shaftHeight, with a cobblestone ring at shaftHeight - 1
     * and two levels of headroom above it.
     */
    public static Plan undergroundChamber(
            BlockPos chamberFloorAnchor,
            Direction exitFacing,
            int shaftHeight) {
        // The ring at y shaftHeight - 1 must clear the roof at y 4; with 5 it would land on roof
        // cells and put would throw on the duplicate cell.
        if (shaftHeight < 6) {
            throw new IllegalArgumentException("shaftHeight must leave room for a safe exit platform");
        }
        Builder plan = new Builder(Variant.UNDERGROUND_CHAMBER, chamberFloorAnchor, exitFacing);
        addFoundation(plan, 5, 7);
        // An x of -1 never matches a loop index, so the walls get no door gap.
        addWalls(plan, 5, 7, -1);
        // Leaves the roof cell at x 2, z 5 open for the shaft.
        addRoof(plan, 5, 7, 2, 5);

        addDoubleChest(plan, StorageRole.MISC, 1, 1, 2, 1, 1, 3, Direction.EAST);
        plan.workstation(3, 1, 2, Blocks.CRAFTING_TABLE.defaultBlockState(), true);
        plan.workstation(3, 1, 3,
                plan.facing(Blocks.FURNACE.defaultBlockState(), Direction.WEST), false);
        plan.light(1, 2, 1, Blocks.WALL_TORCH.defaultBlockState()
                .setValue(WallTorchBlock.FACING, plan.direction(Direction.SOUTH)));
        plan.light(3, 2, 4, Blocks.WALL_TORCH.defaultBlockState()
                .setValue(WallTorchBlock.FACING, plan.direction(Direction.WEST)));

        // Planks back the ladder above the roof, and a cobblestone ring surrounds the
        // shaft just below the trapdoor as an exit platform.
        for (int y = 5; y <= shaftHeight - 2; y++) {
            // Planks fill (2, y, 6) from y 5, the first level above the roof, up to shaftHeight -
            // 2; with the default height of 6 the range 5 to 4 is empty. They stop one short of
            // the ring, which includes (2, shaftHeight - 1, 6).
            plan.put(2, y, 6, Blocks.OAK_PLANKS.defaultBlockState(), CellRole.EXIT_SUPPORT);
        }
        for (int x = 1; x <= 3; x++) {
            for (int z = 4; z <= 6; z++) {
                // The skipped centre at x 2, z 5 is the shaft itself.
                if (x != 2 || z != 5) {
                    plan.put(x, shaftHeight - 1, z,
                            Blocks.COBBLESTONE.defaultBlockState(), CellRole.EXIT_SUPPORT);
                }
            }
        }

        List<BlockPos> ladder = new ArrayList<>(shaftHeight - 1);
        // Rungs fill y 1 to shaftHeight - 1 at x 2, z 5, so the default height gives five rungs.
        // Facing exitFacing puts each rung's support at z 6: the back wall for y 1 to 3, the roof
        // for y 4, planks above that and the ring cell at shaftHeight - 1.
        for (int y = 1; y < shaftHeight; y++) {
            BlockPos rung = plan.position(2, y, 5);
            ladder.add(rung);
            plan.put(rung, Blocks.LADDER.defaultBlockState()
                    .setValue(LadderBlock.FACING, exitFacing), CellRole.LADDER);
            // Marking rungs as access fixtures makes validate reject any container or workstation
            // on them.
            plan.accessFixturePositions.add(rung);
        }
        BlockPos trapdoor = plan.position(2, shaftHeight, 5);
        // One cell above the top rung, which is where VerticalExit requires the cap.
        plan.put(trapdoor, Blocks.OAK_TRAPDOOR.defaultBlockState()
                .setValue(TrapDoorBlock.FACING, exitFacing)
                .setValue(TrapDoorBlock.HALF, Half.BOTTOM)
                .setValue(TrapDoorBlock.OPEN, true), CellRole.TRAPDOOR);
        plan.accessFixturePositions.add(trapdoor);
        // The landing is the cell in front of the trapdoor at y shaftHeight, standing on the ring
        // and reserved as air by the headroom loop below.
        BlockPos topLanding = plan.position(2, shaftHeight, 4);
        plan.verticalExit = new VerticalExit(ladder, trapdoor, topLanding, exitFacing);

        reserveInteriorAir(plan, 5, 7);
        // The walkway at x 2, z 1 to 4 ends just before the ladder at z 5.
        reserveWalkway(plan, 2, 1, 4);

        // Two blocks of headroom on the platform around the trapdoor and above it.
        for (int x = 1; x <= 3; x++) {
            // Reserves two levels over every ring cell, then the two cells above the trapdoor; the
            // trapdoor cell itself is skipped because it holds a block.
            for (int z = 4; z <= 6; z++) {
                if (x == 2 && z == 5) continue;
                plan.air(x, shaftHeight, z);
                plan.air(x, shaftHeight + 1, z);
            }
        }
        plan.air(2, shaftHeight + 1, 5);
        plan.air(2, shaftHeight + 2, 5);
        // The landing was already reserved as air above, so adding it to the corridor keeps
        // validate's corridor-within-air rule.
        plan.walkingCorridor.add(topLanding);
        return plan.finish();
    }

    /**
     * Shared shell for both surface variants: foundation, a doorstep at z -1, walls with a gap in
     * the door column, a full roof, the door at z 0 and two levels of air on each side of the
     * door.
     */
    private static void addSurfaceEnvelope(Builder plan, int width, int depth, int doorX) {
        addFoundation(plan, width, depth);
        plan.put(doorX, 0, -1, Blocks.COBBLESTONE.defaultBlockState(), CellRole.FOUNDATION);
        addWalls(plan, width, depth, doorX);
        // Integer.MIN_VALUE never matches a loop index, so the roof has no opening.
        addRoof(plan, width, depth, Integer.MIN_VALUE, Integer.MIN_VALUE);
        plan.door(doorX);
        // The y 1 cells here are the Doorway's landings, which validateEntrances requires to be
        // air; the y 2 cells give headroom.
        plan.air(doorX, 1, -1);
        plan.air(doorX, 2, -1);
        plan.air(doorX, 1, 1);
        plan.air(doorX, 2, 1);
    }

    private static void addFoundation(Builder plan, int width, int depth) {
        for (int x = 0; x < width; x++) {
            for (int z = 0; z < depth; z++) {
                plan.put(x, 0, z, Blocks.COBBLESTONE.defaultBlockState(), CellRole.FOUNDATION);
            }
        }
    }

    /**
     * Only perimeter cells get planks, and the door-column skip leaves room for door(), which
     * would otherwise throw on a duplicate cell.
     */
    private static void addWalls(Builder plan, int width, int depth, int doorX) {
        for (int y = 1; y <= WALL_HEIGHT; y++) {
            for (int x = 0; x < width; x++) {
                for (int z = 0; z < depth; z++) {
                    boolean perimeter = x == 0 || x == width - 1 || z == 0 || z == depth - 1;
                    if (!perimeter) continue;
                    // The lower two cells of the door column stay open for the door.
                    if (z == 0 && x == doorX && y <= 2) continue;
                    plan.put(x, y, z, Blocks.OAK_PLANKS.defaultBlockState(), CellRole.SHELL);
                }
            }
        }
    }

    /**
     * Fills the whole width by depth footprint at ROOF_Y, skipping at most the one opening cell.
     */
    private static void addRoof(Builder plan, int width, int depth, int openingX, int openingZ) {
        for (int x = 0; x < width; x++) {
            for (int z = 0; z < depth; z++) {
                if (x == openingX && z == openingZ) continue;
                plan.put(x, ROOF_Y, z, Blocks.OAK_PLANKS.defaultBlockState(), CellRole.ROOF);
            }
        }
    }

    /**
     * Reserves every cell inside the walls at y 1 to 3; air() skips cells that already hold a
     * block.
     */
    private static void reserveInteriorAir(Builder plan, int width, int depth) {
        for (int x = 1; x < width - 1; x++) {
            for (int z = 1; z < depth - 1; z++) {
                for (int y = 1; y <= WALL_HEIGHT; y++) plan.air(x, y, z);
            }
        }
    }

    private static void reserveWalkway(Builder plan, int x, int firstZ, int lastZ) {
        for (int z = firstZ; z <= lastZ; z++) reserveStandingCell(plan, x, z);
    }

    /**
     * Writes straight into the Builder's sets rather than through air(), adding the feet and head
     * cells at y 1 and 2 to both required air and the corridor; an occupied cell is left out of
     * both.
     */
    private static void reserveStandingCell(Builder plan, int x, int z) {
        BlockPos feet = plan.position(x, 1, z);
        BlockPos head = plan.position(x, 2, z);
        if (!plan.blocks.containsKey(feet)) {
            plan.requiredAirPositions.add(feet);
            plan.walkingCorridor.add(feet);
        }
        if (!plan.blocks.containsKey(head)) {
            plan.requiredAirPositions.add(head);
            plan.walkingCorridor.add(head);
        }
    }

    /**
     * Places the LEFT half at local (lx, ly, lz) and the RIGHT half at (rx, ry, rz), both facing
     * the world direction of localFacing, records the pair and reserves the cell above each half
     * as air. The caller must put the right half one step clockwise of the facing from the left,
     * or validate throws.
     */
    private static void addDoubleChest(
            Builder plan,
            StorageRole role,
            int lx,
            int ly,
            int lz,
            int rx,
            int ry,
            int rz,
            Direction localFacing) {
        Direction facing = plan.direction(localFacing);
        BlockPos leftPos = plan.position(lx, ly, lz);
        BlockPos rightPos = plan.position(rx, ry, rz);
        BlockState left = Blocks.CHEST.defaultBlockState()
                .setValue(ChestBlock.FACING, facing)
                .setValue(ChestBlock.TYPE, ChestType.LEFT);
        BlockState right = left.setValue(ChestBlock.TYPE, ChestType.RIGHT);
        plan.put(leftPos, left, CellRole.CONTAINER);
        plan.put(rightPos, right, CellRole.CONTAINER);
        plan.chestPairs.add(new ChestPair(role, leftPos, rightPos, facing));
        plan.air(leftPos.above());
        plan.air(rightPos.above());
    }

    /**
     * Returns its argument so it can be used inline, as the Builder constructor does.
     */
    private static Direction requireHorizontal(Direction direction) {
        Objects.requireNonNull(direction, "direction");
        if (!direction.getAxis().isHorizontal()) {
            throw new IllegalArgumentException("Direction must be horizontal: " + direction);
        }
        return direction;
    }

    /**
     * A null list or a null element throws NullPointerException; the result is an unmodifiable
     * copy.
     */
    private static List<BlockPos> immutablePositions(List<BlockPos> source) {
        Objects.requireNonNull(source, "source");
        List<BlockPos> result = new ArrayList<>(source.size());
        for (BlockPos position : source) result.add(Objects.requireNonNull(position).immutable());
        return List.copyOf(result);
    }

    /**
     * Keeps iteration order in an unmodifiable LinkedHashSet copy.
     */
    private static Set<BlockPos> immutablePositionSet(Set<BlockPos> source) {
        LinkedHashSet<BlockPos> result = new LinkedHashSet<>(source.size());
        for (BlockPos position : source) result.add(position.immutable());
        return Collections.unmodifiableSet(result);
    }

    private static BlockPos immutableNullable(BlockPos position) {
        return position == null ? null : position.immutable();
    }

    /**
     * Mutable collector used only by the factory methods; it converts local coordinates and
     * directions to world ones and makes sure no cell is authored twice.
     */
    private static final class Builder {
        private final Variant variant;
        private final BlockPos anchor;
        private final Direction entranceFacing;
        /**
         * Authored cells keyed by world position in insertion order; put and air keep required air
         * free of these keys.
         */
        private final LinkedHashMap<BlockPos, PlannedBlock> blocks = new LinkedHashMap<>();
        private final List<ChestPair> chestPairs = new ArrayList<>();
        private final LinkedHashSet<BlockPos> requiredAirPositions = new LinkedHashSet<>();
        private final LinkedHashSet<BlockPos> walkingCorridor = new LinkedHashSet<>();
        /**
         * Door and ladder cells, which validate keeps free of containers and workstations.
         */
        private final LinkedHashSet<BlockPos> accessFixturePositions = new LinkedHashSet<>();
        private Doorway doorway;
        private VerticalExit verticalExit;
        private BlockPos craftingTable;
        private BlockPos furnace;

        private Builder(Variant variant, BlockPos anchor, Direction entranceFacing) {
            this.variant = Objects.requireNonNull(variant, "variant");
            this.anchor = Objects.requireNonNull(anchor, "anchor").immutable();
            this.entranceFacing = requireHorizontal(entranceFacing);
        }

        /** X is across the entrance, Z is inward toward the back wall, Y is relative height. */
        private BlockPos position(int x, int y, int z) {
            // Example with anchor (10, 64, 20) and entrance NORTH: inward is SOUTH and local right
            // is EAST, so local (2, 1, 3) becomes (12, 65, 23), and local z -1 lies one block
            // north of the front wall.
            Direction inward = entranceFacing.getOpposite();
            Direction localRight = entranceFacing.getClockWise();
            return anchor.relative(localRight, x).relative(inward, z).above(y).immutable();
        }

        /**
         * Maps a direction written as if the entrance faced NORTH onto the actual facing: local
         * NORTH points out of the door, SOUTH inward and EAST toward local +x. With entrance EAST,
         * local EAST becomes SOUTH.
         */
        private Direction direction(Direction localDirection) {
            requireHorizontal(localDirection);
            return switch (localDirection) {
                case NORTH -> entranceFacing;
                case SOUTH -> entranceFacing.getOpposite();
                case EAST -> entranceFacing.getClockWise();
                case WEST -> entranceFacing.getCounterClockWise();
                default -> throw new IllegalArgumentException("Horizontal direction required");
            };
        }

        /**
         * Only for blocks with a HORIZONTAL_FACING property, such as the furnace.
         */
        private BlockState facing(BlockState state, Direction localFacing) {
            return state.setValue(BlockStateProperties.HORIZONTAL_FACING, direction(localFacing));
        }

        private void put(int x, int y, int z, BlockState state, CellRole role) {
            put(position(x, y, z), state, role);
        }

        /**
         * putIfAbsent detects a second write to the same cell and throws with the first block
         * kept; a successful put then drops the cell from required air and the corridor, so a
         * block wins over an earlier air reservation.
         */
        private void put(BlockPos position, BlockState state, CellRole role) {
            BlockPos immutable = position.immutable();
            PlannedBlock previous = blocks.putIfAbsent(
                    immutable, new PlannedBlock(immutable, state, role));
            if (previous != null) {
                throw new IllegalStateException("Duplicate planned cell " + position);
            }
            requiredAirPositions.remove(immutable);
            walkingCorridor.remove(immutable);
        }

        private void air(int x, int y, int z) {
            air(position(x, y, z));
        }

        /**
         * Ignores occupied cells, so reserving air never overrides an authored block.
         */
        private void air(BlockPos position) {
            BlockPos immutable = position.immutable();
            if (!blocks.containsKey(immutable)) requiredAirPositions.add(immutable);
        }

        /**
         * The flag picks which slot records the position; a second call with the same flag
         * replaces the recorded position while both blocks stay in the plan.
         */
        private void workstation(int x, int y, int z, BlockState state, boolean crafting) {
            BlockPos position = position(x, y, z);
            put(position, state, CellRole.WORKSTATION);
            if (crafting) craftingTable = position; else furnace = position;
            air(position.above());
        }

        private void light(int x, int y, int z, BlockState state) {
            put(x, y, z, state, CellRole.LIGHT);
        }

        /**
         * Places both halves in the front wall at z 0, marks them as access fixtures and records
         * landings one cell outside and one cell inside at y 1.
         */
        private void door(int x) {
            BlockPos lower = position(x, 1, 0);
            BlockPos upper = position(x, 2, 0);
            BlockState lowerState = Blocks.OAK_DOOR.defaultBlockState()
                    .setValue(DoorBlock.FACING, entranceFacing)
                    .setValue(DoorBlock.HALF, DoubleBlockHalf.LOWER);
            put(lower, lowerState, CellRole.DOOR);
            put(upper, lowerState.setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER), CellRole.DOOR);
            accessFixturePositions.add(lower);
            accessFixturePositions.add(upper);
            doorway = new Doorway(lower, upper, position(x, 1, -1), position(x, 1, 1), entranceFacing);
        }

        /**
         * Each call builds and validates a new Plan from the Builder's current state.
         */
        private Plan finish() {
            return new Plan(this);
        }
    }
}
