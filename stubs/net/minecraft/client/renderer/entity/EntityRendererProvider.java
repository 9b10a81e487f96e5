// Stand-in for Minecraft's EntityRendererProvider: only what this mod calls; the game itself is not served here.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.world.entity.Entity;

@FunctionalInterface
public interface EntityRendererProvider<T extends Entity> {
    EntityRenderer<T> create(Context context);

    /**
     * Context pulls each service from the Minecraft instance, but makes its own ItemInHandRenderer
     * rather than using the game's.
     */
    class Context {
        private final Minecraft minecraft;
        private final ItemInHandRenderer itemInHandRenderer = new ItemInHandRenderer();

        public Context(Minecraft minecraft) {
            this.minecraft = minecraft;
        }

        public EntityRenderDispatcher getEntityRenderDispatcher() { return minecraft.getEntityRenderDispatcher(); }

        public ItemRenderer getItemRenderer() { return minecraft.getItemRenderer(); }

        public BlockRenderDispatcher getBlockRenderDispatcher() { return minecraft.getBlockRenderer(); }

        public ItemInHandRenderer getItemInHandRenderer() { return itemInHandRenderer; }

        public EntityModelSet getModelSet() { return minecraft.getEntityModels(); }

        public ModelPart bakeLayer(ModelLayerLocation layer) { return getModelSet().bakeLayer(layer); }

        public Font getFont() { return minecraft.font; }
    }
}
