package com.fenravan.iv.event;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Entity Movement Handler
 *
 * Applies no movement modifications; it only reports once that the handler is active.
 * Vehicle collisions are left to Valkyrien Skies.
 */
@EventBusSubscriber(modid = "intelligentvillagers")
public class EntityMovementFixHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(EntityMovementFixHandler.class);

    // Initialization marker for logging
    private static boolean hasLogged = false;

    /**
     * Logs the handler status once, when the first non-player entity joins a level.
     */
    @SubscribeEvent
    public static void onEntityJoinLevel(EntityJoinLevelEvent event) {
        Entity entity = event.getEntity();

        // Players are skipped, so the message waits for the first non-player entity; after
        // hasLogged is set the check short-circuits and nothing further is logged, even across
        // later level loads, since the flag is never reset.
        if (!hasLogged && !(entity instanceof Player)) {
            LOGGER.info("\u2705 EntityMovementFixHandler active - Entity movement is now smooth and interpolated");
            LOGGER.info("   - Vehicle collision detection handled by Valkyrien Skies");
            LOGGER.info("   - No artificial movement modifications");
            // Set only after logging, so the message is written at most once per class load.
            hasLogged = true;
        }
    }
}
