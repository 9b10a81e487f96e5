package com.fenravan.iv.net.handler;

import com.fenravan.iv.intro.IntroSceneManager;
import com.fenravan.iv.net.c2s.IntroSkipC2S;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Server-side handler for IntroSkipC2S packet.
 *
 * Forwards the skip request to {@link IntroSceneManager#skipIntroScene(ServerPlayer)}.
 *
 * Safe on dedicated server — no client-only code.
 */
public class IntroSkipC2SHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(IntroSkipC2SHandler.class);

    /**
     * Only a server player can request a skip; the request is dropped if the level has no intro
     * manager.
     */
    public static void handle(IntroSkipC2S packet, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            Object sender = ctx.player();
            if (!(sender instanceof ServerPlayer sp)) return;

            ServerLevel level = sp.serverLevel();
            IntroSceneManager manager = IntroSceneManager.get(level);
            if (manager == null) return;

            LOGGER.info("Player {} requested intro skip", sp.getName().getString());
            manager.skipIntroScene(sp);
        });
    }
}
