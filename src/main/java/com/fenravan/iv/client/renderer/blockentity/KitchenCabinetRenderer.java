/*
 * Draws the contents of an open cabinet block entity. When the block state's OPEN flag is true,
 * render sorts the non-empty inventory stacks into plates, glasses and other items, rotates the
 * pose to the cabinet's facing, and passes each group to its own drawer. Plates become a stack of
 * hand-built discs and glasses a row of translucent cylinders, both written as quads straight into
 * block-atlas buffers, while other items go through the item renderer. Every drawer pushes and
 * pops the pose it changes, so the caller's pose is left as it was.
 */
package com.fenravan.iv.client.renderer.blockentity;

import com.fenravan.iv.client.renderer.SpriteCache;
import com.fenravan.iv.world.level.block.entity.CabinetBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;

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
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.neoforged.neoforge.items.ItemStackHandler;

import org.joml.Matrix4f;

public class KitchenCabinetRenderer implements BlockEntityRenderer<CabinetBlockEntity> {

    /**
     * Taken from the global client instance rather than from the provider context; used only by
     * renderOtherItems.
     */
    private final ItemRenderer itemRenderer;

    /**
     * Scratch lists shared by every render call on this renderer, so they are cleared at the start
     * of each frame; they hold references to the inventory's own stacks, not copies.
     */
    private final List<ItemStack> reusablePlates = new ArrayList<>();
    private final List<ItemStack> reusableGlasses = new ArrayList<>();
    private final List<ItemStack> reusableOther = new ArrayList<>();

    /**
     * Atlas paths of vanilla block textures: quartz top for the plate faces, white terracotta for
     * the plate rims.
     */
    private static final ResourceLocation WHITE_TERRACOTTA = ResourceLocation.withDefaultNamespace("block/white_terracotta");
    private static final ResourceLocation QUARTZ = ResourceLocation.withDefaultNamespace("block/quartz_block_top");

    public KitchenCabinetRenderer(BlockEntityRendererProvider.Context context) {
        this.itemRenderer = Minecraft.getInstance().getItemRenderer();
    }

    @Override
    public void render(CabinetBlockEntity cabinet, float partialTick, PoseStack poseStack,
                      MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        BlockState state = cabinet.getBlockState();
        // Blocks without an OPEN property and closed cabinets draw nothing, so none of the sorting
        // below runs for them.
        if (!state.hasProperty(BlockStateProperties.OPEN)) {
            return;
        }
        boolean isOpen = state.getValue(BlockStateProperties.OPEN);
        if (!isOpen) return;

        Direction facing = state.getValue(HorizontalDirectionalBlock.FACING);
        ItemStackHandler inventory = cabinet.getInventory();

        // 复用预分配的列表
        reusablePlates.clear();
        reusableGlasses.clear();
        reusableOther.clear();
        List<ItemStack> plates = reusablePlates;
        List<ItemStack> glasses = reusableGlasses;
        List<ItemStack> otherItems = reusableOther;

        // Sorting order matters: isPlate is tested first, so a name matching both plate and glass
        // words counts as a plate, and anything matching neither falls into otherItems.
        for (int i = 0; i < inventory.getSlots(); i++) {
            ItemStack stack = inventory.getStackInSlot(i);
            if (!stack.isEmpty()) {
                if (isPlate(stack)) plates.add(stack);
                else if (isGlass(stack)) glasses.add(stack);
                else otherItems.add(stack);
            }
        }

        poseStack.pushPose();
        // Rotates about the block's vertical centre line, so the layout below (plates at x 0.25,
        // glasses around x 0.75) always sits the same way relative to the cabinet front; for
        // example SOUTH gives 0 degrees and NORTH gives -180.
        poseStack.translate(0.5, 0.0, 0.5);
        poseStack.mulPose(Axis.YP.rotationDegrees(-facing.toYRot()));
        poseStack.translate(-0.5, 0.0, -0.5);

        // Shared z offset into the rotated block for the plates and glasses; other items sit 0.1
        // further in, at 0.40.
        float interiorDepth = 0.30f;

        if (!plates.isEmpty()) {
            // At most six plates and four glasses are drawn however many are stored; the caps only
            // limit the visuals.
            int count = Math.min(plates.size(), 6);
            renderStackedPlates(poseStack, bufferSource, packedLight, count, interiorDepth);
        }

        if (!glasses.isEmpty()) {
            int count = Math.min(glasses.size(), 4);
            renderRowOfGlasses(poseStack, bufferSource, packedLight, count, interiorDepth);
        }

        if (!otherItems.isEmpty()) {
            renderOtherItems(poseStack, bufferSource, packedLight, packedOverlay, otherItems, interiorDepth);
        }

        poseStack.popPose();
    }

    private boolean isPlate(ItemStack stack) {
        // Matches on substrings of the item's lower-cased string form, so any item whose name
        // contains plate, bowl or dish qualifies.
        String id = stack.getItem().toString().toLowerCase();
        return id.contains("plate") || id.contains("bowl") || id.contains("dish");
    }

    private boolean isGlass(ItemStack stack) {
        String id = stack.getItem().toString().toLowerCase();
        // Same substring test as isPlate; the explicit glass bottle check also catches that item
        // if its string form lacks these words.
        return id.contains("glass") || id.contains("cup") || id.contains("mug") ||
               id.contains("bottle") || stack.is(Items.GLASS_BOTTLE);
    }

    private void renderStackedPlates(PoseStack poseStack, MultiBufferSource bufferSource,
                                   int light, int count, float z) {
        poseStack.pushPose();
        // Centres the stack at x 0.25 and lifts it 0.05 above the cabinet floor.
        poseStack.translate(0.25, 0.05, z);

        // One buffer fetched for the whole stack; the cutout, no-cull type draws discs from either
        // side without back-face loss.
        VertexConsumer consumer = bufferSource.getBuffer(RenderType.entityCutoutNoCull(InventoryMenu.BLOCK_ATLAS));
        TextureAtlasSprite plateSprite = getSprite(QUARTZ);
        TextureAtlasSprite rimSprite = getSprite(WHITE_TERRACOTTA);

        float radius = 0.12f;
        float plateHeight = 0.015f;
        float totalHeight = 0.0f;

        for (int i = 0; i < count; i++) {
            poseStack.pushPose();
            poseStack.translate(0, totalHeight, 0);

            Matrix4f matrix = poseStack.last().pose();
            renderPlateDisc(matrix, consumer, plateSprite, rimSprite, radius, plateHeight, light);

            poseStack.popPose();
            // Each plate is 0.015 thick with a 0.005 gap, so plate i starts 0.02 * i higher; for
            // six plates the top surface ends at 0.1 + 0.015 + 0.05 = 0.165.
            totalHeight += plateHeight + 0.005f;
        }

        poseStack.popPose();
    }

    private void renderRowOfGlasses(PoseStack poseStack, MultiBufferSource bufferSource,
                                   int light, int count, float z) {
        poseStack.pushPose();
        // Centres the row on x 0.75 with a 0.16 step: for three glasses startX is 0.59, giving
        // centres 0.59, 0.75 and 0.91.
        float startX = 0.75f - (count - 1) * 0.08f;
        float y = 0.05f;

        for (int i = 0; i < count; i++) {
            poseStack.pushPose();
            poseStack.translate(startX + i * 0.16f, y, z);
            renderSimpleGlass(poseStack, bufferSource, light, 0.06f, 0.12f);
            poseStack.popPose();
        }

        poseStack.popPose();
    }

    private void renderOtherItems(PoseStack poseStack, MultiBufferSource bufferSource,
                                 int light, int overlay, List<ItemStack> items, float z) {
        int count = Math.min(items.size(), 3);
        float spacing = 0.25f;
        // Centres up to three items on x 0.5 with 0.25 spacing: three items land at 0.25, 0.5 and
        // 0.75, a single item at 0.5.
        float startX = 0.5f - (count - 1) * spacing / 2.0f;

        for (int i = 0; i < count; i++) {
            poseStack.pushPose();
            poseStack.translate(startX + i * spacing, 0.08, z + 0.1);
            // Items are shrunk to 35 percent and turned 180 degrees so they face the open side; no
            // level is passed, and the seed is 0.
            poseStack.scale(0.35f, 0.35f, 0.35f);
            poseStack.mulPose(Axis.YP.rotationDegrees(180));

            itemRenderer.renderStatic(items.get(i), ItemDisplayContext.FIXED,
                    light, overlay, poseStack, bufferSource, null, 0);

            poseStack.popPose();
        }
    }

    private void renderPlateDisc(Matrix4f matrix, VertexConsumer consumer,
                                TextureAtlasSprite plate, TextureAtlasSprite rim,
                                float radius, float height, int light) {
        // Sixteen segments of 22.5 degrees each; the top face is a fan around the centre and the
        // second loop adds the rim.
        int segments = 16;
        float centerU = (plate.getU0() + plate.getU1()) / 2.0f;
        float centerV = (plate.getV0() + plate.getV1()) / 2.0f;

        for (int i = 0; i < segments; i++) {
            float t1 = (float)(i * 2 * Math.PI / segments);
            float t2 = (float)((i + 1) * 2 * Math.PI / segments);
            float x1 = (float)Math.cos(t1) * radius;
            float z1 = (float)Math.sin(t1) * radius;
            float x2 = (float)Math.cos(t2) * radius;
            float z2 = (float)Math.sin(t2) * radius;

            // Projects each edge point onto the sprite: x from -radius to radius maps to 0 to 1
            // across U, so x = radius gives U1 and x = 0 gives the centre U.
            float u1 = plate.getU0() + (plate.getU1() - plate.getU0()) * (0.5f + x1 / radius * 0.5f);
            float v1 = plate.getV0() + (plate.getV1() - plate.getV0()) * (0.5f + z1 / radius * 0.5f);
            float u2 = plate.getU0() + (plate.getU1() - plate.getU0()) * (0.5f + x2 / radius * 0.5f);
            float v2 = plate.getV0() + (plate.getV1() - plate.getV0()) * (0.5f + z2 / radius * 0.5f);

            // Each fan triangle is sent as a four-vertex quad whose last vertex repeats the third,
            // which suits the quad-based vertex layout these entity render types use.
            consumer.addVertex(matrix, 0, height, 0).setColor(255, 255, 255, 255).setUv(centerU, centerV)
                    .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, 1, 0);
            consumer.addVertex(matrix, x1, height, z1).setColor(255, 255, 255, 255).setUv(u1, v1)
                    .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, 1, 0);
            consumer.addVertex(matrix, x2, height, z2).setColor(255, 255, 255, 255).setUv(u2, v2)
                    .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, 1, 0);
            consumer.addVertex(matrix, x2, height, z2).setColor(255, 255, 255, 255).setUv(u2, v2)
                    .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, 1, 0);
        }

        // Rim loop: one vertical quad per segment from y 0 to the plate height, with normals
        // pointing outward along the radius so lighting follows the curve.
        for (int i = 0; i < segments; i++) {
            float t1 = (float)(i * 2 * Math.PI / segments);
            float t2 = (float)((i + 1) * 2 * Math.PI / segments);
            float cosT1 = (float)Math.cos(t1);
            float sinT1 = (float)Math.sin(t1);
            float cosT2 = (float)Math.cos(t2);
            float sinT2 = (float)Math.sin(t2);
            float x1 = cosT1 * radius;
            float z1 = sinT1 * radius;
            float x2 = cosT2 * radius;
            float z2 = sinT2 * radius;

            // The whole rim sprite is stretched over every segment rather than wrapped around the
            // circumference.
            float u0 = rim.getU0(), u1 = rim.getU1(), v0 = rim.getV0(), v1 = rim.getV1();

            // The light grey tint (230) keeps the rim slightly darker than the white top face.
            consumer.addVertex(matrix, x1, 0.0f, z1).setColor(230, 230, 230, 255).setUv(u0, v1)
                    .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(cosT1, 0, sinT1);
            consumer.addVertex(matrix, x2, 0.0f, z2).setColor(230, 230, 230, 255).setUv(u1, v1)
                    .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(cosT2, 0, sinT2);
            consumer.addVertex(matrix, x2, height, z2).setColor(230, 230, 230, 255).setUv(u1, v0)
                    .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(cosT2, 0, sinT2);
            consumer.addVertex(matrix, x1, height, z1).setColor(230, 230, 230, 255).setUv(u0, v0)
                    .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(cosT1, 0, sinT1);
        }
    }

    /**
     * Builds only the side wall of a 12-segment cylinder, with no top or bottom faces, using the
     * translucent entity type so the alpha of 180 shows through.
     */
    private void renderSimpleGlass(PoseStack poseStack, MultiBufferSource bufferSource, int light, float radius, float height) {
        VertexConsumer consumer = bufferSource.getBuffer(RenderType.entityTranslucent(InventoryMenu.BLOCK_ATLAS));
        // The glass sprite is looked up on every call, once per drawn glass.
        TextureAtlasSprite glassSprite = getSprite(ResourceLocation.withDefaultNamespace("block/glass"));
        Matrix4f matrix = poseStack.last().pose();

        int segments = 12;
        for (int i = 0; i < segments; i++) {
            float t1 = (float)(i * 2 * Math.PI / segments);
            float t2 = (float)((i + 1) * 2 * Math.PI / segments);
            float cosT1 = (float)Math.cos(t1);
            float sinT1 = (float)Math.sin(t1);
            float cosT2 = (float)Math.cos(t2);
            float sinT2 = (float)Math.sin(t2);
            float x1 = cosT1 * radius;
            float z1 = sinT1 * radius;
            float x2 = cosT2 * radius;
            float z2 = sinT2 * radius;

            float u0 = glassSprite.getU0(), u1 = glassSprite.getU1(), v0 = glassSprite.getV0(), v1 = glassSprite.getV1();

            // Vertex order bottom-left, bottom-right, top-right, top-left matches the rim quads;
            // the blue-white colour tints the glass texture.
            consumer.addVertex(matrix, x1, 0.0f, z1).setColor(200, 220, 255, 180).setUv(u0, v1)
                    .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(cosT1, 0, sinT1);
            consumer.addVertex(matrix, x2, 0.0f, z2).setColor(200, 220, 255, 180).setUv(u1, v1)
                    .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(cosT2, 0, sinT2);
            consumer.addVertex(matrix, x2, height, z2).setColor(200, 220, 255, 180).setUv(u1, v0)
                    .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(cosT2, 0, sinT2);
            consumer.addVertex(matrix, x1, height, z1).setColor(200, 220, 255, 180).setUv(u0, v0)
                    .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(cosT1, 0, sinT1);
        }
    }

    /**
     * All sprite lookups in this renderer go through SpriteCache with a block-atlas path.
     */
    private TextureAtlasSprite getSprite(ResourceLocation loc) {
        return SpriteCache.get(loc);
    }
}
