package com.fenravan.iv.jobs.auto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenravan.iv.disease.Disease;
import com.fenravan.iv.disease.DiseaseManager;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.client.main.Main;
import net.minecraft.world.effect.MobEffects;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The level tick advances a sick player's diseases: effects every 200 ticks, self-healing ones cured when they run out. */
class DiseaseTickTest {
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

    @Test
    void diseasesWeakenThePlayerAndAHeadacheWearsOff() {
        // Infection comes from a random roll once a minute; the scene starts with the player already ill.
        DiseaseManager.infectEntity(game.player().getUUID(), Disease.FEVER);
        DiseaseManager.infectEntity(game.player().getUUID(), Disease.HEADACHE);

        // 200 ticks is one effect interval, so the effects are in place by the checks below.
        Play.lines(game, ".tick 200");
        // A moderate fever slows, weakens and starves.
        assertEquals(1, game.player().getEffect(MobEffects.MOVEMENT_SLOWDOWN).getAmplifier());
        assertTrue(game.player().hasEffect(MobEffects.WEAKNESS));
        assertTrue(game.player().hasEffect(MobEffects.HUNGER));

        // The headache (1200 ticks) heals by itself; the fever (4800) stays.
        List<String> out = Play.lines(game, ".tick 1000");
        assertTrue(out.contains("message.intelligentvillagers.health.disease_cured"), out.toString());
        assertTrue(DiseaseManager.hasDisease(game.player().getUUID(), Disease.FEVER));
        assertFalse(DiseaseManager.hasDisease(game.player().getUUID(), Disease.HEADACHE));
    }
}
