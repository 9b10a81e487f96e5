/*
 * Boots one world, places a fridge and checks it from the player's side and the block's: it opens
 * by use and by a posted middle-click event, freezes what lies on its freezer shelf over ticks,
 * and hands out a whole stack with freshness kept, while another test ages food carried by the
 * player. The tests read the fridge's block entity at FRIDGE, write its slots directly and let
 * time pass with .tick. held finds a carried stack by item.
 */
package com.fenravan.iv.jobs.build;

import com.fenravan.iv.registry.ModItems;
import com.fenravan.iv.util.FreshnessHelper;
import com.fenravan.iv.world.level.block.entity.FridgeBlockEntity;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Fridge and freshness: a placed fridge opens by right-click and by middle click, freezes cooked food in its
 * freezer; food in the player's inventory loses freshness and a single item that runs out turns to rotten flesh.
 */
class FridgeFreshnessJobTest {
    /**
     * Where the tests read the fridge's block entity; every test in the class shares this one
     * fridge.
     */
    static final BlockPos FRIDGE = new BlockPos(2, 64, 2);

    @TempDir
    static Path world;
    static Main game;

    @BeforeAll
    static void boot() {
        game = Main.boot(world);
        game.run("/give @s intelligentvillagers:fridge");
        game.run(".place 2 64 2");
    }

    @AfterAll
    static void quit() {
        game.quit();
    }

    /**
     * The launcher reports an opened screen as a line starting with "[screen]" that names the
     * screen's class.
     */
    static boolean opened(List<String> out) {
        return out.stream().anyMatch(l -> l.startsWith("[screen]") && l.contains("FridgeScreen"));
    }

    @Test
    void fridgeOpensByUseAndMiddleClickAndFreezesCookedFood() {
        assertTrue(opened(game.run(".use 2 65 2")), "the upper half opens the fridge below");
        game.run(".esc");

        game.run(".look 2 65 2");
        // The middle-button press is posted straight on the event bus, as the input handler would
        // receive it, aimed at the block looked at in the line before; the screen appears only
        // after the next tick.
        NeoForge.EVENT_BUS.post(new InputEvent.MouseButton.Pre(GLFW.GLFW_MOUSE_BUTTON_MIDDLE, GLFW.GLFW_PRESS));
        assertTrue(opened(game.run(".tick")));
        game.run(".esc");

        FridgeBlockEntity fridge = (FridgeBlockEntity) game.level().getBlockEntity(FRIDGE);
        // The cooked beef goes in the first freezer-shelf slot and the raw beef in slot 0, so one
        // run covers both a freezable item and a shelf slot.
        fridge.getInventory().setStackInSlot(FridgeBlockEntity.FREEZER_SHELF1_START, new ItemStack(Items.COOKED_BEEF, 4));
        fridge.getInventory().setStackInSlot(0, new ItemStack(Items.BEEF, 2));
        game.run(".tick 210");
        ItemStack frozen = fridge.getInventory().getStackInSlot(FridgeBlockEntity.FREEZER_SHELF1_START);
        assertEquals(ModItems.FROZEN_BEEF.get(), frozen.getItem());
        // All four are kept, so the whole stack changes item at once.
        assertEquals(4, frozen.getCount());
        // Raw beef has no frozen form, and a fridge shelf does not freeze.
        assertEquals(Items.BEEF, fridge.getInventory().getStackInSlot(0).getItem());
    }

    @Test
    void foodInThePlayersInventorySpoils() {
        game.run("/give @s minecraft:bread 3");
        ItemStack expiring = new ItemStack(Items.COD);
        // Left with freshness close to running out, so it spoils within the 100 ticks below.
        FreshnessHelper.setFreshness(expiring, 1, 12000);
        game.player().getInventory().add(expiring);
        game.run(".tick 100");

        ItemStack bread = held(Items.BREAD);
        assertTrue(FreshnessHelper.getFreshness(bread) < FreshnessHelper.getMaxFreshness(bread));
        // Losing freshness does not take any bread away from the stack of three.
        assertEquals(3, bread.getCount());
        assertEquals(1, held(Items.ROTTEN_FLESH).getCount());
        assertTrue(held(Items.COD).isEmpty());
    }

    @Test
    void foodTakenAsAWholeStackFromTheFridgeStaysFresh() {
        FridgeBlockEntity fridge = (FridgeBlockEntity) game.level().getBlockEntity(FRIDGE);
        fridge.getInventory().setStackInSlot(1, new ItemStack(Items.BREAD, 3));
        ItemStack taken = fridge.extractItemWithFreshness(1, 3, false);
        assertEquals(3, taken.getCount());
        // Fresh here means more than zero freshness after the move.
        assertTrue(FreshnessHelper.getFreshness(taken) > 0, "freshness " + FreshnessHelper.getFreshness(taken));
    }

    /**
     * Returns the first matching stack in slot order, or the empty stack, whose count of 0 fails
     * the count checks.
     */
    static ItemStack held(net.minecraft.world.item.Item item) {
        var inv = game.player().getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) if (inv.getItem(i).is(item)) return inv.getItem(i);
        return ItemStack.EMPTY;
    }
}
