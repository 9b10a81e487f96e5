/*
 * Boots the game so that client registration has run. It then lists the mod's entity-type and menu
 * ids in sorted order. Each assertion collects the ids whose renderer provider or screen
 * constructor lookup gives null and expects that list to be empty, so a failure names every id
 * that is missing one.
 */
package com.fenravan.iv.setup;

import java.nio.file.Path;
import java.util.List;

import com.fenravan.iv.IntelligentVillagers;

import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.main.Main;
import net.minecraft.client.renderer.entity.EntityRenderers;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The mod's client registration gives each of its entity types a renderer and each of its menu types a screen. */
class ClientRegistrationTest {
    @TempDir
    static Path world;
    /**
     * Booted once and shared by both tests.
     */
    private static Main game;

    @BeforeAll
    static void boot() {
        game = Main.boot(world);
    }

    @AfterAll
    static void quit() {
        game.quit();
    }

    /**
     * Keeps only ids in the mod's namespace, sorted so that failure lists always come out in the
     * same order.
     */
    private static <T> List<ResourceLocation> modIds(Registry<T> registry) {
        return registry.keySet().stream().filter(id -> id.getNamespace().equals(IntelligentVillagers.MODID)).sorted().toList();
    }

    @Test
    void everyEntityTypeHasARenderer() {
        List<ResourceLocation> types = modIds(BuiltInRegistries.ENTITY_TYPE);
        // Guards against an empty id list, which would pass the null filter below without checking
        // anything.
        assertTrue(types.contains(ResourceLocation.fromNamespaceAndPath(IntelligentVillagers.MODID, "stretcher")));
        // Comparing with an empty list makes a failure print the ids that have no renderer.
        assertEquals(List.of(), types.stream()
                .filter(id -> EntityRenderers.provider(BuiltInRegistries.ENTITY_TYPE.get(id)) == null).toList(),
                "entity types without a renderer");
    }

    @Test
    void everyMenuTypeHasAScreen() {
        List<ResourceLocation> menus = modIds(BuiltInRegistries.MENU);
        // Like the stretcher check, this guards against an empty menu list passing the filter
        // without checking anything.
        assertTrue(menus.contains(ResourceLocation.fromNamespaceAndPath(IntelligentVillagers.MODID, "sifter")));
        assertEquals(List.of(), menus.stream()
                .filter(id -> MenuScreens.getConstructor(BuiltInRegistries.MENU.get(id)) == null).toList(),
                "menu types without a screen");
    }
}
