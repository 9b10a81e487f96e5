// Stand-in for NeoForge's Capabilities: only what this mod calls; the game itself is not served here.
package net.neoforged.neoforge.capabilities;

import net.minecraft.core.Direction;
import net.minecraft.world.Container;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.wrapper.InvWrapper;

public final class Capabilities {
    private Capabilities() {
    }

    /**
     * Side is ignored; NeoForge wraps sided containers per face.
     */
    public static final class ItemHandler {
        /** The game's own containers (chests, barrels, ...) expose their slots. */
        public static final BlockCapability<IItemHandler, Direction> BLOCK = new BlockCapability<>(
                (be, side) -> be instanceof Container container ? new InvWrapper(container) : null);
    }

    public static final class FluidHandler {
        public static final BlockCapability<IFluidHandler, Direction> BLOCK = new BlockCapability<>((be, side) -> null);
    }
}
