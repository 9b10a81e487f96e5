// Stand-in for NeoForge's RegisterTicketControllersEvent: only what this mod calls; the game itself is not served here.
package net.neoforged.neoforge.common.world.chunk;

import java.util.function.Consumer;

import net.neoforged.bus.api.Event;

public class RegisterTicketControllersEvent extends Event {
    private final Consumer<TicketController> registrar;

    public RegisterTicketControllersEvent(Consumer<TicketController> registrar) {
        this.registrar = registrar;
    }

    public void register(TicketController controller) {
        registrar.accept(controller);
    }
}
