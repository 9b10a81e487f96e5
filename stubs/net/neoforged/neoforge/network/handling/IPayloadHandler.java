// Stand-in for NeoForge's IPayloadHandler: only what this mod calls; the game itself is not served here.
package net.neoforged.neoforge.network.handling;

@FunctionalInterface
public interface IPayloadHandler<T> {
    void handle(T payload, IPayloadContext context);
}
