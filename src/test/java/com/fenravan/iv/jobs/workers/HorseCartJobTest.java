/*
 * Checks that using a lead on a placed plow-cart block turns it into a cart entity only when the
 * player already has a horse on a lead. The single test first uses the lead with no horse and
 * checks that the block, the entities and the player's leads are unchanged. It then leashes a
 * horse and checks that the block is replaced by one hitched cart.
 */
package com.fenravan.iv.jobs.workers;

import java.nio.file.Path;
import java.util.List;

import com.fenravan.iv.world.entity.cart.CartEntity;

import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Horse carts: a lead used on a placed plow cart with no horse on the player's lead changes nothing; with a horse
 * on the lead, the block becomes a cart hitched to that horse.
 */
class HorseCartJobTest {
    @TempDir
    static Path world;
    static Main game;

    @BeforeAll
    static void boot() {
        game = WorkerScenes.bootPastIntro(world);
    }

    @AfterAll
    static void quit() {
        game.quit();
    }

    /**
     * Looks for carts in a box around the origin that takes in the cart block at 3 64 3.
     */
    private static List<CartEntity> carts() {
        return game.level().getEntitiesOfClass(CartEntity.class, new AABB(-20, 50, -20, 20, 80, 20));
    }

    @Test
    void leadHitchesALeashedHorseToTheCart() {
        BlockPos cartBlock = new BlockPos(3, 64, 3);
        game.run("/setblock 3 64 3 intelligentvillagers:horse_cart_plow");
        // Two leads are given so that the count can show whether any were spent.
        game.run("/give @s minecraft:lead 2");
        game.run(".use 3 64 3");
        assertTrue(carts().isEmpty(), "no cart without a leashed horse");
        assertTrue(!game.level().getBlockState(cartBlock).isAir(), "the cart block stays");
        // Both leads are still in hand, so the failed hitch spent nothing.
        assertEquals(2, game.player().getMainHandItem().getCount(), "the lead is kept");

        game.run("/summon minecraft:horse 2 64 1");
        // Interacting with the horse puts it on the player's lead, which spends one of the two
        // leads.
        game.run(".interact horse");
        game.run(".use 3 64 3");
        assertEquals(1, carts().size(), "the block became a cart");
        assertTrue(carts().get(0).hasAttachedHorse(), "hitched to the horse");
        assertTrue(game.level().getBlockState(cartBlock).isAir(), "the cart block is gone");
        // The hand no longer holds a lead, so the hitch spent the second one.
        assertTrue(!game.player().getMainHandItem().is(Items.LEAD), "both leads used");
    }
}
