package com.fenravan.iv.jobs.auto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenravan.iv.crypto.time.SeasonApi;
import com.fenravan.iv.crypto.time.SeasonId;
import java.nio.file.Path;
import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.block.CropGrowEvent;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The season follows the calendar day on the season tick, and crops stop growing in winter. */
class SeasonsTest {
    @TempDir
    static Path world;
    static Main game;

    @BeforeAll
    static void boot() {
        game = Main.boot(world);
    }

    @AfterAll
    static void quit() {
        game.quit();
    }

    /**
     * The growth result as the season handler leaves it for one wheat block at 2 64 2.
     */
    private static CropGrowEvent.Pre.Result wheatGrows() {
        // The game asks this before a crop's random growth step.
        return NeoForge.EVENT_BUS.post(new CropGrowEvent.Pre(game.level(), new BlockPos(2, 64, 2),
                Blocks.WHEAT.defaultBlockState())).getResult();
    }

    @Test
    void theSeasonTurnsWithTheDayAndWinterStopsCrops() {
        // Day 0 is the first of January.
        Play.lines(game, "/time set 1000", ".tick 40");
        // 1000 ticks is still day 0, since 1000 / 24000 rounds down to 0. The 40 ticks give the
        // season tick room to run.
        assertEquals(SeasonId.WINTER, SeasonApi.getSeasonId(game.level()));
        assertEquals(CropGrowEvent.Pre.Result.DO_NOT_GROW, wheatGrows());

        // Day 180 is in July.
        Play.lines(game, "/time set 4321000", ".tick 40");
        // 4321000 = 180 × 24000 + 1000, so this is day 180.
        assertEquals(SeasonId.SUMMER, SeasonApi.getSeasonId(game.level()));
        // Summer only must not forbid growth. Any other result passes.
        assertNotEquals(CropGrowEvent.Pre.Result.DO_NOT_GROW, wheatGrows());
    }

    /** Growth stages reached by the 16 planted on farmland at 20..23, 20..23. */
    private static int ripening() {
        // Sums the AGE of the 16 wheat blocks. Each is 0..7, so the total is 0..112, and 0 means
        // none grew at all.
        int grown = 0;
        for (int x = 20; x < 24; x++) {
            for (int z = 20; z < 24; z++) grown += game.level().getBlockState(new BlockPos(x, 64, z)).getValue(CropBlock.AGE);
        }
        return grown;
    }

    @Test
    void wheatOnFarmlandGrowsOnRandomTicksInSummerButNotInWinter() {
        // Winter comes on the season tick, before the wheat is planted.
        Play.lines(game, "/time set 1000", ".tick 40");
        for (int x = 20; x < 24; x++) {
            for (int z = 20; z < 24; z++) {
                // Farmland at y 63 with the wheat on top of it at y 64.
                Play.lines(game, "/setblock " + x + " 63 " + z + " minecraft:farmland", "/setblock " + x + " 64 " + z + " minecraft:wheat");
            }
        }
        Play.lines(game, ".tick 6000");
        // 6000 winter ticks must leave every plant at age 0.
        assertEquals(0, ripening());
        Play.lines(game, "/time set 4321000", ".tick 6000");
        // Random ticks are random, so summer only has to show some growth, not a set amount.
        assertTrue(ripening() > 0);
    }
}
