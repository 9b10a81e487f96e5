// Stand-in for NeoForge's BlockStateProvider: only what this mod calls; the game itself is not served here.
package net.neoforged.neoforge.client.model.generators;

import net.minecraft.data.DataProvider;
import net.minecraft.data.PackOutput;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.common.data.ExistingFileHelper;

public abstract class BlockStateProvider implements DataProvider {
    private final String modid;
    private final BlockModelProvider models = new BlockModelProvider();

    public BlockStateProvider(PackOutput output, String modid, ExistingFileHelper exFileHelper) {
        this.modid = modid;
    }

    protected abstract void registerStatesAndModels();

    public BlockModelProvider models() {
        return models;
    }

    public ResourceLocation modLoc(String name) {
        return ResourceLocation.fromNamespaceAndPath(modid, name);
    }

    public ResourceLocation mcLoc(String name) {
        return ResourceLocation.withDefaultNamespace(name);
    }

    /**
     * This stub's body is empty, so no blockstate or model is recorded; NeoForge's simpleBlock
     * generates both for the block.
     */
    public void simpleBlock(Block block) {
    }

    public void simpleBlock(Block block, BlockModelBuilder model) {
    }

    @Override
    public String getName() {
        return "Block States: " + modid;
    }
}
