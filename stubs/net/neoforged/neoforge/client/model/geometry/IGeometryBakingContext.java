// Stand-in for NeoForge's IGeometryBakingContext: only what this mod calls; the game itself is not served here.
package net.neoforged.neoforge.client.model.geometry;

import net.minecraft.client.resources.model.Material;

public interface IGeometryBakingContext {
    boolean hasMaterial(String name);

    Material getMaterial(String name);

    boolean useBlockLight();
}
