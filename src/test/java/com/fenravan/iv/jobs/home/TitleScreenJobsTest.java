/*
 * Checks that the mod's buttons appear on the title screen and that each opens its screen. One
 * game, booted through Scene, is shared by all tests, and no test order is set. title() puts up a
 * fresh TitleScreen and ticks once, so every check starts from the same screen. Buttons are
 * clicked by their label (a translation key or literal text), or by screen position for the
 * online-mode toggle. Afterwards the class of Minecraft's current screen is compared with the
 * expected one. Most tests clear the screen at the end so the next starts empty.
 */
package com.fenravan.iv.jobs.home;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fenravan.iv.client.browser.NativeLoginScreen;
import com.fenravan.iv.client.market.TitleOnlineInventoryScreen;
import com.fenravan.iv.client.onlinemode.OnlineModeConfirmScreenV36;
import com.fenravan.iv.client.onlinemode.TitleScreenOnlineModeHandlerV36;
import com.fenravan.iv.client.screen.CallInvitePanel;
import com.fenravan.iv.client.screen.FriendsScreen;
import com.fenravan.iv.client.screen.PrivateMessagingScreen;
import com.fenravan.iv.client.screen.UnifiedAISetupScreen;
import com.fenravan.iv.client.screen.groups.InGameGroupsScreen;
import com.fenravan.iv.client.screen.groups.MyGroupsScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.main.Main;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The title screen as the game shows it: the mod's buttons on it, each opening its screen. */
class TitleScreenJobsTest {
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

    /** The title screen, shown as at the game's start; returns the line that lists its widgets. */
    private static String title() {
        Minecraft.getInstance().setScreen(new TitleScreen());
        // The narrator line of that tick lists every widget in brackets; orElseThrow fails the
        // test if the title screen produced no such line.
        return game.run(".tick").stream().filter(s -> s.startsWith("[screen] narrator.screen.title")).findFirst().orElseThrow();
    }

    @Test
    void titleScreenCarriesTheModsButtons() {
        String shown = title();
        // Each label must appear as a whole bracketed entry, so a label only contained inside a
        // longer one does not pass.
        for (String button : List.of("ui.intelligentvillagers.vrrw_login_register", "iv.ui.groups.title", "iv.groups.shortcuts.friends",
                "iv.ui.title_screen_daily_quest_widget.taegliche_quest", "iv.ui.title_screen_market_widget.online_market", "Buy me a coffee", "FAQ")) {
            assertTrue(shown.contains("[" + button + "]"), button + " in " + shown);
        }
    }

    @Test
    void titleButtonsOpenTheirScreens() {
        // LinkedHashMap keeps the buttons in insertion order, so failures are reported in the
        // order listed.
        Map<String, Class<? extends Screen>> screens = new LinkedHashMap<>();
        screens.put("ui.intelligentvillagers.vrrw_login_register", NativeLoginScreen.class);
        screens.put("iv.groups.shortcuts.fullscreen", InGameGroupsScreen.class);
        screens.put("iv.groups.shortcuts.call", CallInvitePanel.class);
        screens.put("iv.groups.shortcuts.friends", FriendsScreen.class);
        screens.put("iv.groups.shortcuts.messages", PrivateMessagingScreen.class);
        screens.put("iv.groups.shortcuts.mine", MyGroupsScreen.class);
        screens.put("iv.ui.title_screen_market_widget.online_market", TitleOnlineInventoryScreen.class);
        // This toggle label opens the AI setup screen rather than flipping a setting in place.
        screens.put("iv.cloud_fallback.toggle.off", UnifiedAISetupScreen.class);
        screens.put("FAQ", com.fenravan.iv.client.screen.VRRWBotScreen.class);
        screens.forEach((button, screen) -> {
            // The title screen is reopened before every click because the previous click left
            // another screen open.
            title();
            game.run(".click " + button);
            assertInstanceOf(screen, Minecraft.getInstance().screen, button);
        });
        Minecraft.getInstance().setScreen(null);
    }

    @Test
    void aiSetupLeadsToEachWizard() {
        Map<String, Class<? extends Screen>> screens = new LinkedHashMap<>();
        screens.put("iv.ai_setup.local_install_text", com.fenravan.iv.client.screen.OllamaSetupScreen.class);
        screens.put("iv.ai_setup.run_complete_wizard", com.fenravan.iv.client.screen.OllamaSetupScreen.class);
        screens.put("iv.ai_setup.configure_text", com.fenravan.iv.client.screen.ChatModelConfigScreen.class);
        screens.put("iv.ai_setup.device_settings", com.fenravan.iv.client.screen.VoiceSettingsScreen.class);
        screens.put("iv.ai_setup.mcef_browser", com.fenravan.iv.client.screen.McefRecommendationScreen.class);
        screens.forEach((button, screen) -> {
            title();
            // Each wizard is reached through the AI setup screen, so the toggle is clicked again
            // before each wizard button. Two keys expect the same OllamaSetupScreen.
            game.run(".click iv.cloud_fallback.toggle.off");
            game.run(".click " + button);
            assertInstanceOf(screen, Minecraft.getInstance().screen, button);
        });
        Minecraft.getInstance().setScreen(null);
    }

    @Test
    void onlineModeToggleOpensItsConfirmation() {
        title();
        // The toggle is drawn on the title screen, not a widget: it is clicked where it is drawn.
        TitleScreenOnlineModeHandlerV36.ControlRect toggle = TitleScreenOnlineModeHandlerV36.computeOnlineModeBounds((TitleScreen) Minecraft.getInstance().screen);
        // Clicks the rectangle's centre with integer division; for x 10 and w 21 that is 10 + 10 =
        // 20.
        List<String> out = game.run(".click " + (toggle.x() + toggle.w() / 2) + " " + (toggle.y() + toggle.h() / 2));
        assertInstanceOf(OnlineModeConfirmScreenV36.class, Minecraft.getInstance().screen, out.toString());
        // Back returns to the title screen rather than closing, which the next line checks.
        game.run(".click ui.intelligentvillagers.online_mode.button.back");
        assertInstanceOf(TitleScreen.class, Minecraft.getInstance().screen);
        Minecraft.getInstance().setScreen(null);
    }

    @Test
    void multiplayerScreenOpensServerManagement() {
        // The multiplayer screen is built directly with a TitleScreen as its parent, so title() is
        // not needed here.
        Minecraft.getInstance().setScreen(new net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen(new TitleScreen()));
        game.run(".click Manage My Servers");
        assertInstanceOf(com.fenravan.iv.client.screen.ServerManagerScreen.class, Minecraft.getInstance().screen);
        Minecraft.getInstance().setScreen(null);
    }

    @Test
    void signedOutMyGroupsOffersTheLogin() {
        title();
        List<String> out = game.run(".click iv.groups.shortcuts.mine");
        // Exactly one output line may name MyGroupsScreen with the login button; a duplicate or a
        // missing line fails with the whole output shown.
        assertEquals(1, out.stream().filter(s -> s.contains("(MyGroupsScreen) [ui.intelligentvillagers.groups.login]")).count(), out.toString());
        Minecraft.getInstance().setScreen(null);
    }
}
