package com.fenravan.iv.jobs.workers;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import com.fenravan.iv.citizen.blueprint.BuildBlockEntry;
import com.fenravan.iv.citizen.blueprint.MineBlueprint;
import com.fenravan.iv.registry.ModBlocks;
import com.fenravan.iv.registry.ModItems;
import com.fenravan.iv.world.entity.MinerEntity;

import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Mine and miner: a rented citizen hired at the mine becomes the player's miner; its shaft start is set with the
 * miner screen's "set start" and the K key where the player stands (refused when the player is too far), and
 * with pickaxe, ladders, torches and a container pallet from a chest by the mine it digs the shaft down. The top
 * level's hall keeps its middle rail whole beside the mine block.
 */
class MineJobTest {
    @TempDir
    static Path world;
    static Main game;

    @BeforeAll
    static void boot() {
        game = WorkerScenes.bootPastIntro(world);
    }

    @AfterAll
    static void quit() {
        game.quit();
    }

    /** Opens the miner's screen and clicks "set start" (a button the screen draws itself), then presses K. */
    private static List<String> setStartWithK() {
        game.run(".interact miner");
        WorkerScenes.clickWorkerPanel(game, 20, 110);
        return game.run(".key key.iv.set_mine");
    }

    private static int shaftBlocksDug() {
        int n = 0;
        for (int y = 40; y <= 63; y++) if (!game.level().getBlockState(new BlockPos(6, y, 3)).is(Blocks.STONE)) n++;
        return n;
    }

    @Test
    void hiredMinerDigsItsShaft() {
        WorkerScenes.rentCitizen(game);

        for (BlockPos p : BlockPos.betweenClosed(new BlockPos(0, 40, -4), new BlockPos(12, 62, 8))) {
            game.level().setBlock(p, Blocks.STONE.defaultBlockState(), 2);
        }
        game.run("/setblock 3 64 0 intelligentvillagers:mine");
        game.run("/setblock 2 64 2 minecraft:chest");
        ChestBlockEntity chest = (ChestBlockEntity) game.level().getBlockEntity(new BlockPos(2, 64, 2));
        chest.setItem(0, new ItemStack(Items.IRON_PICKAXE));
        chest.setItem(1, new ItemStack(Items.LADDER, 64));
        chest.setItem(2, new ItemStack(Items.TORCH, 32));
        chest.setItem(3, new ItemStack(ModItems.MINER_CONTAINER.get(), 2));

        game.run(".use 3 64 0");
        List<String> hired = game.run(".click screen.intelligentvillagers.mine.hire");
        game.run(".esc");
        assertTrue(hired.stream().anyMatch(l -> l.contains("Bergarbeiter eingestellt")), hired.toString());
        game.run(".tick 1000");
        List<MinerEntity> miners = game.level().getEntitiesOfClass(MinerEntity.class, new AABB(-40, 0, -40, 40, 90, 40));
        assertEquals(1, miners.size(), "the citizen became a miner at the mine");
        MinerEntity miner = miners.get(0);

        game.run("/tp " + (int) miner.getX() + " 64 90");
        List<String> tooFar = setStartWithK();
        game.run(".esc");
        assertTrue(tooFar.stream().anyMatch(l -> l.contains("message.intelligentvillagers.miner.too_far")), tooFar.toString());

        game.run("/tp 6 64 3");
        List<String> set = setStartWithK();
        assertTrue(set.stream().anyMatch(l -> l.contains("start_position_set")), set.toString());
        game.run(".tick 1800");

        assertTrue(chest.getItem(0).isEmpty(), "the pickaxe was taken from the chest");
        assertTrue(shaftBlocksDug() >= 8, "shaft blocks dug at the start: " + shaftBlocksDug());
        assertTrue(miner.getY() < 60, "the miner went down its shaft: y=" + miner.getY());
    }

    @Test
    void topLevelMineKeepsItsMiddleRailWhole() {
        Map<BlockPos, BuildBlockEntry> blocks = MineBlueprint.createMine(BlockPos.ZERO, 5).getBlocks();
        // The plain rail runs from the door down the middle of the 17-block hall to the storage rows at the back.
        for (int z = 2; z <= 13; z++) {
            assertEquals(Blocks.RAIL, blocks.get(new BlockPos(8, 1, z)).getBlockState().getBlock(), "z=" + z);
        }
        // An upgrade keeps the mine block where it stands and lays the next level around it.
        int[] marker = MineBlueprint.getMarkerOffset(5);
        assertEquals(ModBlocks.MINE.get(), blocks.get(new BlockPos(marker[0], marker[1], marker[2])).getBlockState().getBlock());
    }
}
