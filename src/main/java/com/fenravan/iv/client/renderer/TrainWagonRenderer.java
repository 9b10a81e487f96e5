/*
 * Draws a train wagon entity out of scaled vanilla block models and item models rather than a mesh
 * model. render is the single entry point. It first draws a leash curve to the holding player,
 * then pushes one pose carrying yaw, hurt wobble and a lift, and inside it calls the body, wheel,
 * coupling and cargo helpers in turn. The helpers draw each part by pushing a pose, moving and
 * usually scaling a unit-cube block model, rendering it and popping, so the shared PoseStack
 * returns to where it was. Wheels chain through an octagon helper and a hexagon hub helper, and
 * cargo is dispatched per slot on item type and display mode.
 */
package com.fenravan.iv.client.renderer;

import com.fenravan.iv.world.entity.TrainWagonEntity;
import com.fenravan.iv.world.level.block.entity.MinerContainerBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

import org.joml.Matrix4f;

/**
 * Block models span 0 to 1 on each axis, so parts are placed by translating to their minimum
 * corner and scaling the unit cube to the part's size; the wagon's length runs along local X and
 * its width along local Z.
 */
public class TrainWagonRenderer extends EntityRenderer<TrainWagonEntity> {
    /**
     * Only returned by getTextureLocation; the model itself is drawn with block and item textures.
     */
    private static final ResourceLocation TEXTURE = 
            ResourceLocation.withDefaultNamespace("textures/entity/minecart.png");
    
    /**
     * Both renderers are read from the client singleton at construction, so this renderer has to
     * be created after the Minecraft client instance exists.
     */
    private final BlockRenderDispatcher blockRenderer;
    private final ItemRenderer itemRenderer;
    
    // Visual dimensions (in blocks)
    private static final float WAGON_LENGTH = 2.5F;
    /**
     * With WAGON_LENGTH these give half-extents of 1.25 on X and 0.6 on Z around the entity
     * origin, which the helpers use to place parts.
     */
    private static final float WAGON_WIDTH = 1.2F;
    /**
     * Walls are drawn 0.15 shorter than this, giving 0.45-tall sides.
     */
    private static final float WAGON_HEIGHT = 0.6F;
    /**
     * Passed to renderOctagonWheel, which derives the rim, spoke and hub sizes from it.
     */
    private static final float WHEEL_RADIUS = 0.3F;
    /**
     * The floor slab spans y from -0.15 up to 0, so walls and cargo start at the local origin.
     */
    private static final float FLOOR_HEIGHT = 0.15F;

    public TrainWagonRenderer(EntityRendererProvider.Context context) {
        super(context);
        // shadowRadius is the base renderer field that sizes the ground shadow.
        this.shadowRadius = 0.8F;
        this.blockRenderer = Minecraft.getInstance().getBlockRenderer();
        this.itemRenderer = Minecraft.getInstance().getItemRenderer();
    }

    @Override
    public ResourceLocation getTextureLocation(TrainWagonEntity entity) {
        return TEXTURE;
    }

    @Override
    public void render(TrainWagonEntity entity, float entityYaw, float partialTicks, 
                      PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        // The base render runs before any pose is pushed here, so the wagon's rotation and lift do
        // not apply to it.
        super.render(entity, entityYaw, partialTicks, poseStack, buffer, packedLight);
        
        // Render leash if player is holding one
        renderLeash(entity, partialTicks, poseStack, buffer);
        
        // The leash is drawn before this push, so its endpoints are computed in unrotated space
        // relative to the entity origin, while everything after it shares the rotated, lifted
        // pose.
        poseStack.pushPose();
        
        // Rotate to face movement direction
        float yRot = Mth.lerp(partialTicks, entity.yRotO, entity.getYRot());
        // Yaw is interpolated between the previous and current tick so rotation is smooth between
        // frames; subtracting from 180 gives the model's turn, for example a yaw of 90 gives a 90
        // degree turn and a yaw of 0 gives 180.
        poseStack.mulPose(Axis.YP.rotationDegrees(180.0F - yRot));
        
        // Hurt animation
        float hurtTime = (float)entity.getHurtTime() - partialTicks;
        // Both the hurt timer and the damage count down by the partial tick so the wobble fades
        // continuously; damage is clamped at zero so the factor never goes negative.
        float damage = entity.getDamage() - partialTicks;
        
        if (damage < 0.0F) {
            damage = 0.0F;
        }
        
        // The tilt about X grows with hurt time and damage; for hurtTime 10, damage 10 and
        // direction 1 the angle is sin(10) × 10 × 10 / 10, about -5.4 degrees. No tilt is applied
        // once hurtTime reaches zero.
        if (hurtTime > 0.0F) {
            poseStack.mulPose(Axis.XP.rotationDegrees(
                Mth.sin(hurtTime) * hurtTime * damage / 10.0F * entity.getHurtDir()
            ));
        }
        
        // Raise the model above the entity origin
        poseStack.translate(0.0F, 0.4F, 0.0F);
        
        // Interpolate wheel rotation between ticks for smooth movement
        float wheelRotation = Mth.lerp(partialTicks, entity.getPrevWheelRotation(), entity.getWheelRotation());
        
        // Draw wagon body
        renderWagonBody(poseStack, buffer, packedLight);
        
        // Draw wheels with smooth rotation
        renderWheels(poseStack, buffer, packedLight, wheelRotation);
        
        // Draw coupling points
        renderCoupling(poseStack, buffer, packedLight, entity.isAttached() || entity.isLeashedByPlayer());
        
        // Render cargo
        renderCargo(entity, poseStack, buffer, packedLight);
        
        // Balances the single push above; because every helper pops what it pushes, the stack
        // depth on return matches entry.
        poseStack.popPose();
    }

    /**
     * Renders a leash from the player to the train wagon
     */
    private void renderLeash(TrainWagonEntity entity, float partialTicks, PoseStack poseStack, MultiBufferSource buffer) {
        // Check if leashed
        UUID holderUUID = entity.getLeashHolderUUID();
        // Without a holder UUID there is no leash to draw.
        if (holderUUID == null) return;
        
        // Find the player holding the leash
        Player holder = entity.level().getPlayerByUUID(holderUUID);
        // getPlayerByUUID returns null when no player with that UUID is in this level, in which
        // case nothing is drawn.
        if (holder == null) return;
        
        poseStack.pushPose();
        
        // Calculate leash endpoints
        double holderX = Mth.lerp(partialTicks, holder.xo, holder.getX());
        // Both ends are interpolated with partialTicks like the yaw so the leash moves smoothly;
        // the holder end sits at 70 percent of eye height above the feet.
        double holderY = Mth.lerp(partialTicks, holder.yo, holder.getY()) + holder.getEyeHeight() * 0.7;
        double holderZ = Mth.lerp(partialTicks, holder.zo, holder.getZ());
        
        double wagonX = Mth.lerp(partialTicks, entity.xo, entity.getX());
        // The wagon end is lifted 0.3 above the entity origin.
        double wagonY = Mth.lerp(partialTicks, entity.yo, entity.getY()) + 0.3;
        double wagonZ = Mth.lerp(partialTicks, entity.zo, entity.getZ());
        
        // Vector from wagon to holder
        float dx = (float)(holderX - wagonX);
        float dy = (float)(holderY - wagonY);
        float dz = (float)(holderZ - wagonZ);
        
        // Draw leash as a slightly sagging curve
        VertexConsumer vertexConsumer = buffer.getBuffer(RenderType.leash());
        // Taken once and reused for all vertices, since the loop never changes the pose.
        Matrix4f matrix = poseStack.last().pose();
        
        // 24 segments step t by 1/24 along the straight line from wagon to holder, each point
        // lowered by the sag.
        int segments = 24;
        for (int i = 0; i < segments; i++) {
            float t0 = (float)i / segments;
            float t1 = (float)(i + 1) / segments;
            
            // Add slight sag to the leash using a sine curve
            float sag0 = (float)(Math.sin(t0 * Math.PI) * 0.3);
            float sag1 = (float)(Math.sin(t1 * Math.PI) * 0.3);
            
            float x0 = dx * t0;
            float y0 = dy * t0 - sag0;
            float z0 = dz * t0;
            
            float x1 = dx * t1;
            float y1 = dy * t1 - sag1;
            float z1 = dz * t1;
            
            // Draw leash segment with alternating colors
            int color = (i % 2 == 0) ? 0xFF8B4513 : 0xFF654321; // Brown leather colors
            // Each colour is unpacked into 8-bit red, green and blue channels by shifting and
            // masking; its alpha byte is not read, 255 is passed instead. Even and odd i alternate
            // the two colours, giving a striped look.
            int r = (color >> 16) & 0xFF;
            int g = (color >> 8) & 0xFF;
            int b = color & 0xFF;
            
            // Each iteration emits two vertices, segment start and segment end, with the end
            // raised by 0.05; the fixed packed light is used instead of packedLight, so leash
            // brightness does not follow the wagon's light level.
            vertexConsumer.addVertex(matrix, x0, y0, z0).setColor(r, g, b, 255).setLight(0xF000F0);
            vertexConsumer.addVertex(matrix, x1, y1 + 0.05F, z1).setColor(r, g, b, 255).setLight(0xF000F0);
        }
        
        poseStack.popPose();
    }

    /**
     * Builds the hull from an iron underframe, a plank floor, four log walls, copper corner posts
     * and two copper rails, all positioned from the local origin so they inherit the rotation and
     * lift set in render.
     */
    private void renderWagonBody(PoseStack poseStack, MultiBufferSource buffer, int light) {
        // Use different blocks for variety
        BlockState oakPlanks = Blocks.OAK_PLANKS.defaultBlockState();
        BlockState ironBlock = Blocks.IRON_BLOCK.defaultBlockState();
        BlockState copperBlock = Blocks.COPPER_BLOCK.defaultBlockState();
        BlockState strippedLog = Blocks.STRIPPED_OAK_LOG.defaultBlockState();
        
        // Bottom frame (thick, industrial)
        poseStack.pushPose();
        // The frame spans x -1.25 to 1.25, y -0.25 to -0.15 and z -0.6 to 0.6, directly below the
        // floor.
        poseStack.translate(-WAGON_LENGTH / 2, -0.25F, -WAGON_WIDTH / 2);
        poseStack.scale(WAGON_LENGTH, 0.1F, WAGON_WIDTH);
        blockRenderer.renderSingleBlock(ironBlock, poseStack, buffer, light, OverlayTexture.NO_OVERLAY);
        poseStack.popPose();
        
        // Floor base (oak planks)
        poseStack.pushPose();
        // Inset by 0.05 per side, the floor covers x -1.2 to 1.2 and z -0.55 to 0.55, and its
        // bottom meets the frame at y -0.15.
        poseStack.translate(-WAGON_LENGTH / 2 + 0.05F, -FLOOR_HEIGHT, -WAGON_WIDTH / 2 + 0.05F);
        poseStack.scale(WAGON_LENGTH - 0.1F, FLOOR_HEIGHT, WAGON_WIDTH - 0.1F);
        blockRenderer.renderSingleBlock(oakPlanks, poseStack, buffer, light, OverlayTexture.NO_OVERLAY);
        poseStack.popPose();
        
        // Walls (stripped logs for industrial look)
        float wallHeight = WAGON_HEIGHT - 0.15F;
        // Walls are 0.45 tall and 0.08 thick; the end walls span the full width and the side walls
        // the full length, so they overlap in the four corners, which the 0.1 copper posts
        // enclose.
        float wallThickness = 0.08F;
        
        // Back wall (negative X)
        poseStack.pushPose();
        poseStack.translate(-WAGON_LENGTH / 2, 0, -WAGON_WIDTH / 2);
        poseStack.scale(wallThickness, wallHeight, WAGON_WIDTH);
        blockRenderer.renderSingleBlock(strippedLog, poseStack, buffer, light, OverlayTexture.NO_OVERLAY);
        poseStack.popPose();
        
        // Front wall (positive X)
        poseStack.pushPose();
        // Subtracting the thickness keeps this wall inside the hull, with its outer face at x
        // 1.25.
        poseStack.translate(WAGON_LENGTH / 2 - wallThickness, 0, -WAGON_WIDTH / 2);
        poseStack.scale(wallThickness, wallHeight, WAGON_WIDTH);
        blockRenderer.renderSingleBlock(strippedLog, poseStack, buffer, light, OverlayTexture.NO_OVERLAY);
        poseStack.popPose();
        
        // Left wall (negative Z)
        poseStack.pushPose();
        poseStack.translate(-WAGON_LENGTH / 2, 0, -WAGON_WIDTH / 2);
        poseStack.scale(WAGON_LENGTH, wallHeight, wallThickness);
        blockRenderer.renderSingleBlock(strippedLog, poseStack, buffer, light, OverlayTexture.NO_OVERLAY);
        poseStack.popPose();
        
        // Right wall (positive Z)
        poseStack.pushPose();
        // The same inset on Z puts this wall's outer face at z 0.6.
        poseStack.translate(-WAGON_LENGTH / 2, 0, WAGON_WIDTH / 2 - wallThickness);
        poseStack.scale(WAGON_LENGTH, wallHeight, wallThickness);
        blockRenderer.renderSingleBlock(strippedLog, poseStack, buffer, light, OverlayTexture.NO_OVERLAY);
        poseStack.popPose();
        
        // Corner reinforcements (copper)
        float cornerSize = 0.1F;
        // Each entry is the minimum X and Z corner of a 0.1 square post; subtracting cornerSize on
        // the positive sides keeps all four posts flush with the hull edges.
        float[][] corners = {
            {-WAGON_LENGTH / 2, -WAGON_WIDTH / 2},
            {WAGON_LENGTH / 2 - cornerSize, -WAGON_WIDTH / 2},
            {-WAGON_LENGTH / 2, WAGON_WIDTH / 2 - cornerSize},
            {WAGON_LENGTH / 2 - cornerSize, WAGON_WIDTH / 2 - cornerSize}
        };
        
        for (float[] corner : corners) {
            poseStack.pushPose();
            poseStack.translate(corner[0], 0, corner[1]);
            // Posts rise to 0.5, 0.05 above the walls.
            poseStack.scale(cornerSize, wallHeight + 0.05F, cornerSize);
            blockRenderer.renderSingleBlock(copperBlock, poseStack, buffer, light, OverlayTexture.NO_OVERLAY);
            poseStack.popPose();
        }
        
        // Bottom rails (copper)
        float railWidth = 0.05F;
        
        // Left rail
        poseStack.pushPose();
        // Rails overhang by 0.02 at each end and side, so this rail spans x -1.27 to 1.27 and z
        // -0.62 to -0.57, level with the underframe bottom at y -0.25.
        poseStack.translate(-WAGON_LENGTH / 2 - 0.02F, -0.25F, -WAGON_WIDTH / 2 - 0.02F);
        poseStack.scale(WAGON_LENGTH + 0.04F, railWidth, railWidth);
        blockRenderer.renderSingleBlock(copperBlock, poseStack, buffer, light, OverlayTexture.NO_OVERLAY);
        poseStack.popPose();
        
        // Right rail
        poseStack.pushPose();
        // Mirrors the first rail, spanning z 0.57 to 0.62.
        poseStack.translate(-WAGON_LENGTH / 2 - 0.02F, -0.25F, WAGON_WIDTH / 2 - railWidth + 0.02F);
        poseStack.scale(WAGON_LENGTH + 0.04F, railWidth, railWidth);
        blockRenderer.renderSingleBlock(copperBlock, poseStack, buffer, light, OverlayTexture.NO_OVERLAY);
        poseStack.popPose();
    }

    /**
     * The rotation argument is the interpolated wheel angle from render, applied in degrees; four
     * wheels spin by it and the two axles stay fixed.
     */
    private void renderWheels(PoseStack poseStack, MultiBufferSource buffer, int light, float rotation) {
        BlockState ironBlock = Blocks.IRON_BLOCK.defaultBlockState();
        BlockState copperBlock = Blocks.COPPER_BLOCK.defaultBlockState();
        
        // 4 wheels positioned symmetrically on the left and right sides
        float[][] wheelPositions = {
            {-WAGON_LENGTH / 2 + 0.3F, -0.68F},
            {-WAGON_LENGTH / 2 + 0.3F, 0.68F},
            {WAGON_LENGTH / 2 - 0.3F, -0.68F},
            {WAGON_LENGTH / 2 - 0.3F, 0.68F}
        };
        
        // Wheel centres sit at x ±0.95 and z ±0.68, just outside the hull's 0.6 half-width; the
        // entry order matters because the axle loop reads entries 0 and 2 for its two X positions.
        for (float[] pos : wheelPositions) {
            poseStack.pushPose();
            // The Y turn of 90 degrees stands the wheel's Y–Z plane along the wagon's length, and
            // the spin is applied after it so it turns about the rotated X axis, which runs across
            // the wagon like the axles.
            poseStack.translate(pos[0], -0.25F, pos[1]);
            
            // First rotate 90° around Y to point perpendicular to travel
            poseStack.mulPose(Axis.YP.rotationDegrees(90.0F));
            // Then rotate around X for spinning animation
            poseStack.mulPose(Axis.XP.rotationDegrees(rotation));
            
            // Draw octagonal wheel
            renderOctagonWheel(poseStack, buffer, light, ironBlock, copperBlock, WHEEL_RADIUS);
            
            poseStack.popPose();
        }
        
        // Add axle bars connecting left and right wheels
        float axleRadius = 0.03F;
        // i = 0 reads wheelPositions[0] at x -0.95 and i = 1 reads wheelPositions[2] at x 0.95,
        // one axle per wheel pair.
        for (int i = 0; i < 2; i++) {
            float axleX = wheelPositions[i * 2][0];
            
            poseStack.pushPose();
            // Each axle is a 0.06-square bar spanning z -0.7 to 0.7, 0.1 past each hull side so it
            // reaches the wheels at ±0.68.
            poseStack.translate(axleX, -0.25F, -WAGON_WIDTH / 2 - 0.1F);
            poseStack.scale(axleRadius * 2, axleRadius * 2, WAGON_WIDTH + 0.2F);
            blockRenderer.renderSingleBlock(ironBlock, poseStack, buffer, light, OverlayTexture.NO_OVERLAY);
            poseStack.popPose();
        }
    }
    
    /**
     * Render an octagonal wheel using block-based tessellation
     * Creates 8 straight segments to form a polygon wheel
     */
    private void renderOctagonWheel(PoseStack poseStack, MultiBufferSource buffer, int light, 
                                   BlockState rimBlock, BlockState hubBlock, float radius) {
        // Rim, spokes and hub are built in the local Y–Z plane the caller has already oriented and
        // spun; the hub radius is 30 percent of the rim radius, 0.09 for the 0.3 wheel.
        int sides = 8;  // Octagon
        float hubRadius = radius * 0.3F;
        float thickness = 0.06F;
        
        // Render octagon rim using thin blocks
        for (int i = 0; i < sides; i++) {
            // Consecutive rim vertices are 45 degrees apart on the circle; each bar joins vertex i
            // to vertex i + 1, and i = 7 wraps back to the starting angle.
            float angle1 = (float) (2 * Math.PI * i / sides);
            float angle2 = (float) (2 * Math.PI * (i + 1) / sides);
            
            // Calculate rim points
            float y1 = radius * (float) Math.cos(angle1);
            float z1 = radius * (float) Math.sin(angle1);
            float y2 = radius * (float) Math.cos(angle2);
            float z2 = radius * (float) Math.sin(angle2);
            
            // Calculate midpoint for block placement
            float avgAngle = (angle1 + angle2) / 2;
            // Each bar is centred on its chord midpoint, about 0.277 from the centre for radius
            // 0.3, and its length is the chord, 2 × 0.3 × sin(22.5°) ≈ 0.23.
            float avgY = (y1 + y2) / 2;
            float avgZ = (z1 + z2) / 2;
            
            // Calculate length of this segment
            float segmentLength = (float) Math.sqrt((y2 - y1) * (y2 - y1) + (z2 - z1) * (z2 - z1));
            
            // Rotating by the mid-angle plus 90 degrees aligns the block's Y axis with the chord;
            // the last translate by -0.5 centres the scaled cube on the midpoint rather than
            // putting its corner there.
            poseStack.pushPose();
            poseStack.translate(0, avgY, avgZ);
            poseStack.mulPose(Axis.XP.rotationDegrees((float) Math.toDegrees(avgAngle) + 90.0F));
            poseStack.scale(thickness, segmentLength, thickness);
            poseStack.translate(-0.5F, -0.5F, -0.5F);
            
            blockRenderer.renderSingleBlock(rimBlock, poseStack, buffer, light, OverlayTexture.NO_OVERLAY);
            poseStack.popPose();
        }
        
        // Render 8 spokes from hub to rim using simple blocks
        for (int i = 0; i < sides; i++) {
            float angle = (float) (2 * Math.PI * i / sides);
            // Spokes aim at points 0.03 inside the rim, 0.27 from the centre for the default
            // wheel.
            float y = (radius - 0.03F) * (float) Math.cos(angle);
            float z = (radius - 0.03F) * (float) Math.sin(angle);
            
            poseStack.pushPose();
            // Each spoke is placed halfway to its rim point, turned by its angle and given length
            // radius minus hub radius, 0.21 by default; the -0.5 offsets centre it only on X and
            // Z, so along its length it extends from that halfway point along the rotated Y axis.
            poseStack.translate(0, y / 2, z / 2);
            poseStack.mulPose(Axis.XP.rotationDegrees((float) Math.toDegrees(angle)));
            poseStack.scale(0.025F, radius - hubRadius, 0.025F);
            poseStack.translate(-0.5F, 0, -0.5F);
            
            // Spokes reuse the rim block; the hub block is used only by the disc.
            blockRenderer.renderSingleBlock(rimBlock, poseStack, buffer, light, OverlayTexture.NO_OVERLAY);
            poseStack.popPose();
        }
        
        // Render hub disc at center
        poseStack.pushPose();
        // The extra push and pop stop any transform left by the disc helper from reaching the
        // caller.
        renderWheelHubDisc(poseStack, buffer, light, hubBlock, hubRadius, thickness);
        poseStack.popPose();
    }
    
    /**
     * Helper method to render a wheel hub as a filled hexagon of scaled blocks.
     */
    private void renderWheelHubDisc(PoseStack poseStack, MultiBufferSource buffer, int light, BlockState block, float radius, float thickness) {
        // Six pieces, one per 60-degree sector, fill a hexagon around the wheel centre.
        int segments = 6;  // Hexagonal hub
        
        for (int i = 0; i < segments; i++) {
            float angle1 = (float) (2 * Math.PI * i / segments);
            float angle2 = (float) (2 * Math.PI * (i + 1) / segments);
            float avgAngle = (angle1 + angle2) / 2;
            
            float y1 = radius * (float) Math.cos(angle1);
            float z1 = radius * (float) Math.sin(angle1);
            float y2 = radius * (float) Math.cos(angle2);
            float z2 = radius * (float) Math.sin(angle2);
            
            // In a regular hexagon the chord equals the radius, so each piece is 0.09 + 0.05 =
            // 0.14 wide for the default hub, the extra width overlapping neighbouring pieces.
            float segmentWidth = (float) Math.sqrt((y2 - y1) * (y2 - y1) + (z2 - z1) * (z2 - z1)) + 0.05F;
            
            poseStack.pushPose();
            // Rotating before translating makes the offset run outward along the sector's
            // mid-angle; the piece starts radius/2 out and is centred across its width on Z.
            poseStack.mulPose(Axis.XP.rotationDegrees((float) Math.toDegrees(avgAngle)));
            poseStack.translate(0, radius / 2, -segmentWidth / 2);
            poseStack.scale(thickness, radius, segmentWidth);
            blockRenderer.renderSingleBlock(block, poseStack, buffer, light, OverlayTexture.NO_OVERLAY);
            poseStack.popPose();
        }
    }

    /**
     * Draws an iron drawbar at each end of the hull, each with a small copper ring at its tip.
     */
    private void renderCoupling(PoseStack poseStack, MultiBufferSource buffer, int light, boolean attached) {
        BlockState ironBlock = Blocks.IRON_BLOCK.defaultBlockState();
        BlockState chainBlock = attached ? Blocks.CHAIN.defaultBlockState() : Blocks.IRON_BLOCK.defaultBlockState();
        
        // Front coupling (negative X)
        poseStack.pushPose();
        // This bar spans x -1.45 to -1.2 and z -0.05 to 0.05, reaching 0.2 past the hull end.
        poseStack.translate(-WAGON_LENGTH / 2 - 0.2F, -0.15F, -0.05F);
        poseStack.scale(0.25F, 0.08F, 0.1F);
        blockRenderer.renderSingleBlock(ironBlock, poseStack, buffer, light, OverlayTexture.NO_OVERLAY);
        poseStack.popPose();
        
        // Back coupling (positive X)
        poseStack.pushPose();
        // This bar spans x 1.2 to 1.45, overlapping the hull end by 0.05.
        poseStack.translate(WAGON_LENGTH / 2 - 0.05F, -0.15F, -0.05F);
        poseStack.scale(0.25F, 0.08F, 0.1F);
        blockRenderer.renderSingleBlock(ironBlock, poseStack, buffer, light, OverlayTexture.NO_OVERLAY);
        poseStack.popPose();
        
        // Rings on couplings
        poseStack.pushPose();
        // Each ring is a 0.05 by 0.06 cube at its bar's tip: x -1.47 to -1.42 here and 1.42 to
        // 1.47 for the next one.
        poseStack.translate(-WAGON_LENGTH / 2 - 0.22F, -0.12F, -0.03F);
        poseStack.scale(0.05F, 0.06F, 0.06F);
        blockRenderer.renderSingleBlock(Blocks.COPPER_BLOCK.defaultBlockState(), poseStack, buffer, light, OverlayTexture.NO_OVERLAY);
        poseStack.popPose();
        
        poseStack.pushPose();
        poseStack.translate(WAGON_LENGTH / 2 + 0.17F, -0.12F, -0.03F);
        poseStack.scale(0.05F, 0.06F, 0.06F);
        blockRenderer.renderSingleBlock(Blocks.COPPER_BLOCK.defaultBlockState(), poseStack, buffer, light, OverlayTexture.NO_OVERLAY);
        poseStack.popPose();
    }

    /**
     * Cargo comes from the entity's first six item slots laid out 3 by 2; slot i goes to column i
     * % 3 and row i / 3.
     */
    private void renderCargo(TrainWagonEntity entity, PoseStack poseStack, MultiBufferSource buffer, int light) {
        // Cargo area: 3 wide × 2 tall = 6 slots
        float slotSpacing = 1.0F;
        // With spacing 1 the grid is 3 wide and startX is -1.0, so columns sit at x -1, 0 and 1
        // and rows at y 0.17 and 1.17; slot 4 lands at x 0, y 1.17.
        float cargoWidth = 3 * slotSpacing;
        float startX = -cargoWidth / 2 + slotSpacing / 2;
        float floorY = 0.17F;
        float rowHeight = 1.0F;
        
        for (int i = 0; i < 6; i++) {
            ItemStack stack = entity.getItem(i);
            // Empty slots draw nothing.
            if (stack.isEmpty()) continue;
            
            // Calculate position in grid
            int col = i % 3;
            int row = i / 3;
            float x = startX + col * slotSpacing;
            float y = floorY + row * rowHeight;
            float z = 0;  // Center Z
            
            poseStack.pushPose();
            // Each slot gets its own push and pop so helpers draw around a slot centre at the
            // origin. Block items are drawn as their block, so the display mode read for the slot
            // only decides how other items look.
            poseStack.translate(x, y, z);
            
            // Determine display mode
            MinerContainerBlockEntity.DisplayMode displayMode = entity.getDisplayMode(stack);
            
            // Check if this is a BlockItem first, regardless of display mode
            if (stack.getItem() instanceof BlockItem blockItem) {
                // Check if this is a door - render both halves
                if (blockItem.getBlock() instanceof DoorBlock doorBlock) {
                    // Doors and beds occupy two blocks, so dedicated helpers draw both halves
                    // instead of a single default state.
                    renderDoorCargo(doorBlock, poseStack, buffer, light);
                }
                // Check if this is a bed - render both parts
                else if (blockItem.getBlock() instanceof BedBlock bedBlock) {
                    renderBedCargo(bedBlock, poseStack, buffer, light);
                }
                // Render the actual block
                else {
                    // Any other block is drawn in its default state.
                    BlockState blockState = blockItem.getBlock().defaultBlockState();
                    renderBlockCargo(blockState, poseStack, buffer, light);
                }
            } else {
                // Not a block item - use display mode for visual representation
                switch (displayMode) {
                    // CRATE and any unmatched mode both go to the crate helper; only SACK selects
                    // the sack. The slot index is passed on to vary the item's spin.
                    case CRATE:
                        // Render as crate with item inside
                        renderCrateCargo(stack, poseStack, buffer, light, i);
                        break;
                    case SACK:
                        // Render as sack with item inside
                        renderSackCargo(stack, poseStack, buffer, light, i);
                        break;
                    default:
                        // Fallback to crate
                        renderCrateCargo(stack, poseStack, buffer, light, i);
                        break;
                }
            }
            
            poseStack.popPose();
        }
    }
    
    private void renderBlockCargo(BlockState blockState, PoseStack poseStack, MultiBufferSource buffer, int light) {
        poseStack.pushPose();
        // The -0.5 on X and Z centres the unit block on the slot while it stands at the slot
        // height.
        poseStack.translate(-0.5F, 0, -0.5F);
        blockRenderer.renderSingleBlock(blockState, poseStack, buffer, light, OverlayTexture.NO_OVERLAY);
        poseStack.popPose();
    }
    
    private void renderDoorCargo(DoorBlock door, PoseStack poseStack, MultiBufferSource buffer, int light) {
        // Render lower half
        BlockState lowerHalf = door.defaultBlockState().setValue(DoorBlock.HALF, DoubleBlockHalf.LOWER);
        poseStack.pushPose();
        poseStack.translate(-0.5F, 0, -0.5F);
        blockRenderer.renderSingleBlock(lowerHalf, poseStack, buffer, light, OverlayTexture.NO_OVERLAY);
        poseStack.popPose();
        
        // Render upper half
        BlockState upperHalf = door.defaultBlockState().setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER);
        poseStack.pushPose();
        // The upper half is lifted one block, so a door in the bottom row spans y 0.17 to 2.17.
        poseStack.translate(-0.5F, 1, -0.5F);
        blockRenderer.renderSingleBlock(upperHalf, poseStack, buffer, light, OverlayTexture.NO_OVERLAY);
        poseStack.popPose();
    }
    
    /**
     * Both halves face east; the head is shifted by the facing's step, stepX 1 and stepZ 0, so it
     * sits one block toward +X from the foot.
     */
    private void renderBedCargo(BedBlock bed, PoseStack poseStack, MultiBufferSource buffer, int light) {
        // Render bed in east-west orientation
        Direction direction = Direction.EAST;
        
        // Render foot half
        BlockState footHalf = bed.defaultBlockState()
            .setValue(BedBlock.PART, BedPart.FOOT)
            .setValue(BedBlock.FACING, direction);
        poseStack.pushPose();
        poseStack.translate(-0.5F, 0, -0.5F);
        blockRenderer.renderSingleBlock(footHalf, poseStack, buffer, light, OverlayTexture.NO_OVERLAY);
        poseStack.popPose();
        
        // Render head half, one block further in the facing direction
        BlockState headHalf = bed.defaultBlockState()
            .setValue(BedBlock.PART, BedPart.HEAD)
            .setValue(BedBlock.FACING, direction);
        poseStack.pushPose();
        // With EAST the head's corner is at x 0.5, z -0.5, so the bed spans x -0.5 to 1.5 relative
        // to the slot centre.
        poseStack.translate(-0.5F + direction.getStepX(), 0, -0.5F + direction.getStepZ());
        blockRenderer.renderSingleBlock(headHalf, poseStack, buffer, light, OverlayTexture.NO_OVERLAY);
        poseStack.popPose();
    }
    
    /**
     * The crate frame is drawn inside its own push and pop, then the item is drawn in a separate
     * pose from the slot centre.
     */
    private void renderCrateCargo(ItemStack stack, PoseStack poseStack, MultiBufferSource buffer, int light, int slotIndex) {
        // Crate: 0.9 wide base with corner posts and horizontal slats
        BlockState woodBlock = Blocks.OAK_PLANKS.defaultBlockState();
        BlockState slatBlock = Blocks.STRIPPED_OAK_LOG.defaultBlockState();
        
        float crateSize = 0.9F;
        float baseHeight = 0.08F;
        float slatHeight = 0.2F;
        float slatThickness = 0.08F;
        float crateHeight = 0.7F;
        float postSize = 0.1F;
        
        poseStack.pushPose();
        
        // Bottom plank (thick rectangular base)
        poseStack.pushPose();
        // The base is a centred 0.9 square, 0.08 thick.
        poseStack.translate(-crateSize * 0.5F, 0, -crateSize * 0.5F);
        poseStack.scale(crateSize, baseHeight, crateSize);
        blockRenderer.renderSingleBlock(woodBlock, poseStack, buffer, light, OverlayTexture.NO_OVERLAY);
        poseStack.popPose();
        
        // Four corner posts (vertical wooden beams)
        float innerOffset = crateSize * 0.5F - postSize * 0.5F;
        // innerOffset is 0.45 − 0.05 = 0.4, each post's centre; subtracting half a post when
        // translating makes a post span 0.35 to 0.45, flush with the base edge.
        float[][] postPositions = {
            {-innerOffset, -innerOffset},
            {innerOffset, -innerOffset},
            {-innerOffset, innerOffset},
            {innerOffset, innerOffset}
        };
        
        for (float[] pos : postPositions) {
            poseStack.pushPose();
            poseStack.translate(pos[0] - postSize * 0.5F, baseHeight, pos[1] - postSize * 0.5F);
            // Posts run from y 0.08 to 0.78.
            poseStack.scale(postSize, crateHeight, postSize);
            blockRenderer.renderSingleBlock(woodBlock, poseStack, buffer, light, OverlayTexture.NO_OVERLAY);
            poseStack.popPose();
        }
        
        // Horizontal slats on four sides, fitted between the posts
        float slatWidth = crateSize - postSize * 2.0F;
        // slatWidth is 0.9 − 0.2 = 0.7, the gap between opposite posts.
        int slatLevels = 3;  // Number of slat levels
        for (int level = 0; level < slatLevels; level++) {
            // Levels are 0.25 apart, at y 0.08, 0.33 and 0.58; the top slat ends at 0.78, level
            // with the post tops.
            float slatY = baseHeight + level * (slatHeight + 0.05F);
            
            // Front slats (negative Z)
            poseStack.pushPose();
            // Slats are centred on the post line at ±0.4, so their thickness spans 0.36 to 0.44.
            poseStack.translate(-slatWidth * 0.5F, slatY, -innerOffset - slatThickness * 0.5F);
            poseStack.scale(slatWidth, slatHeight, slatThickness);
            blockRenderer.renderSingleBlock(slatBlock, poseStack, buffer, light, OverlayTexture.NO_OVERLAY);
            poseStack.popPose();
            
            // Back slats (positive Z)
            poseStack.pushPose();
            poseStack.translate(-slatWidth * 0.5F, slatY, innerOffset - slatThickness * 0.5F);
            poseStack.scale(slatWidth, slatHeight, slatThickness);
            blockRenderer.renderSingleBlock(slatBlock, poseStack, buffer, light, OverlayTexture.NO_OVERLAY);
            poseStack.popPose();
            
            // Left slats (negative X)
            poseStack.pushPose();
            poseStack.translate(-innerOffset - slatThickness * 0.5F, slatY, -slatWidth * 0.5F);
            poseStack.scale(slatThickness, slatHeight, slatWidth);
            blockRenderer.renderSingleBlock(slatBlock, poseStack, buffer, light, OverlayTexture.NO_OVERLAY);
            poseStack.popPose();
            
            // Right slats (positive X)
            poseStack.pushPose();
            poseStack.translate(innerOffset - slatThickness * 0.5F, slatY, -slatWidth * 0.5F);
            poseStack.scale(slatThickness, slatHeight, slatWidth);
            blockRenderer.renderSingleBlock(slatBlock, poseStack, buffer, light, OverlayTexture.NO_OVERLAY);
            poseStack.popPose();
        }
        
        // Balances the frame push, so the item pose below starts again from the slot centre.
        poseStack.popPose();
        
        // Render item inside crate (floating)
        float itemScale = 0.25F;
        // The seed is a multiple of 12345, so seed % 360 gives spins of 0, 105, 210, 315, 60 and
        // 165 degrees for slots 0 to 5; it is also passed as renderStatic's seed.
        int seed = slotIndex * 12345;  // Unique rotation per slot
        
        poseStack.pushPose();
        // The item sits at y 0.36, 40 percent of the crate height above the base, scaled to a
        // quarter; the -90 degree X turn lays it flat before the Z spin.
        poseStack.translate(0, baseHeight + crateHeight * 0.4F, 0);
        poseStack.scale(itemScale, itemScale, itemScale);
        poseStack.mulPose(Axis.XP.rotationDegrees(-90.0F));
        poseStack.mulPose(Axis.ZP.rotationDegrees((seed % 360)));
        
        // The level argument is null; light and buffer are the wagon's.
        itemRenderer.renderStatic(
            stack,
            ItemDisplayContext.FIXED,
            light,
            OverlayTexture.NO_OVERLAY,
            poseStack,
            buffer,
            null,
            seed
        );
        
        poseStack.popPose();
    }
    
    private void renderSackCargo(ItemStack stack, PoseStack poseStack, MultiBufferSource buffer, int light, int slotIndex) {
        // Sack: hexagonal base with 6 vertical wool walls
        BlockState woolBlock = Blocks.BROWN_WOOL.defaultBlockState();
        BlockState baseBlock = Blocks.BROWN_TERRACOTTA.defaultBlockState();
        
        float sackRadius = 0.45F;
        float sackHeight = 0.8F;
        float wallThickness = 0.1F;
        float baseThickness = 0.08F;
        int wallCount = 6;
        
        // Calculate dimensions for hexagonal shape
        float apothem = sackRadius * 0.866025F;  // cos(30°) = distance to edge
        float baseSize = apothem * 1.8F;  // Base bottom size
        
        poseStack.pushPose();
        
        // Bottom base (small terracotta hexagon approximation)
        poseStack.pushPose();
        poseStack.translate(-baseSize * 0.5F, 0, -baseSize * 0.5F);
        poseStack.scale(baseSize, baseThickness, baseSize);
        blockRenderer.renderSingleBlock(baseBlock, poseStack, buffer, light, OverlayTexture.NO_OVERLAY);
        poseStack.popPose();
        
        // Six wool walls around the hexagon
        for (int i = 0; i < wallCount; i++) {
            // Wall i sits at i × 60 degrees; for i = 1 its centre is at x ≈ 0.195, z ≈ 0.337.
            float angle = i * 60.0F;  // 360° / 6 = 60°
            float angleRad = (float)Math.toRadians(angle);
            
            // Position at edge midpoint
            float x = apothem * (float)Math.cos(angleRad);
            float z = apothem * (float)Math.sin(angleRad);
            
            poseStack.pushPose();
            poseStack.translate(x, baseThickness, z);
            // Turning by 90 minus the angle runs each panel's width along its hexagon edge; the
            // following offset centres the scaled block on the edge midpoint.
            poseStack.mulPose(Axis.YP.rotationDegrees(-angle + 90.0F));
            
            // Wool panel slightly wider than the radius
            float panelWidth = sackRadius + 0.05F;
            
            poseStack.translate(-panelWidth * 0.5F, 0, -wallThickness * 0.5F);
            // Panels are 0.5 wide, longer than the 0.45 hexagon edge, so neighbours overlap at the
            // corners; walls rise 0.8 above the base.
            poseStack.scale(panelWidth, sackHeight, wallThickness);
            blockRenderer.renderSingleBlock(woolBlock, poseStack, buffer, light, OverlayTexture.NO_OVERLAY);
            poseStack.popPose();
        }
        
        poseStack.popPose();
        
        // Render item inside sack (floating)
        float itemScale = 0.2F;  // Smaller scale for smaller sack
        // Same per-slot seed and spin as the crate.
        int seed = slotIndex * 12345;  // Unique rotation per slot
        
        poseStack.pushPose();
        // The item sits at y 0.48, halfway up the walls, scaled to 0.2 and tilted 50 degrees
        // instead of laid flat.
        poseStack.translate(0, baseThickness + sackHeight * 0.5F, 0);
        poseStack.scale(itemScale, itemScale, itemScale);
        poseStack.mulPose(Axis.XP.rotationDegrees(-50.0F));
        poseStack.mulPose(Axis.ZP.rotationDegrees((seed % 360)));
        
        itemRenderer.renderStatic(
            stack,
            ItemDisplayContext.FIXED,
            light,
            OverlayTexture.NO_OVERLAY,
            poseStack,
            buffer,
            null,
            seed
        );
        
        poseStack.popPose();
    }
}
