package com.fenravan.iv.client.renderer;

import com.fenravan.iv.world.entity.SeatEntity;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;

/**
 * The seat is an invisible anchor that a sitting entity rides; only the seated entity is drawn,
 * so this renderer adds nothing to what every entity renderer draws.
 */
public class SeatEntityRenderer extends EntityRenderer<SeatEntity> {
    public SeatEntityRenderer(EntityRendererProvider.Context context) {
        super(context);
        // No shadow, so the invisible seat leaves no mark under its rider.
        this.shadowRadius = 0.0F;
    }

    @Override
    public ResourceLocation getTextureLocation(SeatEntity entity) {
        // This texture only satisfies the abstract method; this renderer never draws anything with
        // it.
        return InventoryMenu.BLOCK_ATLAS;
    }
}
