/*
 * Boots one game in a temporary world for the class, summons a citizen and kills it with a player
 * attack. It then checks that the citizen's name stays registered after the hit and is released
 * only once later ticks remove the body.
 */
package com.fenravan.iv.jobs.auto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenravan.iv.citizen.CitizenNameRegistry;
import com.fenravan.iv.world.entity.CitizenEntity;
import java.nio.file.Path;
import java.util.stream.StreamSupport;
import net.minecraft.client.main.Main;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A citizen killed by the player leaves the name registry once its body is removed. */
class CitizenDeathTest {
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
    void aKilledCitizenIsUnregisteredWhenRemoved() {
        // The five ticks run before the level's entities are searched, and the first citizen found
        // is the one tested.
        Play.lines(game, "/summon intelligentvillagers:citizen 3 64 3", ".tick 5");
        CitizenEntity citizen = StreamSupport.stream(game.level().getEntities().getAll().spliterator(), false)
                .filter(CitizenEntity.class::isInstance).map(CitizenEntity.class::cast).findFirst().orElseThrow();
        String name = citizen.getCitizenName();
        assertTrue(CitizenNameRegistry.getInstance().isNameTaken(name));

        // A single player-attack hit of 10,000 damage is enough to kill the citizen, as the later
        // removal check confirms.
        citizen.hurt(game.level().damageSources().playerAttack(game.player()), 10_000.0F);
        // The death event only defers: the name stays until the body is gone.
        assertTrue(CitizenNameRegistry.getInstance().isNameTaken(name));
        // After 25 ticks the body is gone, so the name must be free and the registry empty, since
        // this was the only citizen summoned.
        Play.lines(game, ".tick 25");
        assertTrue(citizen.isRemoved());
        assertFalse(CitizenNameRegistry.getInstance().isNameTaken(name));
        assertEquals(0, CitizenNameRegistry.getInstance().getRegisteredCitizenCount());
    }
}
