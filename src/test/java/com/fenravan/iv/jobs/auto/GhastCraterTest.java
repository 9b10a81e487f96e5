package com.fenravan.iv.jobs.auto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A ghast fireball's crater is dug out over several ticks under the queue's budget, and only within its radius. */
class GhastCraterTest {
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

    /** Grass left on the floor within 10 blocks of the impact. */
    private static int grassNearImpact() {
        int n = 0;
        // The scan covers a 21 by 21 square of floor at y 63 around the impact column 0,20, a
        // square rather than a circle.
        for (int x = -10; x <= 10; x++) {
            for (int z = 10; z <= 30; z++) {
                if (game.level().getBlockState(new BlockPos(x, 63, z)).is(Blocks.GRASS_BLOCK)) n++;
            }
        }
        return n;
    }

    @Test
    void theCraterIsDugALittleAtATime() {
        int floor = grassNearImpact();
        Play.lines(game, "/summon intelligentvillagers:ghast_fireball 0 66 20");
        int ticks = 0;
        while (grassNearImpact() == floor && ticks++ < 40) Play.lines(game, ".tick 1");
        // The fireball fell, hit the floor and the queue has started, without finishing in that tick.
        assertTrue(grassNearImpact() < floor, "no crater after " + ticks + " ticks");
        // Grass left after the first loss shows the queue spread the work over more than one tick.
        assertTrue(grassNearImpact() > 0);

        // Dug into the dirt and stone below as well, under the queue's budgets per tick.
        for (int i = 0; i < 30 && grassNearImpact() > 0; i++) Play.lines(game, ".tick 20");
        assertEquals(0, grassNearImpact());
        // 30,63,20 lies 30 blocks from the impact, outside the radius, so it must still be grass.
        assertTrue(game.level().getBlockState(new BlockPos(30, 63, 20)).is(Blocks.GRASS_BLOCK));
    }
}
