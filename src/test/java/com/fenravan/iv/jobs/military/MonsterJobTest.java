package com.fenravan.iv.jobs.military;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenravan.iv.jobs.Transcript;
import com.fenravan.iv.world.entity.StoneGolemEntity;
import com.fenravan.iv.world.entity.monster.HellWardenEntity;

import java.nio.file.Path;

import net.minecraft.client.main.Main;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The stone golem and the Hell Warden, each set down from its spawn egg. */
class MonsterJobTest {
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
    void golemGoesForAZombieAndTheHellWardenForThePlayer() {
        // This box, 40 blocks each way, holds the golem at 2 63 4, the zombie at 8.5 64 4.5 and
        // the warden at -3 63 -2.
        AABB around = new AABB(-40, 40, -40, 40, 90, 40);
        // The intro, due 60 ticks after joining, is skipped first, as a player would: its Albert stands by the player.
        Transcript.play(game, ".tick 60", ".click screen.intelligentvillagers.intro.skip");
        Transcript.play(game, "/give @s intelligentvillagers:stone_golem_spawn_egg", ".use 2 63 4", "/summon minecraft:zombie 8.5 64 4.5", ".tick 10");
        StoneGolemEntity golem = game.level().getEntitiesOfClass(StoneGolemEntity.class, around).get(0);
        // A target is looked for on random ticks, as in the game.
        for (int i = 0; i < 20 && golem.getTarget() == null; i++) game.run(".tick 5");
        // The target must be the zombie itself, not just some target.
        assertSame(game.level().getEntitiesOfClass(Zombie.class, around).get(0), golem.getTarget());
        // It walks up to the zombie first; a swing lasts 25 ticks or more.
        for (int i = 0; i < 20 && !golem.isAttacking(); i++) game.run(".tick 5");
        assertTrue(golem.isAttacking(), "the golem swings at the zombie");

        // Health is read before the warden is set down, so any hit it lands counts.
        float health = game.player().getHealth();
        Transcript.play(game, "/give @s intelligentvillagers:hell_warden_spawn_egg", ".use -3 63 -2", ".tick 10");
        HellWardenEntity warden = game.level().getEntitiesOfClass(HellWardenEntity.class, around).get(0);
        for (int i = 0; i < 20 && warden.getTarget() == null; i++) game.run(".tick 5");
        assertSame(game.player(), warden.getTarget());
        // This waits at most 20 × 10 = 200 ticks, and even the smallest damage ends the wait.
        for (int i = 0; i < 20 && game.player().getHealth() == health; i++) game.run(".tick 10");
        assertTrue(game.player().getHealth() < health, "player health " + game.player().getHealth());
    }
}
