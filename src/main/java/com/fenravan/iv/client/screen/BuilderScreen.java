/*
 * Drives the builder worker's panel. It asks the server for the builder's state on open, and
 * `handleSync` writes the reply into the open menu. Corner A, corner B and the target are packed
 * block positions, and a value of 0 is read as unset. `renderWorkerUI` paints five button-like
 * rectangles, and `mouseClicked` hit-tests the same rectangles with the same offsets (uiX =
 * leftPos + 178, uiY = topPos + 8, btnY = uiY + 108) and sends one packet per button. Only the
 * Design button is a real widget, and it opens the blueprint selector.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.net.c2s.builder.BuilderBuildFromHandC2S;
import com.fenravan.iv.net.c2s.builder.BuilderCaptureC2S;
import com.fenravan.iv.net.c2s.builder.BuilderRequestSyncC2S;
import com.fenravan.iv.net.c2s.builder.BuilderSetTargetFromLookC2S;
import com.fenravan.iv.net.c2s.builder.BuilderToggleActiveC2S;
import com.fenravan.iv.net.c2s.builder.BuilderToggleFollowC2S;
import com.fenravan.iv.translation.UITranslationHelper;
import com.fenravan.iv.world.inventory.BuilderMenu;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.network.PacketDistributor;

public class BuilderScreen extends BaseWorkerScreen<BuilderMenu> {

    private Button designButton;

    public BuilderScreen(BuilderMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
    }

    @Override
    protected void init() {
        super.init();
        // Sent on every `init`, including after a window resize, so the displayed positions and
        // toggles come from the server's reply through `handleSync`.
        PacketDistributor.sendToServer(new BuilderRequestSyncC2S(menu.entityId));

        // Design button
        int uiX = this.leftPos + 178;
        int uiY = this.topPos + 8;
        // Placed at (uiX + 78, btnY + 18), the grid slot the painted buttons leave empty, next to
        // Build.
        this.designButton = Button.builder(UITranslationHelper.getButtonText("design"), b -> openBlueprintSelector())
                .bounds(uiX + 78, uiY + 108 + 18, 68, 16)
                .build();
        addRenderableWidget(designButton);
    }

    private void openBlueprintSelector() {
        if (this.minecraft != null) {
            // Replaces this screen with the selector, passing only the entity id.
            this.minecraft.setScreen(new com.fenravan.iv.client.screen.BlueprintSelectorScreen(menu.entityId));
        }
    }

    @Override
    protected String getEntityTitle() {
        return Component.translatable("screen.intelligentvillagers.builder.title").getString();
    }

    @Override
    protected int getEntityId() {
        return menu.entityId;
    }

    @Override
    protected void renderWorkerUI(GuiGraphics g, int uiX, int uiY) {
        renderNeedsBars(g, uiX + 8, uiY + 18);

        // Build area info
        g.drawString(font, Component.translatable("screen.intelligentvillagers.builder.build_area").getString(), uiX + 8, uiY + 58, 0xCCCCFF, false);

        // Which positions are set
        boolean hasA = menu.a != 0L;
        boolean hasB = menu.b != 0L;
        boolean hasTarget = menu.t != 0L;

        int aCol = hasA ? 0x00FF00 : 0xFF0000;
        int bCol = hasB ? 0x00FF00 : 0xFF0000;
        int tCol = hasTarget ? 0x00FF00 : 0xFF0000;

        g.drawString(font, Component.translatable("screen.intelligentvillagers.builder.corner_a").getString(), uiX + 8, uiY + 70, 0xAAAAAA, false);
        String cornerA = hasA ? BlockPos.of(menu.a).toShortString() : Component.translatable("screen.intelligentvillagers.builder.not_set").getString();
        g.drawString(font, cornerA, uiX + 20, uiY + 70, aCol, false);

        g.drawString(font, Component.translatable("screen.intelligentvillagers.builder.corner_b").getString(), uiX + 8, uiY + 82, 0xAAAAAA, false);
        String cornerB = hasB ? BlockPos.of(menu.b).toShortString() : Component.translatable("screen.intelligentvillagers.builder.not_set").getString();
        g.drawString(font, cornerB, uiX + 20, uiY + 82, bCol, false);

        g.drawString(font, Component.translatable("screen.intelligentvillagers.builder.target").getString(), uiX + 8, uiY + 94, 0xAAAAAA, false);
        String targetStr = hasTarget ? BlockPos.of(menu.t).toShortString() : Component.translatable("screen.intelligentvillagers.builder.not_set").getString();
        g.drawString(font, targetStr, uiX + 20, uiY + 94, tCol, false);

        // Buttons — Capture, Target From Look
        int btnY = uiY + 108;
        drawColorBtn(g, uiX + 8, btnY, 68, 16, Component.translatable("screen.intelligentvillagers.builder.capture").getString(), 0xFF555555);
        drawColorBtn(g, uiX + 78, btnY, 68, 16, Component.translatable("screen.intelligentvillagers.builder.target_btn").getString(), 0xFF555555);

        // Build + Start/Stop
        boolean ready = hasA && hasB && hasTarget;
        int buildCol = ready ? 0xFF00AA00 : 0xFF555555;
        drawColorBtn(g, uiX + 8, btnY + 18, 68, 16, Component.translatable("screen.intelligentvillagers.builder.build").getString(), buildCol);

        int startBtnCol = menu.active ? 0xFF00AA00 : 0xFFAA0000;
        drawColorBtn(g, uiX + 148, btnY, 68, 16, menu.active ? Component.translatable("screen.intelligentvillagers.builder.stop").getString() : Component.translatable("screen.intelligentvillagers.builder.start").getString(), startBtnCol);

        // Follow mode toggle
        int followBtnCol = menu.followMode ? 0xFF00AA00 : 0xFFAA0000;
        // This label is literal text and is not translated like the others.
        String followText = "FOLLOW: " + (menu.followMode ? "ON" : "OFF");
        drawColorBtn(g, uiX + 148, btnY + 18, 68, 16, followText, followBtnCol);

        // Keybind help
        g.drawString(font, Component.translatable("screen.intelligentvillagers.builder.keybinds").getString(),
                uiX + 8, uiY + 8 + 134, 0x888888, false);
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        int uiX = this.leftPos + 178;
        int uiY = this.topPos + 8;
        int btnY = uiY + 108;
        // Coordinates are truncated to whole pixels. Each range includes both ends, and a click
        // inside one of the painted buttons is consumed before the widgets see it. With leftPos
        // 100 and topPos 50, Capture spans x 286 to 354 and y 166 to 182.
        int x = (int) mx;
        int y = (int) my;

        if (x >= uiX + 8 && x <= uiX + 76 && y >= btnY && y <= btnY + 16) {
            PacketDistributor.sendToServer(new BuilderCaptureC2S(menu.entityId));
            return true;
        }
        if (x >= uiX + 78 && x <= uiX + 146 && y >= btnY && y <= btnY + 16) {
            PacketDistributor.sendToServer(new BuilderSetTargetFromLookC2S(menu.entityId));
            return true;
        }
        if (x >= uiX + 8 && x <= uiX + 76 && y >= btnY + 18 && y <= btnY + 34) {
            PacketDistributor.sendToServer(new BuilderBuildFromHandC2S(menu.entityId));
            return true;
        }
        if (x >= uiX + 148 && x <= uiX + 216 && y >= btnY && y <= btnY + 16) {
            PacketDistributor.sendToServer(new BuilderToggleActiveC2S(menu.entityId));
            return true;
        }
        if (x >= uiX + 148 && x <= uiX + 216 && y >= btnY + 18 && y <= btnY + 34) {
            PacketDistributor.sendToServer(new BuilderToggleFollowC2S(menu.entityId));
            return true;
        }

        // Clicks outside the painted buttons go to the base screen, which is how the Design widget
        // and the inventory slots receive them.
        return super.mouseClicked(mx, my, button);
    }

    public static void handleSync(int id, long cornerA, long cornerB, long target, boolean active, boolean follow) {
        // A sync is applied only when the open screen is a builder screen for the same entity id.
        // Otherwise it is dropped. The next frame's render picks up the new menu values.
        Screen current = Minecraft.getInstance().screen;
        if (current instanceof BuilderScreen builderScreen && builderScreen.menu.entityId == id) {
            builderScreen.menu.a = cornerA;
            builderScreen.menu.b = cornerB;
            builderScreen.menu.t = target;
            builderScreen.menu.active = active;
            builderScreen.menu.followMode = follow;
        }
    }
}
