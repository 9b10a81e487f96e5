/*
 * Presses the mod's key mappings through Scene.play in one shared world. Each test checks either
 * the screen that opens or the lines the key prints, as play returns them. The world and client
 * persist across tests. Tests that open a screen therefore close it with esc in a finally block,
 * so a failed assertion does not leave the screen covering later key presses.
 */
package com.fenravan.iv.jobs.home;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import com.fenravan.iv.client.minimap.MinimapScreen;
import com.fenravan.iv.client.screen.ArchitectureHotkeyMenuScreen;
import com.fenravan.iv.client.browser.CommunityLiveViewerScreen;
import com.fenravan.iv.client.screen.groups.InGameGroupsScreen;
import com.fenravan.iv.client.screen.TutorialScreen;
import com.fenravan.iv.client.screen.VideoTutorialScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.main.Main;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

/** The mod's keys pressed in the world: each opens its screen, answers the player or sends its payload. */
class KeysJobsTest {
    @TempDir
    static Path world;
    static Main game;

    @BeforeAll
    static void boot() {
        game = Scene.boot(world);
    }

    @AfterAll
    static void quit() {
        game.quit();
    }

    /**
     * Returns the lines the keys produced, in order; the assertions compare the whole list.
     */
    private static List<String> play(String... lines) {
        return Scene.play(game, lines);
    }

    @Test
    void screenKeysOpenTheirScreens() {
        Map<String, Class<? extends Screen>> screens = Map.of(
                "key.iv.open_map", MinimapScreen.class,
                "key.iv.open_groups", InGameGroupsScreen.class,
                "key.iv.open_kick_community", CommunityLiveViewerScreen.class,
                "key.iv.open_tutorial", TutorialScreen.class,
                "key.iv.open_video_tutorial", VideoTutorialScreen.class);
        // Map.of gives no fixed iteration order. Each key is therefore pressed with no screen
        // open, a state the esc in the finally block restores after every key.
        screens.forEach((key, screen) -> {
            play(".key " + key);
            try {
                assertInstanceOf(screen, Minecraft.getInstance().screen, key);
            } finally {
                play(".esc");
            }
        });
    }

    @Test
    void architectureKeyOpensTheMenuOnlyForTheHeldTool() {
        play(".key key.iv.architecture_menu");
        // With no architecture tool in hand, the key opens nothing.
        assertNull(Minecraft.getInstance().screen);
        play("/give @p intelligentvillagers:architecture_tool", ".key key.iv.architecture_menu");
        try {
            assertInstanceOf(ArchitectureHotkeyMenuScreen.class, Minecraft.getInstance().screen);
        } finally {
            play(".esc");
            // Clearing the inventory removes the given tool, so later tests start empty-handed.
            game.player().getInventory().clearContent();
        }
    }

    @Test
    void minimapAndMapDetailKeysToggleBackAndForth() {
        // Two presses bring the minimap back. The first reports disabled, which shows it starts
        // enabled, and the second enables it again.
        assertEquals(List.of("[action bar] screen.intelligentvillagers.minimap.disabled", "[action bar] screen.intelligentvillagers.minimap.enabled"),
                play(".key key.iv.toggle_minimap", ".key key.iv.toggle_minimap"));
        // Map detail flips likewise: the first press gives block detail and the second returns to
        // chunk detail, the state it started in.
        assertEquals(List.of("[action bar] screen.intelligentvillagers.minimap.detail_block", "[action bar] screen.intelligentvillagers.minimap.detail_chunk"),
                play(".key key.iv.toggle_map_detail", ".key key.iv.toggle_map_detail"));
    }

    @Test
    void keysThatNeedSomethingMissingSaySo() {
        // Each key here lacks what it needs in the bare world: a selection, a nearby soldier, a
        // chosen purifier or a block looked at. Each answers with a single line instead of acting.
        assertEquals(List.of("message.intelligentvillagers.safezone.not_in_selection"), play(".key key.iv.admin_safe_zone_mark"));
        assertEquals(List.of("[action bar] msg.iv.no_soldier_nearby"), play(".key key.iv.station_guard"));
        assertEquals(List.of("[action bar] §cscreen.intelligentvillagers.water_purifier.no_purifier_selected"), play(".key key.iv.set_well_crank"));
        assertEquals(List.of("[action bar] §cscreen.intelligentvillagers.water_purifier.no_purifier_selected"), play(".key key.iv.set_basin"));
        assertEquals(List.of("[action bar] §cscreen.intelligentvillagers.input.look_at_block_work_area"), play(".key key.iv.set_lumber_area"));
        assertEquals(List.of("[action bar] §cSchaue auf ein Fass, eine Kiste oder einen Container."), play(".key key.iv.order_move"));
    }

    @Test
    void debugKeysSwitchTheirOverlays() {
        // Each debug key is pressed once and leaves its overlay on.
        assertEquals(List.of("§6[Waypoint Debug] §aon"), play(".key key.iv.toggle_waypoint_debug"));
        assertEquals(List.of("§6[Collision Debug F10] §ascreen.intelligentvillagers.debug.collision_enabled"), play(".key key.iv.toggle_collision_debug"));
    }
}
