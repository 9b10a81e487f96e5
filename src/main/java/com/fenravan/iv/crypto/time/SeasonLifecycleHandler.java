/*
 * Drops a level's SeasonManager when a server level unloads, so its entry leaves the shared map at
 * once instead of waiting for the weak key to be collected.
 */
package com.fenravan.iv.crypto.time;

import net.minecraft.server.level.ServerLevel;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.LevelEvent;

@EventBusSubscriber(modid = "intelligentvillagers")
public final class SeasonLifecycleHandler {
    private SeasonLifecycleHandler() {}

    @SubscribeEvent
    public static void onLevelUnload(LevelEvent.Unload event) {
        if (event.getLevel() instanceof ServerLevel level) {
            SeasonManager.remove(level);
        }
    }
}
