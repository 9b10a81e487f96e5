/*
 * Client screen for a display block that lets the player preview security cameras, link one of
 * them to the display, and turn the previewed camera. The constructor takes the display position,
 * grid size, the currently linked camera position and the camera list, and init preselects the
 * entry whose position matches the link. Each render pass draws the list, preview and buttons and
 * also records the hovered row and button hover flags, which mouseClicked then reads, so clicks
 * act on the layout of the last frame. Confirm and disconnect send SelectDisplayCameraC2S; W/A/S/D
 * send RotateCameraC2S and update the local camera entry straight away.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.client.UIConstants;
import com.fenravan.iv.client.renderer.SecurityCameraRenderer;
import com.fenravan.iv.net.c2s.display.RotateCameraC2S;
import com.fenravan.iv.net.c2s.display.SelectDisplayCameraC2S;
import com.fenravan.iv.world.level.block.entity.CameraManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.List;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Matrix4f;

/**
 * GUI for the Display block - shows a camera list with a live preview.
 * Allows player to select which camera to display.
 */
public class DisplayScreen extends Screen {

    /**
     * Window size in pixels; render and mouseScrolled both derive the list rectangle from
     * WINDOW_WIDTH and fixed offsets, so the two places must stay in step.
     */
    private static final int WINDOW_WIDTH = 450;
    private static final int WINDOW_HEIGHT = 300;
    private static final int LIST_ITEM_HEIGHT = 24;
    private static final int PREVIEW_SIZE = 200;

    /**
     * Degrees added to yaw or pitch per key press; the resulting pitch is clamped to [-90, 90] in
     * keyPressed, while yaw is not wrapped.
     */
    private static final float ROTATION_SPEED = 5.0f;

    private int windowX;
    private int windowY;

    private final BlockPos displayPos;
    private final int gridWidth;
    private final int gridHeight;
    /**
     * Position of the camera the display is linked to; replaced on confirm and cleared on
     * disconnect, and read only by init to preselect a list entry.
     */
    private BlockPos linkedCameraPos;
    /**
     * Mutated in keyPressed through List.set, so the caller must pass a list that supports set or
     * rotation keys will throw.
     */
    private final List<CameraManager.CameraInfo> cameras;

    /**
     * Index of the first visible camera; mouseScrolled keeps it between 0 and cameras.size() -
     * maxVisibleItems.
     */
    private int scrollOffset = 0;
    /**
     * init overwrites this with 9, giving a list height of 9 * 24 = 216 pixels.
     */
    private int maxVisibleItems = 8;
    /**
     * Reset and recomputed on every render; non-null only while the mouse is over a list row in
     * the last frame.
     */
    private CameraManager.CameraInfo hoveredCamera = null;
    /**
     * selectedCamera is the confirmed link, previewCamera the one shown in the preview; they
     * differ after clicking a row until Confirm is pressed.
     */
    private CameraManager.CameraInfo selectedCamera = null;
    private CameraManager.CameraInfo previewCamera = null;
    /**
     * Written by render from the mouse position and read by mouseClicked.
     */
    private boolean confirmHovered = false;
    private boolean disconnectHovered = false;

    public DisplayScreen(BlockPos displayPos, int gridWidth, int gridHeight, BlockPos linkedCameraPos, List<CameraManager.CameraInfo> cameras) {
        super(Component.translatable("screen.intelligentvillagers.display.title"));
        this.displayPos = displayPos;
        this.gridWidth = gridWidth;
        this.gridHeight = gridHeight;
        this.linkedCameraPos = linkedCameraPos;
        this.cameras = cameras;
    }

    @Override
    protected void init() {
        super.init();
        this.windowX = UIConstants.centerWindowX(this.width, WINDOW_WIDTH);
        this.windowY = UIConstants.centerWindowY(this.height, WINDOW_HEIGHT);
        // Fixed row count: 9 rows of 24 px fill the list area under the title line.
        this.maxVisibleItems = 9;

        // Matching is by block position; if the linked camera is not in the list, nothing is
        // selected and the preview shows the no-signal noise.
        if (this.linkedCameraPos != null) {
            for (CameraManager.CameraInfo cam : this.cameras) {
                if (cam.pos().equals(this.linkedCameraPos)) {
                    this.selectedCamera = cam;
                    this.previewCamera = cam;
                    break;
                }
            }
        }
    }

    @Override
    public void renderBackground(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // render() draws its own backdrop first; the base render paints nothing over the window.
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Dims the whole screen, then draws the translucent window and a 2 px accent strip along
        // its top edge.
        guiGraphics.fill(0, 0, this.width, this.height, 0xC0000000);
        guiGraphics.fill(this.windowX, this.windowY, this.windowX + WINDOW_WIDTH, this.windowY + WINDOW_HEIGHT, 0xC0101010);
        guiGraphics.fill(this.windowX, this.windowY, this.windowX + WINDOW_WIDTH, this.windowY + 2, 0xFFAAA500);

        int x = this.windowX + 15;
        int y = this.windowY + 12;

        guiGraphics.drawString(this.font, Component.translatable("screen.intelligentvillagers.display.title").getString(), x + 10, y, 0xFFD700, true);
        String sizeInfo = Component.translatable("screen.intelligentvillagers.display.blocks", this.gridWidth, this.gridHeight).getString();
        // Right-aligns the grid size text 20 px from the window's right edge.
        guiGraphics.drawString(this.font, sizeInfo, this.windowX + WINDOW_WIDTH - this.font.width(sizeInfo) - 20, y, 0xFF00AAAA, false);

        y += 25;

        // List sits on the right half: listX = windowX + 450 - 210 - 15 = windowX + 225, listY =
        // windowY + 37; mouseScrolled repeats these numbers.
        int listWidth = 210;
        int listHeight = this.maxVisibleItems * LIST_ITEM_HEIGHT;
        int listX = this.windowX + WINDOW_WIDTH - listWidth - 15;
        int listY = y;

        guiGraphics.fill(listX, listY, listX + listWidth, listY + listHeight, 0xC0202020);
        guiGraphics.drawString(this.font, Component.translatable("screen.intelligentvillagers.display.cameras").getString(), listX, listY - 12, 0xFFFFFFFF, false);

        // Cleared before the row loop so a click after the mouse leaves the list does not reuse a
        // row from an earlier frame.
        this.hoveredCamera = null;
        if (this.cameras.isEmpty()) {
            guiGraphics.drawCenteredString(this.font, Component.translatable("screen.intelligentvillagers.display.no_cameras").getString(), listX + listWidth / 2, listY + listHeight / 2, 0xFF555555);
        } else {
            // Bounded by both visible rows and remaining cameras; with 12 cameras and scrollOffset
            // 3 the loop shows indices 3 to 11.
            for (int i = 0; i < this.maxVisibleItems && i + this.scrollOffset < this.cameras.size(); i++) {
                CameraManager.CameraInfo cam = this.cameras.get(i + this.scrollOffset);
                int itemY = listY + i * LIST_ITEM_HEIGHT;
                boolean isHovered = mouseX >= listX && mouseX < listX + listWidth && mouseY >= itemY && mouseY < itemY + LIST_ITEM_HEIGHT;
                // Compared by position rather than reference because keyPressed replaces
                // CameraInfo entries with new instances.
                boolean isSelected = this.selectedCamera != null && this.selectedCamera.pos().equals(cam.pos());
                boolean isPreview = this.previewCamera != null && this.previewCamera.pos().equals(cam.pos());

                // Fills paint in order, so the green selected fill covers the hover fill, and the
                // blue preview fill appears only on a row that is not selected.
                if (isHovered) {
                    this.hoveredCamera = cam;
                    guiGraphics.fill(listX, itemY, listX + listWidth, itemY + LIST_ITEM_HEIGHT, 0xFF888888);
                }

                if (isSelected) {
                    guiGraphics.fill(listX, itemY, listX + listWidth, itemY + LIST_ITEM_HEIGHT, 0xFF006600);
                }

                if (isPreview && !isSelected) {
                    guiGraphics.fill(listX, itemY, listX + listWidth, itemY + LIST_ITEM_HEIGHT, 0xFF333366);
                }

                guiGraphics.fill(listX + 4, itemY + 4, listX + 20, itemY + 20, 0xFF444444);
                guiGraphics.fill(listX + 6, itemY + 6, listX + 18, itemY + 18, 0xFF666666);

                String name = cam.name();
                // Names longer than 15 characters become the first 12 plus "...", which is again
                // 15 characters.
                if (name.length() > 15) {
                    name = name.substring(0, 12) + "...";
                }
                guiGraphics.drawString(this.font, name, listX + 24, itemY + 8, 0xFFFFFFFF, false);
            }

            // Scroll bar example with 12 cameras and 9 rows: range 3, offset 3 gives scrollPercent
            // 1, handleHeight max(20, 216 / 4) = 54, handleY = listY + 162, so the handle ends at
            // the list's bottom.
            if (this.cameras.size() > this.maxVisibleItems) {
                int scrollBarHeight = listHeight;
                int scrollBarX = listX + listWidth - 6;
                guiGraphics.fill(scrollBarX, listY, scrollBarX + 4, listY + scrollBarHeight, 0xFF333333);
                float scrollPercent = (float) this.scrollOffset / Math.max(1, this.cameras.size() - this.maxVisibleItems);
                int handleHeight = Math.max(20, scrollBarHeight / Math.max(1, this.cameras.size() - this.maxVisibleItems + 1));
                int handleY = listY + (int)((scrollBarHeight - handleHeight) * scrollPercent);
                guiGraphics.fill(scrollBarX, handleY, scrollBarX + 4, handleY + handleHeight, 0xFFAAA500);
            }
        }

        // Preview occupies the left side at windowX + 15, windowY + 37, 200 px wide and 150 px
        // tall.
        int previewX = x;
        int previewY = y;
        int previewWidth = PREVIEW_SIZE;
        int previewHeight = PREVIEW_SIZE - 50;

        guiGraphics.fill(previewX, previewY, previewX + previewWidth, previewY + previewHeight, 0xFF222222);
        guiGraphics.fill(previewX, previewY, previewX + previewWidth, previewY + 2, 0xFF444444);
        guiGraphics.fill(previewX, previewY + previewHeight - 2, previewX + previewWidth, previewY + previewHeight, 0xFF444444);
        guiGraphics.fill(previewX, previewY, previewX + 2, previewY + previewHeight, 0xFF444444);
        guiGraphics.fill(previewX + previewWidth - 2, previewY, previewX + previewWidth, previewY + previewHeight, 0xFF444444);

        if (this.previewCamera != null) {
            renderCameraPreview(guiGraphics, previewX, previewY, previewWidth, previewHeight, this.previewCamera);
            guiGraphics.drawCenteredString(this.font, this.previewCamera.name(), previewX + previewWidth / 2, previewY + 8, 0xFF00FF00);
            String posInfo = String.format("Pos: %d, %d, %d", this.previewCamera.pos().getX(), this.previewCamera.pos().getY(), this.previewCamera.pos().getZ());
            guiGraphics.drawString(this.font, posInfo, previewX + 5, previewY + previewHeight - 25, 0xFFAAAA00, false);
            String angleInfo = String.format("Yaw: %.0f  Pitch: %.0f", this.previewCamera.yaw(), this.previewCamera.pitch());
            guiGraphics.drawString(this.font, angleInfo, previewX + 5, previewY + previewHeight - 12, 0xFFAAAA00, false);
            // Indicator is visible during even 500 ms intervals, giving a one-second blink cycle.
            long time = System.currentTimeMillis();
            if ((time / 500) % 2 == 0) {
                guiGraphics.fill(previewX + previewWidth - 30, previewY + 5, previewX + previewWidth - 22, previewY + 13, 0xFFFF0000);
                guiGraphics.drawString(this.font, "REC", previewX + previewWidth - 20, previewY + 5, 0xFFFF0000, false);
            }
            guiGraphics.drawCenteredString(this.font, Component.translatable("screen.intelligentvillagers.display.rotate_hint").getString(), previewX + previewWidth / 2, previewY + previewHeight + 3, 0xFF555555);
        } else {
            renderNoSignal(guiGraphics, previewX, previewY, previewWidth, previewHeight);
        }

        // Buttons start 10 px below the preview, under the rotate hint drawn at previewY +
        // previewHeight + 3.
        int buttonY = previewY + previewHeight + 10;
        int buttonWidth = 90;
        int buttonHeight = 22;
        int confirmX = previewX;
        this.confirmHovered = mouseX >= confirmX && mouseX < confirmX + buttonWidth && mouseY >= buttonY && mouseY < buttonY + buttonHeight;
        guiGraphics.fill(confirmX, buttonY, confirmX + buttonWidth, buttonY + buttonHeight, this.confirmHovered ? 0xFF006600 : 0xFF004400);
        guiGraphics.drawCenteredString(this.font, Component.translatable("screen.intelligentvillagers.display.confirm").getString(), confirmX + buttonWidth / 2, buttonY + 7, 0xFFFFFFFF);

        int disconnectX = previewX + buttonWidth + 10;
        this.disconnectHovered = mouseX >= disconnectX && mouseX < disconnectX + buttonWidth && mouseY >= buttonY && mouseY < buttonY + buttonHeight;
        guiGraphics.fill(disconnectX, buttonY, disconnectX + buttonWidth, buttonY + buttonHeight, this.disconnectHovered ? 0xFF660000 : 0xFF440000);
        guiGraphics.drawCenteredString(this.font, Component.translatable("screen.intelligentvillagers.display.disconnect").getString(), disconnectX + buttonWidth / 2, buttonY + 7, 0xFFFFFFFF);

        int statusY = buttonY + buttonHeight + 10;
        if (this.selectedCamera != null) {
            guiGraphics.drawString(this.font, Component.translatable("screen.intelligentvillagers.display.connected", this.selectedCamera.name()).getString(), previewX, statusY, 0xFF00AA00, false);
        } else {
            guiGraphics.drawString(this.font, Component.translatable("screen.intelligentvillagers.display.not_connected").getString(), previewX, statusY, 0xFF555555, false);
        }

        super.render(guiGraphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Left button only; a hovered list row takes precedence over both buttons, and clicking a
        // row changes only the preview, not the link.
        if (button == 0) {
            if (this.hoveredCamera != null) {
                this.previewCamera = this.hoveredCamera;
                return true;
            }
            // Confirm does nothing until a camera is previewed; it copies the preview into the
            // selection and sends the display and camera positions to the server.
            if (this.confirmHovered && this.previewCamera != null) {
                this.selectedCamera = this.previewCamera;
                this.linkedCameraPos = this.previewCamera.pos();
                PacketDistributor.sendToServer(new SelectDisplayCameraC2S(this.displayPos, this.linkedCameraPos));
                return true;
            }
            if (this.disconnectHovered) {
                // Clears all local camera state and sends a null camera position for this display.
                this.selectedCamera = null;
                this.previewCamera = null;
                this.linkedCameraPos = null;
                PacketDistributor.sendToServer(new SelectDisplayCameraC2S(this.displayPos, null));
                return true;
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Recomputes render's list rectangle (windowX + 225, windowY + 37, 210 x 216) because
        // render keeps these values in locals.
        int listX = this.windowX + WINDOW_WIDTH - 210 - 15;
        int listWidth = 210;
        int listY = this.windowY + 12 + 25;
        int listHeight = this.maxVisibleItems * LIST_ITEM_HEIGHT;
        if (mouseX >= listX && mouseX < listX + listWidth && mouseY >= listY && mouseY < listY + listHeight) {
            // Positive scrollY scrolls up; each wheel step moves one row.
            if (scrollY > 0 && this.scrollOffset > 0) {
                this.scrollOffset--;
                return true;
            }
            // With no more cameras than visible rows the bound is zero or negative, so scrolling
            // down never changes the offset.
            if (scrollY < 0 && this.scrollOffset < this.cameras.size() - this.maxVisibleItems) {
                this.scrollOffset++;
                return true;
            }
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Rotation keys only act while a camera is previewed; otherwise the key falls through to
        // the Escape check and the base handling.
        if (this.previewCamera != null) {
            float deltaYaw = 0;
            float deltaPitch = 0;
            // A/D turn the camera, W/S tilt it
            switch (keyCode) {
                // GLFW key codes for A, D, W and S, which match their uppercase ASCII values.
                case 65: deltaYaw = -ROTATION_SPEED; break;
                case 68: deltaYaw = ROTATION_SPEED; break;
                case 87: deltaPitch = -ROTATION_SPEED; break;
                case 83: deltaPitch = ROTATION_SPEED; break;
            }
            if (deltaYaw != 0 || deltaPitch != 0) {
                // Sends only the delta to the server, then applies the same delta locally so the
                // angle text updates without waiting for a reply.
                PacketDistributor.sendToServer(new RotateCameraC2S(this.previewCamera.pos(), deltaYaw, deltaPitch));
                float newYaw = this.previewCamera.yaw() + deltaYaw;
                // Pitch example: 88 + 5 = 93 is clamped to 90; yaw is left unbounded, so 355 + 5
                // becomes 360.
                float newPitch = Math.max(-90.0f, Math.min(90.0f, this.previewCamera.pitch() + deltaPitch));
                // CameraInfo is built anew with the changed angles, and the list entry with the
                // same position is replaced so the list and preview agree.
                this.previewCamera = new CameraManager.CameraInfo(this.previewCamera.pos(), this.previewCamera.name(), newYaw, newPitch);
                for (int i = 0; i < this.cameras.size(); i++) {
                    if (this.cameras.get(i).pos().equals(this.previewCamera.pos())) {
                        this.cameras.set(i, this.previewCamera);
                        break;
                    }
                }
                return true;
            }
        }
        // Escape
        if (keyCode == 256) {
            this.onClose();
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    private void renderCameraPreview(GuiGraphics guiGraphics, int x, int y, int width, int height, CameraManager.CameraInfo camera) {
        int bgColor = 0xFF0A0A1A;
        guiGraphics.fill(x + 2, y + 2, x + width - 2, y + height - 2, bgColor);

        Minecraft mc = Minecraft.getInstance();
        BlockPos cameraPos = camera.pos();
        // The camera is registered with SecurityCameraRenderer on every frame before its texture
        // state and id are queried.
        SecurityCameraRenderer.registerCamera(cameraPos);
        boolean hasTexture = SecurityCameraRenderer.hasValidTexture(cameraPos);
        int textureId = SecurityCameraRenderer.getTextureId(cameraPos);

        // The live texture is drawn only when the renderer reports it valid and the id is
        // positive; otherwise a sky and ground placeholder is drawn.
        if (hasTexture && textureId > 0) {
            int texX = x + 4;
            int texY = y + 4;
            int texWidth = width - 8;
            int texHeight = height - 8;
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            RenderSystem.setShaderTexture(0, textureId);
            RenderSystem.setShader(GameRenderer::getPositionTexShader);
            // Uses the current pose matrix so the quad follows any transform applied to
            // GuiGraphics.
            Matrix4f matrix = guiGraphics.pose().last().pose();
            BufferBuilder builder = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX);
            // UVs run from (0,0) at top-left to (1,1) at bottom-right, stretching the whole
            // texture over the 4 px inset rectangle.
            builder.addVertex(matrix, texX, texY, 0).setUv(0, 0);
            builder.addVertex(matrix, texX + texWidth, texY, 0).setUv(1, 0);
            builder.addVertex(matrix, texX + texWidth, texY + texHeight, 0).setUv(1, 1);
            builder.addVertex(matrix, texX, texY + texHeight, 0).setUv(0, 1);
            BufferUploader.drawWithShader(builder.buildOrThrow());
            RenderSystem.disableBlend();
        } else if (mc.level != null) {
            float dayTime = mc.level.getTimeOfDay(1.0f);
            // Time-of-day fractions below 0.25 or above 0.75 are treated as day and pick the
            // lighter colours.
            boolean isDay = dayTime < 0.25f || dayTime > 0.75f;
            int skyColor = isDay ? 0xFF4488CC : 0xFF112233;
            guiGraphics.fill(x + 4, y + 4, x + width - 4, y + height / 2, skyColor);
            int groundColor = isDay ? 0xFF446633 : 0xFF223311;
            guiGraphics.fill(x + 4, y + height / 2, x + width - 4, y + height - 4, groundColor);
            guiGraphics.fill(x + 4, y + height / 2 - 1, x + width - 4, y + height / 2 + 1, 0xFF556644);
            // "Rendering..." appears when a valid texture exists but its id is not positive; the
            // id is printed below for the same case.
            String statusText = hasTexture ? "Rendering..." : "Verbinde...";
            guiGraphics.drawCenteredString(this.font, statusText, x + width / 2, y + height / 2 - 4, 0xFFFFFF00);
            String debugText = "ID: " + textureId;
            guiGraphics.drawString(this.font, debugText, x + 6, y + height - 16, 0xFFAAAAAA, false);
        }

        // Faint one-pixel scanlines every 3 px, drawn over both the texture and the placeholder.
        for (int ly = y + 4; ly < y + height - 4; ly += 3) {
            guiGraphics.fill(x + 4, ly, x + width - 4, ly + 1, 0x10000000);
        }

        int centerX = x + width / 2;
        int centerY = y + height / 2;
        int crossSize = 15;
        // Semi-transparent crosshair reaching 15 px each way from the centre.
        guiGraphics.fill(centerX - crossSize, centerY, centerX + crossSize, centerY + 1, 0x6000FF00);
        guiGraphics.fill(centerX, centerY - crossSize, centerX + 1, centerY + crossSize, 0x6000FF00);

        int cornerSize = 10;
        int cornerColor = 0xAA00FF00;
        // Four L-shaped corner brackets, each two 2 px strips 10 px long, inset 8 px from the
        // preview edges.
        guiGraphics.fill(x + 8, y + 8, x + 8 + cornerSize, y + 10, cornerColor);
        guiGraphics.fill(x + 8, y + 8, x + 10, y + 8 + cornerSize, cornerColor);
        guiGraphics.fill(x + width - 8 - cornerSize, y + 8, x + width - 8, y + 10, cornerColor);
        guiGraphics.fill(x + width - 10, y + 8, x + width - 8, y + 8 + cornerSize, cornerColor);
        guiGraphics.fill(x + 8, y + height - 10, x + 8 + cornerSize, y + height - 8, cornerColor);
        guiGraphics.fill(x + 8, y + height - 8 - cornerSize, x + 10, y + height - 8, cornerColor);
        guiGraphics.fill(x + width - 8 - cornerSize, y + height - 10, x + width - 8, y + height - 8, cornerColor);
        guiGraphics.fill(x + width - 10, y + height - 8 - cornerSize, x + width - 8, y + height - 8, cornerColor);

        long gameTime = mc.level != null ? mc.level.getDayTime() : 0;
        // Treats 1000 ticks as an hour, offset by 6 so tick 0 reads 06:00; tick 18500 gives (18 +
        // 6) % 24 = 0 hours and 500 * 60 / 1000 = 30 minutes, shown as "00:30".
        int hours = (int)((gameTime / 1000 + 6) % 24);
        int minutes = (int)((gameTime % 1000) * 60 / 1000);
        String timestamp = String.format("%02d:%02d", hours, minutes);
        guiGraphics.drawString(this.font, timestamp, x + width - this.font.width(timestamp) - 8, y + height - 25, 0xFF00FF00, false);
    }

    private void renderNoSignal(GuiGraphics guiGraphics, int x, int y, int width, int height) {
        long time = System.currentTimeMillis();
        // Seeding with time / 50 repeats the same noise for every frame in a 50 ms slot, so the
        // static changes about 20 times a second.
        Random rand = new Random(time / 50);
        for (int py = y + 4; py < y + height - 4; py += 4) {
            for (int px = x + 4; px < x + width - 4; px += 4) {
                // Gray level 20 to 79, packed into equal opaque red, green and blue channels.
                int gray = rand.nextInt(60) + 20;
                int color = 0xFF000000 | (gray << 16) | (gray << 8) | gray;
                guiGraphics.fill(px, py, px + 4, py + 4, color);
            }
        }

        String noSignal = "KEIN SIGNAL";
        int textWidth = this.font.width(noSignal);
        // Centres the text horizontally over a dark backing box 4 px wider on each side.
        int textX = x + (width - textWidth) / 2;
        int textY = y + height / 2 - 4;
        guiGraphics.fill(textX - 4, textY - 2, textX + textWidth + 4, textY + 12, 0xCC000000);
        guiGraphics.drawString(this.font, noSignal, textX, textY, 0xFFFFFFFF, false);

        // Underline blinks on the same 500 ms cycle as the REC indicator.
        if ((time / 500) % 2 == 0) {
            guiGraphics.fill(textX, textY + 10, textX + textWidth, textY + 11, 0xFFFFFFFF);
        }
    }
}
