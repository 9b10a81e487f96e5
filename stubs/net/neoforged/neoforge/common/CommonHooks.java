// Stand-in for NeoForge's CommonHooks: only what this mod calls; the game itself is not served here.
package net.neoforged.neoforge.common;

import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.UseOnContext;

public class CommonHooks {
    public static InteractionResult onPlaceItemIntoWorld(UseOnContext context) {
        // Calls useOn directly; NeoForge also fires placement events.
        return context.getItemInHand().getItem().useOn(context);
    }
}
