package com.fenravan.iv.client.render;

import net.minecraft.client.model.VillagerModel;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

/**
 * The villager body with the folded arms replaced by two free arms ("right_arm", "left_arm"),
 * for the worker and soldier models that hold tools and weapons. The arms use the villager
 * texture's arm area, the left one mirrored.
 */
public final class VillagerSeparateArmsLayer {
    private VillagerSeparateArmsLayer() {}

    /**
     * Keeps every other vanilla villager part as it is.
     */
    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = VillagerModel.createBodyModel();
        PartDefinition root = mesh.getRoot();
        // The folded arms stay as an empty part, so code that looks them up still finds them.
        root.addOrReplaceChild("arms", CubeListBuilder.create(), PartPose.ZERO);
        // Both arms read the 4x8x4 arm region at texture offset 44,22; mirror() flips it for the
        // left arm. They are set 5 px to each side of the body centre.
        root.addOrReplaceChild("right_arm", CubeListBuilder.create().texOffs(44, 22)
                .addBox(-3.0F, -2.0F, -2.0F, 4.0F, 8.0F, 4.0F), PartPose.offset(-5.0F, 2.0F, 0.0F));
        root.addOrReplaceChild("left_arm", CubeListBuilder.create().texOffs(44, 22).mirror()
                .addBox(-1.0F, -2.0F, -2.0F, 4.0F, 8.0F, 4.0F), PartPose.offset(5.0F, 2.0F, 0.0F));
        // 64x64 matches the vanilla villager texture size.
        return LayerDefinition.create(mesh, 64, 64);
    }
}
