package com.fenravan.iv.client.screen;

import com.fenravan.iv.net.c2s.IntroSkipC2S;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Cinematic overlay while the server plays the intro scene: letterbox bars over the world and a
 * skip button. Escape or the button asks the server to skip; the server closes the overlay when
 * the scene ends.
 */
public class IntroOverlayScreen extends Screen {
    private static final int BAR_COLOR = 0xFF000000;
    private boolean skipRequested;

    public IntroOverlayScreen() {
        super(Component.translatable("screen.intelligentvillagers.intro"));
    }

    public static void openIfNotOpen() {
        Minecraft mc = Minecraft.getInstance();
        // An existing overlay is kept, so a repeated open does not reset it or send a second skip.
        if (!(mc.screen instanceof IntroOverlayScreen)) mc.setScreen(new IntroOverlayScreen());
    }

    public static void closeIfOpen() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.screen instanceof IntroOverlayScreen) mc.setScreen(null);
    }

    @Override
    protected void init() {
        addRenderableWidget(Button.builder(Component.translatable("screen.intelligentvillagers.intro.skip"), b -> requestSkip())
                .bounds(width - 88, height - 28, 80, 20).build());
    }

    private void requestSkip() {
        // At most one skip packet per overlay.
        if (skipRequested) return;
        skipRequested = true;
        PacketDistributor.sendToServer(new IntroSkipC2S());
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Each bar is an eighth of the screen height, e.g. 30 pixels on a 240-pixel screen.
        int bar = height / 8;
        g.fill(0, 0, width, bar, BAR_COLOR);
        g.fill(0, height - bar, width, height, BAR_COLOR);
        // Drawn after the bars so the button sits on top.
        super.render(g, mouseX, mouseY, partialTick);
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // The world stays visible between the bars.
    }

    @Override
    public boolean shouldCloseOnEsc() {
        requestSkip();
        // Escape only sends the skip; the overlay stays until the server closes it.
        return false;
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running under the overlay, so the scene plays on in single player.
        return false;
    }
}
