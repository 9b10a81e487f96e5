/*
 * Single-stack gun item bound to one GunType. Its fixed stats (magazine size, calibre and damage)
 * come from that type. The per-stack values shown in the tooltip, namely the ammo count, whether a
 * scope is fitted and the zoom level, are read from the stack through GunDataHelper. Rendering is
 * handed to the GunItemBEWLR singleton together with the gun type, so one renderer serves every
 * gun.
 */
package com.fenravan.iv.world.item.weapon;

import com.fenravan.iv.client.renderer.weapon.GunItemBEWLR;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;

/**
 * Schusswaffe. Firing, reloading and zoom are driven by the gun packets; the ammo, scope and zoom
 * state lives in the stack (see GunDataHelper).
 */
public class GunItem extends Item {
    /**
     * Shared by every stack of this item. Per-stack values such as ammo are not kept here.
     */
    private final GunType gunType;

    public GunItem(Properties properties, GunType gunType) {
        // Capped at one per stack, so the ammo and scope values read from a stack describe exactly
        // one gun.
        super(properties.stacksTo(1));
        this.gunType = gunType;
    }

    public GunType getGunType() {
        return gunType;
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context,
                               List<Component> tooltipComponents,
                               TooltipFlag tooltipFlag) {
        super.appendHoverText(stack, context, tooltipComponents, tooltipFlag);
        // Shows the loaded count against capacity. For example, 7 rounds in a type with magSize 30
        // reads "Munition: 7/30" once the colour codes are stripped.
        tooltipComponents.add(Component.literal("\u00a77Munition: \u00a7a" + GunDataHelper.getAmmoCount(stack) + "\u00a77/" + gunType.magSize));
        tooltipComponents.add(Component.literal("\u00a77Kaliber: \u00a7e" + gunType.ammoType));
        tooltipComponents.add(Component.literal("\u00a77Schaden: \u00a7c" + gunType.damage));
        // The zoom line appears only when a scope is fitted, so an unscoped gun shows three lines.
        if (GunDataHelper.hasScope(stack)) {
            tooltipComponents.add(Component.literal("\u00a77Zielfernrohr: \u00a7b" + GunDataHelper.getZoomLevel(stack) + "x"));
        }
    }

    /**
     * Every render is handed to the shared GunItemBEWLR together with this gun's type.
     */
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        consumer.accept(new IClientItemExtensions() {
            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                return new BlockEntityWithoutLevelRenderer(
                    Minecraft.getInstance().getBlockEntityRenderDispatcher(),
                    Minecraft.getInstance().getEntityModels()) {
                    @Override
                    public void renderByItem(ItemStack stack, ItemDisplayContext displayContext,
                                            PoseStack poseStack,
                                            MultiBufferSource buffer,
                                            int packedLight, int packedOverlay) {
                        // A fresh wrapper is returned on each getCustomRenderer call. All drawing
                        // is done by the singleton, which receives this item's gunType along with
                        // the usual render arguments.
                        GunItemBEWLR.getInstance().renderGun(stack, displayContext, poseStack, buffer, packedLight, packedOverlay, gunType);
                    }
                };
            }
        });
    }
}
