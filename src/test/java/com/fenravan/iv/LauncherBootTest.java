package com.fenravan.iv;

import java.nio.file.Path;
import java.util.List;

import com.fenravan.iv.registry.ModBlocks;
import com.fenravan.iv.registry.ModEntities;
import com.fenravan.iv.registry.ModItems;

import net.minecraft.client.main.Main;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The launcher loads the mod as NeoForge does: its registries hold the mod's entries, and the joined player's
 * commands reach the mod's dispatcher or are refused by it.
 */
class LauncherBootTest {
    /**
     * Static, so one world and one booted game serve every test in the class.
     */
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

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath(IntelligentVillagers.MODID, path);
    }

    @Test
    void registriesHoldTheModsBlocksItemsAndEntityTypes() {
        // assertSame: the registry must return the very object the mod's holder resolves to, not
        // an equal one.
        assertSame(ModBlocks.FRIDGE.get(), BuiltInRegistries.BLOCK.get(id("fridge")));
        assertSame(ModItems.BARRACKS.get(), BuiltInRegistries.ITEM.get(id("barracks")));
        assertSame(ModEntities.CITIZEN.get(), BuiltInRegistries.ENTITY_TYPE.get(id("citizen")));
    }

    @Test
    void modCommandAnswersThePlayer() {
        List<String> out = game.run("/ivdebug registry");
        // The line is matched by its translation key, not by rendered text.
        assertTrue(out.contains("command.intelligentvillagers.debug.registry_status"), out.toString());
    }

    @Test
    void mistypedCommandIsRefusedWithTheDispatchersMessage() {
        List<String> out = game.run("/ivdbug registry");
        // A mistyped root reaches the game's own dispatcher, whose refusal repeats the whole
        // input.
        assertTrue(out.contains("Unknown or incomplete command: ivdbug registry"), out.toString());
    }
}
