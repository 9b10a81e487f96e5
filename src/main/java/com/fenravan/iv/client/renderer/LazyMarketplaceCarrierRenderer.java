/*
 * Defers building a carrier's real entity renderer until the first frame that draws it or asks for
 * its texture, then forwards every render and texture call to that delegate. The delegate is found
 * by class name through reflection with this class's loader, so the real renderer is not
 * referenced by this class. If loading fails the error is logged once and the carrier draws
 * nothing and reports the block atlas as its texture.
 */
package com.fenravan.iv.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.inventory.InventoryMenu;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stands in for a marketplace carrier's renderer and loads the real one by class name on the
 * first frame that draws the carrier. A renderer that fails to load is logged once and the
 * carrier is then drawn as nothing, so one broken carrier cannot stop the client.
 */
public class LazyMarketplaceCarrierRenderer<T extends Entity> extends EntityRenderer<T> {
    private static final Logger LOGGER = LoggerFactory.getLogger(LazyMarketplaceCarrierRenderer.class);

    private final EntityRendererProvider.Context context;
    private final String carrierId;
    private final String rendererClassName;
    /**
     * Null until the first successful load; together with failed it gives three states: untried,
     * loaded, and given up.
     */
    private EntityRenderer<T> delegate;
    /**
     * Set once and never cleared, so a class that cannot be loaded is tried and logged only once
     * instead of on every frame.
     */
    private boolean failed;

    public LazyMarketplaceCarrierRenderer(EntityRendererProvider.Context context, String carrierId, String rendererClassName) {
        super(context);
        this.context = context;
        this.carrierId = carrierId;
        this.rendererClassName = rendererClassName;
    }

    @SuppressWarnings("unchecked")
    private EntityRenderer<T> delegate() {
        if (delegate == null && !failed) {
            try {
                // Initializing the class here runs its static initializers now, so an error in
                // them surfaces as an ExceptionInInitializerError, a LinkageError, and is caught
                // below.
                Class<?> type = Class.forName(rendererClassName, true, LazyMarketplaceCarrierRenderer.class.getClassLoader());
                // The class needs a public constructor taking exactly an
                // EntityRendererProvider.Context; the cast to EntityRenderer<T> is unchecked, so a
                // renderer for another entity type is not rejected here.
                delegate = (EntityRenderer<T>) type.getConstructor(EntityRendererProvider.Context.class).newInstance(context);
            } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
                failed = true;
                LOGGER.error("[CarrierRenderer] {} renderer {} could not be loaded; the carrier stays invisible",
                        carrierId, rendererClassName, e);
            }
        }
        return delegate;
    }

    @Override
    public void render(T entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        EntityRenderer<T> renderer = delegate();
        // While there is no delegate nothing is drawn, and the base class render is not called
        // either.
        if (renderer != null) renderer.render(entity, entityYaw, partialTick, poseStack, buffer, packedLight);
    }

    @Override
    public ResourceLocation getTextureLocation(T entity) {
        EntityRenderer<T> renderer = delegate();
        // Falls back to the block atlas when no delegate could be loaded, so a texture location is
        // still returned.
        return renderer != null ? renderer.getTextureLocation(entity) : InventoryMenu.BLOCK_ATLAS;
    }
}
