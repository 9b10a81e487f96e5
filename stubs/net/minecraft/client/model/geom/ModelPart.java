// Stand-in for Minecraft's ModelPart: only what this mod calls; the game itself is not served here.
package net.minecraft.client.model.geom;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds a part's position, rotation and scale and applies them to a pose stack.
 */
public final class ModelPart {
    public float x;
    public float y;
    public float z;
    public float xRot;
    public float yRot;
    public float zRot;
    public float xScale = 1.0F;
    public float yScale = 1.0F;
    public float zScale = 1.0F;
    public boolean visible = true;
    public boolean skipDraw;
    private final Map<String, ModelPart> children = new HashMap<>();

    public ModelPart getChild(String name) {
        // Unknown names create an empty part here, whereas Minecraft throws for a missing child.
        return children.computeIfAbsent(name, n -> new ModelPart());
    }

    public void copyFrom(ModelPart other) {
        this.xScale = other.xScale;
        this.yScale = other.yScale;
        this.zScale = other.zScale;
        this.xRot = other.xRot;
        this.yRot = other.yRot;
        this.zRot = other.zRot;
        this.x = other.x;
        this.y = other.y;
        this.z = other.z;
    }

    public PartPose storePose() {
        return new PartPose(this.x, this.y, this.z, this.xRot, this.yRot, this.zRot);
    }

    public void loadPose(PartPose pose) {
        setPos(pose.x(), pose.y(), pose.z());
        setRotation(pose.xRot(), pose.yRot(), pose.zRot());
    }

    public void setPos(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void setRotation(float xRot, float yRot, float zRot) {
        this.xRot = xRot;
        this.yRot = yRot;
        this.zRot = zRot;
    }

    public void translateAndRotate(PoseStack poseStack) {
        poseStack.translate(this.x / 16.0F, this.y / 16.0F, this.z / 16.0F);
        if (this.xRot != 0.0F || this.yRot != 0.0F || this.zRot != 0.0F) {
            poseStack.mulPose(new org.joml.Quaternionf().rotationZYX(this.zRot, this.yRot, this.xRot));
        }
        if (this.xScale != 1.0F || this.yScale != 1.0F || this.zScale != 1.0F) {
            poseStack.scale(this.xScale, this.yScale, this.zScale);
        }
    }

    /**
     * Draws nothing, unlike Minecraft, which renders the part's cubes and children.
     */
    public void render(PoseStack poseStack, VertexConsumer buffer, int packedLight, int packedOverlay) {}

    public void render(PoseStack poseStack, VertexConsumer buffer, int packedLight, int packedOverlay, int color) {}
}
