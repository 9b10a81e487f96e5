/*
 * Turns a per-level TailorWorkshopLayout into a BuildBlueprint of block placements relative to an
 * anchor. createTailorShop reads the size and fixture list from the layout. It then writes, in
 * order, the floor, the walls and roof, each fixture, the lantern supports and the trim. Every
 * placement goes through put, which offsets local coordinates by the anchor. The dimension and
 * marker helpers read the same layout, and getRequiredResources builds a throwaway blueprint at
 * the origin and counts its blocks, so the counts follow the placement code.
 */
package com.fenravan.iv.citizen.blueprint;

import com.fenravan.iv.registry.ModBlocks;
import com.fenravan.iv.world.entity.tailor.TailorWorkshopLayout;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.PipeBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.SlabType;

/**
 * Builds the tailor atelier blueprint from the fixtures of a {@link TailorWorkshopLayout}.
 */
public class TailorShopBlueprint {

    /**
     * Five wool colours shared by fabric racks, mannequins and the floor inlay; lookups reduce
     * their index modulo FABRICS.length or cap it at five.
     */
    private static final BlockState[] FABRICS = {
            Blocks.WHITE_WOOL.defaultBlockState(), Blocks.BLUE_WOOL.defaultBlockState(),
            Blocks.RED_WOOL.defaultBlockState(), Blocks.YELLOW_WOOL.defaultBlockState(),
            Blocks.GREEN_WOOL.defaultBlockState() };

    public static BuildBlueprint createTailorShop(BlockPos anchor, int level) {
        TailorWorkshopLayout layout = TailorWorkshopLayout.forLevel(level);
        int w = layout.width(), d = layout.depth(), h = layout.height();
        BuildBlueprint bp = new BuildBlueprint(
                "TailorShop_L" + layout.level(), anchor,
                "Schneiderei Level " + layout.level() + " – Atelier mit freien Arbeitswegen und Materialzonen");

        // Floor at y=0: columns accepted by isMainAisle become oak planks on every row except the
        // front (z=0) and back (z=d-1), which stay stone brick under the walls; with d=9 an aisle
        // column has planks at z=1 to 7.
        for (int x = 0; x < w; x++) for (int z = 0; z < d; z++)
            put(bp, anchor, x, 0, z, layout.isMainAisle(x) && z > 0 && z < d - 1
                    ? Blocks.OAK_PLANKS.defaultBlockState()
                    : Blocks.STONE_BRICKS.defaultBlockState(), BuildBlockEntry.BlockCategory.FOUNDATION);
        // Later steps add entries at cells earlier steps already filled, such as the wall logs at
        // y=1 and the wool floor inlay.
        buildShell(bp, anchor, layout);
        for (TailorWorkshopLayout.Fixture fixture : layout.fixtures()) placeFixture(bp, anchor, layout, fixture);
        addSupportedLighting(bp, anchor, layout);
        addArchitecturalDetails(bp, anchor, layout);
        return bp;
    }

    private static void buildShell(BuildBlueprint bp, BlockPos a, TailorWorkshopLayout l) {
        int w = l.width(), d = l.depth(), h = l.height();
        // Wall layers stop at h-2 because y=h-1 is the roof row written below.
        for (int y = 1; y <= h - 2; y++) for (int x = 0; x < w; x++) for (int z = 0; z < d; z++) {
            if (x != 0 && x != w - 1 && z != 0 && z != d - 1) continue;
            boolean corner = (x == 0 || x == w - 1) && (z == 0 || z == d - 1);
            boolean door = z == 0 && (x == w / 2 || x == w / 2 + 1) && y <= 2;
            boolean sideWindow = (x == 0 || x == w - 1) && z >= 3 && z <= d - 3;
            boolean endWindow = (z == 0 || z == d - 1) && x >= 2 && x <= w - 3;
            BlockState state;
            // Test order settles overlaps: doorway first, then corner post, then the dark oak band
            // at y=h-2, then glass at y=2 (also y=3 from level 4), else birch. The doorway is two
            // wide at x=w/2 and w/2+1, two tall; with w=11 that is x=5 and 6.
            if (door) state = Blocks.AIR.defaultBlockState();
            else if (corner) state = Blocks.STRIPPED_OAK_LOG.defaultBlockState();
            else if (y == h - 2) state = Blocks.DARK_OAK_PLANKS.defaultBlockState();
            else if ((y == 2 || (l.level() >= 4 && y == 3)) && (sideWindow || endWindow)) {
                state = Blocks.GLASS_PANE.defaultBlockState();
                // Side walls run along z, so their panes connect north and south; front and back
                // walls run along x and connect east and west.
                state = sideWindow
                        ? state.setValue(PipeBlock.NORTH, true).setValue(PipeBlock.SOUTH, true)
                        : state.setValue(PipeBlock.EAST, true).setValue(PipeBlock.WEST, true);
            } else state = Blocks.BIRCH_PLANKS.defaultBlockState();
            put(bp, a, x, y, z, state, BuildBlockEntry.BlockCategory.SOLID);
        }

        for (int x = 0; x < w; x++) for (int z = 0; z < d; z++) {
            // Roof is top-half birch slabs with a glass skylight strip along z=d/2 from x=2 to
            // w-3; for w=11, d=9 that is z=4, x=2 to 8.
            BlockState roof = x > 1 && x < w - 2 && z == d / 2
                    ? Blocks.GLASS.defaultBlockState()
                    : Blocks.BIRCH_SLAB.defaultBlockState().setValue(BlockStateProperties.SLAB_TYPE, SlabType.TOP);
            put(bp, a, x, h - 1, z, roof, BuildBlockEntry.BlockCategory.ROOF);
        }
    }

    private static void placeFixture(BuildBlueprint bp, BlockPos a, TailorWorkshopLayout l, TailorWorkshopLayout.Fixture f) {
        int x = f.x(), z = f.z();
        // The switch expression over the enum has no default, so adding a Kind without a case here
        // stops compilation.
        BlockState state = switch (f.kind()) {
            case LOOM -> facing(ModBlocks.LOOM.get().defaultBlockState(), Direction.SOUTH);
            case CHAIR -> facing(ModBlocks.CHAIR.get().defaultBlockState(), Direction.SOUTH);
            case TABLE -> facing(ModBlocks.TAILOR_TABLE.get().defaultBlockState(), Direction.SOUTH);
            case LEATHER_BENCH -> facing(ModBlocks.LEATHER_WORKBENCH.get().defaultBlockState(), Direction.WEST);
            case MANAGEMENT -> facing(ModBlocks.TAILOR_SHOP_TABLE.get().defaultBlockState(), Direction.SOUTH);
            case CHEST -> facing(Blocks.CHEST.defaultBlockState(), Direction.SOUTH);
            case BARREL -> Blocks.BARREL.defaultBlockState();
            // Rack colour shifts every two z cells and with level: z=5 at level 3 gives floorMod(2
            // + 3, 5) = 0, white wool.
            case FABRIC_RACK -> FABRICS[Math.floorMod(z / 2 + l.level(), FABRICS.length)];
            case PATTERN_SHELF -> Blocks.BOOKSHELF.defaultBlockState();
            case MANNEQUIN -> Blocks.OAK_FENCE.defaultBlockState();
        };
        put(bp, a, x, 1, z, state, BuildBlockEntry.BlockCategory.MECHANICAL);
        if (f.kind() == TailorWorkshopLayout.Kind.FABRIC_RACK) {
            put(bp, a, x, 2, z, Blocks.OAK_SLAB.defaultBlockState(), BuildBlockEntry.BlockCategory.DECORATION);
            // From level 4 a second bolt sits at y=3, coloured by z/2 + 1 with no level term.
            if (l.level() >= 4) put(bp, a, x, 3, z, FABRICS[Math.floorMod(z / 2 + 1, FABRICS.length)], BuildBlockEntry.BlockCategory.DECORATION);
        } else if (f.kind() == TailorWorkshopLayout.Kind.MANNEQUIN) {
            // Mannequin is a fence post at y=1, a wool body at y=2 picked by level % 5, and a
            // fence head at y=3; level 5 gives index 0, white.
            put(bp, a, x, 2, z, FABRICS[l.level() % FABRICS.length], BuildBlockEntry.BlockCategory.DECORATION);
            put(bp, a, x, 3, z, Blocks.OAK_FENCE.defaultBlockState(), BuildBlockEntry.BlockCategory.DECORATION);
        } else if (f.kind() == TailorWorkshopLayout.Kind.PATTERN_SHELF) {
            put(bp, a, x, 2, z, Blocks.OAK_SLAB.defaultBlockState(), BuildBlockEntry.BlockCategory.DECORATION);
        }
    }

    private static void addSupportedLighting(BuildBlueprint bp, BlockPos a, TailorWorkshopLayout l) {
        int w = l.width(), d = l.depth(), h = l.height();
        // Plank beam across the building at y=h-3 along z=d/2; the centre point (w/2, d/2) lies on
        // it, so that plank is emitted twice.
        for (int x = 1; x < w - 1; x++) put(bp, a, x, h - 3, d / 2, Blocks.OAK_PLANKS.defaultBlockState(), BuildBlockEntry.BlockCategory.SOLID);
        // Four inner corners plus the centre; each gets a plank at h-3 and a standing lantern on
        // top at h-2.
        int[][] points = {{1, 1}, {w - 2, 1}, {1, d - 2}, {w - 2, d - 2}, {w / 2, d / 2}};
        for (int[] point : points) {
            put(bp, a, point[0], h - 3, point[1], Blocks.OAK_PLANKS.defaultBlockState(), BuildBlockEntry.BlockCategory.SOLID);
            put(bp, a, point[0], h - 2, point[1], Blocks.LANTERN.defaultBlockState(), BuildBlockEntry.BlockCategory.TORCH);
        }
    }

    private static void addArchitecturalDetails(BuildBlueprint bp, BlockPos a, TailorWorkshopLayout l) {
        int w = l.width(), d = l.depth(), h = l.height();
        // Dark oak fascia on the front wall at y=h-2, cells buildShell already set to dark oak.
        for (int x = 1; x < w - 1; x++) put(bp, a, x, h - 2, 0, Blocks.DARK_OAK_PLANKS.defaultBlockState(), BuildBlockEntry.BlockCategory.SOLID);
        // Log band at y=1 on both side walls over the window span z=3 to d-3, adding entries where
        // buildShell put birch.
        for (int z = 3; z <= d - 3; z++) { put(bp, a, 0, 1, z, Blocks.STRIPPED_OAK_LOG.defaultBlockState(), BuildBlockEntry.BlockCategory.SOLID); put(bp, a, w - 1, 1, z, Blocks.STRIPPED_OAK_LOG.defaultBlockState(), BuildBlockEntry.BlockCategory.SOLID); }
        // Wool inlay in floor row x=w-3 from z=2, one block per level up to five: level 1 gives
        // white and blue at z=2 and 3, levels 4 and 5 give all five.
        for (int i = 0; i < Math.min(5, l.level() + 1); i++) put(bp, a, w - 3, 0, 2 + i, FABRICS[i], BuildBlockEntry.BlockCategory.FOUNDATION);
    }

    private static BlockState facing(BlockState state, Direction direction) {
        // setValue throws if the state lacks HORIZONTAL_FACING, so only blocks with that property
        // may pass through here.
        return state.setValue(BlockStateProperties.HORIZONTAL_FACING, direction);
    }

    private static void put(BuildBlueprint bp, BlockPos a, int x, int y, int z, BlockState s, BuildBlockEntry.BlockCategory c) {
        // Every placement in this class uses this same third argument, 100.
        bp.addBlock(a.offset(x, y, z), s, 100, c);
    }

    public static Map<String, Integer> getRequiredResources(int level) {
        Map<String, Integer> r = new HashMap<>();
        // Air entries such as the doorway are skipped; counts are keyed by block display name.
        BuildBlueprint bp = createTailorShop(BlockPos.ZERO, level);
        for (BuildBlockEntry e : bp.getAllBlocks())
            if (!e.getBlockState().isAir()) r.merge(e.getBlockState().getBlock().getName().getString(), 1, Integer::sum);
        return r;
    }

    public static int[] getStructureDimensions(int level) {
        TailorWorkshopLayout l = TailorWorkshopLayout.forLevel(level);
        return new int[] { l.width(), l.height(), l.depth() };
    }

    public static int[] getMarkerOffset(int level) {
        // x is width/2 - 1, then one up and two back; with w=11 the offset is (4, 1, 2).
        return new int[] { TailorWorkshopLayout.forLevel(level).width() / 2 - 1, 1, 2 };
    }

    public static String getLevelDescription(int level) {
        // Only levels 1 to 5 get a detailed German text; any other value falls back to the plain
        // name.
        return switch (level) {
            case 1 -> "Kleine Schneiderei: 1 Webstuhl, 1 Schneidertisch";
            case 2 -> "Erweiterte Schneiderei: 2 Webstühle, 1 Tisch, 1 Lederwerkbank";
            case 3 -> "Mittlere Schneiderei: 2 Webstühle, 2 Tische, 1 Lederwerkbank, Lager";
            case 4 -> "Große Schneiderei: 3 Webstühle, 2 Tische, 2 Lederwerkbänke";
            case 5 -> "Meister-Schneiderei: 4 Webstühle, 3 Tische, 2 Lederwerkbänke, Schaufenster";
            default -> "Schneiderei";
        };
    }
}
