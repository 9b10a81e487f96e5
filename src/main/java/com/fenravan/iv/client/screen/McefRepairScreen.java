/*
 * Presents a repair panel for the browser library's native runtime, reporting the state, status
 * text, target path and last failure from McefNativeRepair, and offering three actions. Repairing
 * calls repairNow and, only if that succeeds, tryInitializeMcefRuntime; rescheduling calls
 * scheduleCleanRedownload; continuing returns to the parent screen. Each action records a one-line
 * result in actionMessage and rebuilds the buttons, so the continue label reflects whether the
 * runtime is now initialized. Opening the screen starts the setup-screen music, and the game keeps
 * running while it is shown.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.client.browser.McefNativeRepair;
import com.fenravan.iv.client.music.MenuMusicManager;
import com.fenravan.iv.client.music.MusicControlWidget;
import com.fenravan.iv.client.ui.VrrwButton;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public final class McefRepairScreen extends Screen {
    private static final int PANEL_PADDING = 16;
    private static final int BUTTON_H = 20;
    private static final int BUTTON_GAP = 5;
    private static final int COLOR_BG = 0xF00A0E15;
    private static final int COLOR_PANEL = 0xF0121822;
    private static final int COLOR_ACCENT = 0xFF5F88B3;
    private static final int COLOR_TEXT = 0xFFE5ECF5;
    private static final int COLOR_MUTED = 0xFFA8B4C4;
    private static final int COLOR_OK = 0xFF64D98B;
    private static final int COLOR_WARN = 0xFFFFC857;
    private static final int COLOR_ERROR = 0xFFFF6B6B;

    private final Screen parent;
    private int panelX;
    private int panelY;
    private int panelW;
    private int panelH;
    /**
     * Result of the last button action, drawn above the buttons; while empty nothing is drawn
     * there.
     */
    private String actionMessage = "";

    public McefRepairScreen(Screen parent) {
        super(Component.translatable("iv.mcef_repair.title"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        super.init();
        MenuMusicManager.startMusic(MenuMusicManager.MusicContext.SETUP_SCREEN);
        // The inner max(1, …) keeps the panel at least one pixel in each direction on tiny
        // windows, and the outer max(0, …) keeps its corner on screen. At 1000 × 400 the panel is
        // 540 × 310 at (230, 45).
        panelW = Math.min(540, Math.max(1, this.width - 24));
        panelH = Math.min(310, Math.max(1, this.height - 24));
        panelX = Math.max(0, (this.width - panelW) / 2);
        panelY = Math.max(0, (this.height - panelH) / 2);
        rebuildActionButtons();
    }

    private void rebuildActionButtons() {
        // clearWidgets also removes the music control, so it is added back before the action
        // buttons on every rebuild.
        this.clearWidgets();
        addRenderableWidget(MusicControlWidget.createFull(Math.max(4, this.width - 180), 5));
        int buttonWidth = panelW - PANEL_PADDING * 2;
        int buttonX = panelX + PANEL_PADDING;
        int bottom = panelY + panelH - PANEL_PADDING;
        // Buttons are laid out upward from the panel bottom in 25-pixel steps: with panelY 0 and
        // panelH 310, bottom is 294, continue sits at 274, redownload at 249 and repair at 224.
        int continueY = bottom - BUTTON_H;
        int redownloadY = continueY - BUTTON_GAP - BUTTON_H;
        int repairY = redownloadY - BUTTON_GAP - BUTTON_H;
        addRenderableWidget(new VrrwButton(buttonX, repairY, buttonWidth, BUTTON_H,
                Component.translatable("iv.mcef_repair.repair_now"),
                button -> repairAndInitialize(), 0xFF6FE7FF));
        addRenderableWidget(new VrrwButton(buttonX, redownloadY, buttonWidth, BUTTON_H,
                Component.translatable("iv.mcef_repair.redownload_next_start"),
                button -> scheduleRedownload(), 0xFF6FE7FF));
        // The label is chosen when the buttons are built, so it changes only on init or after an
        // action rebuilds them.
        addRenderableWidget(new VrrwButton(buttonX, continueY, buttonWidth, BUTTON_H,
                McefNativeRepair.isMcefRuntimeInitialized()
                        ? Component.translatable("iv.mcef_repair.continue_browser_ready")
                        : Component.translatable("iv.mcef_repair.continue_without_browser"),
                button -> onClose(), 0xFF6FE7FF));
    }

    private void repairAndInitialize() {
        actionMessage = Component.translatable("iv.mcef_repair.working").getString();
        boolean repaired = McefNativeRepair.repairNow();
        // Because of the short-circuit, initialization is not attempted when the repair fails.
        boolean initialized = repaired && McefNativeRepair.tryInitializeMcefRuntime();
        // Outcome order matters: a working runtime wins, then a re-download scheduled according to
        // getState, even when repaired is true, then a repair that could not initialize, and
        // failure last.
        if (initialized) {
            actionMessage = Component.translatable("iv.mcef_repair.success").getString();
        } else if (McefNativeRepair.getState() == McefNativeRepair.State.REDOWNLOAD_SCHEDULED) {
            actionMessage = Component.translatable("iv.mcef_repair.redownload_scheduled").getString();
        } else if (repaired) {
            actionMessage = Component.translatable("iv.mcef_repair.repaired_restart_may_be_needed").getString();
        } else {
            actionMessage = Component.translatable("iv.mcef_repair.failed").getString();
        }
        // Rebuilding refreshes the continue button label now that the runtime may have been
        // initialized.
        rebuildActionButtons();
    }

    private void scheduleRedownload() {
        boolean scheduled = McefNativeRepair.scheduleCleanRedownload();
        actionMessage = Component.translatable(scheduled
                ? "iv.mcef_repair.redownload_scheduled"
                : "iv.mcef_repair.redownload_failed").getString();
        rebuildActionButtons();
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(0, 0, width, height, COLOR_BG);
        graphics.fill(panelX, panelY, panelX + panelW, panelY + panelH, COLOR_PANEL);
        graphics.fill(panelX, panelY, panelX + panelW, panelY + 2, COLOR_ACCENT);
        graphics.fill(panelX, panelY, panelX + 2, panelY + panelH, COLOR_ACCENT);
        int centerX = width / 2;
        graphics.drawCenteredString(font, title, centerX, panelY + 13, COLOR_TEXT);
        graphics.drawCenteredString(font, Component.translatable("iv.mcef_repair.subtitle"),
                centerX, panelY + 31, COLOR_MUTED);
        int textX = panelX + PANEL_PADDING;
        int textWidth = panelW - PANEL_PADDING * 2;
        int y = panelY + 54;
        // HEALTHY and REPAIRED use COLOR_OK, FAILED uses COLOR_ERROR, and every other state uses
        // COLOR_WARN; the same color is reused for actionMessage.
        int stateColor = switch (McefNativeRepair.getState()) {
            case HEALTHY, REPAIRED -> COLOR_OK;
            case FAILED -> COLOR_ERROR;
            default -> COLOR_WARN;
        };
        // Each drawWrapped call returns the y below its last line, so the sections stack with 3-
        // or 4-pixel gaps however many lines each wraps to.
        y = drawWrapped(graphics, Component.translatable("iv.mcef_repair.status",
                McefNativeRepair.getStatus()), textX, y, textWidth, stateColor);
        y += 3;
        y = drawWrapped(graphics, Component.translatable("iv.mcef_repair.path",
                McefNativeRepair.getTargetPath()), textX, y, textWidth, COLOR_MUTED);
        y += 4;
        y = drawWrapped(graphics, Component.translatable("iv.mcef_repair.explanation"), textX, y, textWidth, COLOR_TEXT);
        y += 3;
        y = drawWrapped(graphics, Component.translatable("iv.mcef_repair.antivirus_hint"), textX, y, textWidth, COLOR_WARN);
        String failure = McefNativeRepair.getLastFailureMessage();
        // The last error is drawn only when the text so far ends above panelH − 92; the action
        // message sits at panelH − 91 and the repair button top at panelH − 86. With panelH 310
        // the cutoff is 218, the message is at 219 and the button at 224. getLastFailureMessage
        // must return non-null here.
        if (!failure.isBlank() && y < panelY + panelH - 92) {
            y += 3;
            drawWrapped(graphics, Component.translatable("iv.mcef_repair.last_error", failure), textX, y, textWidth, COLOR_ERROR);
        }
        if (!actionMessage.isBlank()) {
            // This offset is the top of the repair button minus 5, which places the message just
            // above the button stack.
            graphics.drawCenteredString(font, actionMessage, centerX,
                    panelY + panelH - PANEL_PADDING - BUTTON_H - BUTTON_GAP - BUTTON_H - BUTTON_GAP - BUTTON_H - 5,
                    stateColor);
        }
        // The loop runs over a copy, so a change to the widget list made while rendering, such as
        // a rebuild, cannot disturb the iteration.
        List<Renderable> snapshot = new ArrayList<>(renderables);
        for (Renderable renderable : snapshot) renderable.render(graphics, mouseX, mouseY, partialTick);
    }

    private int drawWrapped(GuiGraphics graphics, Component text, int x, int y, int maxWidth, int color) {
        // The text is wrapped to maxWidth pixels, and each line moves down by lineHeight + 1; the
        // returned y is where the next section can start.
        List<FormattedCharSequence> lines = font.split(text, maxWidth);
        for (FormattedCharSequence line : lines) {
            graphics.drawString(font, line, x, y, color, false);
            y += font.lineHeight + 1;
        }
        return y;
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {}

    @Override
    public boolean isPauseScreen() { return false; }

    @Override
    public void onClose() {
        Minecraft.getInstance().setScreen(parent);
    }
}
