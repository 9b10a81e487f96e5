package com.fenravan.iv.net.handler;

import com.fenravan.iv.client.screen.IntroOverlayScreen;
import com.fenravan.iv.net.s2c.IntroSceneStateS2C;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client-side handler for IntroSceneStateS2C packet.
 *
 * When the packet arrives it opens or closes the {@link IntroOverlayScreen}
 * depending on the `active` flag.
 */
@OnlyIn(Dist.CLIENT)
public class IntroSceneStateS2CHandler {

    /**
     * Opens the intro overlay when active is set, otherwise closes it; both calls are named to
     * allow repeats, so a duplicate packet leaves the state unchanged.
     */
    public static void handle(final IntroSceneStateS2C packet, final IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (packet.active()) {
                IntroOverlayScreen.openIfNotOpen();
            } else {
                IntroOverlayScreen.closeIfOpen();
            }
        });
    }
}
