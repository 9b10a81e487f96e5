// Stand-in for FML's FMLClientSetupEvent: only what this mod calls; the game itself is not served here.
package net.neoforged.fml.event.lifecycle;

import java.util.concurrent.CompletableFuture;

import net.neoforged.bus.api.Event;

public class FMLClientSetupEvent extends Event {
    public CompletableFuture<Void> enqueueWork(Runnable work) {
        // Runs the work at once on the caller's thread; FML queues it for later.
        return CompletableFuture.runAsync(work, Runnable::run);
    }
}
