package com.fenravan.iv.jobs.workers;

import java.nio.file.Path;
import java.util.List;

import com.fenravan.iv.net.c2s.tailor.TailorShopSetQueueC2S;
import com.fenravan.iv.world.entity.TailorEntity;
import com.fenravan.iv.world.level.block.entity.TailorShopTableBlockEntity;

import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Tailor shop: a rented citizen hired at the shop table becomes the player's tailor; with wool and planks put into the
 * shop table and a bed queued there, it sews the queued bed at the tailor table, then weaves carpets at the loom on
 * its own, and stores what it makes back in the shop table.
 */
class TailorJobTest {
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
     * Adds up every stack of the item across all slots, since one product can be spread over
     * several stacks.
     */
    private static int count(IItemHandler shop, Item item) {
        int n = 0;
        for (int slot = 0; slot < shop.getSlots(); slot++) if (shop.getStackInSlot(slot).is(item)) n += shop.getStackInSlot(slot).getCount();
        return n;
    }

    @Test
    void hiredTailorSewsTheQueuedBedThenWeavesCarpets() {
        WorkerScenes.rentCitizen(game);
        game.run("/setblock 3 64 0 intelligentvillagers:tailor_shop_table");
        game.run("/setblock 6 64 0 intelligentvillagers:loom");
        game.run("/setblock 6 64 3 intelligentvillagers:tailor_table");
        game.run("/setblock 3 64 4 intelligentvillagers:leather_workbench");
        game.run("/give @s minecraft:white_wool 16");
        game.run("/give @s minecraft:oak_planks 3");

        List<String> hired = game.run(".use 3 64 0");
        // The output of .use names the screen that opened.
        assertTrue(hired.toString().contains("TailorShopTableScreen"), hired.toString());
        hired = game.run(".click screen.intelligentvillagers.tailor.hire");
        assertTrue(hired.stream().anyMatch(l -> l.contains("als Schneider eingestellt")), hired.toString());
        AbstractContainerMenu menu = game.player().containerMenu;
        // slots.size() - 9 is the first hotbar slot, where the wool went; - 8 is the second, where
        // the planks went.
        menu.quickMoveStack(game.player(), menu.slots.size() - 9); // shift-click the wool, then the planks, from the hotbar
        menu.quickMoveStack(game.player(), menu.slots.size() - 8);
        // the queue the screen's "apply" sends after the bed was picked in its product panel
        PacketDistributor.sendToServer(new TailorShopSetQueueC2S(new BlockPos(3, 64, 0),
                List.of(new TailorShopSetQueueC2S.QueueEntry(Items.WHITE_BED, 1, 100, false))));
        // One tick lets the server handle the queue packet before its size is checked.
        game.run(".tick");
        game.run(".esc");
        IItemHandler shop = ((TailorShopTableBlockEntity) game.level().getBlockEntity(new BlockPos(3, 64, 0))).getItemHandler();
        // The queue holds just the one bed entry.
        assertEquals(1, ((TailorShopTableBlockEntity) game.level().getBlockEntity(new BlockPos(3, 64, 0))).getProductionQueue().size());

        game.run(".tick 1000");
        assertEquals(1, game.level().getEntitiesOfClass(TailorEntity.class, new AABB(-40, 50, -40, 40, 90, 40)).size(),
                "the citizen became a tailor at the shop");
        game.run(".tick 2400");
        // Sixteen wool and three planks go in: the bed uses all the planks and three wool.
        assertEquals(1, count(shop, Items.WHITE_BED), "the queued bed was sewn and stored");
        assertEquals(0, count(shop, Items.OAK_PLANKS));
        int carpets = count(shop, Items.WHITE_CARPET);
        assertTrue(carpets >= 3, "carpets woven after the queue ran out: " + carpets);
        // Integer division counts two wool per full three carpets. For example, 4 carpets allow at
        // most 16 - 3 - 2 = 11 wool left.
        assertTrue(count(shop, Items.WHITE_WOOL) <= 16 - 3 - carpets / 3 * 2, "wool taken: three for the bed, two per three carpets");
    }
}
