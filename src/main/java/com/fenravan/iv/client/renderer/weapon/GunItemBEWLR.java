/*
 * Draws the item form of each GunType as an animated bone model, optionally with a scope built
 * from primitive shapes on top. Static tables, built once by initBoneSystem, hold three things per
 * type: one shared bone tree, a name-to-bone index of that tree, and the animation set. A
 * WeakHashMap gives each ItemStack its own GunAnimStateMachine over those animations. renderGun is
 * the entry point: it places the model for the display context and applies reload, sway, recoil
 * and aim values from GunAnimationTracker; renderBoneWeapon then ticks the stack's machine against
 * the shared bones and draws the tree. Because bones are shared per type, a stack's pose is
 * applied to them immediately before that stack is drawn.
 */
package com.fenravan.iv.client.renderer.weapon;

import com.fenravan.iv.client.renderer.weapon.bone.BoneRenderer;
import com.fenravan.iv.client.renderer.weapon.bone.GunAnimState;
import com.fenravan.iv.client.renderer.weapon.bone.GunAnimStateMachine;
import com.fenravan.iv.client.renderer.weapon.bone.GunAnimation;
import com.fenravan.iv.client.renderer.weapon.bone.GunBone;
import com.fenravan.iv.client.renderer.weapon.bone.models.BlazeCrossbowModel;
import com.fenravan.iv.client.renderer.weapon.bone.models.PistolModel;
import com.fenravan.iv.client.renderer.weapon.bone.models.RifleModel;
import com.fenravan.iv.client.renderer.weapon.bone.models.ShotgunModel;
import com.fenravan.iv.client.renderer.weapon.bone.models.StarThrowerModel;
import com.fenravan.iv.world.item.weapon.GunDataHelper;
import com.fenravan.iv.world.item.weapon.GunType;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;

public class GunItemBEWLR {
    /**
     * Lazy holder: the JVM initialises Holder, and so builds the single GunItemBEWLR, only on the
     * first getInstance call, and class initialisation runs it once.
     */
    private static final class Holder {
        private static final GunItemBEWLR INSTANCE = new GunItemBEWLR();
    }
    public static GunItemBEWLR getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * Keyed by GunType and filled by registerWeapon. Every stack of a type shares one bone tree,
     * so a stack's pose exists only between its tick and its draw.
     */
    private static final Map<GunType, GunBone> skeletons = new EnumMap<>(GunType.class);
    /**
     * Name-to-bone index for each type, used for animation ticks and to find the first-person hand
     * bones by name.
     */
    private static final Map<GunType, Map<String, GunBone>> boneMaps = new EnumMap<>(GunType.class);
    private static final Map<GunType, Map<GunAnimState, GunAnimation>> animationSets = new EnumMap<>(GunType.class);

    /**
     * Set before any registration, so initBoneSystem builds the tables at most once. If a model
     * builder throws, the types after it stay unregistered and are not retried, and lookups for
     * them return null.
     */
    private static boolean boneSystemInitialized = false;

    /**
     * Called from both syncAnimation and renderGun, so whichever runs first builds the tables;
     * later calls return at once.
     */
    private static void initBoneSystem() {
        if (boneSystemInitialized) return;
        boneSystemInitialized = true;

        registerWeapon(GunType.BLAZE_CROSSBOW, BlazeCrossbowModel.buildSkeleton(), BlazeCrossbowModel.buildAnimations());
        registerWeapon(GunType.PISTOL, PistolModel.buildSkeleton(), PistolModel.buildAnimations());
        registerWeapon(GunType.SHOTGUN, ShotgunModel.buildSkeleton(), ShotgunModel.buildAnimations());
        registerWeapon(GunType.RIFLE, RifleModel.buildSkeleton(), RifleModel.buildAnimations());
        registerWeapon(GunType.STAR_THROWER, StarThrowerModel.buildSkeleton(), StarThrowerModel.buildAnimations());
    }

    /**
     * collectBoneMap fills boneMap from the tree under root. Registering the same type again would
     * replace all three entries.
     */
    private static void registerWeapon(GunType type, GunBone root, Map<GunAnimState, GunAnimation> animations) {
        Map<String, GunBone> boneMap = new HashMap<>();
        root.collectBoneMap(boneMap);
        skeletons.put(type, root);
        boneMaps.put(type, boneMap);
        animationSets.put(type, animations);
    }

    /**
     * Per-stack animation state. Weak keys let an entry go once its ItemStack is no longer
     * strongly reachable elsewhere, so nothing here removes entries.
     */
    private final WeakHashMap<ItemStack, GunAnimStateMachine> stateMachines = new WeakHashMap<>();

    /**
     * Returns the stack's machine, creating it from the type's animation set on first use. When
     * the type has no registered animations the lambda returns null; by the Map contract that
     * stores nothing, so this returns null and tries again on the next call. The type matters only
     * on creation: an existing entry is returned even if a different type is passed later.
     */
    public GunAnimStateMachine getOrCreateStateMachine(ItemStack stack, GunType type) {
        return stateMachines.computeIfAbsent(stack, s -> {
            Map<GunAnimState, GunAnimation> anims = animationSets.get(type);
            if (anims == null) return null;
            return new GunAnimStateMachine(anims);
        });
    }

    /**
     * Lookup only: returns null for a stack that has never been synced or rendered, and creates
     * nothing.
     */
    public GunAnimStateMachine getStateMachine(ItemStack stack) {
        return stateMachines.get(stack);
    }

    /**
     * Pushes a state and its progress into the stack's machine. It builds the tables first, so it
     * works before any render, and does nothing for a type without animations.
     */
    public void syncAnimation(ItemStack stack, GunType type, GunAnimState state, float progress) {
        initBoneSystem();
        GunAnimStateMachine sm = getOrCreateStateMachine(stack, type);
        if (sm != null) {
            sm.transitionTo(state, progress);
        }
    }

    /**
     * Timestamp of the previous getDeltaSeconds call, shared by every stack. When several guns are
     * drawn in one frame, the first call gets the frame gap and later ones get a near-zero delta.
     */
    private long lastFrameNanos = 0L;

    /**
     * Returns seconds since the previous call, clamped to 0.1: a 50 ms gap gives 0.05, and a 250
     * ms stall gives 0.1. The first call has no reference point and returns a nominal 0.016.
     */
    private float getDeltaSeconds() {
        long now = System.nanoTime();
        if (lastFrameNanos == 0) {
            lastFrameNanos = now;
            return 0.016f;
        }
        float delta = (now - lastFrameNanos) / 1_000_000_000.0f;
        lastFrameNanos = now;
        return Math.min(delta, 0.1f);
    }

    /**
     * Pose changes happen in a fixed order inside one push/pop pair: context placement, then
     * first-person sway and recoil, then the aim offset. Later translations therefore act in the
     * space already rotated and scaled by the context transform, and the final pop restores the
     * caller's pose.
     */
    public void renderGun(ItemStack stack, ItemDisplayContext ctx, PoseStack ps,
                          MultiBufferSource buffer, int light, int overlay, GunType type) {
        initBoneSystem();

        ps.pushPose();

        boolean hasScope = GunDataHelper.hasScope(stack);

        applyContextTransform(ps, ctx, type);

        GunAnimationTracker.setCurrentGunType(type);

        // While the tracker reports a reload, the RELOAD state and its progress are re-sent every
        // frame, before renderBoneWeapon ticks the machine.
        if (GunAnimationTracker.isReloading(stack)) {
            syncAnimation(stack, type, GunAnimState.RELOAD, GunAnimationTracker.getReloadProgress(stack));
        }

        // Sway and horizontal recoil apply only in the two first-person contexts.
        if (ctx == ItemDisplayContext.FIRST_PERSON_RIGHT_HAND || ctx == ItemDisplayContext.FIRST_PERSON_LEFT_HAND) {
            float swayX = GunAnimationTracker.getSwayX();
            float swayY = GunAnimationTracker.getSwayY();
            ps.translate(swayX, swayY, 0f);

            float hRecoil = GunAnimationTracker.getHorizontalRecoil(stack);
            // Recoil below 0.001 is skipped. Otherwise, for example, hRecoil 2 shifts the gun 0.04
            // along X and turns it 6 degrees about Y.
            if (Math.abs(hRecoil) > 0.001f) {
                ps.translate(hRecoil * 0.02f, 0, 0);
                ps.mulPose(Axis.YP.rotationDegrees(hRecoil * 3.0f));
            }
        }

        // The aim offset is blended linearly by aim progress: at 0.5 a PISTOL moves by (-0.025,
        // 0.04, -0.05), and at 1 by its full offset.
        float aimP = GunAnimationTracker.getAimProgress();
        if (aimP > 0.001f && (ctx == ItemDisplayContext.FIRST_PERSON_RIGHT_HAND || ctx == ItemDisplayContext.FIRST_PERSON_LEFT_HAND)) {
            float[] sightOffset = getIronSightOffset(type);
            ps.translate(sightOffset[0] * aimP, sightOffset[1] * aimP, sightOffset[2] * aimP);
        }

        // One cutout, no-cull consumer on the block atlas is used for both the bone model and the
        // scope.
        VertexConsumer vc = buffer.getBuffer(RenderType.entityCutoutNoCull(InventoryMenu.BLOCK_ATLAS));

        renderBoneWeapon(stack, ps, vc, light, overlay, type, ctx);

        // The scope is drawn after the bones in the same pose, so its coordinates share the gun's
        // model space.
        if (hasScope) {
            renderAttachedScope(ps, vc, light, overlay, type);
        }

        ps.popPose();
    }

    /**
     * Both lookups can be null for an unregistered type, and then nothing is drawn.
     */
    private void renderBoneWeapon(ItemStack stack, PoseStack ps, VertexConsumer vc,
                                  int light, int overlay, GunType type, ItemDisplayContext ctx) {
        GunAnimStateMachine sm = getOrCreateStateMachine(stack, type);
        if (sm == null) return;

        Map<String, GunBone> boneMap = boneMaps.get(type);
        if (boneMap == null) return;

        // The tick must come before renderBoneTree, because it poses the shared bones that the
        // draw then reads.
        float deltaSec = getDeltaSeconds();
        sm.tick(deltaSec, boneMap);

        // Hand bones are optional per model. When present, they are shown in first person and
        // hidden in every other context. The flag is reset on every render because the same bones
        // serve all contexts and stacks.
        boolean isFirstPerson = ctx == ItemDisplayContext.FIRST_PERSON_RIGHT_HAND
                || ctx == ItemDisplayContext.FIRST_PERSON_LEFT_HAND;
        GunBone rightHand = boneMap.get("right_hand_fp");
        GunBone leftHand = boneMap.get("left_hand_fp");
        if (rightHand != null) rightHand.visible = isFirstPerson;
        if (leftHand != null) leftHand.visible = isFirstPerson;

        GunBone root = skeletons.get(type);
        BoneRenderer.renderBoneTree(root, ps, vc, light, overlay);
    }

    /**
     * Places the model for each display context in the order translate, rotate, scale, so each
     * translation is in the caller's units and unaffected by the scale. Contexts without a case,
     * such as HEAD, reach default and leave the pose unchanged.
     */
    private void applyContextTransform(PoseStack ps, ItemDisplayContext ctx, GunType type) {
        boolean isPistol = type == GunType.PISTOL;
        boolean isPanzerfaust = type == GunType.STAR_THROWER;
        boolean isRifle = type == GunType.RIFLE;
        boolean isShotgun = type == GunType.SHOTGUN;
        boolean isAK47 = type == GunType.BLAZE_CROSSBOW;

        switch (ctx) {
            // First-person placements differ per type in position, scale and, for RIFLE, a Z roll.
            // The final else covers any type not matched above.
            case FIRST_PERSON_RIGHT_HAND -> {
                if (isPanzerfaust) {
                    ps.translate(0.55f, 0.08f, -0.05f);
                    ps.mulPose(Axis.YP.rotationDegrees(180));
                    ps.scale(0.75f, 0.75f, 0.75f);
                } else if (isPistol) {
                    ps.translate(0.55f, 0.20f, 0.15f);
                    ps.mulPose(Axis.YP.rotationDegrees(180));
                    ps.scale(1.3f, 1.3f, 1.3f);
                } else if (isAK47) {
                    ps.translate(0.56f, 0.10f, -0.10f);
                    ps.mulPose(Axis.YP.rotationDegrees(180));
                    ps.scale(1.10f, 1.10f, 1.10f);
                } else if (isShotgun) {
                    ps.translate(0.58f, 0.18f, 0.05f);
                    ps.mulPose(Axis.YP.rotationDegrees(180));
                    ps.scale(0.62f, 0.62f, 0.62f);
                } else if (isRifle) {
                    ps.translate(0.50f, 0.06f, 0.04f);
                    ps.mulPose(Axis.YP.rotationDegrees(180));
                    // RIFLE rolls -16 degrees in the right hand and +16 in the left.
                    ps.mulPose(Axis.ZP.rotationDegrees(-16));
                    ps.scale(0.42f, 0.42f, 0.42f);
                } else {
                    ps.translate(0.58f, 0.18f, 0.10f);
                    ps.mulPose(Axis.YP.rotationDegrees(180));
                    ps.scale(0.65f, 0.65f, 0.65f);
                }
            }
            // Left-hand placements keep the right hand's rotations and scales but use smaller X
            // offsets, e.g. PISTOL at 0.45 instead of 0.55.
            case FIRST_PERSON_LEFT_HAND -> {
                if (isPanzerfaust) {
                    ps.translate(0.45f, 0.08f, -0.05f);
                    ps.mulPose(Axis.YP.rotationDegrees(180));
                    ps.scale(0.75f, 0.75f, 0.75f);
                } else if (isPistol) {
                    ps.translate(0.45f, 0.20f, 0.15f);
                    ps.mulPose(Axis.YP.rotationDegrees(180));
                    ps.scale(1.3f, 1.3f, 1.3f);
                } else if (isAK47) {
                    ps.translate(0.44f, 0.10f, -0.10f);
                    ps.mulPose(Axis.YP.rotationDegrees(180));
                    ps.scale(1.10f, 1.10f, 1.10f);
                } else if (isShotgun) {
                    ps.translate(0.42f, 0.18f, 0.05f);
                    ps.mulPose(Axis.YP.rotationDegrees(180));
                    ps.scale(0.62f, 0.62f, 0.62f);
                } else if (isRifle) {
                    ps.translate(0.40f, 0.06f, 0.04f);
                    ps.mulPose(Axis.YP.rotationDegrees(180));
                    ps.mulPose(Axis.ZP.rotationDegrees(16));
                    ps.scale(0.42f, 0.42f, 0.42f);
                } else {
                    ps.translate(0.42f, 0.18f, 0.10f);
                    ps.mulPose(Axis.YP.rotationDegrees(180));
                    ps.scale(0.65f, 0.65f, 0.65f);
                }
            }
            // Third-person placement switches on the type directly. Right- and left-hand X offsets
            // sit symmetric around 0.5 (0.44 and 0.56), and RIFLE's roll changes sign between the
            // hands.
            case THIRD_PERSON_RIGHT_HAND -> {
                switch (type) {
                    case PISTOL -> {
                        ps.translate(0.44f, 0.55f, 0.58f);
                        ps.mulPose(Axis.YP.rotationDegrees(180));
                        ps.scale(1.0f, 1.0f, 1.0f);
                    }
                    case BLAZE_CROSSBOW -> {
                        ps.translate(0.44f, 0.55f, 0.43f);
                        ps.mulPose(Axis.YP.rotationDegrees(180));
                        ps.scale(0.55f, 0.55f, 0.55f);
                    }
                    case SHOTGUN -> {
                        ps.translate(0.44f, 0.55f, 0.52f);
                        ps.mulPose(Axis.YP.rotationDegrees(180));
                        ps.scale(0.55f, 0.55f, 0.55f);
                    }
                    case RIFLE -> {
                        ps.translate(0.44f, 0.52f, 0.46f);
                        ps.mulPose(Axis.YP.rotationDegrees(180));
                        ps.mulPose(Axis.ZP.rotationDegrees(-12));
                        ps.scale(0.46f, 0.46f, 0.46f);
                    }
                    case STAR_THROWER -> {
                        ps.translate(0.44f, 0.55f, 1.06f);
                        ps.mulPose(Axis.YP.rotationDegrees(180));
                        ps.scale(1.1f, 1.1f, 1.1f);
                    }
                }
            }
            case THIRD_PERSON_LEFT_HAND -> {
                switch (type) {
                    case PISTOL -> {
                        ps.translate(0.56f, 0.55f, 0.58f);
                        ps.mulPose(Axis.YP.rotationDegrees(180));
                        ps.scale(1.0f, 1.0f, 1.0f);
                    }
                    case BLAZE_CROSSBOW -> {
                        ps.translate(0.56f, 0.55f, 0.43f);
                        ps.mulPose(Axis.YP.rotationDegrees(180));
                        ps.scale(0.55f, 0.55f, 0.55f);
                    }
                    case SHOTGUN -> {
                        ps.translate(0.56f, 0.55f, 0.52f);
                        ps.mulPose(Axis.YP.rotationDegrees(180));
                        ps.scale(0.55f, 0.55f, 0.55f);
                    }
                    case RIFLE -> {
                        ps.translate(0.56f, 0.52f, 0.46f);
                        ps.mulPose(Axis.YP.rotationDegrees(180));
                        ps.mulPose(Axis.ZP.rotationDegrees(12));
                        ps.scale(0.46f, 0.46f, 0.46f);
                    }
                    case STAR_THROWER -> {
                        ps.translate(0.56f, 0.55f, 1.06f);
                        ps.mulPose(Axis.YP.rotationDegrees(180));
                        ps.scale(1.1f, 1.1f, 1.1f);
                    }
                }
            }
            // The GUI view tilts 30 degrees about X and turns 225 about Y. Its scale is 1.2 for
            // PISTOL, 0.32 for STAR_THROWER, 0.42 for RIFLE and 0.5 for every other type.
            case GUI -> {
                ps.translate(0.5f, 0.5f, 0f);
                ps.mulPose(Axis.XP.rotationDegrees(30));
                ps.mulPose(Axis.YP.rotationDegrees(225));
                float s = isPistol ? 1.2f : (isPanzerfaust ? 0.32f : (isRifle ? 0.42f : 0.5f));
                ps.scale(s, s, s);
            }
            // No rotation on the ground. The scale is 0.8 for PISTOL, 0.28 for STAR_THROWER, 0.34
            // for RIFLE and 0.4 for the rest.
            case GROUND -> {
                ps.translate(0.5f, 0.2f, 0.5f);
                float s = isPistol ? 0.8f : (isPanzerfaust ? 0.28f : (isRifle ? 0.34f : 0.4f));
                ps.scale(s, s, s);
            }
            // Turned 180 degrees about Y like the hand views, with PISTOL at full size and other
            // types scaled down.
            case FIXED -> {
                ps.translate(0.5f, 0.5f, 0.5f);
                ps.mulPose(Axis.YP.rotationDegrees(180));
                float s = isPistol ? 1.0f : (isPanzerfaust ? 0.33f : (isRifle ? 0.38f : 0.45f));
                ps.scale(s, s, s);
            }
            default -> {}
        }
    }

    /**
     * Full aim translation per type; renderGun scales it by aim progress. The switch expression
     * has no default, so a new GunType constant needs a case here to compile. A fresh array is
     * returned on each call.
     */
    private static float[] getIronSightOffset(GunType type) {
        return switch (type) {
            case PISTOL -> new float[]{-0.05f, 0.08f, -0.10f};
            case BLAZE_CROSSBOW -> new float[]{-0.115f, 0.06f, -0.02f};
            case SHOTGUN -> new float[]{-0.08f, 0.1f, -0.05f};
            case RIFLE -> new float[]{-0.06f, 0.14f, -0.04f};
            case STAR_THROWER -> new float[]{-0.05f, 0.12f, 0.02f};
        };
    }

    /**
     * Builds the scope from primitive shapes in the gun's model space, centred on X = 0 and
     * running along Z. The per-type values set the tube height, start and end, the two ring
     * positions, the tube radius and the mount height. A type without a case returns before
     * drawing, and every other size below derives from these values.
     */
    private void renderAttachedScope(PoseStack ps, VertexConsumer vc, int light, int overlay, GunType type) {
        TextureAtlasSprite metalDark = GunRenderHelper.getSprite(GunRenderHelper.METAL_DARK);
        TextureAtlasSprite metalBlack = GunRenderHelper.getSprite(GunRenderHelper.METAL_BLACK);
        TextureAtlasSprite metalGray = GunRenderHelper.getSprite(GunRenderHelper.METAL_GRAY);

        float scopeY, scopeZStart, scopeZEnd, ring1Z, ring2Z, scopeRadius, mountHeight;

        switch (type) {
            case PISTOL -> {
                scopeY = 0.088f;
                scopeZStart = 0.02f;
                scopeZEnd = 0.14f;
                ring1Z = 0.035f;
                ring2Z = 0.10f;
                scopeRadius = 0.012f;
                mountHeight = 0.008f;
            }
            case BLAZE_CROSSBOW -> {
                scopeY = 0.082f;
                scopeZStart = -0.02f;
                scopeZEnd = 0.28f;
                ring1Z = 0.02f;
                ring2Z = 0.18f;
                scopeRadius = 0.018f;
                mountHeight = 0.012f;
            }
            case SHOTGUN -> {
                scopeY = 0.082f;
                scopeZStart = -0.02f;
                scopeZEnd = 0.26f;
                ring1Z = 0.02f;
                ring2Z = 0.16f;
                scopeRadius = 0.018f;
                mountHeight = 0.012f;
            }
            case RIFLE -> {
                scopeY = 0.080f;
                scopeZStart = 0.02f;
                scopeZEnd = 0.32f;
                ring1Z = 0.06f;
                ring2Z = 0.22f;
                scopeRadius = 0.020f;
                mountHeight = 0.012f;
            }
            case STAR_THROWER -> {
                scopeY = 0.092f;
                scopeZStart = 0.22f;
                scopeZEnd = 0.42f;
                ring1Z = 0.26f;
                ring2Z = 0.36f;
                scopeRadius = 0.016f;
                mountHeight = 0.012f;
            }
            default -> { return; }
        }

        // Rings are 0.025 long and 0.006 thicker than the tube. For RIFLE (radius 0.020) that
        // gives an outer radius of 0.026 and a first ring spanning Z 0.06 to 0.085.
        float ringWidth = 0.025f;
        float ringOuterR = scopeRadius + 0.006f;

        // Mount blocks are 0.004 wider than the rings on each side and extend 0.005 past each ring
        // end along Z.
        float baseW = ringOuterR + 0.004f;
        float baseH = scopeY - mountHeight;
        GunRenderHelper.renderBox(ps, vc, metalDark, -baseW, baseH, ring1Z - 0.005f, baseW, scopeY - scopeRadius + 0.002f, ring1Z + ringWidth + 0.005f, light, overlay);
        GunRenderHelper.renderBox(ps, vc, metalDark, -baseW, baseH, ring2Z - 0.005f, baseW, scopeY - scopeRadius + 0.002f, ring2Z + ringWidth + 0.005f, light, overlay);

        // Each ring is a cylinder closed by a disc at both ends. The boolean picks each disc's
        // facing: true at the rear end, false at the front.
        GunRenderHelper.renderCylinderZ(ps, vc, metalDark, ring1Z, ring1Z + ringWidth, 0f, scopeY, ringOuterR, light, overlay);
        GunRenderHelper.renderDiscZ(ps, vc, metalDark, ring1Z, 0f, scopeY, ringOuterR, true, light, overlay);
        GunRenderHelper.renderDiscZ(ps, vc, metalDark, ring1Z + ringWidth, 0f, scopeY, ringOuterR, false, light, overlay);

        GunRenderHelper.renderCylinderZ(ps, vc, metalDark, ring2Z, ring2Z + ringWidth, 0f, scopeY, ringOuterR, light, overlay);
        GunRenderHelper.renderDiscZ(ps, vc, metalDark, ring2Z, 0f, scopeY, ringOuterR, true, light, overlay);
        GunRenderHelper.renderDiscZ(ps, vc, metalDark, ring2Z + ringWidth, 0f, scopeY, ringOuterR, false, light, overlay);

        GunRenderHelper.renderCylinderZ(ps, vc, metalBlack, scopeZStart, scopeZEnd, 0f, scopeY, scopeRadius, light, overlay);

        // The objective bell flares over the last 0.04 of the tube, from the tube radius to 0.004
        // wider. A sunshade then extends 0.025 beyond the tube end; for RIFLE the bell starts at
        // 0.28 and the sunshade ends at 0.345.
        float bellStart = scopeZEnd - 0.04f;
        float bellRadius = scopeRadius + 0.004f;
        GunRenderHelper.renderTaperedCylinderZ(ps, vc, metalBlack, bellStart, scopeZEnd, 0f, scopeY, scopeRadius, bellRadius, light, overlay);

        float sunshadeEnd = scopeZEnd + 0.025f;
        GunRenderHelper.renderCylinderZ(ps, vc, metalBlack, scopeZEnd, sunshadeEnd, 0f, scopeY, bellRadius, light, overlay);

        // Front cap, then a tinted lens disc 0.001 behind it and 0.003 smaller in radius.
        GunRenderHelper.renderDiscZ(ps, vc, metalGray, sunshadeEnd, 0f, scopeY, bellRadius, false, light, overlay);
        ps.pushPose();
        renderColoredDiscZ(ps, vc, sunshadeEnd - 0.001f, 0f, scopeY, bellRadius - 0.003f, false, light, overlay, 60, 100, 180);
        ps.popPose();

        // The eyepiece tapers over 0.02 behind the tube start, from 0.002 wider down to the tube
        // radius. An eyecup 0.008 deep and 0.003 wider sits behind it, closed by a rear cap with a
        // smaller tinted lens offset 0.001 from that cap.
        float eyepieceStart = scopeZStart - 0.02f;
        float eyepieceRadius = scopeRadius + 0.002f;
        GunRenderHelper.renderTaperedCylinderZ(ps, vc, metalBlack, eyepieceStart, scopeZStart, 0f, scopeY, eyepieceRadius, scopeRadius, light, overlay);

        GunRenderHelper.renderCylinderZ(ps, vc, metalBlack, eyepieceStart - 0.008f, eyepieceStart, 0f, scopeY, eyepieceRadius + 0.003f, light, overlay);
        GunRenderHelper.renderDiscZ(ps, vc, metalGray, eyepieceStart - 0.008f, 0f, scopeY, eyepieceRadius, true, light, overlay);
        renderColoredDiscZ(ps, vc, eyepieceStart - 0.007f, 0f, scopeY, eyepieceRadius - 0.004f, true, light, overlay, 40, 60, 100);

        // Turrets sit at the tube's midpoint along Z (0.17 for RIFLE). One rises in Y from the
        // tube top and one extends in X from the tube side; each has a gray cap and a wider, short
        // collar at its base.
        float turretZ = (scopeZStart + scopeZEnd) * 0.5f;
        float turretRadius = 0.008f;
        float turretHeight = 0.018f;
        GunRenderHelper.renderCylinderY(ps, vc, metalBlack, scopeY + scopeRadius, scopeY + scopeRadius + turretHeight, 0f, turretZ, turretRadius, light, overlay);
        GunRenderHelper.renderDiscY(ps, vc, metalGray, scopeY + scopeRadius + turretHeight, 0f, turretZ, turretRadius, false, light, overlay);
        GunRenderHelper.renderCylinderY(ps, vc, metalDark, scopeY + scopeRadius - 0.002f, scopeY + scopeRadius + 0.004f, 0f, turretZ, turretRadius + 0.003f, light, overlay);

        GunRenderHelper.renderCylinderX(ps, vc, metalBlack, scopeRadius, scopeRadius + turretHeight, scopeY, turretZ, turretRadius, light, overlay);
        GunRenderHelper.renderDiscX(ps, vc, metalGray, scopeRadius + turretHeight, scopeY, turretZ, turretRadius, false, light, overlay);
        GunRenderHelper.renderCylinderX(ps, vc, metalDark, scopeRadius - 0.002f, scopeRadius + 0.004f, scopeY, turretZ, turretRadius + 0.003f, light, overlay);
    }

    /**
     * Draws a flat disc at depth z as a 12-segment fan. Each segment is emitted as a quad whose
     * fourth vertex repeats the centre, so the quad collapses into a triangle. Vertex colour
     * carries the given RGB at full alpha over the METAL_GRAY sprite; the centre samples the
     * sprite's midpoint and the rim points sample its top edge.
     */
    @SuppressWarnings("SameParameterValue")
    private void renderColoredDiscZ(PoseStack ps, VertexConsumer vc, float z,
                                     float cx, float cy, float radius,
                                     boolean facingNegZ, int light, int overlay,
                                     int r, int g, int b) {
        Matrix4f matrix = ps.last().pose();
        TextureAtlasSprite sprite = GunRenderHelper.getSprite(GunRenderHelper.METAL_GRAY);
        int segs = 12;
        // nz sets the normal's sign. The rim vertex order below is reversed between the two
        // facings so the winding matches the normal.
        float nz = facingNegZ ? -1f : 1f;

        for (int i = 0; i < segs; i++) {
            // Segment i spans angles 2πi/12 to 2π(i+1)/12, i.e. 30 degrees. For i = 3 the first
            // rim point lands at (cx, cy + radius).
            double a0 = 2 * Math.PI * i / segs;
            double a1 = 2 * Math.PI * (i + 1) / segs;
            float cos0 = (float) Math.cos(a0), sin0 = (float) Math.sin(a0);
            float cos1 = (float) Math.cos(a1), sin1 = (float) Math.sin(a1);

            float x0 = cx + cos0 * radius, y0 = cy + sin0 * radius;
            float x1 = cx + cos1 * radius, y1 = cy + sin1 * radius;

            float u0 = sprite.getU0(), u1 = sprite.getU1();
            float v0 = sprite.getV0(), v1 = sprite.getV1();

            // Facing -Z, the rim points go in angle order, x0 then x1; facing +Z the order is x1
            // then x0.
            if (facingNegZ) {
                float uMid = (u0 + u1) * 0.5f, vMid = (v0 + v1) * 0.5f;
                vc.addVertex(matrix, cx, cy, z)
                    .setColor(r, g, b, 255).setUv(uMid, vMid)
                    .setOverlay(overlay).setLight(light).setNormal(0, 0, nz);
                vc.addVertex(matrix, x0, y0, z)
                    .setColor(r, g, b, 255).setUv(u0, v0)
                    .setOverlay(overlay).setLight(light).setNormal(0, 0, nz);
                vc.addVertex(matrix, x1, y1, z)
                    .setColor(r, g, b, 255).setUv(u1, v0)
                    .setOverlay(overlay).setLight(light).setNormal(0, 0, nz);
                vc.addVertex(matrix, cx, cy, z)
                    .setColor(r, g, b, 255).setUv(uMid, vMid)
                    .setOverlay(overlay).setLight(light).setNormal(0, 0, nz);
            } else {
                float uMid = (u0 + u1) * 0.5f, vMid = (v0 + v1) * 0.5f;
                vc.addVertex(matrix, cx, cy, z)
                    .setColor(r, g, b, 255).setUv(uMid, vMid)
                    .setOverlay(overlay).setLight(light).setNormal(0, 0, nz);
                vc.addVertex(matrix, x1, y1, z)
                    .setColor(r, g, b, 255).setUv(u1, v0)
                    .setOverlay(overlay).setLight(light).setNormal(0, 0, nz);
                vc.addVertex(matrix, x0, y0, z)
                    .setColor(r, g, b, 255).setUv(u0, v0)
                    .setOverlay(overlay).setLight(light).setNormal(0, 0, nz);
                vc.addVertex(matrix, cx, cy, z)
                    .setColor(r, g, b, 255).setUv(uMid, vMid)
                    .setOverlay(overlay).setLight(light).setNormal(0, 0, nz);
            }
        }
    }
}
