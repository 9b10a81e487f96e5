/*
 * Draws the currency check item as a thin paper slab with a gold frame and printed text, for every
 * item display context. renderByItem hands off to renderCheck, which positions and scales the pose
 * for the context and builds boxes from block-atlas sprites through renderTexturedBox and
 * addVertex. It then draws either the filled text or the placeholder text, depending on the
 * stack's check data. A single shared instance is reached through getInstance, and every draw step
 * wraps its transforms in matched pushPose/popPose pairs so that the caller's pose stack comes
 * back unchanged.
 */
package com.fenravan.iv.client.renderer;

import com.fenravan.iv.globalmarket.v39.OnlineSafeCurrencyV39;
import com.fenravan.iv.world.item.CurrencyCheckItem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;

/**
 * Renders Currency Checks as 3D blocks - like real-world paper checks.
 * 
 * Features:
 * - Paper-like texture with amount text
 * - Signature area
 * - GUI, held-in-hand, and dropped item rendering
 * - Unwritten checks show placeholder text
 */
public class CurrencyCheckRenderer extends BlockEntityWithoutLevelRenderer {
    

    /**
     * Returns the one lazily created renderer. The nested holder class is loaded only on the first
     * call, so the constructor's Minecraft.getInstance() lookups happen then rather than when this
     * class is loaded.
     */
    public static CurrencyCheckRenderer getInstance() {
        return Holder.INSTANCE;
    }
    
    /**
     * The JVM runs this class's static initializer once, thread-safely, on first access, so
     * INSTANCE is built exactly once without explicit locking.
     */
    private static final class Holder {
        private static final CurrencyCheckRenderer INSTANCE = new CurrencyCheckRenderer();
    }
    
    // Textures
    private static final ResourceLocation PAPER_TEXTURE = 
        ResourceLocation.withDefaultNamespace("block/white_concrete");
    /**
     * All three locations name vanilla block textures, so they resolve on the block atlas. That is
     * the same atlas bound by the entityCutout buffer in renderCheck, which keeps each sprite's
     * UVs valid for that buffer.
     */
    private static final ResourceLocation GOLD_BORDER = 
        ResourceLocation.withDefaultNamespace("block/gold_block");
    private static final ResourceLocation GREEN_ACCENT = 
        ResourceLocation.withDefaultNamespace("block/lime_concrete");
    
    /**
     * Requires the client to be initialised, because the render dispatcher and entity model set
     * are read from the running Minecraft instance.
     */
    public CurrencyCheckRenderer() {
        super(Minecraft.getInstance().getBlockEntityRenderDispatcher(), 
              Minecraft.getInstance().getEntityModels());
    }
    
    /**
     * Get sprite from cache.
     */
    private TextureAtlasSprite getSprite(ResourceLocation loc) {
        // Every box drawn by renderCheck fetches its sprite through here, once per render call for
        // each of the three textures.
        return SpriteCache.get(loc);
    }
    
    /**
     * The packed light is forwarded so the check is shaded like its surroundings. All geometry and
     * text come from renderCheck.
     */
    @Override
    public void renderByItem(ItemStack stack, ItemDisplayContext displayContext,
                              PoseStack poseStack, MultiBufferSource buffer, 
                              int packedLight, int packedOverlay) {
        
        renderCheck(stack, displayContext, poseStack, buffer, packedLight);
    }
    
    /**
     * Render the currency check - a paper-like block with text.
     */
    public void renderCheck(ItemStack stack, ItemDisplayContext displayContext,
                             PoseStack poseStack, MultiBufferSource buffer,
                             int packedLight) {
        
        // The outer push is popped at the very end, so the context transforms and scale below
        // never leak into the caller's pose.
        poseStack.pushPose();
        
        // Scale and position based on display context
        float scale;
        // Every branch assigns scale, which is why it can be declared without an initial value.
        // The translate moves the origin to the item's centre before any rotation is applied. For
        // example, in the GUI the check is 1.5 × 0.6 = 0.9 units wide.
        switch (displayContext) {
            case GUI -> {
                scale = 0.6f;
                poseStack.translate(0.5, 0.4, 0.5);
                poseStack.mulPose(Axis.XP.rotationDegrees(20));
                poseStack.mulPose(Axis.YP.rotationDegrees(45));
            }
            case FIXED -> {
                scale = 0.7f;
                poseStack.translate(0.5, 0.5, 0.5);
            }
            case GROUND -> {
                scale = 0.5f;
                poseStack.translate(0.5, 0.15, 0.5);
                // Turning −90° about X lays the slab flat, so a dropped check lies on the ground
                // instead of standing upright.
                poseStack.mulPose(Axis.XP.rotationDegrees(-90));
                poseStack.mulPose(Axis.ZP.rotationDegrees(180));
            }
            case FIRST_PERSON_RIGHT_HAND, FIRST_PERSON_LEFT_HAND -> {
                scale = 0.45f;
                // The left hand mirrors the right: the offset is 0.45 instead of 0.55, and the yaw
                // is +25° instead of −25°.
                poseStack.translate(displayContext == ItemDisplayContext.FIRST_PERSON_RIGHT_HAND 
                    ? 0.55 : 0.45, 0.45, 0.5);
                poseStack.mulPose(Axis.YP.rotationDegrees(displayContext == ItemDisplayContext.FIRST_PERSON_RIGHT_HAND 
                    ? -25 : 25));
                poseStack.mulPose(Axis.XP.rotationDegrees(5));
            }
            case THIRD_PERSON_RIGHT_HAND, THIRD_PERSON_LEFT_HAND -> {
                scale = 0.35f;
                poseStack.translate(0.5, 0.55, 0.5);
                poseStack.mulPose(Axis.XP.rotationDegrees(-15));
            }
            default -> {
                scale = 0.5f;
                poseStack.translate(0.5, 0.5, 0.5);
            }
        }
        
        // The scale is applied uniformly after positioning, so the check's dimensions, borders and
        // text all shrink together.
        poseStack.scale(scale, scale, scale);
        
        // Get texture sprites
        VertexConsumer vertexConsumer = buffer.getBuffer(RenderType.entityCutout(InventoryMenu.BLOCK_ATLAS));
        TextureAtlasSprite paperSprite = getSprite(PAPER_TEXTURE);
        TextureAtlasSprite goldSprite = getSprite(GOLD_BORDER);
        TextureAtlasSprite greenSprite = getSprite(GREEN_ACCENT);
        
        // Check dimensions
        float checkWidth = 1.5f;
        // These are in model units before scaling. The slab spans 0 to 1.5 in x, 0 to 0.8 in y and
        // 0 to 0.015 in z once shifted.
        float checkHeight = 0.8f;
        float checkThickness = 0.015f;
        
        // Center the check
        poseStack.pushPose();
        // Shifting by half the width and height puts the check's centre at the origin. The four
        // gold strips are 0.04 thick and lie just outside the paper: x from −0.04 to 1.54, and y
        // bands at −0.04 to 0 and 0.8 to 0.84, with side strips filling 0 to 0.8.
        poseStack.translate(-checkWidth / 2, -checkHeight / 2, 0);
        
        // Draw paper (main check body)
        renderTexturedBox(poseStack, vertexConsumer, 0, 0, 0, 
            checkWidth, checkHeight, checkThickness, paperSprite, packedLight);
        
        // Draw gold border (all 4 edges)
        float borderSize = 0.04f;
        float borderZ = checkThickness + 0.002f;
        
        // Top border
        renderTexturedBox(poseStack, vertexConsumer, -borderSize, -borderSize, 0, 
            checkWidth + borderSize * 2, borderSize, checkThickness, goldSprite, packedLight);
        // Bottom border
        renderTexturedBox(poseStack, vertexConsumer, -borderSize, checkHeight, 0, 
            checkWidth + borderSize * 2, borderSize, checkThickness, goldSprite, packedLight);
        // Left border
        renderTexturedBox(poseStack, vertexConsumer, -borderSize, 0, 0, 
            borderSize, checkHeight, checkThickness, goldSprite, packedLight);
        // Right border
        renderTexturedBox(poseStack, vertexConsumer, checkWidth, 0, 0, 
            borderSize, checkHeight, checkThickness, goldSprite, packedLight);
        
        // Signature line accent if filled
        boolean isFilled = CurrencyCheckItem.isFilled(stack);
        // The green accent spans x 0.08 to 0.38 and y 0.62 to 0.72. It starts at z 0.018, just in
        // front of the paper's front face at 0.015, so the two never share a depth.
        if (isFilled) {
            renderTexturedBox(poseStack, vertexConsumer, 0.08f, checkHeight - 0.18f, checkThickness + 0.003f,
                0.3f, 0.1f, 0.005f, greenSprite, packedLight);
        }
        
        // Popping here undoes the centring shift, so both text methods draw with the check's
        // centre as their origin.
        poseStack.popPose();
        
        // Render text on the check
        CompoundTag checkData = CurrencyCheckItem.getCheckData(stack);
        // A missing tag and an unset flag both fall through to the placeholder text.
        if (checkData != null && checkData.getBoolean("IsFilled")) {
            renderCheckText(poseStack, buffer, checkData, packedLight, displayContext, checkThickness);
        } else {
            renderBlankCheckText(poseStack, buffer, packedLight, displayContext, checkThickness);
        }
        
        poseStack.popPose();
    }
    
    // ========================================
    // TEXT RENDERING
    // ========================================
    
    /**
     * Render text on a filled check.
     */
    private void renderCheckText(PoseStack poseStack, MultiBufferSource buffer, 
                                  CompoundTag checkData, int packedLight,
                                  ItemDisplayContext displayContext, float checkThickness) {
        
        // Missing keys read back as the tag type's default values, so an incomplete tag still
        // renders without throwing.
        Font font = Minecraft.getInstance().font;
        
        // Extract check data
        String creatorName = checkData.getString("CreatorName");
        long amount = checkData.getLong("Amount");
        boolean isPublic = checkData.getBoolean("IsPublic");
        String recipientName = checkData.getString("RecipientName");
        
        // Format amount for display
        String formattedAmount = OnlineSafeCurrencyV39.format(amount);
        // For a public check the stored recipient name is ignored, and a fixed label is shown in
        // its own colour.
        String recipient = isPublic ? "PUBLIC" : recipientName;
        
        // Text rendering setup - position ON the front of the check
        poseStack.pushPose();
        // A z of 0.025 sits in front of both the paper face at 0.015 and the green accent, which
        // ends at 0.023, so the text is not hidden behind them.
        poseStack.translate(0, 0, checkThickness + 0.01f);
        
        // Scale text based on display context
        float textScale = 0.0055f;
        // The text shrinks slightly for the GUI (0.0045) and first person (0.005). The 0.0055
        // default covers every other context.
        if (displayContext == ItemDisplayContext.GUI) {
            textScale = 0.0045f;
        } else if (displayContext == ItemDisplayContext.FIRST_PERSON_RIGHT_HAND ||
                   displayContext == ItemDisplayContext.FIRST_PERSON_LEFT_HAND) {
            textScale = 0.005f;
        }
        // Negating y flips the font's downward-growing y axis to match the model's upward y. A
        // font y of −45 therefore lands 45 × 0.0055 ≈ 0.25 above the centre, inside the
        // half-height of 0.4.
        poseStack.scale(textScale, -textScale, textScale);
        
        // Colors
        int headerColor = 0xFF1A6F1A;  // Dark green header
        // Colours are ARGB with a full alpha byte. The text is drawn without shadow and with a
        // transparent background (the false and 0 arguments).
        int labelColor = 0xFF444444;   // Dark gray labels
        int valueColor = 0xFF000000;   // Black values
        int amountColor = 0xFF006600;  // Green amount
        int publicColor = 0xFF0066CC;  // Blue public
        
        // Header text
        font.drawInBatch("V-REALISM CHECK", -50, -45, headerColor, false,
            poseStack.last().pose(), buffer, net.minecraft.client.gui.Font.DisplayMode.NORMAL, 0, packedLight);
        
        // Line 1: Amount
        font.drawInBatch("Betrag:", -65, -25, labelColor, false,
            poseStack.last().pose(), buffer, net.minecraft.client.gui.Font.DisplayMode.NORMAL, 0, packedLight);
        // Values start at different x offsets (0, −30, −40) so each sits after its label, which
        // all start at x −65 (about 0.36 left of centre at the default scale).
        font.drawInBatch(formattedAmount, 0, -25, amountColor, false,
            poseStack.last().pose(), buffer, net.minecraft.client.gui.Font.DisplayMode.NORMAL, 0, packedLight);
        
        // Line 2: From
        font.drawInBatch("Von:", -65, -5, labelColor, false,
            poseStack.last().pose(), buffer, net.minecraft.client.gui.Font.DisplayMode.NORMAL, 0, packedLight);
        // Truncate creator name if needed
        String displayCreator = creatorName.length() > 14 ? creatorName.substring(0, 12) + ".." : creatorName;
        // A name longer than 14 characters keeps its first 12 plus "..". A 15-character name
        // therefore becomes 14 characters, and a 14-character name is shown unchanged.
        font.drawInBatch(displayCreator, -30, -5, valueColor, false,
            poseStack.last().pose(), buffer, net.minecraft.client.gui.Font.DisplayMode.NORMAL, 0, packedLight);
        
        // Line 3: To (or PUBLIC)
        font.drawInBatch("An:", -65, 15, labelColor, false,
            poseStack.last().pose(), buffer, net.minecraft.client.gui.Font.DisplayMode.NORMAL, 0, packedLight);
        String displayRecipient = recipient.length() > 14 ? recipient.substring(0, 12) + ".." : recipient;
        // The same truncation rule applies to the recipient, including the fixed public label,
        // which is short enough to pass through unchanged.
        int recipientColor = isPublic ? publicColor : valueColor;
        font.drawInBatch(displayRecipient, -40, 15, recipientColor, false,
            poseStack.last().pose(), buffer, net.minecraft.client.gui.Font.DisplayMode.NORMAL, 0, packedLight);
        
        // Signature line
        font.drawInBatch("____________________", -65, 35, 0xFF999999, false,
            poseStack.last().pose(), buffer, net.minecraft.client.gui.Font.DisplayMode.NORMAL, 0, packedLight);
        // Rows run from y −45 to 45 in font units, about 0.5 model units at the default scale,
        // which fits inside the 0.8 paper height.
        font.drawInBatch("Unterschrift", -30, 45, 0xFF888888, false,
            poseStack.last().pose(), buffer, net.minecraft.client.gui.Font.DisplayMode.NORMAL, 0, packedLight);
        
        // Restores the pose to the check's centre so renderCheck's final pop is balanced.
        poseStack.popPose();
    }
    
    /**
     * Render placeholder text on a blank/unfilled check.
     */
    private void renderBlankCheckText(PoseStack poseStack, MultiBufferSource buffer, 
                                       int packedLight, ItemDisplayContext displayContext,
                                       float checkThickness) {
        
        Font font = Minecraft.getInstance().font;
        
        // Uses the same z offset and y flip as the filled text so the placeholders sit on the
        // check's front face.
        poseStack.pushPose();
        poseStack.translate(0, 0, checkThickness + 0.01f);
        
        // Only the GUI context gets the smaller scale here; first-person views keep the 0.0055
        // default.
        float textScale = 0.0055f;
        if (displayContext == ItemDisplayContext.GUI) {
            textScale = 0.0045f;
        }
        poseStack.scale(textScale, -textScale, textScale);
        
        // Gray for placeholder
        int headerColor = 0xFF1A6F1A;
        int placeholderColor = 0xFF999999;
        int blankColor = 0xFFCC0000;
        
        // Placeholder rows sit at y −20, 0 and 20, and the red warning sits at 50, about 0.275
        // below centre at the default scale.
        font.drawInBatch("V-REALISM CHECK", -50, -45, headerColor, false,
            poseStack.last().pose(), buffer, net.minecraft.client.gui.Font.DisplayMode.NORMAL, 0, packedLight);
        
        // Placeholder lines
        font.drawInBatch("Betrag: _________", -65, -20, placeholderColor, false,
            poseStack.last().pose(), buffer, net.minecraft.client.gui.Font.DisplayMode.NORMAL, 0, packedLight);
        font.drawInBatch("Von: ____________", -65, 0, placeholderColor, false,
            poseStack.last().pose(), buffer, net.minecraft.client.gui.Font.DisplayMode.NORMAL, 0, packedLight);
        font.drawInBatch("An: _____________", -65, 20, placeholderColor, false,
            poseStack.last().pose(), buffer, net.minecraft.client.gui.Font.DisplayMode.NORMAL, 0, packedLight);
        
        // "LEERER CHECK" warning
        font.drawInBatch("[LEERER CHECK]", -45, 50, blankColor, false,
            poseStack.last().pose(), buffer, net.minecraft.client.gui.Font.DisplayMode.NORMAL, 0, packedLight);
        
        poseStack.popPose();
    }
    
    // ========================================
    // TEXTURED BOX RENDERING
    // ========================================
    
    /**
     * Render a textured box using proper UV mapping.
     */
    private void renderTexturedBox(PoseStack poseStack, VertexConsumer consumer,
                                    float x, float y, float z,
                                    float width, float height, float depth,
                                    TextureAtlasSprite sprite, int light) {
        
        // The current pose matrix moves every corner into the caller's space. The normals below
        // are given in local box space.
        Matrix4f matrix = poseStack.last().pose();
        
        // Every face maps the sprite's full UV range, so a thin strip squeezes the whole texture
        // onto its area.
        float u0 = sprite.getU0();
        float u1 = sprite.getU1();
        float v0 = sprite.getV0();
        float v1 = sprite.getV1();
        
        // The box runs from (x, y, z) to these far corners. A depth of 0.015 gives the paper's
        // front face at z 0.015 and its back face at z 0.
        float x2 = x + width;
        float y2 = y + height;
        float z2 = z + depth;
        
        // Front face (Z+)
        addVertex(consumer, matrix, x, y, z2, u0, v1, 0, 0, 1, light);
        // Each face gets four vertices with a matching axis-aligned unit normal, giving 24
        // vertices for the six faces in total. Lighting uses the normal, and the per-face order of
        // the corners sets which way each face points.
        addVertex(consumer, matrix, x2, y, z2, u1, v1, 0, 0, 1, light);
        addVertex(consumer, matrix, x2, y2, z2, u1, v0, 0, 0, 1, light);
        addVertex(consumer, matrix, x, y2, z2, u0, v0, 0, 0, 1, light);
        
        // Back face (Z-)
        addVertex(consumer, matrix, x2, y, z, u0, v1, 0, 0, -1, light);
        addVertex(consumer, matrix, x, y, z, u1, v1, 0, 0, -1, light);
        addVertex(consumer, matrix, x, y2, z, u1, v0, 0, 0, -1, light);
        addVertex(consumer, matrix, x2, y2, z, u0, v0, 0, 0, -1, light);
        
        // Top face (Y+)
        addVertex(consumer, matrix, x, y2, z, u0, v1, 0, 1, 0, light);
        addVertex(consumer, matrix, x, y2, z2, u0, v0, 0, 1, 0, light);
        addVertex(consumer, matrix, x2, y2, z2, u1, v0, 0, 1, 0, light);
        addVertex(consumer, matrix, x2, y2, z, u1, v1, 0, 1, 0, light);
        
        // Bottom face (Y-)
        addVertex(consumer, matrix, x, y, z2, u0, v0, 0, -1, 0, light);
        addVertex(consumer, matrix, x, y, z, u0, v1, 0, -1, 0, light);
        addVertex(consumer, matrix, x2, y, z, u1, v1, 0, -1, 0, light);
        addVertex(consumer, matrix, x2, y, z2, u1, v0, 0, -1, 0, light);
        
        // Right face (X+)
        addVertex(consumer, matrix, x2, y, z, u0, v1, 1, 0, 0, light);
        addVertex(consumer, matrix, x2, y, z2, u1, v1, 1, 0, 0, light);
        addVertex(consumer, matrix, x2, y2, z2, u1, v0, 1, 0, 0, light);
        addVertex(consumer, matrix, x2, y2, z, u0, v0, 1, 0, 0, light);
        
        // Left face (X-)
        addVertex(consumer, matrix, x, y, z2, u0, v1, -1, 0, 0, light);
        addVertex(consumer, matrix, x, y2, z2, u0, v0, -1, 0, 0, light);
        addVertex(consumer, matrix, x, y2, z, u1, v0, -1, 0, 0, light);
        addVertex(consumer, matrix, x, y, z, u1, v1, -1, 0, 0, light);
    }
    
    /**
     * Writes one complete vertex. Every attribute the entity format needs is set, so the quad
     * builder never receives a partial vertex.
     */
    private void addVertex(VertexConsumer consumer, Matrix4f matrix,
                            float x, float y, float z,
                            float u, float v,
                            float nx, float ny, float nz,
                            int light) {
        // An opaque white tint leaves the sprite's colours unchanged, and NO_OVERLAY disables the
        // damage and flash overlay used for entities.
        consumer.addVertex(matrix, x, y, z)
            .setColor(255, 255, 255, 255)
            .setUv(u, v)
            .setOverlay(OverlayTexture.NO_OVERLAY)
            .setLight(light)
            .setNormal(nx, ny, nz);
    }
}
