package com.fenravan.iv.world.item;

import com.fenravan.iv.client.screen.ArchitectureHotkeyMenuScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Client-side architecture menu opening.
 * Only loaded on client via @OnlyIn(Dist.CLIENT) on the class.
 */
@OnlyIn(Dist.CLIENT)
public class ArchitectureToolItemClient {

    /**
     * Open the architecture menu on client side if no other screen is open.
     */
    @SuppressWarnings("removal")
    public static void openMenu(ItemStack stack) {
        Minecraft mc = Minecraft.getInstance();
        // The menu opens only when no screen is shown, so it never replaces an open screen.
        if (mc.screen == null) {
            mc.setScreen(new ArchitectureHotkeyMenuScreen(stack));
        }
    }
}
