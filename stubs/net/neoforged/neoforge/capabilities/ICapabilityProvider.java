// Stand-in for NeoForge's ICapabilityProvider: only what this mod calls; the game itself is not served here.
package net.neoforged.neoforge.capabilities;

@FunctionalInterface
public interface ICapabilityProvider<O, C, T> {
    T getCapability(O object, C context);
}
