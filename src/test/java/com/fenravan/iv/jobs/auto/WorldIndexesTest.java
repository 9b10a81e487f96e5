/*
 * Drives one booted game through launcher lines and checks that the level's indexes follow block
 * and entity changes: saplings and trees in TreeRegistry, growing crops and free farmland in
 * CropRegistry, fridges in BuildingRegistry and mobs in UniversalEntityRegistry. All tests share
 * one world in the class's temporary folder and one player, whose inventory is emptied before each
 * test. Each test works at its own coordinates, so their blocks do not meet. Blocks are placed
 * with .place on the top face of a floor block at height 63, which puts them at height 64, and
 * removed with .hit.
 */
package com.fenravan.iv.jobs.auto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenravan.iv.performance.BuildingRegistry;
import com.fenravan.iv.registry.UniversalEntityRegistry;
import com.fenravan.iv.world.CropRegistry;
import com.fenravan.iv.world.TreeRegistry;
import com.fenravan.iv.world.entity.WanderingProfessorEntity;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Trees, saplings, crops and farmland enter the level's registries when placed and leave them when broken. */
class WorldIndexesTest {
    /**
     * Static, so the one world folder and the game booted in it last for every test in the class.
     */
    @TempDir
    static Path world;
    static Main game;

    @BeforeAll
    static void boot() {
        game = Main.boot(world);
    }

    /** Each test starts with an empty hand: a refused placement hands its item back. */
    @BeforeEach
    void emptyHands() {
        game.player().getInventory().clearContent();
    }

    @AfterAll
    static void quit() {
        game.quit();
    }

    @Test
    void aSaplingIsIndexedWhenPlantedAndDroppedWhenBroken() {
        TreeRegistry trees = TreeRegistry.get(game.level());
        // Clicking the top of the floor block at 2,63,2 puts the sapling one block up, at 2,64,2.
        Play.lines(game, "/give @s minecraft:oak_sapling 1", ".place 2 63 2");
        assertEquals(List.of(new BlockPos(2, 64, 2)), trees.getAllSaplings());
        Play.lines(game, ".hit 2 64 2");
        assertEquals(List.of(), trees.getAllSaplings());
    }

    @Test
    void aTreeIsIndexedByItsLowestLogAndDroppedWhenFelled() {
        TreeRegistry trees = TreeRegistry.get(game.level());
        // The trunk above and a leaf make it look natural once its base log goes in.
        Play.lines(game, "/setblock 10 65 10 minecraft:oak_log", "/setblock 10 66 10 minecraft:oak_log",
                "/setblock 11 66 10 minecraft:oak_leaves", "/give @s minecraft:oak_log 1", ".place 10 63 10");
        // The placed log goes in at 10,64,10, under the trunk already set at heights 65 and 66, so
        // it becomes the lowest log.
        assertEquals(1, trees.getTotalTreeCount());
        // A log stacked on the trunk is no second base.
        Play.lines(game, "/give @s minecraft:oak_log 1", ".place 10 66 10");
        assertEquals(1, trees.getTotalTreeCount());

        // The logs at 65 and 66 stay in the world, yet the count drops to zero: the entry rests on
        // the base log alone.
        Play.lines(game, ".hit 10 64 10");
        assertEquals(0, trees.getTotalTreeCount());
    }

    @Test
    void aTreeIsFoundWhenItsChunkLoadsAndDroppedWhenFelled() {
        TreeRegistry trees = TreeRegistry.get(game.level());
        // The count is taken on entry and compared against, so the check holds whatever the shared
        // level's registry already lists.
        int before = trees.getTotalTreeCount();
        // Off the floor, so the first block set there loads the chunk; the scan it schedules runs on the ticks,
        // nearest chunks to the player first.
        Play.lines(game, "/tp @s 98 64 98", "/setblock 100 63 100 minecraft:grass_block", "/setblock 100 64 100 minecraft:birch_log",
                "/setblock 100 65 100 minecraft:birch_log", "/setblock 100 66 100 minecraft:birch_log",
                "/setblock 101 66 100 minecraft:birch_leaves", ".tick 100");
        assertEquals(before + 1, trees.getTotalTreeCount());

        // Sending the player back to the origin keeps them near where the other tests place and
        // hit blocks.
        Play.lines(game, ".hit 100 64 100", "/tp @s 0 64 0");
        assertEquals(before, trees.getTotalTreeCount());
    }

    @Test
    void seedsOnFarmlandBecomeAGrowingCropAndBreakingItFreesTheFarmland() {
        CropRegistry crops = CropRegistry.get(game.level());
        Play.lines(game, "/setblock 4 63 4 minecraft:farmland", "/give @s minecraft:wheat_seeds 1", ".place 4 63 4");
        assertEquals(List.of(new BlockPos(4, 64, 4)), crops.getAllGrowingCrops());
        // Farmland under a crop is not counted as free.
        assertEquals(0, crops.getTotalFarmlandCount());

        Play.lines(game, ".hit 4 64 4");
        assertTrue(crops.getAllGrowingCrops().isEmpty());
        // Once the wheat at 4,64,4 is broken, the farmland below shows up in an area query
        // spanning 0,60,0 to 8,70,8.
        assertEquals(List.of(new BlockPos(4, 63, 4)), crops.getFarmlandInArea(game.level(), new BlockPos(0, 60, 0), new BlockPos(8, 70, 8)));
    }

    @Test
    void aFridgeIsIndexedAsABuildingUntilBrokenAndAWarehouseNeedsABoughtChunk() {
        BlockPos at = new BlockPos(30, 64, 30);
        // The player stands two blocks off on each axis from the fridge it places.
        Play.lines(game, "/tp @s 28 64 28", "/give @s intelligentvillagers:fridge 1", ".place 30 63 30");
        assertEquals(Set.of(at), fridgesNear(at));
        Play.lines(game, ".hit 30 64 30");
        assertTrue(fridgesNear(at).isEmpty());

        // A city block on land nobody bought is refused and taken back.
        List<String> out = Play.lines(game, "/give @s intelligentvillagers:warehouse 1", ".place 32 63 32", "/tp @s 0 64 0");
        assertTrue(out.contains("[action bar] [IV] Dieser Stadt-/Economy-Block muss in einem gekauften Chunk stehen."), out.toString());
        // The refused warehouse leaves no block at 32,64,32.
        assertTrue(game.level().getBlockState(new BlockPos(32, 64, 32)).isAir());
    }

    private static Set<BlockPos> fridgesNear(BlockPos at) {
        // Block 30,30 lies in chunk 1,1 (30 divided by 16, rounded down), and the search takes a
        // radius of 1 around that chunk.
        return BuildingRegistry.getInstance().getBuildingsInRadius(game.level().dimension(), new ChunkPos(at), 1,
                BuildingRegistry.BuildingType.FRIDGE);
    }

    @Test
    void aSummonedMobIsIndexedUntilItLeavesTheLevel() {
        Play.lines(game, "/summon intelligentvillagers:wandering_professor -20 64 -20", ".tick 1");
        Entity professor = game.level().getEntitiesOfClass(WanderingProfessorEntity.class, new AABB(-22, 60, -22, -18, 70, -18)).get(0);
        assertEquals(professor, UniversalEntityRegistry.getInstance().getEntity(game.level(), professor.getUUID()));
        // No tick runs between discard and the lookup, so the entry goes away on discard itself.
        professor.discard();
        assertNull(UniversalEntityRegistry.getInstance().getEntity(game.level(), professor.getUUID()));
    }
}
