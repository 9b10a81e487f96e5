/*
 * Defines a leather helmet that players can wear, plus a client-side item renderer that draws it
 * with a separate static mask model instead of a flat item sprite. isWearingMask checks the head
 * slot for an instance of this class. The renderer adjusts the pose for each display context and
 * then hands the drawing to RobberMaskLayer.renderStatic, with all transforms kept inside one
 * push/pop pair.
 */
package com.fenravan.iv.world.item;

import com.fenravan.iv.client.render.RobberMaskLayer;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterials;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;

/**
 * Räubermaske: ein Helm aus Leder, der mit einem eigenen Modell gerendert wird.
 */
public class RobberMaskItem extends ArmorItem {

    public RobberMaskItem(Properties properties) {
        // Takes leather's armor material values and the helmet type, so the item goes into the
        // head equipment slot.
        super(ArmorMaterials.LEATHER, Type.HELMET, properties);
    }

    /**
     * Prüft ob der Spieler die Räubermaske trägt.
     */
    public static boolean isWearingMask(LivingEntity entity) {
        ItemStack helmet = entity.getItemBySlot(EquipmentSlot.HEAD);
        // Uses instanceof, so subclasses of this item also count as a mask; the isEmpty test
        // covers an empty head slot.
        return !helmet.isEmpty() && helmet.getItem() instanceof RobberMaskItem;
    }

    /**
     * Registriert einen Custom Renderer für die Item-Anzeige (Hand, Boden, GUI etc.)
     */
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        consumer.accept(new IClientItemExtensions() {
            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                // A new renderer object is built each time getCustomRenderer is called, bound to
                // the client's current block entity dispatcher and entity models.
                return new BlockEntityWithoutLevelRenderer(
                    Minecraft.getInstance().getBlockEntityRenderDispatcher(),
                    Minecraft.getInstance().getEntityModels()
                ) {
                    @Override
                    public void renderByItem(ItemStack stack, ItemDisplayContext displayContext, 
                                           PoseStack poseStack, 
                                           MultiBufferSource buffer, 
                                           int packedLight, int packedOverlay) {
                        // Every case below changes the shared pose stack, so the push here and the
                        // pop at the end keep those transforms from leaking into whatever is drawn
                        // next.
                        poseStack.pushPose();
                        
                        // Position je nach Display Context anpassen
                        switch (displayContext) {
                            // Each branch first moves to the centre of the one-block item space,
                            // with x and z at 0.5, and then sets the height, size and facing for
                            // that context.
                            case GUI -> {
                                // Im Inventar - größer und zentriert
                                poseStack.translate(0.5, 0.85, 0.5);
                                poseStack.scale(1.8f, 1.8f, 1.8f);
                                
                                // Stirn zeigt direkt auf einen
                                poseStack.mulPose(Axis.XP.rotationDegrees(15f));
                                // The 225 degree yaw turns the model diagonally on top of the 15
                                // degree pitch applied just before it; rotations compose in the
                                // order they are multiplied, so swapping these two lines changes
                                // the view.
                                poseStack.mulPose(Axis.YP.rotationDegrees(225));
                            }
                            case FIXED -> {
                                // In Item Frames - zentriert
                                poseStack.translate(0.5, 0.7, 0.5);
                                poseStack.scale(1.5f, 1.5f, 1.5f);
                                poseStack.mulPose(Axis.YP.rotationDegrees(180));
                            }
                            case GROUND -> {
                                // Auf dem Boden liegend - größer
                                poseStack.translate(0.5, 0.6, 0.5);
                                poseStack.scale(1.2f, 1.2f, 1.2f);
                            }
                            case FIRST_PERSON_RIGHT_HAND, FIRST_PERSON_LEFT_HAND -> {
                                // In der Hand - First Person (wie normales Item)
                                poseStack.translate(0.5, 0.7, 0.5);
                                poseStack.scale(1.0f, 1.0f, 1.0f);
                                poseStack.mulPose(Axis.YP.rotationDegrees(180));
                            }
                            case THIRD_PERSON_RIGHT_HAND, THIRD_PERSON_LEFT_HAND -> {
                                // In der Hand - Third Person (wie normales Item)
                                poseStack.translate(0.5, 0.7, 0.5);
                                poseStack.scale(1.0f, 1.0f, 1.0f);
                            }
                            // Covers every remaining display context, such as the head slot and
                            // NONE, with a slightly enlarged 1.2 scale.
                            default -> {
                                // Standard für alle anderen Fälle (HEAD, etc.)
                                poseStack.translate(0.5, 0.7, 0.5);
                                poseStack.scale(1.2f, 1.2f, 1.2f);
                            }
                        }

                        // Rendere die Maske mit dem statischen Modell
                        RobberMaskLayer.renderStatic(poseStack, buffer, packedLight, packedOverlay);
                        
                        poseStack.popPose();
                    }
                };
            }
        });
    }
}
