package com.fenravan.iv.mixin.client;

import com.fenravan.iv.client.ui.VrrwUiKit;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.neoforged.fml.ModList;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Styled buttons for vanilla menu buttons (pause, server list, options,
 * multiplayer, …) — rounded pill, accent rail, clipped label. Buttons on
 * other mods' screens are left untouched.
 */
@Mixin(AbstractButton.class)
public abstract class MenuButtonStyleMixin {

    /**
     * Same lazy cache as the backdrop mixin, kept separately per mixin class; null means not yet
     * resolved.
     */
    private static Boolean iv$otherPresent;

    @Inject(method = "renderWidget", at = @At("HEAD"), cancellable = true)
    private void iv$styleVanillaMenuButton(GuiGraphics graphics, int mouseX, int mouseY, float partialTick,
                                           CallbackInfo ci) {
        if (iv$deferToOthers()) {
            return;
        }
        // The button itself does not know its screen, so the currently open screen decides; a
        // button drawn while no screen is open is left alone.
        Screen screen = Minecraft.getInstance().screen;
        if (!iv$isVanillaMenu(screen)) {
            return; // game UI and other mods' GUIs stay untouched
        }
        AbstractButton self = (AbstractButton) (Object) this;
        int x = self.getX();
        int y = self.getY();
        int w = self.getWidth();
        int h = self.getHeight();
        // Inactive buttons never show the hover shade, even under the cursor.
        boolean hot = self.active && self.isHovered();
        int shade = hot ? 0xDA18253A : 0xB4111A28;
        VrrwUiKit.drawPill(graphics, x, y, w, h, shade, VrrwUiKit.lerpColor(shade, 0xFF000000, 0.50f), false, 0xFF6FE7FF);
        if (self.active) {
            // Two-pixel accent rail on the left edge, drawn only for active buttons.
            graphics.fill(x, y, x + 2, y + h, 0xFF6FE7FF);
        }
        // Clip the label to the button box so it never spills past its edges.
        graphics.enableScissor(x, y, x + w, y + h);
        // Text is 8 pixels tall, so (h - 8) / 2 centres it vertically; for h = 20 the label sits 6
        // pixels below the top.
        graphics.drawCenteredString(Minecraft.getInstance().font, self.getMessage(),
                x + w / 2, y + (h - 8) / 2, self.active ? (hot ? 0xFFFFFFFF : 0xFFB8C8D8) : 0xFF7F92A8);
        graphics.disableScissor();
        // Cancelling skips vanilla's sprite and label, so nothing is drawn twice.
        ci.cancel();
    }

    /** Defer to VRRW / ObjAnim when present — their buttons stay theirs. */
    private static boolean iv$deferToOthers() {
        Boolean v = iv$otherPresent;
        if (v == null) {
            try {
                ModList l = ModList.get();
                v = l != null && (l.isLoaded("vrrw_trees_and_landscape") || l.isLoaded("objanim"));
            } catch (Throwable startup) {
                // Not cached, so a later frame retries once the mod list is available.
                return false;
            }
            iv$otherPresent = v;
        }
        return v;
    }

    /**
     * Only vanilla menus (net.minecraft.client.gui.screens.*, Realms screens,
     * NeoForge's own) get the styled button. Every other mod's GUI keeps its
     * buttons untouched.
     */
    private static boolean iv$isVanillaMenu(Screen screen) {
        if (screen == null || screen instanceof AbstractContainerScreen) {
            return false; // widgets outside menu screens, and inventories, stay untouched
        }
        return iv$isMenu(screen.getClass().getName());
    }

    /**
     * Must stay in step with the prefix lists in the other menu mixins, or backdrop, buttons and
     * sliders will disagree about which screens count as menus.
     */
    private static boolean iv$isMenu(String name) {
        return name.startsWith("net.minecraft.client.gui.screens.")
                || name.startsWith("com.mojang.realmsclient.gui.screens.")
                || name.startsWith("net.neoforged.neoforge.client.gui.");
    }
}
