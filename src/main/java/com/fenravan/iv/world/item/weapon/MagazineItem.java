/*
 * A magazine item tied to one GunType that stacks to 16. Its tooltip names the weapon and lists
 * the type's ammo string and magazine size. Its client extension hands rendering to
 * MagazineItemRenderer and passes along the gun type.
 */
package com.fenravan.iv.world.item.weapon;

import com.fenravan.iv.client.renderer.weapon.MagazineItemRenderer;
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
 * Magazin-Item für eine Waffe
 */
public class MagazineItem extends Item {
    /**
     * Fixed at construction. It drives the tooltip text and is passed to the renderer.
     */
    private final GunType gunType;

    public MagazineItem(Properties properties, GunType gunType) {
        // Forces a stack size of 16, whatever the passed properties set.
        super(properties.stacksTo(16));
        this.gunType = gunType;
    }

    public GunType getGunType() {
        return gunType;
    }

    /**
     * Returns the gun type's ammo string, for example "spark" for a PISTOL magazine.
     */
    public String getAmmoType() {
        return gunType.ammoType;
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context,
                               List<Component> tooltipComponents,
                               TooltipFlag tooltipFlag) {
        super.appendHoverText(stack, context, tooltipComponents, tooltipFlag);
        // This switch expression covers every GunType constant, so adding a constant without a
        // case here stops compilation. The names are fixed English text, not translation keys.
        String weaponName = switch (gunType) {
            case BLAZE_CROSSBOW -> "Blaze Crossbow";
            case PISTOL -> "Pistol";
            case SHOTGUN -> "Shotgun";
            case RIFLE -> "Rifle";
            case STAR_THROWER -> "Star Thrower";
        };
        // Section-sign codes color each label gray and each value green, yellow or aqua. For
        // example, a RIFLE magazine shows "Rifle", "shaft" and "5 Schuss".
        tooltipComponents.add(Component.literal("\u00a77Magazin: \u00a7a" + weaponName));
        tooltipComponents.add(Component.literal("\u00a77Kaliber: \u00a7e" + gunType.ammoType));
        tooltipComponents.add(Component.literal("\u00a77Kapazit\u00e4t: \u00a7b" + gunType.magSize + " Schuss"));
    }

    /**
     * Registers a client item extension whose custom renderer builds a new
     * BlockEntityWithoutLevelRenderer on each call. Its renderByItem does no drawing of its own
     * and calls the shared MagazineItemRenderer instance with this item's gun type.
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
                        MagazineItemRenderer renderer = MagazineItemRenderer.getInstance();
                        renderer.renderMagazine(stack, displayContext, poseStack, buffer, packedLight, packedOverlay, gunType);
                    }
                };
            }
        });
    }
}
