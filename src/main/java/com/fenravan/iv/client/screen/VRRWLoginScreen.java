/*
 * Portal screen with three buttons that open fixed web pages in the system browser, a button that
 * moves on to VRRWDescriptionScreen, and a back button. init and render use the same layout
 * numbers (startY 75, spacing 32), so each info line drawn in render sits 22 px below its button's
 * top, just under the 20 px button. A web button runs openWebPage, which tries the Desktop API and
 * then an OS command, and stores the outcome in statusMessage. render reads that field every frame
 * and chooses the status color from its text.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.vrrw.VRRWResourcePackSystem;

import java.awt.Desktop;
import java.net.URI;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Simple VRRW Login Screen - Portal for VRRW Resource Pack System
 * Opens VRRW web pages in browser and shows user instructions
 */
public class VRRWLoginScreen extends Screen {
    private static final Logger LOGGER = LoggerFactory.getLogger(VRRWLoginScreen.class);

    /**
     * Used only to pass on to VRRWDescriptionScreen when continuing.
     */
    private final VRRWResourcePackSystem system;
    private final Screen previousScreen;
    /**
     * Drawn under the buttons. openWebPage rewrites it, and render colors it by matching
     * substrings, so changing these German texts also changes their colors.
     */
    private String statusMessage = "VRRW Portal";

    // Colors
    private static final int TEXT_COLOR = 0xFFFFFF;
    private static final int HIGHLIGHT_COLOR = 0xFFD700;
    private static final int ERROR_COLOR = 0xFF4444;
    private static final int SUCCESS_COLOR = 0x44FF44;

    public VRRWLoginScreen(VRRWResourcePackSystem system, Screen previousScreen) {
        super(Component.translatable("screen.intelligentvillagers.vrrw.portal"));
        this.system = system;
        this.previousScreen = previousScreen;
    }

    @Override
    protected void init() {
        super.init();

        int centerX = this.width / 2;
        int startY = 75;
        // These must match the values in render; changing only one set misaligns the info lines.
        // The four wide buttons land at y=75, 107, 139 and 171, and the back button at
        // 75+128+10=213.
        int buttonSpacing = 32;

        // Website buttons
        this.addRenderableWidget(
                Button.builder(Component.translatable("screen.intelligentvillagers.vrrw.free_texture_packs"), (button) -> {
                    openWebPage("https://www.texture-portal.example/challenges");
                })
                .pos(centerX - 100, startY)
                .size(200, 20)
                .build()
        );

        this.addRenderableWidget(
                Button.builder(Component.translatable("screen.intelligentvillagers.vrrw.register"), (button) -> {
                    openWebPage("https://www.texture-portal.example/my-subscriptions");
                })
                .pos(centerX - 100, startY + buttonSpacing)
                .size(200, 20)
                .build()
        );

        this.addRenderableWidget(
                Button.builder(Component.translatable("screen.intelligentvillagers.vrrw.homepage"), (button) -> {
                    openWebPage("https://www.texture-portal.example");
                })
                .pos(centerX - 100, startY + buttonSpacing * 2)
                .size(200, 20)
                .build()
        );

        this.addRenderableWidget(
                Button.builder(Component.translatable("screen.intelligentvillagers.vrrw.continue_instructions"), (button) -> {
                    continueToNextScreen();
                })
                .pos(centerX - 100, startY + buttonSpacing * 3)
                .size(200, 20)
                .build()
        );

        // Back Button
        this.addRenderableWidget(
                Button.builder(Component.translatable("screen.intelligentvillagers.vrrw.back"), (button) -> {
                    // Routes through onClose, so the back button and Escape share the same return
                    // logic.
                    this.onClose();
                })
                .pos(centerX - 50, startY + buttonSpacing * 4 + 10)
                .size(100, 20)
                .build()
        );
    }

    /**
     * Open a web page in the default browser
     * Supports Windows, macOS, and Linux
     */
    private void openWebPage(String url) {
        LOGGER.info("[VRRW] Opening webpage: {}", url);
        statusMessage = "Oeffne Browser...";

        // Stops at the first launcher that reports success. The status ends as "Webseite
        // geoeffnet!", which render draws green, or as the manual-open hint with the URL, which
        // contains neither "geoeffnet" nor "Fehler" and so stays white.
        try {
            // Try Desktop API first
            if (tryOpenWithDesktopAPI(url)) {
                statusMessage = "Webseite geoeffnet!";
                return;
            }

            // Fallback via system command
            if (tryOpenWithWindowsSystem(url)) {
                statusMessage = "Webseite geoeffnet!";
                return;
            }

            // Final fallback
            statusMessage = "Bitte oeffne manuell: " + url;
            LOGGER.error("[VRRW] Could not open browser for: {}", url);

        } catch (Exception e) {
            // The "Fehler" prefix is what render matches to pick the error color, even when the
            // exception message is null.
            statusMessage = "Fehler: " + e.getMessage();
            LOGGER.error("[VRRW] Error opening webpage: {}", e.getMessage());
        }
    }

    /**
     * Try to open browser using Desktop API
     */
    private boolean tryOpenWithDesktopAPI(String url) {
        // Returns false instead of throwing, for example in a headless environment, so openWebPage
        // can fall back to the system command.
        try {
            if (!Desktop.isDesktopSupported()) {
                return false;
            }
            Desktop desktop = Desktop.getDesktop();
            if (!desktop.isSupported(Desktop.Action.BROWSE)) {
                return false;
            }
            // URI.create throws IllegalArgumentException on a malformed URL; the catch below turns
            // that into a false result.
            desktop.browse(URI.create(url));
            LOGGER.info("[VRRW] Browser opened via Desktop API");
            return true;
        } catch (Exception e) {
            LOGGER.warn("[VRRW] Desktop API failed: {}", e.getMessage());
            return false;
        }
    }

    /**
     * Try to open browser using a system command (cmd start, open or xdg-open)
     */
    private boolean tryOpenWithWindowsSystem(String url) {
        try {
            // os.name is lowercased before matching. Any name containing neither "windows" nor
            // "mac" falls through to xdg-open, and a null property throws here and is reported as
            // false.
            String osName = System.getProperty("os.name").toLowerCase();
            if (osName.contains("windows")) {
                // The empty argument fills start's window-title slot, so the URL is not taken as
                // the title.
                ProcessBuilder pb = new ProcessBuilder("cmd", "/c", "start", "", url);
                // A true result only means the process launched, because the method neither waits
                // for it nor reads its exit code. A command that cannot be found surfaces as an
                // exception from start().
                pb.start();
                LOGGER.info("[VRRW] Browser opened via Windows CMD");
                return true;
            } else if (osName.contains("mac")) {
                ProcessBuilder pb = new ProcessBuilder("open", url);
                pb.start();
                LOGGER.info("[VRRW] Browser opened via macOS open");
                return true;
            } else {
                ProcessBuilder pb = new ProcessBuilder("xdg-open", url);
                pb.start();
                LOGGER.info("[VRRW] Browser opened via xdg-open");
                return true;
            }
        } catch (Exception e) {
            LOGGER.warn("[VRRW] System call failed: {}", e.getMessage());
            return false;
        }
    }

    private void continueToNextScreen() {
        LOGGER.info("[VRRW] Continuing to description screen");
        // Replaces this screen without passing it along, so the description screen receives only
        // the system object.
        this.minecraft.setScreen(new VRRWDescriptionScreen(system));
    }

    /**
     * Draws nothing: render lays the solid dark background and a translucent fill across the full
     * screen first, and the base render must not paint over the text drawn after them.
     */
    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(0, 0, this.width, this.height, 0xFF1A1A1A);
        graphics.fill(0, 0, this.width, this.height, 0xC0000000);

        // Same layout values as init: each info line is at its button's top plus 22. For example,
        // the first line is at 97, just below the first button, which spans 75 to 95.
        int centerX = this.width / 2;
        int startY = 75;
        int buttonSpacing = 32;
        int infoColor = 0xFF777777;

        // Title
        graphics.drawCenteredString(this.font, "VRRW PORTAL", centerX, 20, HIGHLIGHT_COLOR);

        // Subtitle
        graphics.drawCenteredString(this.font,
                Component.translatable("screen.intelligentvillagers.vrrw_login.subtitle").getString(),
                centerX, 33, TEXT_COLOR);

        // Divider
        graphics.fill(centerX - 120, 48, centerX + 120, 49, 0xFF444444);

        // Instruction
        graphics.drawCenteredString(this.font,
                Component.translatable("screen.intelligentvillagers.vrrw_login.click_button").getString(),
                centerX, 55, 0xAAAAAA);

        // Button descriptions
        graphics.drawCenteredString(this.font,
                Component.translatable("screen.intelligentvillagers.vrrw.info.free_texture_packs").getString(),
                centerX, startY + 22, infoColor);

        graphics.drawCenteredString(this.font,
                Component.translatable("screen.intelligentvillagers.vrrw.info.register").getString(),
                centerX, startY + buttonSpacing + 22, infoColor);

        graphics.drawCenteredString(this.font,
                Component.translatable("screen.intelligentvillagers.vrrw.info.homepage").getString(),
                centerX, startY + buttonSpacing * 2 + 22, infoColor);

        graphics.drawCenteredString(this.font,
                Component.translatable("screen.intelligentvillagers.vrrw.info.continue").getString(),
                centerX, startY + buttonSpacing * 3 + 22, infoColor);

        // Status message
        int statusY = startY + buttonSpacing * 4 + 40;
        // The first matching check wins. Text containing "geoeffnet" is green and text containing
        // "Fehler" is red. Both the initial "VRRW Portal" and the manual-open hint stay white.
        int statusColor = statusMessage.contains("geoeffnet") ? SUCCESS_COLOR :
                         statusMessage.contains("Fehler") ? ERROR_COLOR : TEXT_COLOR;

        graphics.drawCenteredString(this.font, statusMessage, centerX, statusY, statusColor);

        // Instructions for user
        String[] stepLines = {
                Component.translatable("screen.intelligentvillagers.vrrw_login.step1").getString(),
                Component.translatable("screen.intelligentvillagers.vrrw_login.step2").getString(),
                Component.translatable("screen.intelligentvillagers.vrrw_login.step3").getString()
        };

        // statusY is 75+128+40=243, so step lines start at 259, 271 and 283, and the loop stops at
        // the first line whose 10 px would pass the bottom edge. A 240-high window shows none, 280
        // shows one, 281 shows two, and 293 or more shows all three.
        int stepY = statusY + 16;
        for (String line : stepLines) {
            if (stepY + 10 > this.height) break;
            graphics.drawCenteredString(this.font, line, centerX, stepY, 0xFF888888);
            stepY += 12;
        }

        // Called last so the buttons are drawn on top of the text.
        super.render(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void onClose() {
        // With no previous screen, setScreen(null) closes the GUI and returns to the game.
        if (previousScreen != null) {
            this.minecraft.setScreen(previousScreen);
        } else {
            this.minecraft.setScreen(null);
        }
    }
}
