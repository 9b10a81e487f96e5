/*
 * Redraws sliders on vanilla, Realms and NeoForge menu screens as a shaded pill with an accent
 * gradient fill and a bright thumb, then cancels vanilla's drawing. The hook first checks a cached
 * mod-presence flag, then the class name of the open screen, and only then reads the shadowed
 * value to size the fill and place the thumb. Container screens keep the vanilla slider.
 */
package com.fenravan.iv.mixin.client;

import com.fenravan.iv.client.ui.VrrwUiKit;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.neoforged.fml.ModList;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Slider (sound/FOV/render distance/…) same pill look + accent fill as the vanilla menu buttons. */
@Mixin(AbstractSliderButton.class)
public abstract class MenuSliderStyleMixin {
    @Shadow
    protected double value;

    private static Boolean iv$deferSliderCache;


    @Inject(method = "renderWidget", at = @At("HEAD"), cancellable = true)
    private void iv$styleVanillaMenuSlider(GuiGraphics graphics, int mouseX, int mouseY, float partialTick,
                                           CallbackInfo ci) {
        if (iv$deferSlider()) {
            return;
        }
        Screen screen = Minecraft.getInstance().screen;
        // Tests the screen that is currently open, not the slider's parent; null means no screen
        // is showing.
        if (screen == null || screen instanceof AbstractContainerScreen
                || !iv$isMenu(screen.getClass().getName())) {
            return;
        }
        AbstractSliderButton self = (AbstractSliderButton) (Object) this;
        int x = self.getX();
        int y = self.getY();
        int w = self.getWidth();
        int h = self.getHeight();
        boolean hot = self.active && self.isHovered();
        int shade = hot ? 0xDA18253A : 0xB4111A28;
        int accent = 0xFF6FE7FF;
        VrrwUiKit.drawPill(graphics, x, y, w, h, shade, VrrwUiKit.lerpColor(shade, 0xFF000000, 0.50f), false, accent);
        // The fill tells the value at a glance
        int fill = (int) Math.round((w - 4) * this.value);
        // The track is w-4 wide, inset 2 pixels on each side; for w=150 and value 0.5 the fill is
        // round(146*0.5)=73 pixels, and at value 0 nothing is drawn.
        if (fill > 0) {
            VrrwUiKit.drawHorizontalGradient(graphics, x + 2, y + 2, fill, h - 4,
                    VrrwUiKit.lerpColor(accent, 0xFF000000, 0.60f), VrrwUiKit.lerpColor(accent, 0xFF000000, 0.30f));
        }
        // Thumb: a small bright pill at the current value
        int thumbX = x + 1 + (int) Math.round((w - 8) * this.value);
        // thumbX moves over w-8 pixels from x+1, so for w=150 the 6-pixel thumb sits at x+72 at
        // value 0.5 and at x+143 at value 1, its right edge then at x+149.
        VrrwUiKit.drawPill(graphics, thumbX, y + 1, 6, h - 2, hot ? 0xFFFFFFFF : 0xFFB8C8D8,
                VrrwUiKit.lerpColor(accent, 0xFF000000, 0.30f), false, accent);
        // Clip the caption to the slider box — never spills past its edges.
        graphics.enableScissor(x, y, x + w, y + h);
        graphics.drawCenteredString(Minecraft.getInstance().font, self.getMessage(),
                x + w / 2, y + (h - 8) / 2, self.active ? 0xFFFFFFFF : 0xFF7F92A8);
        graphics.disableScissor();
        // Cancelling skips vanilla's renderWidget body, so its own slider graphics and caption are
        // not drawn over the pill.
        ci.cancel();
    }

    private static boolean iv$isMenu(String name) {
        return name.startsWith("net.minecraft.client.gui.screens.")
                || name.startsWith("com.mojang.realmsclient.gui.screens.")
                || name.startsWith("net.neoforged.neoforge.client.gui.");
    }

    /** Defer to VRRW / ObjAnim when present — their sliders stay theirs. */
    private static boolean iv$deferSlider() {
        Boolean v = iv$deferSliderCache;
        if (v == null) {
            try {
                ModList l = ModList.get();
                v = l != null && (l.isLoaded("vrrw_trees_and_landscape") || l.isLoaded("objanim"));
            } catch (Throwable startup) {
                // When the lookup throws, nothing is cached and a later call retries.
                return false;
            }
            iv$deferSliderCache = v;
        }
        return v;
    }
}
