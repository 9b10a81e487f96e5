/*
 * Sets up a grinding stone with a windmill on top and checks that the stone makes flour from its
 * wheat only while the windmill runs. It also checks that a windmill upgrade is charged at the
 * windmill's own price. Both tests share one booted game and steer it with command strings sent
 * through game.run. They check results by reading block entities, item entities and the player's
 * balance directly.
 */
package com.fenravan.iv.jobs.workers;

import java.nio.file.Path;
import java.util.List;

import com.fenravan.iv.config.IVConfig;
import com.fenravan.iv.globalmarket.v39.OnlineSafeCurrencyV39;
import com.fenravan.iv.registry.ModItems;
import com.fenravan.iv.world.level.block.entity.GrindingStoneBlockEntity;
import com.fenravan.iv.world.level.block.entity.WindmillBlockEntity;

import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Grain chain: a windmill turns the grinding stone below it, which grinds the wheat put into it and drops flour;
 * stopped from its screen, the windmill leaves the wheat unground.
 */
class GrainChainJobTest {
    /**
     * Static, so both tests share one world; they use separate spots (5,64,5 and -5,64,5) so their
     * blocks do not overlap.
     */
    @TempDir
    static Path world;
    static Main game;

    @BeforeAll
    static void boot() {
        // Runs once before any test; every test relies on game being set here.
        game = WorkerScenes.bootPastIntro(world);
    }

    @AfterAll
    static void quit() {
        game.quit();
    }

    /**
     * Adds up stack sizes rather than counting entities, so one dropped entity holding four flour
     * counts as 4. The box spans x and z 4 to 7 and y 60 to 66, around the stone at (5,64,5).
     */
    private static int flourDropped() {
        return game.level().getEntitiesOfClass(ItemEntity.class, new AABB(4, 60, 4, 7, 66, 7),
                e -> e.getItem().is(ModItems.FLOUR.get())).stream().mapToInt(e -> e.getItem().getCount()).sum();
    }

    @Test
    void windmillDrivesTheGrindingStoneOnlyWhileRunning() {
        game.run("/setblock 5 64 5 intelligentvillagers:grinding_stone");
        // The windmill must sit directly above the stone (y 65 over y 64) for the stone to be
        // driven.
        game.run("/setblock 5 65 5 intelligentvillagers:windmill");
        GrindingStoneBlockEntity stone = (GrindingStoneBlockEntity) game.level().getBlockEntity(new BlockPos(5, 64, 5));
        // Four wheat go straight into slot 0, so a full run should yield exactly four flour, one
        // per wheat.
        stone.getInventory().setStackInSlot(0, new ItemStack(Items.WHEAT, 4));

        game.run(".use 5 65 5");
        // The toggle click only reaches the windmill because the screen opened by the preceding
        // .use is still showing.
        List<String> stopped = game.run(".click screen.intelligentvillagers.windmill.toggle");
        assertTrue(stopped.contains("message.intelligentvillagers.windmill.stopped"), stopped.toString());
        game.run(".tick 200");
        assertEquals(0, flourDropped(), "no flour while the windmill stands still");

        // The same toggle, clicked again on the still-open screen, restarts the windmill before
        // the screen is closed.
        game.run(".click screen.intelligentvillagers.windmill.toggle");
        game.run(".esc");
        game.run(".tick 300");
        assertEquals(4, flourDropped(), "each wheat ground to flour");
    }

    @Test
    void windmillUpgradeCostsTheWindmillsOwnPriceWhateverTheSawmillIsSetTo() {
        // At 5000, a charge based on the sawmill setting would cost 5000 instead of the expected
        // 2000.
        IVConfig.SAWMILL_UPGRADE_COST.set(5000L); // the server's config prices the sawmill higher
        try {
            // 20000 covers either price, so a shortfall of money cannot hide which price was
            // charged.
            game.run("/addv @s 20000");
            game.run("/setblock -5 64 5 intelligentvillagers:windmill");
            long before = OnlineSafeCurrencyV39.getBalance(game.player());
            game.run(".use -5 64 5");
            List<String> out = game.run(".click screen.intelligentvillagers.windmill.upgrade");
            game.run(".esc");
            assertEquals(2, ((WindmillBlockEntity) game.level().getBlockEntity(new BlockPos(-5, 64, 5))).getUpgradeLevel(), out.toString());
            assertEquals(before - 2000, OnlineSafeCurrencyV39.getBalance(game.player()), "the windmill's own 2000 V");
        } finally {
            // Restores the price in finally, so a failed assertion does not leave the raised
            // sawmill cost in place.
            IVConfig.SAWMILL_UPGRADE_COST.set(2000L);
        }
    }
}
