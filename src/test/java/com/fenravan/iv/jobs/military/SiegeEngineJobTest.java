package com.fenravan.iv.jobs.military;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenravan.iv.world.entity.CatapultBoulderEntity;
import com.fenravan.iv.world.entity.CatapultEntity;

import java.nio.file.Path;

import net.minecraft.client.main.Main;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The catapult: placed from its item, mounted, and fired on C, throwing a boulder. */
class SiegeEngineJobTest {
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

    static String play(String... lines) {
        StringBuilder all = new StringBuilder();
        for (String line : lines) {
            all.append("> ").append(line).append('\n');
            game.run(line).forEach(s -> all.append(s).append('\n'));
        }
        return all.toString();
    }

    @Test
    void catapultMountedAndFiredOnC() {
        play("/give @s intelligentvillagers:catapult_spawn_egg", ".use 2 63 4", ".tick 2");
        AABB around = new AABB(-40, 50, -40, 40, 120, 40);
        assertEquals(1, game.level().getEntitiesOfClass(CatapultEntity.class, around).size());
        play(".interact catapult", ".tick 2");
        assertInstanceOf(CatapultEntity.class, game.player().getVehicle());

        String out = play(".key key.iv.catapult_fire");
        assertTrue(out.contains("message.intelligentvillagers.catapult.firing"), out);
        boolean thrown = false;
        for (int i = 0; i < 100 && !thrown; i++) {
            game.run(".tick");
            thrown = !game.level().getEntitiesOfClass(CatapultBoulderEntity.class, around.inflate(100)).isEmpty();
        }
        assertTrue(thrown, "a boulder was thrown");
    }
}
