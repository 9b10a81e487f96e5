// Stand-in for NeoForge's BlockModelProvider: only what this mod calls; the game itself is not served here.
package net.neoforged.neoforge.client.model.generators;

public class BlockModelProvider {
    public BlockModelBuilder getBuilder(String path) {
        // Fresh builder on every call; NeoForge reuses one per path.
        return new BlockModelBuilder();
    }
}
