package com.fenravan.iv.client.renderer.blockentity;

import com.fenravan.iv.client.renderer.SpriteCache;
import com.fenravan.iv.world.level.block.RecordCabinetBlock;
import com.fenravan.iv.world.level.block.entity.RecordCabinetBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.neoforged.neoforge.items.ItemStackHandler;

import org.joml.Matrix4f;

/**
 * Renders:
 * 1. Cabinet body, legs, shelves, beveled edges with textured wood
 * 2. Doors (closed: full doors with glass; open: doors swung outward to reveal records)
 * 3. Vinyl records on shelves using actual item models + colored sleeve boxes
 */
public class RecordCabinetRenderer implements BlockEntityRenderer<RecordCabinetBlockEntity> {

    // Vanilla block textures
    private static final ResourceLocation OAK_PLANKS = ResourceLocation.withDefaultNamespace("block/oak_planks");
    private static final ResourceLocation DARK_OAK_PLANKS = ResourceLocation.withDefaultNamespace("block/dark_oak_planks");
    private static final ResourceLocation STRIPPED_OAK_LOG = ResourceLocation.withDefaultNamespace("block/stripped_oak_log");
    private static final ResourceLocation SPRUCE_PLANKS = ResourceLocation.withDefaultNamespace("block/spruce_planks");
    private static final ResourceLocation BLACK_CONCRETE = ResourceLocation.withDefaultNamespace("block/black_concrete");
    private static final ResourceLocation IRON_BLOCK = ResourceLocation.withDefaultNamespace("block/iron_block");
    private static final ResourceLocation GLASS = ResourceLocation.withDefaultNamespace("block/glass");

    // One pixel of a 16px block
    private static final float PX = 1f / 16f;

    // Legs: 2 pixels tall, 1.5 pixels wide, inset from corners
    private static final float LEG_TOP     = 0.125f;  // 2px tall
    private static final float LEG_SIZE    = 1.5f * PX;  // 1.5px wide/deep

    // Main body box
    private static final float BODY_LEFT   = PX;         // 1px from left
    private static final float BODY_RIGHT  = 15f * PX;   // 15px from left
    private static final float BODY_BOTTOM = LEG_TOP;    // bottom at leg tops
    private static final float BODY_TOP    = 13f * PX;   // top (below tabletop)
    private static final float BODY_FRONT  = 2f * PX;    // front panel
    private static final float BODY_BACK   = 15f * PX;   // back panel
    private static final float WALL_THICK  = PX;          // 1px wall thickness

    // Tabletop: sits on top of body
    private static final float TOP_LEFT    = 0.5f * PX;   // slight overhang on left
    private static final float TOP_RIGHT   = 15.5f * PX;  // slight overhang on right
    private static final float TOP_FRONT   = 1.5f * PX;   // overhang at front
    private static final float TOP_BACK    = 15.5f * PX;   // overhang at back
    /**
     * Must equal BODY_TOP so the tabletop rests on the body.
     */
    private static final float TOP_BOTTOM  = 13f * PX;    // sits on body_top
    private static final float TOP_TOP     = 14f * PX;    // 1px tall

    // Bevel dimensions
    private static final float BEVEL = 0.025f; // 0.4px

    // Horizontal shelves 
    private static final float SHELF1_Y = 5.5f * PX;   // lower shelf
    private static final float SHELF2_Y = 9f * PX;     // upper shelf
    private static final float SHELF_THICK = 0.5f * PX; // 0.5px

    // Doors: 1px thick
    private static final float DOOR_THICK  = PX;
    /**
     * With the 0.6px stile half-width in renderClosedDoors, frame and stile are both 1.2px wide.
     */
    private static final float DOOR_FRAME  = 1.2f * PX; // glass frame border width

    // Simple vinyl record sleeve colors (bright to differentiate)
    private static final int[][] SLEEVE_COLORS = {
        {40, 40, 40},    // Dark
        {120, 30, 30},   // Red
        {30, 50, 120},   // Blue
        {100, 80, 30},   // Gold
        {60, 100, 60},   // Green
        {90, 40, 90},    // Purple
        {50, 50, 50},    // Grey
        {130, 70, 40},   // Brown
        {40, 80, 100},   // Teal
    };

    private final ItemRenderer itemRenderer;

    public RecordCabinetRenderer(BlockEntityRendererProvider.Context ctx) {
        this.itemRenderer = Minecraft.getInstance().getItemRenderer();
    }

    @Override
    public void render(RecordCabinetBlockEntity be, float partialTick,
                       PoseStack poseStack, MultiBufferSource buffer,
                       int packedLight, int packedOverlay) {
        BlockState state = be.getBlockState();
        // getValue below throws for a property the state lacks, so a state belonging to any other
        // block is skipped before FACING and OPEN are read.
        if (!(state.getBlock() instanceof RecordCabinetBlock)) return;

        Direction facing = state.getValue(RecordCabinetBlock.FACING);
        boolean isOpen = state.getValue(RecordCabinetBlock.OPEN);

        // Matched by the popPose at the end; both branches stay inside it so the rotation never
        // carries over to other block entities.
        poseStack.pushPose();

        // Pivot to block center for Y rotation
        poseStack.translate(0.5, 0.0, 0.5);
        // Rotation is about the block centre (translate in, rotate, translate out) so the model
        // turns in place inside its cell; every box below is laid out in the unrotated frame with
        // the front at low Z.
        poseStack.mulPose(Axis.YP.rotationDegrees(-facing.toYRot()));
        poseStack.translate(-0.5, 0.0, -0.5);

        // No-cull cutout draws both sides of every quad, so the winding of the box faces does not
        // decide what is visible.
        VertexConsumer buf = buffer.getBuffer(RenderType.entityCutoutNoCull(InventoryMenu.BLOCK_ATLAS));

        // 1. Legs (spruce planks corners)
        renderLegs(poseStack, buf, packedLight, packedOverlay);

        // 2. Main body structure
        renderCabinetBody(poseStack, buf, packedLight, packedOverlay);

        // 3. Beveled corner/edge details
        renderBevelEdges(poseStack, buf, packedLight, packedOverlay);

        // 4. Horizontal shelves
        renderShelves(poseStack, buf, packedLight, packedOverlay);

        // 5. Tabletop
        renderTabletop(poseStack, buf, packedLight, packedOverlay);

        // 6. Doors
        if (isOpen) {
            // Records are drawn only with the doors open; closed doors hide them.
            renderOpenDoors(poseStack, buf, packedLight, packedOverlay);
            // 7. Vinyl records (only when open)
            renderVinylRecords(poseStack, buf, buffer, packedLight, packedOverlay, be);
        } else {
            // Closed doors take the buffer source because the glass needs a separate translucent
            // consumer.
            renderClosedDoors(poseStack, buf, buffer, packedLight, packedOverlay);
        }

        poseStack.popPose();
    }

    /** Renders 4 spruce plank legs at the corners. */
    private void renderLegs(PoseStack poseStack, VertexConsumer buf, int light, int overlay) {
        // Legs are 1.5px squares at x 1..2.5px and 13.5..15px, z 2..3.5px and 13.5..15px, y
        // 0..2px; BODY_BOTTOM equals LEG_TOP so the body sits on them.
        TextureAtlasSprite wood = getSprite(SPRUCE_PLANKS);
        float ls = LEG_SIZE; // 1.5px

        // Front-left leg
        renderBox(poseStack, buf, wood,
            PX, 0f, BODY_FRONT,
            PX + ls, LEG_TOP, BODY_FRONT + ls,
            light, overlay);
        // Front-right leg
        renderBox(poseStack, buf, wood,
            15f * PX - ls, 0f, BODY_FRONT,
            15f * PX, LEG_TOP, BODY_FRONT + ls,
            light, overlay);
        // Back-left leg
        renderBox(poseStack, buf, wood,
            PX, 0f, BODY_BACK - ls,
            PX + ls, LEG_TOP, BODY_BACK,
            light, overlay);
        // Back-right leg
        renderBox(poseStack, buf, wood,
            15f * PX - ls, 0f, BODY_BACK - ls,
            15f * PX, LEG_TOP, BODY_BACK,
            light, overlay);
    }

    /** Renders main cabinet body with 1px wood walls. */
    private void renderCabinetBody(PoseStack poseStack, VertexConsumer buf, int light, int overlay) {
        // There is no front wall: BODY_FRONT is left open for the doors, and the wall boxes
        // overlap at the corners.
        TextureAtlasSprite oak = getSprite(OAK_PLANKS);
        float bt = WALL_THICK; // 1px

        // Left wall (full height, front to back)
        renderBox(poseStack, buf, oak,
            BODY_LEFT, BODY_BOTTOM, BODY_FRONT,
            BODY_LEFT + bt, BODY_TOP, BODY_BACK,
            light, overlay);
        // Right wall
        renderBox(poseStack, buf, oak,
            BODY_RIGHT - bt, BODY_BOTTOM, BODY_FRONT,
            BODY_RIGHT, BODY_TOP, BODY_BACK,
            light, overlay);
        // Back wall
        renderBox(poseStack, buf, oak,
            BODY_LEFT, BODY_BOTTOM, BODY_BACK - bt,
            BODY_RIGHT, BODY_TOP, BODY_BACK,
            light, overlay);
        // Bottom panel
        renderBox(poseStack, buf, oak,
            BODY_LEFT, BODY_BOTTOM, BODY_FRONT,
            BODY_RIGHT, BODY_BOTTOM + bt, BODY_BACK,
            light, overlay);
        // Top panel (under tabletop)
        renderBox(poseStack, buf, oak,
            BODY_LEFT, BODY_TOP - bt, BODY_FRONT,
            BODY_RIGHT, BODY_TOP, BODY_BACK,
            light, overlay);
    }

    /** Renders beveled edge strips along front panel edges and around opening. */
    private void renderBevelEdges(PoseStack poseStack, VertexConsumer buf, int light, int overlay) {
        TextureAtlasSprite darkOak = getSprite(DARK_OAK_PLANKS);
        // inFront is 1.88px, so the strips run z 1.88px..2.4px across the front plane at 2px; the
        // side strips span x 0.88px..1.4px and 14.6px..15.12px, and the top-front one starts at
        // 12.6px. The tints darken the dark oak texture.
        float inFront = 0.1175f;

        // Left bevel strip (vertical, outer edge)
        renderColoredBox(poseStack, buf, darkOak,
            0.055f, BODY_BOTTOM, inFront,
            0.0875f, BODY_TOP, 0.15f,
            light, overlay, 140, 100, 60);
        // Right bevel strip
        renderColoredBox(poseStack, buf, darkOak,
            0.9125f, BODY_BOTTOM, inFront,
            0.945f, BODY_TOP, 0.15f,
            light, overlay, 140, 100, 60);

        // Top-front bevel (strip at top of opening)
        renderColoredBox(poseStack, buf, darkOak,
            0.0875f, 0.7875f, inFront,
            0.9125f, BODY_TOP, 0.1375f,
            light, overlay, 150, 110, 70);

        // Bottom-front bevel
        renderColoredBox(poseStack, buf, darkOak,
            0.0875f, BODY_BOTTOM, inFront,
            0.9125f, 0.15f, 0.1375f,
            light, overlay, 130, 90, 55);
    }

    /** Renders 2 horizontal stripped_oak_log shelves. */
    private void renderShelves(PoseStack poseStack, VertexConsumer buf, int light, int overlay) {
        TextureAtlasSprite shelf = getSprite(STRIPPED_OAK_LOG);
        // Between the side walls
        float iL = BODY_LEFT + WALL_THICK;
        // 2px..14px lies between the inner faces of the side walls.
        float iR = BODY_RIGHT - WALL_THICK;
        // Shelves span from front-inner to back-inner, 0.5px thick
        float iF = 2.5f * PX;
        // 14px is the inner face of the back wall; 2.5px keeps the shelf 0.5px behind the front
        // plane.
        float iB = 14f * PX;

        renderBox(poseStack, buf, shelf, iL, SHELF1_Y, iF, iR, SHELF1_Y + SHELF_THICK, iB, light, overlay);
        renderBox(poseStack, buf, shelf, iL, SHELF2_Y, iF, iR, SHELF2_Y + SHELF_THICK, iB, light, overlay);
    }

    /** Renders the tabletop. */
    private void renderTabletop(PoseStack poseStack, VertexConsumer buf, int light, int overlay) {
        TextureAtlasSprite darkOak = getSprite(DARK_OAK_PLANKS);
        // TOP_BOTTOM + (TOP_TOP - TOP_BOTTOM) is TOP_TOP, giving a slab from 13px to 14px.
        renderBox(poseStack, buf, darkOak,
            TOP_LEFT, TOP_BOTTOM, TOP_FRONT,
            TOP_RIGHT, TOP_BOTTOM + (TOP_TOP - TOP_BOTTOM), TOP_BACK,
            light, overlay);
        // Underside band from 0.8 (12.8px) up to 13px over the whole tabletop footprint, tinted
        // darker; it hangs 0.2px below the top and overlaps the body's top panel.
        renderColoredBox(poseStack, buf, darkOak,
            TOP_LEFT, 0.8f, TOP_FRONT,
            TOP_RIGHT, TOP_BOTTOM, TOP_BACK,
            light, overlay, 100, 70, 40);
    }

    /** Renders closed doors: 2 panels with beveled frame + glass centers. */
    private void renderClosedDoors(PoseStack poseStack, VertexConsumer cutoutBuf,
                                   MultiBufferSource buffer, int light, int overlay) {
        TextureAtlasSprite darkOak = getSprite(DARK_OAK_PLANKS);
        TextureAtlasSprite iron = getSprite(IRON_BLOCK);

        // Door area: 2px left, 14px right, 12px total width
        float doorInnerLeft  = BODY_LEFT + WALL_THICK;         // 2px
        float doorInnerRight = BODY_RIGHT - WALL_THICK;        // 14px
        float doorMidX = (doorInnerLeft + doorInnerRight) / 2;  // 8px
        // Closed doors fill z 1px..2px, one door thickness in front of BODY_FRONT.
        float doorZ = BODY_FRONT - DOOR_THICK;                  // 1px
        // 0.0375 is 0.6px, so the stile is 1.2px wide, the same as DOOR_FRAME.
        float stile = 0.0375f; // half width of the center stile

        // Left frame
        renderBox(poseStack, cutoutBuf, darkOak, doorInnerLeft, BODY_BOTTOM, doorZ, doorInnerLeft + DOOR_FRAME, BODY_TOP, BODY_FRONT, light, overlay);
        // Left door top frame
        renderBox(poseStack, cutoutBuf, darkOak, doorInnerLeft, BODY_TOP - DOOR_FRAME, doorZ, doorMidX, BODY_TOP, BODY_FRONT, light, overlay);
        // Left door bottom frame
        renderBox(poseStack, cutoutBuf, darkOak, doorInnerLeft, BODY_BOTTOM, doorZ, doorMidX, BODY_BOTTOM + DOOR_FRAME, BODY_FRONT, light, overlay);
        // Center stile shared by both doors
        renderBox(poseStack, cutoutBuf, darkOak, doorMidX - stile, BODY_BOTTOM, doorZ, doorMidX + stile, BODY_TOP, BODY_FRONT, light, overlay);
        // Right frame
        renderBox(poseStack, cutoutBuf, darkOak, doorInnerRight - DOOR_FRAME, BODY_BOTTOM, doorZ, doorInnerRight, BODY_TOP, BODY_FRONT, light, overlay);
        // Right door top frame
        renderBox(poseStack, cutoutBuf, darkOak, doorMidX, BODY_TOP - DOOR_FRAME, doorZ, doorInnerRight, BODY_TOP, BODY_FRONT, light, overlay);
        // Right door bottom frame
        renderBox(poseStack, cutoutBuf, darkOak, doorMidX, BODY_BOTTOM, doorZ, doorInnerRight, BODY_BOTTOM + DOOR_FRAME, BODY_FRONT, light, overlay);

        // Glass panels (semi-transparent)
        VertexConsumer glassBuf = buffer.getBuffer(RenderType.entityTranslucent(InventoryMenu.BLOCK_ATLAS));
        TextureAtlasSprite glass = getSprite(GLASS);
        // Glass sits inside the 1px door, from 1.3px to 1.7px (0.10625 is 1.7px), so its faces
        // never share a plane with the frame faces at 1px and 2px.
        float glassZ1 = doorZ + DOOR_THICK * 0.3f;
        float glassZ2 = 0.10625f;
        // Left glass
        float glL_l = doorInnerLeft + DOOR_FRAME;
        float glL_r = doorMidX - stile;
        float glL_b = BODY_BOTTOM + DOOR_FRAME;
        float glL_t = BODY_TOP - DOOR_FRAME;
        // Alpha 160 of 255 on the translucent type; only front and back faces are drawn since the
        // frame covers the glass edges. The left pane spans x 3.2px..7.4px and y 3.2px..11.8px.
        renderGlassBox(poseStack, glassBuf, glass, glL_l, glL_b, glassZ1, glL_r, glL_t, glassZ2, light, overlay, 200, 220, 230, 160);
        // Right glass
        float glR_l = doorMidX + stile;
        float glR_r = doorInnerRight - DOOR_FRAME;
        // Both panes share the left pane's bottom and top; the right pane spans x 8.6px..12.8px.
        renderGlassBox(poseStack, glassBuf, glass, glR_l, glL_b, glassZ1, glR_r, glL_t, glassZ2, light, overlay, 200, 220, 230, 160);

        // Switch back to the cutout buffer after the translucent glass
        cutoutBuf = buffer.getBuffer(RenderType.entityCutoutNoCull(InventoryMenu.BLOCK_ATLAS));

        // Iron door handles (small knobs beside the center stile)
        float handleY = 7.5f * PX;
        float hs = 0.5f * PX; // half handle height
        // handleZ is 0.5px, so each knob stands 0.5px proud of the door face; the left knob spans
        // x 5.9px..6.9px.
        float handleZ = doorZ - hs; // in front of the door
        // Left handle
        renderBox(poseStack, cutoutBuf, iron, doorMidX - stile - 1.5f * PX, handleY - hs, handleZ, doorMidX - stile - 0.5f * PX, handleY + hs, doorZ, light, overlay);
        // Right handle
        renderBox(poseStack, cutoutBuf, iron, doorMidX + stile + 0.5f * PX, handleY - hs, handleZ, doorMidX + stile + 1.5f * PX, handleY + hs, doorZ, light, overlay);

        // Door bottom/top beveled strips
        TextureAtlasSprite bevel = getSprite(DARK_OAK_PLANKS);
        // Set 0.005 in front of the door face so the strip does not z-fight with the frame; it
        // covers y 12.8px..13px and x 2px..8px.
        renderColoredBox(poseStack, cutoutBuf, bevel,
            doorInnerLeft, 0.8f, doorZ - 0.0050000004f,
            doorMidX, BODY_TOP, doorZ,
            light, overlay, 110, 75, 45);
        // Same offset as the top strip; covers y 2px..2.2px.
        renderColoredBox(poseStack, cutoutBuf, bevel,
            doorInnerLeft, BODY_BOTTOM, doorZ - 0.0050000004f,
            doorMidX, 0.1375f, doorZ,
            light, overlay, 110, 75, 45);
    }

    /** Renders open doors swung outward from the opening. */
    private void renderOpenDoors(PoseStack poseStack, VertexConsumer buf, int light, int overlay) {
        TextureAtlasSprite darkOak = getSprite(DARK_OAK_PLANKS);
        TextureAtlasSprite iron = getSprite(IRON_BLOCK);

        float doorInnerLeft  = BODY_LEFT + WALL_THICK;
        float doorInnerRight = BODY_RIGHT - WALL_THICK;
        float doorMidX = (doorInnerLeft + doorInnerRight) / 2;
        // Each leaf is half the 12px opening, 6px. An open leaf is the door turned edge-on: x
        // 1px..2px on the left, 14px..15px on the right, z from -4px to 2px, so it reaches 4px
        // past the block's front edge.
        float doorWidth = (doorInnerRight - doorInnerLeft) / 2;

        // Left door
        renderBox(poseStack, buf, darkOak,
            doorInnerLeft - WALL_THICK, BODY_BOTTOM, BODY_FRONT - doorWidth,
            doorInnerLeft, BODY_TOP, BODY_FRONT, light, overlay);

        // Left handle
        float handleY = 7.5f * PX;
        float hs = 0.5f * PX;
        // Knob on the outer face of the left leaf, centred 60% of the leaf length out from
        // BODY_FRONT (z = 2 - 3.6 = -1.6px), 0.5px deep.
        renderBox(poseStack, buf, iron,
            doorInnerLeft - WALL_THICK - hs, handleY - hs, BODY_FRONT - doorWidth * 0.6f - hs,
            doorInnerLeft - WALL_THICK, handleY + hs, BODY_FRONT - doorWidth * 0.6f + hs,
            light, overlay);

        // Right door
        renderBox(poseStack, buf, darkOak,
            doorInnerRight, BODY_BOTTOM, BODY_FRONT - doorWidth,
            doorInnerRight + WALL_THICK, BODY_TOP, BODY_FRONT, light, overlay);

        // Right handle
        renderBox(poseStack, buf, iron,
            doorInnerRight + WALL_THICK, handleY - hs, BODY_FRONT - doorWidth * 0.6f - hs,
            doorInnerRight + WALL_THICK + hs, handleY + hs, BODY_FRONT - doorWidth * 0.6f + hs,
            light, overlay);
    }

    /**
     * Renders visible vinyl records from item stacks in the inventory.
     * Each disc gets a colored sleeve box and its item model rendered in front of it.
     */
    private void renderVinylRecords(PoseStack poseStack, VertexConsumer buf,
                                     MultiBufferSource buffer, int light, int overlay,
                                     RecordCabinetBlockEntity be) {
        ItemStackHandler inv = be.getInventory();
        float iL = 3f * PX;
        float iR = 13f * PX;
        float slotWidth = (iR - iL) / 3;

        // Rows rest just above the bottom panel (top at 3px), shelf 1 (top at 6px) and shelf 2
        // (top at 9.5px); moving SHELF1_Y or SHELF2_Y needs these bounds moved as well.
        float[] rowBottoms = {3.5f * PX, 6.5f * PX, 10f * PX};
        float[] rowTops = {5f * PX, 8.5f * PX, 11.5f * PX};

        // Sleeve geometry: thin box behind the door line
        float recordZ = 3f * PX;
        // The sleeve spans z 3px..4px, behind the door line at 2px.
        float recordThick = 1f * PX;   // 1px thick

        TextureAtlasSprite black = getSprite(BLACK_CONCRETE);

        // Slots 0..8 are read every frame, so the handler must have at least 9 slots; row = slot /
        // 3 also indexes the 3-entry row arrays and would run past them beyond slot 8.
        for (int slot = 0; slot < 9; slot++) {
            ItemStack disc = inv.getStackInSlot(slot);
            // Empty slots are skipped but positions stay fixed by slot index, so gaps remain where
            // discs are missing.
            if (disc.isEmpty()) continue;

            int row = slot / 3;
            int col = slot % 3;
            // slotWidth is 10px / 3, about 3.33px, so column centres fall at about 4.67px, 8px and
            // 11.33px.
            float cx = iL + col * slotWidth + slotWidth / 2f;
            float yBot = rowBottoms[row];
            float yTop = rowTops[row];

            // Colour follows the slot index, not the disc; with 9 colours and 9 slots each slot
            // keeps its own colour.
            int[] sleeve = SLEEVE_COLORS[slot % SLEEVE_COLORS.length];

            // Render colored record sleeve
            renderColoredBox(poseStack, buf, black,
                cx - slotWidth / 2f + 0.5f * PX, yBot, recordZ,
                cx + slotWidth / 2f - 0.5f * PX, yTop, recordZ + recordThick,
                light, overlay, sleeve[0], sleeve[1], sleeve[2]);

            // Render the vinyl record item model in FIXED context in front of the sleeve
            poseStack.pushPose();
            // Centre of the disc: on the slot centre, mid-row, and 0.5px in front of the sleeve at
            // z = 2.5px, between the door line at 2px and the sleeve face at 3px.
            poseStack.translate(cx, (yBot + yTop) / 2f, recordZ - 0.5f * PX);
            float discScale = 0.2f;
            // Scale comes after the translate, so the offset above stays in block units while the
            // model shrinks to a fifth.
            poseStack.scale(discScale, discScale, discScale);
            poseStack.mulPose(Axis.YP.rotationDegrees(180));
            // renderStatic writes through the buffer source with its own render types, which is
            // why the loop fetches the cutout consumer again before the next sleeve.
            itemRenderer.renderStatic(disc, ItemDisplayContext.FIXED,
                    light, OverlayTexture.NO_OVERLAY, poseStack, buffer, null, 0);
            poseStack.popPose();

            // Re-get cutout buffer for subsequent boxes (renderStatic may switch buffers)
            buf = buffer.getBuffer(RenderType.entityCutoutNoCull(InventoryMenu.BLOCK_ATLAS));
        }
    }

    // ===== QUAD RENDERING HELPERS =====

    private void renderBox(PoseStack poseStack, VertexConsumer buf,
                           TextureAtlasSprite sprite,
                           float x1, float y1, float z1,
                           float x2, float y2, float z2,
                           int light, int overlay) {
        // The top pose is read at call time, so boxes must be drawn while the facing rotation is
        // pushed.
        Matrix4f pose = poseStack.last().pose();
        // A white tint keeps the texture's own colours, the same as renderColoredBox with 255,
        // 255, 255.
        float r = 255, g = 255, b = 255;
        // All 6 faces use the same sprite
        renderQuad(buf, pose, sprite, x1, y1, z1, x2, y1, z1, x2, y2, z1, x1, y2, z1, light, overlay, 0, 0, -1, (int)r, (int)g, (int)b);
        renderQuad(buf, pose, sprite, x2, y1, z2, x1, y1, z2, x1, y2, z2, x2, y2, z2, light, overlay, 0, 0, 1, (int)r, (int)g, (int)b);
        renderQuad(buf, pose, sprite, x1, y1, z2, x1, y1, z1, x1, y2, z1, x1, y2, z2, light, overlay, -1, 0, 0, (int)r, (int)g, (int)b);
        renderQuad(buf, pose, sprite, x2, y1, z1, x2, y1, z2, x2, y2, z2, x2, y2, z1, light, overlay, 1, 0, 0, (int)r, (int)g, (int)b);
        renderQuad(buf, pose, sprite, x1, y2, z1, x2, y2, z1, x2, y2, z2, x1, y2, z2, light, overlay, 0, 1, 0, (int)r, (int)g, (int)b);
        renderQuad(buf, pose, sprite, x1, y1, z2, x2, y1, z2, x2, y1, z1, x1, y1, z1, light, overlay, 0, -1, 0, (int)r, (int)g, (int)b);
    }

    private void renderColoredBox(PoseStack poseStack, VertexConsumer buf,
                                  TextureAtlasSprite sprite,
                                  float x1, float y1, float z1,
                                  float x2, float y2, float z2,
                                  int light, int overlay, int r, int g, int b) {
        Matrix4f pose = poseStack.last().pose();
        renderQuad(buf, pose, sprite, x1, y1, z1, x2, y1, z1, x2, y2, z1, x1, y2, z1, light, overlay, 0, 0, -1, r, g, b);
        renderQuad(buf, pose, sprite, x2, y1, z2, x1, y1, z2, x1, y2, z2, x2, y2, z2, light, overlay, 0, 0, 1, r, g, b);
        renderQuad(buf, pose, sprite, x1, y1, z2, x1, y1, z1, x1, y2, z1, x1, y2, z2, light, overlay, -1, 0, 0, r, g, b);
        renderQuad(buf, pose, sprite, x2, y1, z1, x2, y1, z2, x2, y2, z2, x2, y2, z1, light, overlay, 1, 0, 0, r, g, b);
        renderQuad(buf, pose, sprite, x1, y2, z1, x2, y2, z1, x2, y2, z2, x1, y2, z2, light, overlay, 0, 1, 0, r, g, b);
        renderQuad(buf, pose, sprite, x1, y1, z2, x2, y1, z2, x2, y1, z1, x1, y1, z1, light, overlay, 0, -1, 0, r, g, b);
    }

    private void renderGlassBox(PoseStack poseStack, VertexConsumer buf,
                                  TextureAtlasSprite sprite,
                                  float x1, float y1, float z1,
                                  float x2, float y2, float z2,
                                  int light, int overlay, int r, int g, int b, int alpha) {
        // Render only the front and back faces for glass
        Matrix4f pose = poseStack.last().pose();
        float u0 = sprite.getU0();
        float u1 = sprite.getU1();
        float v0 = sprite.getV0();
        float v1 = sprite.getV1();
        // Front face
        buf.addVertex(pose, x1, y1, z1).setColor(r, g, b, alpha).setUv(u0, v1).setOverlay(overlay).setLight(light).setNormal(0, 0, -1);
        buf.addVertex(pose, x2, y1, z1).setColor(r, g, b, alpha).setUv(u1, v1).setOverlay(overlay).setLight(light).setNormal(0, 0, -1);
        buf.addVertex(pose, x2, y2, z1).setColor(r, g, b, alpha).setUv(u1, v0).setOverlay(overlay).setLight(light).setNormal(0, 0, -1);
        buf.addVertex(pose, x1, y2, z1).setColor(r, g, b, alpha).setUv(u0, v0).setOverlay(overlay).setLight(light).setNormal(0, 0, -1);
        // Back face
        buf.addVertex(pose, x2, y1, z2).setColor(r, g, b, alpha).setUv(u0, v1).setOverlay(overlay).setLight(light).setNormal(0, 0, 1);
        buf.addVertex(pose, x1, y1, z2).setColor(r, g, b, alpha).setUv(u1, v1).setOverlay(overlay).setLight(light).setNormal(0, 0, 1);
        buf.addVertex(pose, x1, y2, z2).setColor(r, g, b, alpha).setUv(u1, v0).setOverlay(overlay).setLight(light).setNormal(0, 0, 1);
        buf.addVertex(pose, x2, y2, z2).setColor(r, g, b, alpha).setUv(u0, v0).setOverlay(overlay).setLight(light).setNormal(0, 0, 1);
    }

    private void renderQuad(VertexConsumer buf, Matrix4f pose,
                            TextureAtlasSprite sprite,
                            float x1, float y1, float z1,
                            float x2, float y2, float z2,
                            float x3, float y3, float z3,
                            float x4, float y4, float z4,
                            int light, int overlay,
                            float nx, float ny, float nz,
                            int r, int g, int b) {
        // Each face maps the full sprite UV range
        float u0 = sprite.getU0();
        float u1 = sprite.getU1();
        float v0 = sprite.getV0();
        float v1 = sprite.getV1();
        // A 1px-wide face therefore shows the whole texture squeezed rather than a 1px slice;
        // alpha is fixed at 255 for these opaque boxes.
        buf.addVertex(pose, x1, y1, z1).setColor(r, g, b, 255).setUv(u0, v0).setOverlay(overlay).setLight(light).setNormal(nx, ny, nz);
        buf.addVertex(pose, x2, y2, z2).setColor(r, g, b, 255).setUv(u1, v0).setOverlay(overlay).setLight(light).setNormal(nx, ny, nz);
        buf.addVertex(pose, x3, y3, z3).setColor(r, g, b, 255).setUv(u1, v1).setOverlay(overlay).setLight(light).setNormal(nx, ny, nz);
        buf.addVertex(pose, x4, y4, z4).setColor(r, g, b, 255).setUv(u0, v1).setOverlay(overlay).setLight(light).setNormal(nx, ny, nz);
    }

    // Sprite cache — static across all renderer instances
    private static final Map<ResourceLocation, TextureAtlasSprite> spriteCache = new HashMap<>();

    /**
     * The cache is static, shared by all instances and unsynchronized, so it is only touched from
     * the render thread. Sprites stay cached until clearSpriteCache runs; it has to run when the
     * block atlas is rebuilt or old UVs keep being used.
     */
    private TextureAtlasSprite getSprite(ResourceLocation loc) {
        // computeIfAbsent stores nothing when SpriteCache.get returns null, so the lookup repeats
        // next time and the caller receives null.
        return spriteCache.computeIfAbsent(loc, SpriteCache::get);
    }

    /** Clears cached sprite references. */
    public static void clearSpriteCache() {
        // The next getSprite call for each location fetches the sprite again.
        spriteCache.clear();
    }
}
