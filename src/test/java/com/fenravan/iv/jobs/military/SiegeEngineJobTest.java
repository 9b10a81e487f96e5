/*
 * Boots one shared game and checks that three siege weapons can be crewed and fired. The catapult
 * is spawned from its egg, mounted by interacting with it and fired with its own key; the test
 * then ticks one at a time until a boulder shows up in a wide box. The tank is placed from its
 * item elsewhere, mounted and fired with the attack key, and exactly one lightning salvo is
 * expected after one tick. A ballista is placed beside a melee soldier, then used, and is expected
 * to have an operator, ammunition and the LOADING state.
 */
package com.fenravan.iv.jobs.military;

import com.fenravan.iv.jobs.Transcript;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenravan.iv.world.entity.CatapultBoulderEntity;
import com.fenravan.iv.world.entity.CatapultEntity;
import com.fenravan.iv.world.entity.LightningSalvoEntity;
import com.fenravan.iv.world.entity.vehicle.TankEntity;
import com.fenravan.iv.world.level.block.entity.military.BallistaBlockEntity;

import java.nio.file.Path;

import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The catapult fired on C and the tank fired with the attack key, each placed from its item and mounted. */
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

    /**
     * Returns the text printed while the lines ran.
     */
    static String play(String... lines) {
        return Transcript.play(game, lines);
    }

    @Test
    void catapultMountedAndFiredOnC() {
        // Uses the egg against the block at 2 63 4; two ticks let the catapult appear.
        play("/give @s intelligentvillagers:catapult_spawn_egg", ".use 2 63 4", ".tick 2");
        AABB around = new AABB(-40, 50, -40, 40, 120, 40);
        // Exactly one catapult must be in the box.
        assertEquals(1, game.level().getEntitiesOfClass(CatapultEntity.class, around).size());
        play(".interact catapult", ".tick 2");
        // The player's vehicle is the catapult, so the fire key reaches it.
        assertInstanceOf(CatapultEntity.class, game.player().getVehicle());

        String out = play(".key key.iv.catapult_fire");
        assertTrue(out.contains("message.intelligentvillagers.catapult.firing"), out);
        boolean thrown = false;
        // The boulder can come after a delay: up to 100 single ticks, searching the box grown by
        // 100 on every side (x and z from -140 to 140) so a boulder in flight is still found.
        for (int i = 0; i < 100 && !thrown; i++) {
            game.run(".tick");
            thrown = !game.level().getEntitiesOfClass(CatapultBoulderEntity.class, around.inflate(100)).isEmpty();
        }
        assertTrue(thrown, "a boulder was thrown");
    }

    @Test
    void tankMountedAndFiredWithTheAttackKey() {
        // The player is moved to 40 64 40 before the tank is placed at 42 63 44.
        play("/tp 40 64 40", "/give @s intelligentvillagers:tank", ".use 42 63 44", ".tick 2");
        AABB around = new AABB(0, 50, 0, 80, 120, 80);
        assertEquals(1, game.level().getEntitiesOfClass(TankEntity.class, around).size());
        play(".interact tank", ".tick 2");
        assertInstanceOf(TankEntity.class, game.player().getVehicle());

        // One tick after the attack key is enough for the salvo to appear.
        play(".key key.attack", ".tick");
        assertEquals(1, game.level().getEntitiesOfClass(LightningSalvoEntity.class, around.inflate(100)).size(), "a lightning salvo was fired");
    }

    @Test
    void ballistaMannedByASoldierWithoutBoltsLoadsFromItsOwnStore() {
        // A melee soldier is spawned from its egg at -8 63 -10, near the ballista at -12 64 -12.
        play("/tp -10 64 -8", "/setblock -12 64 -12 intelligentvillagers:ballista",
                "/give @s intelligentvillagers:soldier_melee_spawn_egg", ".use -8 63 -10", ".tick");
        BallistaBlockEntity ballista = (BallistaBlockEntity) game.level().getBlockEntity(new BlockPos(-12, 64, -12));
        // Using the ballista, then five ticks, before its state is read; the printed text serves
        // as the failure message.
        String out = play(".use -12 64 -12", ".tick 5");
        assertTrue(ballista.hasOperator() && ballista.getAmmo() > 0, out);
        assertEquals(BallistaBlockEntity.BallistaState.LOADING, ballista.getBallistaState(), out);
    }
}
