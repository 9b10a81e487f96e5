package com.fenravan.iv.jobs.build;

import com.fenravan.iv.net.c2s.warehouse.RouteCreationC2S;
import com.fenravan.iv.world.entity.AutoSorterEntity;
import com.fenravan.iv.world.level.block.entity.WarehouseBlockEntity;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Warehouse logistics: a warehouse registers the chests around it; an auto-sorter assigned to it from its screen
 * and started sorts a mixed chest into the chest that holds the same item and into an empty one; a transporter
 * assigned to a warehouse carries a route's items from chest to chest.
 */
class LogisticsJobsTest {
    /**
     * Each test builds at its own x (10, 40, 70) in the shared world, so one warehouse never
     * registers another test's chests.
     */
    static final BlockPos WAREHOUSE = new BlockPos(10, 64, 10);

    @TempDir
    static Path world;
    static Main game;

    @BeforeAll
    static void boot() {
        game = Main.boot(world);
        game.run("/time set day");
        // The stranger's intro holds the player at the spawn while it plays; it is skipped first.
        game.run(".tick 120");
        game.run(".click screen.intelligentvillagers.intro.skip");
    }

    @AfterAll
    static void quit() {
        game.quit();
    }

    static ChestBlockEntity chest(int x, int z) {
        return (ChestBlockEntity) game.level().getBlockEntity(new BlockPos(x, 64, z));
    }

    /** Clicks a button the worker screen draws itself, at its offset in the screen's worker panel. */
    static List<String> clickWorkerPanel(int dx, int dy) {
        Screen s = Minecraft.getInstance().screen;
        // The worker screen is 520 by 200 and centred, with the panel 178 right and 8 down from
        // its corner. On an 854x480 window, dx=0 and dy=0 land at x = 167 + 178 = 345 and y = 140
        // + 8 = 148.
        s.mouseClicked((s.width - 520) / 2 + 178 + dx, (s.height - 200) / 2 + 8 + dy, 0);
        return game.run(".tick");
    }

    @Test
    void autoSorterSortsTheWarehouseChests() {
        game.run("/tp 9 64 9");
        game.run("/setblock 10 64 10 intelligentvillagers:warehouse");
        // Chests at x 12, 14 and 16 hold mixed items, dirt only, and nothing.
        for (int x = 12; x <= 16; x += 2) game.run("/setblock " + x + " 64 12 minecraft:chest");
        chest(12, 12).setItem(0, new ItemStack(Items.COBBLESTONE, 20));
        chest(12, 12).setItem(1, new ItemStack(Items.DIRT, 10));
        chest(14, 12).setItem(0, new ItemStack(Items.DIRT, 5));
        // 45 ticks let the warehouse register all three chests, the empty one included.
        game.run(".tick 45");
        assertEquals(3, ((WarehouseBlockEntity) game.level().getBlockEntity(WAREHOUSE)).getChests().size());

        game.run("/summon intelligentvillagers:autosorter 11.5 64 11.5");
        List<String> opened = game.run(".interact autosorter");
        assertTrue(opened.stream().anyMatch(l -> l.contains("AutoSorterScreen")), opened.toString());
        // "Assign warehouse" takes the block under the crosshair: the floor is refused, the warehouse is taken.
        game.run(".look 8 63 9");
        List<String> refused = clickWorkerPanel(116, 108);
        assertTrue(refused.contains("screen.intelligentvillagers.auto_sorter.warehouse_not_found"), refused.toString());
        game.run(".look 10 64 10");
        assertTrue(clickWorkerPanel(116, 108).contains("screen.intelligentvillagers.auto_sorter.warehouse_assigned"));
        // Start sits on the same row as "Assign warehouse", 73 pixels to its left.
        clickWorkerPanel(43, 108); // start
        game.run(".esc");
        AutoSorterEntity sorter = null;
        for (Entity e : game.level().getAllEntities()) if (e instanceof AutoSorterEntity s) sorter = s;
        assertEquals(WAREHOUSE, sorter.getAssignedWarehousePos());
        assertTrue(sorter.isActive());

        game.run(".tick 300");
        // The 10 dirt join the 5 in the dirt chest for 15 in all, and the 20 cobblestone go to the
        // empty chest.
        assertTrue(chest(12, 12).isEmpty());
        assertEquals(15, chest(14, 12).getItem(0).getCount());
        assertEquals(Items.COBBLESTONE, chest(16, 12).getItem(0).getItem());
        assertEquals(20, chest(16, 12).getItem(0).getCount());
    }

    @Test
    void autoSorterLeavesTwoFullChestsOfOneItemAlone() {
        game.run("/tp 69 64 9");
        game.run("/setblock 70 64 10 intelligentvillagers:warehouse");
        for (int x = 72; x <= 74; x += 2) game.run("/setblock " + x + " 64 12 minecraft:chest");
        // Chest 72 ends full at 27*64 = 1728; chest 74 holds 60 in slot 0, so it has 1724 and room
        // for only 4.
        for (int slot = 0; slot < 27; slot++) {
            chest(72, 12).setItem(slot, new ItemStack(Items.COBBLESTONE, 64));
            chest(74, 12).setItem(slot, new ItemStack(Items.COBBLESTONE, slot == 0 ? 60 : 64));
        }
        game.run(".tick 45");

        game.run("/summon intelligentvillagers:autosorter 71.5 64 11.5");
        game.run(".interact autosorter");
        game.run(".look 70 64 10");
        assertTrue(clickWorkerPanel(116, 108).contains("screen.intelligentvillagers.auto_sorter.warehouse_assigned"));
        clickWorkerPanel(43, 108); // start
        game.run(".esc");
        // Neither chest has room for all of the other's cobblestone, so nothing moves.
        for (int i = 0; i < 15; i++) {
            game.run(".tick 20");
            assertEquals(27 * 64, chest(72, 12).countItem(Items.COBBLESTONE), "after " + (i + 1) * 20 + " ticks");
            assertEquals(27 * 64 - 4, chest(74, 12).countItem(Items.COBBLESTONE), "after " + (i + 1) * 20 + " ticks");
        }
    }

    @Test
    void transporterCarriesARoutesItems() {
        BlockPos warehouse = new BlockPos(40, 64, 10);
        game.run("/tp 39 64 9");
        game.run("/setblock 40 64 10 intelligentvillagers:warehouse");
        for (int x = 42; x <= 46; x += 4) game.run("/setblock " + x + " 64 12 minecraft:chest");
        chest(42, 12).setItem(0, new ItemStack(Items.COBBLESTONE, 20));
        chest(42, 12).setItem(1, new ItemStack(Items.DIRT, 10));
        game.run(".tick 45");

        // The route creation screen sends the route from the first chest to the second, for cobblestone only.
        game.run(".use 40 64 10");
        // The route's filter is a list of item ids; dirt is left out, so it has to stay behind.
        PacketDistributor.sendToServer(new RouteCreationC2S(warehouse, new BlockPos(42, 64, 12), new BlockPos(46, 64, 12), List.of("minecraft:cobblestone")));
        List<String> created = game.run(".tick");
        game.run(".esc");
        assertEquals(1, ((WarehouseBlockEntity) game.level().getBlockEntity(warehouse)).getRoutes().size(), created.toString());

        game.run("/summon intelligentvillagers:transporter 41.5 64 11.5");
        game.run(".look 40 64 10");
        game.run(".interact transporter");
        // The transporter's panel puts its buttons lower, at 179, with assign at 29 and start at
        // 125.
        assertTrue(clickWorkerPanel(29, 179).stream().anyMatch(l -> l.contains("screen.intelligentvillagers.transporter.warehouse_assigned")));
        clickWorkerPanel(125, 179); // start
        game.run(".esc");
        game.run(".tick 300");
        assertEquals(20, chest(46, 12).getItem(0).getCount());
        assertEquals(Items.COBBLESTONE, chest(46, 12).getItem(0).getItem());
        // Dirt is not in the route's filter, so its 10 stay in slot 1.
        assertEquals(10, chest(42, 12).getItem(1).getCount());
        assertTrue(chest(42, 12).getItem(0).isEmpty());
    }
}
