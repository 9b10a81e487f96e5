// Stand-in for Minecraft's SectionRenderDispatcher: only what this mod calls; the game itself is not served here.
package net.minecraft.client.renderer.chunk;

import com.mojang.blaze3d.vertex.VertexBuffer;
import java.util.List;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;

/**
 * Every section here is uncompiled, empty for each layer, with a fixed box at the origin.
 */
public class SectionRenderDispatcher {
    public static class CompiledSection {
        public static final CompiledSection UNCOMPILED = new CompiledSection();

        public boolean isEmpty(RenderType renderType) { return true; }

        public List<BlockEntity> getRenderableBlockEntities() { return List.of(); }
    }

    public class RenderSection {
        private final AABB bb = new AABB(0.0, 0.0, 0.0, 16.0, 16.0, 16.0);

        public AABB getBoundingBox() { return bb; }

        public CompiledSection getCompiled() { return CompiledSection.UNCOMPILED; }

        public VertexBuffer getBuffer(RenderType renderType) { return new VertexBuffer(VertexBuffer.Usage.STATIC); }
    }
}
