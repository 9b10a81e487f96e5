/*
 * A client-only helper that opens MortarRemoteScreen for a given remote stack. Server-side code
 * reaches it only through MortarRemoteItem's distribution check.
 */
package com.fenravan.iv.world.item.weapon;

import com.fenravan.iv.client.screen.MortarRemoteScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class MortarRemoteItemClient {
    public static void openManagementScreen(ItemStack stack) {
        Minecraft.getInstance().setScreen(
            new MortarRemoteScreen(stack)
        );
    }
}
