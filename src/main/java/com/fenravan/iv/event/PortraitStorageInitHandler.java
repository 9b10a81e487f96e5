/*
 * Ties the portrait server storage to the server's lifecycle: it is initialised with the server
 * once the server has started, and shut down when the server begins stopping. Each call is wrapped
 * to catch any Throwable, so a failure is only logged and does not escape the event handler. An
 * init failure is logged as an error with its stack trace, and a shutdown error as a warning with
 * its message only.
 */
package com.fenravan.iv.event;

import com.fenravan.iv.server.portrait.PortraitServerStorage;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Инициализация серверного хранилища портретов при запуске сервера
 * и его завершение при остановке.
 *
 * <p>Для integrated server (синглплеер / LAN-хост) событие тоже срабатывает,
 * путь тот же.
 */
@EventBusSubscriber(modid = "intelligentvillagers")
public final class PortraitStorageInitHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(PortraitStorageInitHandler.class);

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        try {
            PortraitServerStorage.init(event.getServer());
            LOGGER.info("[PortraitStorage] ready");
        } catch (Throwable t) {
            LOGGER.error("[PortraitStorage] init failed", t);
        }
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        try {
            PortraitServerStorage.shutdown();
        } catch (Throwable t) {
            LOGGER.warn("[PortraitStorage] shutdown error: {}", t.getMessage());
        }
    }

    /**
     * Only static event handlers live here, so the class is never instantiated.
     */
    private PortraitStorageInitHandler() {
    }
}
