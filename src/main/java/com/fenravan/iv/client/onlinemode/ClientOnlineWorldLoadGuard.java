/*
 * Decides whether a singleplayer world may be loaded while Online Mode is active, and shows the
 * outcome. Both decision overloads return an allow result when the mode is off. Otherwise they
 * resolve the world directory under the game directory and pass it to
 * OnlineWorldLockSeal.inspectForOnlineLoad. isBlocked, showBlockedScreen and renderLockOverlay
 * each recompute the decision rather than caching it, so every call repeats the inspection. The
 * public showBlockedScreen overloads open an alert only for blocked decisions. renderLockOverlay
 * draws a banner over the area given by its top, left, width and height.
 */
package com.fenravan.iv.client.onlinemode;

import com.fenravan.iv.globalmarket.OnlineModeManager;
import com.fenravan.iv.globalmarket.OnlineWorldLockSeal;
import com.fenravan.iv.globalmarket.v36.ClientOnlineSessionV36;

import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.AlertScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.storage.LevelSummary;

/**
 * Client-side guard for Singleplayer -> Load World.
 * 
 * It blocks loading worlds that fail the online lock inspection while Online Mode is active
 * from the Title Screen.
 */
public final class ClientOnlineWorldLoadGuard {
    private ClientOnlineWorldLoadGuard() {
    }

    /**
     * Online Mode counts as active when the session is enabled or the client toggle is on.
     * Any failure while checking counts as inactive.
     */
    public static boolean onlineTitleModeActive() {
        try {
            return ClientOnlineSessionV36.enabled() || OnlineModeManager.clientOnlineToggle();
        } catch (Throwable ignored) {
            return false;
        }
    }

    public static OnlineWorldLockSeal.Decision decision(LevelSummary summary) {
        // A null summary is allowed and yields an allow decision instead of an exception.
        if (!onlineTitleModeActive() || summary == null) {
            return OnlineWorldLockSeal.Decision.allow("");
        }
        Minecraft mc = Minecraft.getInstance();
        Path worldDir = OnlineWorldLockSeal.resolveClientWorldDirectory(
                mc.gameDirectory == null ? Path.of(".") : mc.gameDirectory.toPath(),
                summary.getLevelId(),
                summary.getIcon()
        );
        return OnlineWorldLockSeal.inspectForOnlineLoad(
                worldDir,
                summary.getLevelId(),
                summary.getGameMode(),
                summary.hasCommands()
        );
    }

    /**
     * Level-id variant: it passes no icon, no game mode and false for commands, so the inspection
     * sees less than the LevelSummary variant, and levelId is used without a null check.
     */
    public static OnlineWorldLockSeal.Decision decision(String levelId) {
        if (!onlineTitleModeActive()) {
            return OnlineWorldLockSeal.Decision.allow("");
        }
        Minecraft mc = Minecraft.getInstance();
        Path worldDir = OnlineWorldLockSeal.resolveClientWorldDirectory(
                mc.gameDirectory == null ? Path.of(".") : mc.gameDirectory.toPath(),
                levelId,
                null
        );
        return OnlineWorldLockSeal.inspectForOnlineLoad(worldDir, levelId, null, false);
    }

    public static boolean isBlocked(LevelSummary summary) {
        return decision(summary).blocked();
    }

    public static boolean isBlocked(String levelId) {
        return decision(levelId).blocked();
    }

    public static void showBlockedScreen(Screen back, LevelSummary summary) {
        OnlineWorldLockSeal.Decision lockDecision = decision(summary);
        // The display name, not the level id, is shown; a null summary gives an empty name, which
        // the private overload replaces with fallback text.
        showBlockedScreen(back, summary == null ? "" : summary.getLevelName(), lockDecision);
    }

    public static void showBlockedScreen(Screen back, String levelId) {
        OnlineWorldLockSeal.Decision lockDecision = decision(levelId);
        showBlockedScreen(back, levelId, lockDecision);
    }

    private static void showBlockedScreen(Screen back, String name, OnlineWorldLockSeal.Decision decision) {
        // Returning quietly on allow lets callers call this unconditionally after a load attempt.
        if (!decision.blocked()) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        Component title = Component.literal("🔒 Online Mode blockiert diese Welt");
        // The alert body is the world name or fallback, then the decision's title and detail, then
        // a fixed instruction to turn Online Mode off; its callback reopens back.
        Component body = Component.literal((name == null || name.isBlank() ? "Diese Welt" : name) + "\n\n"
                + decision.title() + "\n"
                + decision.detail() + "\n\n"
                + "Schalte im Title Screen den Online Mode aus, um diese Welt offline zu spielen.");
        mc.setScreen(new AlertScreen(() -> mc.setScreen(back), title, body, CommonComponents.GUI_BACK, true));
    }

    public static void renderLockOverlay(GuiGraphics g, Minecraft mc, LevelSummary summary, int top, int left, int width, int height) {
        OnlineWorldLockSeal.Decision lockDecision = decision(summary);
        if (!lockDecision.blocked()) {
            return;
        }
        // The filled banner is at least 270 wide, while text fitting below still uses the given
        // width.
        int right = left + Math.max(270, width);
        g.fill(left, top, right, top + height, 0xBB101014);
        // The 2-pixel left stripe is red when tampering is suspected and orange otherwise.
        g.fill(left, top, left + 2, top + height, lockDecision.tamperSuspected() ? 0xFFFF4040 : 0xFFFFAA55);
        int iconW = 32;
        g.fill(left, top, left + iconW, top + 32, 0xCC000000);
        String lock = "🔒";
        g.drawCenteredString(mc.font, lock, left + iconW / 2, top + 10, 0xFFFFD86A);
        int textX = left + iconW + 3;
        // Text space is width minus the 32-pixel icon and 3 pixels each side, but at least 80; a
        // width of 220 gives 182.
        String title = fit(mc, lockDecision.title(), Math.max(80, width - (textX - left) - 3));
        String detail = fit(mc, lockDecision.detail(), Math.max(80, width - (textX - left) - 3));
        g.drawString(mc.font, title, textX, top + 2, lockDecision.tamperSuspected() ? 0xFFFF7777 : 0xFFFFD86A, false);
        g.drawString(mc.font, "Im Online Mode grau gesperrt", textX, top + 13, 0xFFE6E6E6, false);
        g.drawString(mc.font, detail, textX, top + 24, 0xFFB8C4D4, false);
    }

    /**
     * Trims one character at a time until the text plus "..." fits. Text that already fits is
     * returned unchanged, and a null input or one trimmed to nothing yields an empty string, never
     * a lone ellipsis.
     */
    private static String fit(Minecraft mc, String text, int maxWidth) {
        String s = text == null ? "" : text;
        if (mc.font.width(s) <= maxWidth) {
            return s;
        }
        while (!s.isEmpty() && mc.font.width(s + "...") > maxWidth) {
            s = s.substring(0, s.length() - 1);
        }
        return s.isEmpty() ? "" : s + "...";
    }
}
