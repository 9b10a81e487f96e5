package com.fenravan.iv.jobs.auto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenravan.iv.event.VillageStructureHandler;
import com.fenravan.iv.world.entity.WanderingProfessorEntity;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** On the minute tick the server places a wandering professor near each known village that has none. */
class WanderingProfessorTest {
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

    private static List<WanderingProfessorEntity> professors() {
        // Searches ±64 blocks around the origin, y 0..128, which holds the recorded center.
        return game.level().getEntitiesOfClass(WanderingProfessorEntity.class, new AABB(-64, 0, -64, 64, 128, 64));
    }

    @Test
    void aProfessorAppearsNearAKnownVillage() {
        // Villages are found in generated structures; the flat test floor has none, so one is recorded.
        BlockPos center = new BlockPos(10, 64, 10);
        // Without a recorded center the minute tick has no village to place a professor at.
        VillageStructureHandler.VillageSellersData.get(game.level()).addVillageCenter(center);

        // 1200 ticks is one minute at 20 ticks a second.
        Play.lines(game, ".tick 1200");
        assertEquals(1, professors().size());
        // distSqr gives the squared distance, hence the square root.
        double d = Math.sqrt(professors().get(0).blockPosition().distSqr(center));
        // The professor must land 8 to 24 blocks from the center.
        assertTrue(d >= 8 && d <= 24, "at " + professors().get(0).blockPosition());
    }
}
