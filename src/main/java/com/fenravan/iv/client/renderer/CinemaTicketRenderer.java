/*
 * Draws a cinema ticket item as 3D geometry with text on it, in place of a flat item model.
 * renderByItem passes straight to renderTicket. That method places and scales the pose for the
 * display context and builds the ticket from textured boxes: a paper body, four gold border strips
 * and, on valid tickets only, a red stripe. It then calls renderTicketText to write labels taken
 * from the stack's ticket data. Whether the ticket is valid, as CinemaTicketItem reports it, picks
 * both the paper sprite and the text layout. Every pushPose is matched by a popPose, so the
 * caller's pose stack comes back unchanged.
 */
package com.fenravan.iv.client.renderer;

import com.fenravan.iv.world.item.CinemaTicketItem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.text.SimpleDateFormat;
import java.util.Date;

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

public class CinemaTicketRenderer extends BlockEntityWithoutLevelRenderer {

    // Singleton holder
    private static final class Holder {
        /**
         * Holder is loaded only when getInstance first touches it, so the renderer is built
         * lazily. Its constructor reads the running client's block entity dispatcher and entity
         * models.
         */
        private static final CinemaTicketRenderer INSTANCE = new CinemaTicketRenderer();
    }

    public static CinemaTicketRenderer getInstance() {
        return Holder.INSTANCE;
    }

    // Solid color textures from block atlas
    private static final ResourceLocation PAPER_TEXTURE = ResourceLocation.withDefaultNamespace("block/white_concrete");
    /**
     * These are looked up as block textures because every box is drawn with a render type bound to
     * the block atlas.
     */
    private static final ResourceLocation GOLD_BORDER = ResourceLocation.withDefaultNamespace("block/gold_block");
    private static final ResourceLocation RED_ACCENT = ResourceLocation.withDefaultNamespace("block/red_wool");
    private static final ResourceLocation INVALID_OVERLAY = ResourceLocation.withDefaultNamespace("block/gray_concrete");

    /**
     * The pattern gives a two-digit day, month and year joined by dots, formatted in the JVM's
     * default time zone.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd.MM.yy");

    public CinemaTicketRenderer() {
        super(Minecraft.getInstance().getBlockEntityRenderDispatcher(), Minecraft.getInstance().getEntityModels());
    }

    /**
     * The sprite is fetched through SpriteCache each time a ticket is rendered.
     */
    private TextureAtlasSprite getSprite(ResourceLocation location) {
        return SpriteCache.get(location);
    }

    @Override
    public void renderByItem(ItemStack stack, ItemDisplayContext displayContext, PoseStack poseStack,
                             MultiBufferSource buffer, int packedLight, int packedOverlay) {
        // packedOverlay is not passed on; addVertex always writes NO_OVERLAY.
        renderTicket(stack, displayContext, poseStack, buffer, packedLight);
    }

    public void renderTicket(ItemStack stack, ItemDisplayContext displayContext, PoseStack poseStack,
                             MultiBufferSource buffer, int packedLight) {
        // This push is undone by the pop at the end of renderTicket, after the text is drawn as
        // well.
        poseStack.pushPose();

        // Position and uniform scale based on display context
        float scale;
        // The translation moves the ticket toward the middle of the item's unit box before
        // scaling. For example, in GUI the pose is moved to (0.5, 0.35, 0.5), tilted 15° about X
        // and turned 45° about Y. The scale of 0.55 then makes the 1.4-wide ticket 0.77 units
        // across.
        switch (displayContext) {
            case GUI -> {
                scale = 0.55f;
                poseStack.translate(0.5, 0.35, 0.5);
                poseStack.mulPose(Axis.XP.rotationDegrees(15f));
                poseStack.mulPose(Axis.YP.rotationDegrees(45f));
            }
            case FIXED -> {
                scale = 0.65f;
                poseStack.translate(0.5, 0.5, 0.5);
            }
            case GROUND -> {
                scale = 0.45f;
                poseStack.translate(0.5, 0.1, 0.5);
                poseStack.mulPose(Axis.XP.rotationDegrees(-90f));
                poseStack.mulPose(Axis.ZP.rotationDegrees(180f));
            }
            case FIRST_PERSON_RIGHT_HAND -> {
                scale = 0.40f;
                poseStack.translate(0.6, 0.5, 0.5);
                poseStack.mulPose(Axis.YP.rotationDegrees(-30f));
                poseStack.mulPose(Axis.XP.rotationDegrees(10f));
            }
            case FIRST_PERSON_LEFT_HAND -> {
                scale = 0.40f;
                poseStack.translate(0.4, 0.5, 0.5);
                poseStack.mulPose(Axis.YP.rotationDegrees(30f));
                poseStack.mulPose(Axis.XP.rotationDegrees(10f));
            }
            case THIRD_PERSON_RIGHT_HAND, THIRD_PERSON_LEFT_HAND -> {
                scale = 0.30f;
                poseStack.translate(0.5, 0.6, 0.5);
                poseStack.mulPose(Axis.XP.rotationDegrees(-20f));
            }
            // This covers the remaining contexts, such as HEAD and NONE.
            default -> {
                scale = 0.45f;
                poseStack.translate(0.5, 0.5, 0.5);
            }
        }
        // The scale is uniform, so applying it after the rotations changes size only, not shape.
        poseStack.scale(scale, scale, scale);

        // All boxes share this one consumer. Each face therefore needs sprite UVs from the block
        // atlas.
        VertexConsumer consumer = buffer.getBuffer(RenderType.entityCutout(InventoryMenu.BLOCK_ATLAS));
        boolean isValid = CinemaTicketItem.isValidTicket(stack);
        // tag may be null; renderTicketText checks for that before reading keys.
        CompoundTag tag = CinemaTicketItem.getTicketData(stack);

        // Get sprites
        TextureAtlasSprite paperSprite = getSprite(isValid ? PAPER_TEXTURE : INVALID_OVERLAY);
        TextureAtlasSprite goldSprite = getSprite(GOLD_BORDER);
        TextureAtlasSprite redSprite = getSprite(RED_ACCENT);

        // Ticket dimensions (wider aspect ratio)
        float ticketWidth = 1.4f;
        float ticketHeight = 0.9f;
        float ticketThickness = 0.012f;

        // Center the ticket
        poseStack.pushPose();
        // Shifting by half the size puts the ticket's center at the origin, so the body spans x
        // -0.7 to 0.7 and y -0.45 to 0.45. The borders are 0.035 thick and sit outside the body,
        // so the frame reaches 1.47 by 0.97.
        poseStack.translate(-ticketWidth / 2, -ticketHeight / 2, 0);

        // Main ticket body with paper texture
        renderTexturedBox(poseStack, consumer, 0, 0, 0,
            ticketWidth, ticketHeight, ticketThickness, paperSprite, packedLight);

        // Gold border frame
        float borderSize = 0.035f;
        // Top border
        renderTexturedBox(poseStack, consumer, -borderSize, ticketHeight, 0,
            ticketWidth + borderSize * 2, borderSize, ticketThickness, goldSprite, packedLight);
        // Bottom border
        renderTexturedBox(poseStack, consumer, -borderSize, -borderSize, 0,
            ticketWidth + borderSize * 2, borderSize, ticketThickness, goldSprite, packedLight);
        // Left border
        renderTexturedBox(poseStack, consumer, -borderSize, 0, 0,
            borderSize, ticketHeight, ticketThickness, goldSprite, packedLight);
        // Right border
        renderTexturedBox(poseStack, consumer, ticketWidth, 0, 0,
            borderSize, ticketHeight, ticketThickness, goldSprite, packedLight);

        // Top colored stripe
        if (isValid) {
            // The stripe spans z 0.014 to 0.018, just in front of the body's front face at 0.012.
            // It covers y 0.72 to 0.84 and x 0.05 to 1.35, in the ticket's corner-origin frame.
            renderTexturedBox(poseStack, consumer, 0.05f, ticketHeight - 0.18f, ticketThickness + 0.002f,
                ticketWidth - 0.1f, 0.12f, 0.004f, redSprite, packedLight);
        }

        // The text is drawn after this pop, so its coordinates are measured from the ticket's
        // center, not its corner.
        poseStack.popPose();

        // Render text elements
        renderTicketText(poseStack, buffer, stack, tag, packedLight, displayContext, ticketThickness, isValid);

        poseStack.popPose();
    }

    private void renderTicketText(PoseStack poseStack, MultiBufferSource buffer, ItemStack stack,
                                  CompoundTag tag, int packedLight, ItemDisplayContext displayContext, float ticketThickness, boolean isValid) {
        Font font = Minecraft.getInstance().font;
        poseStack.pushPose();

        // Place text slightly in front of the ticket surface
        poseStack.translate(0, 0, ticketThickness + 0.008f);

        // Scale for text based on context
        float textScale;
        switch (displayContext) {
            case GUI -> textScale = 0.004f;
            case FIRST_PERSON_RIGHT_HAND, FIRST_PERSON_LEFT_HAND -> textScale = 0.0045f;
            default -> textScale = 0.005f;
        }
        // Font coordinates grow downward, so the Y scale is negated to keep text upright. At 0.005
        // the body's half-width of 0.7 equals 140 font units, so an x of -60 falls well inside. In
        // GUI the scale is 0.004, where the same half-width is 175 units.
        poseStack.scale(textScale, -textScale, textScale);

        // Text colors
        int headerColor = 0xFFFFFFFF;     // White
        int labelColor = 0xFF555555;      // Dark gray
        int valueColor = 0xFF000000;      // Black
        int cinemaColor = 0xFF8B0000;     // Dark red
        int invalidColor = 0xFFAA0000;    // Red

        // The early return must pop first, or the pose stack would stay one level deep.
        if (!isValid) {
            // Invalid ticket display
            font.drawInBatch("EINGELÖST", -35, -10, invalidColor, false, poseStack.last().pose(), buffer, Font.DisplayMode.NORMAL, 0, packedLight);
            font.drawInBatch("Diese Karte wurde", -55, 10, labelColor, false, poseStack.last().pose(), buffer, Font.DisplayMode.NORMAL, 0, packedLight);
            font.drawInBatch("bereits verwendet", -52, 25, labelColor, false, poseStack.last().pose(), buffer, Font.DisplayMode.NORMAL, 0, packedLight);
            poseStack.popPose();
            return;
        }

        // Valid ticket - render all info
        // Header
        font.drawInBatch("KINOKARTE", -38, -55, headerColor, false, poseStack.last().pose(), buffer, Font.DisplayMode.NORMAL, 0, packedLight);

        // Use NBT data if available, otherwise show a standard ticket
        if (tag != null && tag.contains("OwnerName")) {
            // Cinema name
            String cinemaName = tag.getString("CinemaName");
            if (!cinemaName.isEmpty()) {
                // Truncate if too long
                String displayCinema = cinemaName.length() > 18 ? cinemaName.substring(0, 16) + ".." : cinemaName;
                int cinemaWidth = font.width(displayCinema);
                // Integer halving of the measured width centers the name on x = 0. An odd width
                // sits half a unit to the left.
                font.drawInBatch(displayCinema, -cinemaWidth / 2, -35, cinemaColor, false, poseStack.last().pose(), buffer, Font.DisplayMode.NORMAL, 0, packedLight);
            }

            // Owner
            String ownerName = tag.getString("OwnerName");
            if (!ownerName.isEmpty()) {
                font.drawInBatch("Für:", -60, -15, labelColor, false, poseStack.last().pose(), buffer, Font.DisplayMode.NORMAL, 0, packedLight);
                // The same cut rule, at 12 characters: a 13-character name becomes its first 10
                // characters plus "..".
                String displayOwner = ownerName.length() > 12 ? ownerName.substring(0, 10) + ".." : ownerName;
                font.drawInBatch(displayOwner, -25, -15, valueColor, false, poseStack.last().pose(), buffer, Font.DisplayMode.NORMAL, 0, packedLight);
            }

            // Seat
            String seatNumber = tag.getString("SeatNumber");
            if (!seatNumber.isEmpty()) {
                font.drawInBatch("Platz:", -60, 5, labelColor, false, poseStack.last().pose(), buffer, Font.DisplayMode.NORMAL, 0, packedLight);
                // The seat value is drawn without truncation.
                font.drawInBatch(seatNumber, -15, 5, valueColor, false, poseStack.last().pose(), buffer, Font.DisplayMode.NORMAL, 0, packedLight);
            }

            // Date
            long purchaseTime = tag.getLong("PurchaseTime");
            // The value is treated as milliseconds since the epoch. Zero, which a missing key also
            // gives, and negative values draw no date.
            if (purchaseTime > 0) {
                String dateStr = DATE_FORMAT.format(new Date(purchaseTime));
                font.drawInBatch(dateStr, -60, 25, labelColor, false, poseStack.last().pose(), buffer, Font.DisplayMode.NORMAL, 0, packedLight);
            }

            // Decorative separator
            font.drawInBatch("- - - - - - - - - - - -", -60, 40, 0xFFAAAAAA, false, poseStack.last().pose(), buffer, Font.DisplayMode.NORMAL, 0, packedLight);
            font.drawInBatch("Einlass", -25, 52, 0xFF888888, false, poseStack.last().pose(), buffer, Font.DisplayMode.NORMAL, 0, packedLight);
        } else {
            // Fallback display
            font.drawInBatch("Standard-Ticket", -50, -15, labelColor, false, poseStack.last().pose(), buffer, Font.DisplayMode.NORMAL, 0, packedLight);
            font.drawInBatch("Einmaliger Einlass", -60, 10, labelColor, false, poseStack.last().pose(), buffer, Font.DisplayMode.NORMAL, 0, packedLight);
        }

        poseStack.popPose();
    }

    /**
     * Emits a box from (x, y, z) to (x+width, y+height, z+depth) in the current pose. Each of the
     * six faces gets four vertices, the full sprite UV rectangle and a fixed axis normal for
     * lighting. The four-vertex faces match the quad format of entity render types.
     */
    private void renderTexturedBox(PoseStack poseStack, VertexConsumer consumer,
                                   float x, float y, float z, float width, float height, float depth,
                                   TextureAtlasSprite sprite, int light) {
        // The matrix is read once, so any pose change must happen before the call. This is why
        // renderTicket translates before each group of boxes.
        Matrix4f matrix = poseStack.last().pose();

        // Get UV coordinates from sprite
        float u0 = sprite.getU0();
        float u1 = sprite.getU1();
        float v0 = sprite.getV0();
        float v1 = sprite.getV1();

        float x2 = x + width;
        float y2 = y + height;
        float z2 = z + depth;

        // Front face
        addVertex(consumer, matrix, x, y, z2, u0, v1, 0, 0, 1, light);
        addVertex(consumer, matrix, x2, y, z2, u1, v1, 0, 0, 1, light);
        addVertex(consumer, matrix, x2, y2, z2, u1, v0, 0, 0, 1, light);
        addVertex(consumer, matrix, x, y2, z2, u0, v0, 0, 0, 1, light);

        // Back face
        addVertex(consumer, matrix, x2, y, z, u0, v1, 0, 0, -1, light);
        addVertex(consumer, matrix, x, y, z, u1, v1, 0, 0, -1, light);
        addVertex(consumer, matrix, x, y2, z, u1, v0, 0, 0, -1, light);
        addVertex(consumer, matrix, x2, y2, z, u0, v0, 0, 0, -1, light);

        // Top face
        addVertex(consumer, matrix, x, y2, z, u0, v1, 0, 1, 0, light);
        addVertex(consumer, matrix, x, y2, z2, u0, v0, 0, 1, 0, light);
        addVertex(consumer, matrix, x2, y2, z2, u1, v0, 0, 1, 0, light);
        addVertex(consumer, matrix, x2, y2, z, u1, v1, 0, 1, 0, light);

        // Bottom face
        addVertex(consumer, matrix, x, y, z2, u0, v0, 0, -1, 0, light);
        addVertex(consumer, matrix, x, y, z, u0, v1, 0, -1, 0, light);
        addVertex(consumer, matrix, x2, y, z, u1, v1, 0, -1, 0, light);
        addVertex(consumer, matrix, x2, y, z2, u1, v0, 0, -1, 0, light);

        // Right face
        addVertex(consumer, matrix, x2, y, z, u0, v1, 1, 0, 0, light);
        addVertex(consumer, matrix, x2, y, z2, u1, v1, 1, 0, 0, light);
        addVertex(consumer, matrix, x2, y2, z2, u1, v0, 1, 0, 0, light);
        addVertex(consumer, matrix, x2, y2, z, u0, v0, 1, 0, 0, light);

        // Left face
        addVertex(consumer, matrix, x, y, z2, u0, v1, -1, 0, 0, light);
        addVertex(consumer, matrix, x, y2, z2, u0, v0, -1, 0, 0, light);
        addVertex(consumer, matrix, x, y2, z, u1, v0, -1, 0, 0, light);
        addVertex(consumer, matrix, x, y, z, u1, v1, -1, 0, 0, light);
    }

    private void addVertex(VertexConsumer consumer, Matrix4f matrix,
                           float x, float y, float z, float u, float v,
                           float nx, float ny, float nz, int light) {
        // Vertex color is fixed at opaque white, so the sprite's own colors show unchanged. The
        // setter chain follows the vertex format's attribute order.
        consumer.addVertex(matrix, x, y, z)
            .setColor(255, 255, 255, 255)
            .setUv(u, v)
            .setOverlay(OverlayTexture.NO_OVERLAY)
            .setLight(light)
            .setNormal(nx, ny, nz);
    }
}
