/*
 * Runs three weapon-station tests on one game, ordered by method name so the ballista, emplacement
 * and mortar tests run in that order. The ballista is used while sneaking and fired twice 20 ticks
 * apart, which must cost two ammo. The crossbow emplacement is first used plainly, opening its
 * screen, then used while sneaking, which puts the player on an operator entity as controller; it
 * is then fired at a horse straight ahead. The mortar is loaded by using it with a shell, then
 * bound to the remote and fired, leaving one grenade near it and the mortar unloaded.
 */
package com.fenravan.iv.jobs.military;

import com.fenravan.iv.jobs.Transcript;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenravan.iv.world.entity.MortarGrenadeEntity;
import com.fenravan.iv.world.entity.WeaponOperatorEntity;
import com.fenravan.iv.world.level.block.entity.military.BallistaBlockEntity;
import com.fenravan.iv.world.level.block.entity.military.CrossbowEmplacementBlockEntity;
import com.fenravan.iv.world.level.block.entity.military.MortarBlockEntity;

import java.nio.file.Path;

import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** A ballista fired twice by the player; a crossbow emplacement: its screen, manned by the sneaking player and fired at a horse; a mortar loaded by hand and fired from its remote. */
@TestMethodOrder(MethodOrderer.MethodName.class) // the remote stays in the player's hand
class WeaponStationJobTest {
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
        return Transcript.play(game, lines);
    }

    @Test
    void ballistaFiredTwiceByThePlayer() {
        play("/setblock -3 64 0 intelligentvillagers:ballista");
        BallistaBlockEntity ballista = (BallistaBlockEntity) game.level().getBlockEntity(new BlockPos(-3, 64, 0));
        // Sneaking is on only for the use line, and the player's riding afterwards (undone by
        // stopRiding at the end) follows from that sneaking use.
        game.player().setShiftKeyDown(true);
        String out = play(".use -3 64 0");
        game.player().setShiftKeyDown(false);
        int ammo = ballista.getAmmo();
        // The 20 ticks between the two attack keys separate the shots; both must come off the ammo
        // read after mounting.
        out += play(".key key.attack", ".tick 20", ".key key.attack", ".tick");
        assertEquals(ammo - 2, ballista.getAmmo(), out);
        // Dismounting keeps the next test from starting with the player still on the ballista.
        game.player().stopRiding();
    }

    @Test
    void emplacementMannedAndFiredAtAHorse() {
        BlockPos pos = new BlockPos(3, 64, 0);
        String out = play("/setblock 3 64 0 intelligentvillagers:crossbow_emplacement", ".use 3 64 0");
        // With no soldier following, a plain use reports that in chat and still opens the weapon
        // screen.
        assertTrue(out.contains("Kein Soldat folgt dir!"), out);
        assertTrue(out.contains("(WeaponScreen)"), out);
        CrossbowEmplacementBlockEntity nest = (CrossbowEmplacementBlockEntity) game.level().getBlockEntity(pos);

        int ammo = nest.getAmmo();
        game.player().setShiftKeyDown(true); // sneaking
        out = play(".esc", ".use 3 64 0");
        game.player().setShiftKeyDown(false);
        // The sneaking use hands over control: the player rides an operator entity and the
        // emplacement records the player's UUID.
        assertTrue(out.contains("Du übernimmst die Kontrolle"), out);
        assertInstanceOf(WeaponOperatorEntity.class, game.player().getVehicle(), out);
        assertEquals(game.player().getUUID(), nest.getPlayerController());

        play("/summon minecraft:horse 3.5 64 12.5", ".tick 20");
        Horse horse = game.level().getEntitiesOfClass(Horse.class, new AABB(pos).inflate(20)).get(0);
        float health = horse.getHealth();
        // Yaw 0 and pitch 0 look level along +Z, toward the horse summoned at z 12.5, 12 blocks
        // ahead of the emplacement.
        game.player().setYRot(0); // facing the horse
        game.player().setXRot(0);
        game.run(".key key.attack");
        // Ten ticks pass after the shot before ammo and horse health are both compared with their
        // values from before.
        game.run(".tick 10");
        assertTrue(nest.getAmmo() < ammo, "ammo " + nest.getAmmo());
        assertTrue(horse.getHealth() < health, "horse health " + horse.getHealth());
    }

    @Test
    void mortarLoadedByHandAndFiredFromTheRemote() {
        BlockPos pos = new BlockPos(0, 64, -4);
        // The shell is in hand when the mortar is used, and 25 ticks pass before the loading
        // message and isLoaded are checked.
        String out = play("/setblock 0 64 -4 intelligentvillagers:mortar", "/give @s intelligentvillagers:mortar_shell", ".use 0 64 -4", ".tick 25");
        MortarBlockEntity mortar = (MortarBlockEntity) game.level().getBlockEntity(pos);
        assertTrue(out.contains("message.intelligentvillagers.mortar.shell_loading"), out);
        assertTrue(mortar.isLoaded(), out);

        // The remote is aimed at the mortar and bound to it with the assign key before its use
        // fires it.
        out = play("/give @s intelligentvillagers:mortar_remote", ".look 0 64 -4", ".key key.iv.mortar_assign", ".use");
        assertTrue(out.contains("message.intelligentvillagers.mortar_remote.fired"), out);
        assertEquals(1, game.level().getEntitiesOfClass(MortarGrenadeEntity.class, new AABB(pos).inflate(8)).size(), out);
        play(".tick 5");
        // Five more ticks pass before the mortar must report that it is no longer loaded.
        assertTrue(!mortar.isLoaded(), "the shell has left the mortar");
    }
}
