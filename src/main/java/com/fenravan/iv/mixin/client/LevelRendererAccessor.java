/*
 * Exposes the level renderer's private view area and section render dispatcher fields as getters,
 * reached by casting a LevelRenderer to this interface.
 */
package com.fenravan.iv.mixin.client;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.ViewArea;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(LevelRenderer.class)
public interface LevelRendererAccessor {

    @Accessor("viewArea")
    ViewArea intelligentvillagers$getViewArea();

    @Accessor("sectionRenderDispatcher")
    SectionRenderDispatcher intelligentvillagers$getSectionRenderDispatcher();
}
