// Stand-in for NeoForge's ModelData: only what this mod calls; the game itself is not served here.
package net.neoforged.neoforge.client.model.data;

public final class ModelData {
    public static final ModelData EMPTY = new ModelData();

    private ModelData() {
    }
}
