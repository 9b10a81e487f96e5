/*
 * Registers a client reload listener that, on every resource reload after the first, drops cached
 * sprites and meshes so that renderers rebuild them from the new resources. The core SpriteCache
 * and CachedMeshRenderer are cleared first, then each renderer in OPTIONAL_RENDERER_CACHE_CLEARERS
 * in array order. Every step runs in its own catch, so one failure does not stop the rest. A
 * single static flag, kept across reloads, tells the first apply call apart from later ones.
 */
package com.fenravan.iv.event;

import com.fenravan.iv.client.renderer.CachedMeshRenderer;
import com.fenravan.iv.client.renderer.SpriteCache;

import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Clears renderer caches after client resource reloads (except the initial one).
 *
 * Optional renderer cache clears are invoked reflectively and defensively, so a missing class or
 * method only logs a warning instead of breaking the reload.
 */
@EventBusSubscriber(modid = "intelligentvillagers", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class ClientSetupHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(ClientSetupHandler.class);

    /**
     * Goes from false to true on the first apply and stays true, so only that first reload counts
     * as the initial one.
     */
    private static final AtomicBoolean INITIAL_RELOAD_COMPLETED = new AtomicBoolean(false);

    /**
     * Each entry pairs a fully qualified class name with the name of a public static no-argument
     * method. A new renderer cache is added here as one more pair, and the entries run top to
     * bottom.
     */
    private static final String[][] OPTIONAL_RENDERER_CACHE_CLEARERS = new String[][]{
            {"com.fenravan.iv.client.renderer.ArchitectureStructureRenderer", "clearSpriteCache"},
            {"com.fenravan.iv.client.renderer.DixiKloRenderer", "clearCachedMeshes"},
            {"com.fenravan.iv.client.renderer.SinkRenderer", "clearCachedMeshes"},
            {"com.fenravan.iv.client.renderer.ShowerRenderer", "clearCachedMeshes"},
            {"com.fenravan.iv.client.renderer.ToiletRenderer", "clearCachedMeshes"},
            {"com.fenravan.iv.client.renderer.DrillVehicleRenderer", "clearCache"},
            {"com.fenravan.iv.client.renderer.blockentity.CuttingBoardRenderer", "clearSpriteCache"},
            {"com.fenravan.iv.client.renderer.blockentity.RecordCabinetRenderer", "clearSpriteCache"},
    };

    private ClientSetupHandler() {
    }

    @SubscribeEvent
    public static void onRegisterKeymaps(RegisterKeyMappingsEvent event) {
    }

    @SubscribeEvent
    public static void onRegisterClientReloadListeners(RegisterClientReloadListenersEvent event) {
        event.registerReloadListener(new SimplePreparableReloadListener<Object>() {
            @Override
            protected Object prepare(ResourceManager resourceManager, ProfilerFiller profiler) {
                // Nothing is loaded in the prepare phase; the empty object only satisfies the
                // prepare/apply contract, so all the clearing work happens in apply.
                return new Object();
            }

            @Override
            protected void apply(Object prepared, ResourceManager resourceManager, ProfilerFiller profiler) {
                // getAndSet returns the previous value. The first call sees false, sets the flag
                // and returns without clearing; every later reload sees true and goes on to clear.
                if (!INITIAL_RELOAD_COMPLETED.getAndSet(true)) {
                    LOGGER.info("[IV-Boot] initial resource reload: optional renderer cache clear skipped");
                    return;
                }
                clearCoreCachesSafely();
                for (String[] clearer : OPTIONAL_RENDERER_CACHE_CLEARERS) {
                    invokeOptionalStatic(clearer[0], clearer[1]);
                }
            }
        });
    }

    private static void clearCoreCachesSafely() {
        // Catches Throwable rather than Exception, so linkage errors such as a failing class
        // initialiser are logged instead of escaping the reload; the second cache is still tried
        // if the first fails.
        try {
            SpriteCache.clearAll();
        } catch (Throwable t) {
            LOGGER.warn("Could not clear SpriteCache after resource reload", t);
        }
        try {
            CachedMeshRenderer.clearAll();
        } catch (Throwable t) {
            LOGGER.warn("Could not clear CachedMeshRenderer after resource reload", t);
        }
    }

    private static void invokeOptionalStatic(String className, String methodName) {
        try {
            // Passing false loads the class without running its static initialiser. getMethod
            // finds only public methods, and the null receiver requires the method to be static;
            // otherwise the call throws and is logged below.
            Class<?> type = Class.forName(className, false, ClientSetupHandler.class.getClassLoader());
            Method method = type.getMethod(methodName);
            method.invoke(null);
        } catch (Throwable t) {
            // A missing renderer class or method must not break the resource reload.
            LOGGER.warn("Optional renderer cache clear failed: {}#{}", className, methodName, t);
        }
    }
}
