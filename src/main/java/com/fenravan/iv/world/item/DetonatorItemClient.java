package com.fenravan.iv.world.item;

import com.fenravan.iv.client.screen.DetonatorScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Client-side helper for DetonatorItem - opens the Detonator screen.
 * This class is only loaded on the client side to avoid Screen class loading on dedicated servers.
 */
@OnlyIn(Dist.CLIENT)
public class DetonatorItemClient {
    /**
     * Opens the DetonatorScreen for the given stack.
     */
    public static void openFrequencyScreen(ItemStack stack) {
        // Must run on the client thread; the screen receives the live stack.
        Minecraft.getInstance().setScreen(new DetonatorScreen(stack));
    }
}
