/*
 * Drives a booted game through chat-style commands to test worker controls end to end. One world
 * is booted once for all tests: it adds money, places a villagers' home and two beds, and rents
 * both beds so citizens are on hand. Tests then hire a chef at a restaurant and toggle its pause
 * from the worker screen, check that two players' menus on one chef share a single helmet, and
 * make a citizen follow the player. All tests share the game and world, so positions and entities
 * one test leaves behind carry into the others.
 */
package com.fenravan.iv.jobs.workers;

import java.nio.file.Path;
import java.util.List;

import com.fenravan.iv.jobs.OtherPlayers;
import com.fenravan.iv.world.entity.CitizenEntity;
import com.fenravan.iv.world.entity.restaurant.ChefEntity;

import net.minecraft.client.main.Main;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Generic worker controls: a chef hired at a restaurant is paused and resumed from its worker screen, and a citizen
 * told to follow from its screen walks after the player.
 */
class WorkerControlsJobTest {
    /**
     * Being static, this one temporary directory holds the world for every test in the class.
     */
    @TempDir
    static Path world;
    static Main game;

    @BeforeAll
    static void boot() throws InterruptedException {
        game = WorkerScenes.bootPastIntro(world);
        game.run("/addv @s 100000");
        game.run("/setblock -20 64 0 intelligentvillagers:villagers_home");
        game.run("/give @s minecraft:red_bed 2");
        game.run(".place -26 64 -7");
        game.run(".place -23 64 -7");
        game.run(".use -20 64 0");
        game.run(".click screen.intelligentvillagers.villagers_home.rent_bed");
        Thread.sleep(1100); // renting is limited to once a second per player
        game.run(".click screen.intelligentvillagers.villagers_home.rent_bed");
        game.run(".esc");
    }

    @AfterAll
    static void quit() {
        game.quit();
    }

    private static List<CitizenEntity> citizens() {
        // The box spans x and z from -60 to 60 around the home and restaurant, so the chef
        // summoned at 100 64 100 is never counted here.
        return game.level().getEntitiesOfClass(CitizenEntity.class, new AABB(-60, 0, -60, 60, 90, 60));
    }

    @Test
    void chefIsPausedAndResumedFromItsScreen() {
        game.run("/setblock 3 64 0 intelligentvillagers:restaurant");
        game.run(".use 3 64 0");
        game.run(".click screen.intelligentvillagers.restaurant_hire.tab_hire");
        List<String> hired = game.run(".click screen.intelligentvillagers.restaurant_hire.hire_chef");
        game.run(".esc");
        assertTrue(hired.stream().anyMatch(l -> l.contains("Koch eingestellt")), hired.toString());
        // A thousand ticks gives the hired citizen time to turn into a chef before the count
        // below.
        game.run(".tick 1000");
        List<ChefEntity> chefs = game.level().getEntitiesOfClass(ChefEntity.class, new AABB(-60, 0, -60, 60, 90, 60));
        assertEquals(1, chefs.size(), "the citizen became a chef");
        ChefEntity chef = chefs.get(0);
        assertFalse(chef.isPaused());

        List<String> opened = game.run(".interact chef");
        assertTrue(opened.stream().anyMatch(l -> l.contains("GenericWorkerScreen")), opened.toString());
        clickPause();
        assertTrue(chef.isPaused(), "paused from the screen");
        clickPause();
        assertFalse(chef.isPaused(), "resumed from the screen");
        game.run(".esc");
    }

    /** The pause/resume button the worker screen draws itself. */
    private static void clickPause() {
        // The point is relative to the worker panel; each click flips the pause state, so two
        // clicks pause and then resume.
        WorkerScenes.clickWorkerPanel(game, 20, 138);
    }

    @Test
    void helmetTakenInOnePlayersWorkerMenuIsGoneFromAnotherPlayersMenu() {
        // The chef is summoned far from the origin so that the search box below finds only this
        // chef, not the one hired at the restaurant.
        game.run("/summon intelligentvillagers:chef 100 64 100");
        ChefEntity chef = game.level().getEntitiesOfClass(ChefEntity.class, new AABB(90, 50, 90, 110, 90, 110)).get(0);
        chef.setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.IRON_HELMET));
        game.run("/tp 100 64 102");
        game.run(".interact chef");
        ServerPlayer bob = OtherPlayers.join(game, "Bob", 102, 64, 100);
        bob.interactOn(chef, InteractionHand.MAIN_HAND);
        // Each player removes one item from slot 36 of their own menu; if both menus show the same
        // head slot, the second removal finds it empty.
        ItemStack mine = game.player().containerMenu.slots.get(36).remove(1); // the helmet taken from its head slot
        ItemStack bobs = bob.containerMenu.slots.get(36).remove(1); // Bob takes from the head slot of his menu
        game.run(".esc");
        // Teleporting back keeps later tests near the origin, where the citizens are.
        game.run("/tp 0 64 0");
        assertTrue(mine.is(Items.IRON_HELMET));
        assertTrue(bobs.isEmpty(), "the one helmet was taken twice: " + bobs);
    }

    @Test
    void citizenToldToFollowWalksAfterThePlayer() {
        game.run("/tp 0 64 0");
        List<String> opened = game.run(".interact citizen");
        assertTrue(opened.stream().anyMatch(l -> l.contains("CitizenScreen")), opened.toString());
        List<String> out = game.run(".click ui.intelligentvillagers.follow_off");
        game.run(".esc");
        // The button text switching to follow_on shows that the click turned following on.
        assertTrue(out.stream().anyMatch(l -> l.contains("follow_on")), out.toString());
        // orElseThrow fails the test if no citizen is following.
        CitizenEntity follower = citizens().stream().filter(CitizenEntity::isFollowing).findFirst().orElseThrow();
        double before = follower.distanceTo(game.player());
        game.run("/tp 10 64 10");
        game.run(".tick 100");
        double after = follower.distanceTo(game.player());
        // The comparison is against the distance before the teleport: a follower 3 blocks away
        // ends up about 14 away after it, and must get back under 3.
        assertTrue(after < before, "distance to the player " + before + " -> " + after);
    }
}
