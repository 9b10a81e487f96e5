/*
 * Drives the mod's settings on the create-world screen by clicking its widgets through game.run.
 * It then checks the static pending fields of CreateWorldScreenHandler that those clicks set, and
 * the widget labels that appear or vanish with them. All tests share one booted game, so the open
 * screen and the pending settings carry from test to test. quit clears both, and the one-block
 * test turns off the world setting it switched on.
 */
package com.fenravan.iv.jobs.home;

import java.nio.file.Path;
import java.util.List;

import com.fenravan.iv.event.CreateWorldScreenHandler;
import com.fenravan.iv.vrrw.VRRWGameSettings;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen;
import net.minecraft.client.main.Main;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The create-world screen's mod settings: online wallet, start in a village, VRRW mode with its slots and one-block mode. */
class CreateWorldJobsTest {
    @TempDir
    static Path world;
    static Main game;

    @BeforeAll
    static void boot() {
        game = Scene.boot(world);
    }

    @AfterAll
    static void quit() {
        Minecraft.getInstance().setScreen(null);
        // The pending fields are static, so without this reset their values would outlive this
        // test class in the same JVM.
        CreateWorldScreenHandler.resetPendingSettings();
        game.quit();
    }

    /**
     * Keeps only the screen's children that are widgets and reads each one's message as a string;
     * the assertions compare these against translation keys and plain labels alike.
     */
    private static List<String> labels() {
        return Minecraft.getInstance().screen.children().stream().filter(AbstractWidget.class::isInstance)
                .map(w -> ((AbstractWidget) w).getMessage().getString()).toList();
    }

    @Test
    void vrrwModeShowsItsSlotsAndOneBlockChoices() {
        Minecraft.getInstance().setScreen(new CreateWorldScreen());
        // Before VRRW mode is switched on, the one-block choice is not among the widgets.
        assertFalse(labels().contains("screen.intelligentvillagers.create_world.one_block_mode"), labels().toString());
        game.run(".click screen.intelligentvillagers.create_world.game_mode");
        assertTrue(CreateWorldScreenHandler.pendingVRRWMode);
        assertTrue(labels().contains("screen.intelligentvillagers.create_world.one_block_mode"), labels().toString());
        game.run(".click screen.intelligentvillagers.create_world.inventory");
        // A single click on the inventory choice sets nine slots.
        assertEquals(9, CreateWorldScreenHandler.pendingInventorySlots);
        game.run(".click screen.intelligentvillagers.create_world.one_block_mode");
        assertTrue(CreateWorldScreenHandler.pendingOneBlockMode);
    }

    @Test
    void onlineWalletReplacesTheVillageStartWithCrossworldVisits() {
        Minecraft.getInstance().setScreen(new CreateWorldScreen());
        // The starting value is read, not assumed, because the pending fields are static and test
        // order is not fixed; the click must flip it whichever way it started.
        boolean online = CreateWorldScreenHandler.pendingOnlineModeForWorld;
        game.run(".click Online Wallet/Market");
        assertEquals(!online, CreateWorldScreenHandler.pendingOnlineModeForWorld);
        // The two options exclude each other: Crossworld Visits is listed only while online mode
        // is on, and the village start only while it is off.
        assertEquals(CreateWorldScreenHandler.pendingOnlineModeForWorld, labels().contains("Crossworld Visits"), labels().toString());
        assertEquals(!CreateWorldScreenHandler.pendingOnlineModeForWorld,
                labels().contains("screen.intelligentvillagers.create_world.start_in_village"), labels().toString());
    }

    @Test
    void oneBlockModeKeepsTheHeldToolWhenItPutsABlockInTheHand() {
        // One-block mode is set on the world settings directly. The finally block switches it off
        // again so the shared world is not left in that mode.
        VRRWGameSettings.get(game.level()).setOneBlockMode(true);
        try {
            Inventory inv = game.player().getInventory();
            inv.setItem(inv.selected, new ItemStack(Items.IRON_PICKAXE));
            inv.setItem(20, new ItemStack(Items.DIRT));
            game.run(".tick 10");
            // After ten ticks both items are still in the inventory exactly once: the dirt is
            // neither lost nor doubled, and the pickaxe from the selected slot is kept.
            assertEquals(1, inv.countItem(Items.DIRT));
            assertEquals(1, inv.countItem(Items.IRON_PICKAXE));
        } finally {
            VRRWGameSettings.get(game.level()).setOneBlockMode(false);
        }
    }
}
